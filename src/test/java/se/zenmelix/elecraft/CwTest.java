/*
 * Tests the CW keyer Fragment from rrcshared in two hosts: MainActivity, where keying reaches the
 * unit through the gateway and shows up in Station's log, and SharedHost, which gathers commands
 * in a list. Settings are written to MainActivity's preferences before the fragment is added, and
 * the test expects them in Global right after. Edits and slider moves are then checked against the
 * shown text, Global and the saved preferences. The keying test parses the log's binary serial
 * frames to check each element's key state and length.
 */
package se.zenmelix.elecraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.zenmelix.elecraft.ui.MainActivity;
import se.zenmelix.rrcshared.Global;
import se.zenmelix.rrcshared.cw.Fragment;

/**
 * The CW keyer screen, hosted in MainActivity the way the README shows.
 */
@RunWith(RobolectricTestRunner.class)
public class CwTest {

    /**
     * Adds a new keyer over the activity's content under the tag cw; commitNow builds its view
     * before the method returns, so callers can look up views at once.
     */
    private static Fragment host(MainActivity activity) {
        Fragment keyer = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, keyer, "cw").commitNow();
        return keyer;
    }

    @Test
    public void settingsLoadIntoGlobalAndTheFieldsAndSlidersClampAndSave() {
        MainActivity activity = AppHost.start().get();
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        // Seeded before host() so that creating the fragment must load these into Global and into
        // the fields.
        preferences.edit().putInt("cw_wpm", 25).putInt("cw_freq", 800).putInt("cw_keydelay", 40).commit();
        Fragment keyer = host(activity);
        Screen views = new Screen(keyer);
        assertEquals(25, Global.get_wpm());
        assertEquals(800, Global.get_cw_freq());
        assertEquals("40", views.text(R.id.key_delay_value));

        // Each row is field, text typed, text shown once the field has reacted: key delay 300
        // becomes 250, low-frequency delay 600 becomes 500, weight 5 becomes 4.0 and 2 becomes
        // 2.5, while an empty field and a lone dot stay as typed.
        String[][] fields = {
                {"key_delay", "300", "250"}, {"key_delay", "", ""},
                {"lf_delay", "600", "500"}, {"lf_delay", "0", "0"},
                {"weight", "5", "4.0"}, {"weight", "2", "2.5"}, {"weight", ".", "."}, {"weight", "3.5", "3.5"}};
        for (String[] field : fields) {
            int id = field[0].equals("key_delay") ? R.id.key_delay_value
                    : field[0].equals("lf_delay") ? R.id.lf_delay_value : R.id.weight_value;
            ((EditText) activity.findViewById(id)).setText(field[1]);
            assertEquals(field[2], views.text(id));
        }
        // After the last key delay row left the field empty, Global and the saved preference must
        // hold 50; the low-frequency delay keeps 0 from its last row, and weight 3.5 is saved as a
        // float.
        assertEquals(50, Global.get_key_delay());
        assertEquals(50, preferences.getInt("cw_keydelay", 0));
        assertEquals(0, Global.get_lf_delay());
        assertEquals(3.5f, preferences.getFloat("cw_weight", 0), 0.001);

        // Sliders clamp as well: wpm 0 shows 1 and frequency 0 shows and saves 400, while 30 and
        // 1600 pass unchanged.
        views.slide(R.id.wpm_slider, 30);
        assertEquals("30", views.text(R.id.wpm_value));
        views.slide(R.id.wpm_slider, 0);
        assertEquals("1", views.text(R.id.wpm_value));
        views.slide(R.id.freq_slider, 1600);
        assertEquals("1600", views.text(R.id.freq_value));
        views.slide(R.id.freq_slider, 0);
        assertEquals("400", views.text(R.id.freq_value));
        assertEquals(400, preferences.getInt("cw_freq", 0));
        views.slide(R.id.level_slider, 3);
        assertEquals(3, Global.get_cw_level());

        // A gateway message whose what is 1 must leave the wpm slider enabled.
        keyer.OnGateWayServiceMessage(android.os.Message.obtain(null, 1));
        assertTrue(activity.findViewById(R.id.wpm_slider).isEnabled());
    }

    @Test
    public void padsKeyInAHostWithoutGatewayAndStopTickingWithTheirView() {
        // The keyer is hosted in a SharedHost rather than MainActivity, and its commands list
        // records whatever the fragment sends there.
        AppHost.start();
        ActivityController<SharedHost> host = Robolectric.buildActivity(SharedHost.class).setup();
        // Timer count before the fragment is added; once it is removed, the count must fall back
        // to this value.
        int timers = AppHost.timers();
        Fragment keyer = new Fragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, keyer).commitNow();
        // Online so the pad keys at all; it is set back to offline before the assertions.
        Global.set_online(true);

        View dit = keyer.getView().findViewById(R.id.cw_short);
        dit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Station.waitFor(new Station.Condition() {
            public boolean met() {
                return Global.is_busy();
            }
        }, 3000);
        dit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Global.set_online(false);
        // Keying made Global busy, yet nothing reached the host's commands list.
        assertTrue(host.get().commands.isEmpty());

        // Removing the fragment destroys its view, and its timers must stop within 2 s.
        host.get().getSupportFragmentManager().beginTransaction().remove(keyer).commitNow();
        Station.waitFor(new Station.Condition() {
            public boolean met() {
                return AppHost.timers() == timers;
            }
        }, 2000);
        host.pause().stop().destroy();
    }

    /**
     * Looks views up in the fragment's own view, not the activity's, and moves sliders with
     * setProgress, which notifies the slider's change listener.
     */
    private static class Screen {
        private final Fragment keyer;

        Screen(Fragment keyer) {
            this.keyer = keyer;
        }

        String text(int id) {
            return ((TextView) keyer.getView().findViewById(id)).getText().toString();
        }

        void slide(int id, int progress) {
            ((SeekBar) keyer.getView().findViewById(id)).setProgress(progress);
        }
    }

    @Test
    public void ditPadKeysTheUnitThroughGatewayWhileOnline() {
        MainActivity activity = AppHost.start().get();
        activity.findViewById(R.id.page_right).performClick();
        Station.call(activity);
        Fragment keyer = host(activity);
        // Frames logged before the pad is touched; the element list below holds every frame in log
        // order, so entries keyed and keyed + 1 are this test's key-down and key-up.
        final int keyed = Station.count("SERIAL binary 8 on 5");

        View dit = keyer.getView().findViewById(R.id.cw_short);
        dit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The pad is held for 1300 ms before release, and the test then waits for at least two new
        // frames.
        AppHost.idle(1300);
        dit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Station.waitFor(new Station.Condition() {
            public boolean met() {
                return Station.count("SERIAL binary 8 on 5") >= keyed + 2;
            }
        }, 5000);
        Station.end(activity);

        // Key down with the element's length (a dit at 20 wpm: 60 ms), then key up.
        Matcher keying = Pattern.compile("SERIAL binary 8 on 5: [0-9a-f]{8}(0[01])[0-9a-f]{2}([0-9a-f]{2})")
                .matcher(Station.log());
        List<String> elements = new ArrayList<>();
        // Each entry is "state length", e.g. "01 3c": state 01 is key down and 00 key up, and 3c
        // hex is 60.
        while (keying.find()) {
            elements.add(keying.group(1) + " " + keying.group(2));
        }
        assertEquals("01 3c", elements.get(keyed));
        assertEquals("00 3c", elements.get(keyed + 1));
    }
}
