package se.zenmelix.elecraft;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import se.zenmelix.elecraft.ui.MainActivity;
import se.zenmelix.rrcshared.Global;
import se.zenmelix.rrcshared.RadioSite;

/**
 * Test helper: the site that points at the stand-in remote unit (stubs/remote-unit.sh run sets
 * UNIT_ADDRESS, UNIT_PASSWORD and UNIT_LOG), calls through the radio site page, and the unit's log.
 */
class Station {
    static final String ADDRESS = System.getenv("UNIT_ADDRESS");
    static final String PASSWORD = System.getenv("UNIT_PASSWORD");

    /**
     * A failed call leaves its serial socket bound in that Gateway until the next call, so each
     * failing test gives its own serial port.
     */
    static void site(MainActivity activity, String password, int sipPort, int serialPort) {
        RadioSite site = Global.get_currRadioSite();
        site.radiosite_name = "Unit";
        site.address = ADDRESS;
        site.password = password;
        site.sipPort = sipPort;
        site.serialPort = serialPort;
        ((EditText) activity.findViewById(R.id.callsign_value)).setText("SM0XYZ");
    }

    /**
     * Calls the unit with the call button and waits until the radio page has the radio's answers.
     */
    static void call(MainActivity activity) {
        site(activity, PASSWORD, 13000, 13002);
        activity.findViewById(R.id.call_button).performClick();
        waitFor(new Condition() {
            public boolean met() {
                return Global.is_online();
            }
        }, 15000);
    }

    /**
     * Ends a call the way Gateway's HANGUP does, for tests that leave one up, and waits until the
     * call's audio has stopped.
     */
    static void end(MainActivity activity) {
        if (Global.is_online()) {
            activity.onSendCommand(4, null);
            AppHost.idle(200);
        }
        // The call's audio thread closes its socket within a receive timeout of the hang-up.
        waitFor(new Condition() {
            public boolean met() {
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getName().equals("AudioProcess")) {
                        return false;
                    }
                }
                return true;
            }
        }, 2000);
    }

    interface Condition {
        boolean met();
    }

    static void waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.met() && System.currentTimeMillis() < end) {
            AppHost.idle(50);
        }
        assertTrue("timed out", condition.met());
    }

    /**
     * Sets a value of the unit's radio directly, as its own front panel would (COM2's command byte).
     */
    static void radio(String command) {
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = ("\u0006" + command + ";").getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ADDRESS), 13002));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static int count(String text) {
        return log().split(Pattern.quote(text), -1).length - 1;
    }

    static String log() {
        try {
            return new String(Files.readAllBytes(Paths.get(System.getenv("UNIT_LOG"))), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
