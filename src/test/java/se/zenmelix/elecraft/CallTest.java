/*
 * Drives whole calls from MainActivity under Robolectric and checks what each one leaves behind:
 * the status line, the call button, the site fields, Global's online flag and the counts of SIP
 * and serial entries in Station's log. setUp starts a fresh activity through AppHost, and tearDown
 * ends the call through Station.end, so every test begins from a started activity. Log counts are
 * read before an action and compared after it, so entries from earlier steps don't disturb the
 * checks. Refused calls are set up through Station.site and must leave Global offline.
 */
package se.zenmelix.elecraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.zenmelix.elecraft.ui.MainActivity;
import se.zenmelix.rrcshared.Global;

/**
 * A call through the radio site page's call button, Radio1 and Gateway to the stand-in unit.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = AppHost.start().get();
    }

    @After
    public void tearDown() {
        Station.end(activity);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    /**
     * Polls through Station.waitFor for up to 8000 ms until the status line equals text exactly; a
     * status that only contains text does not satisfy it.
     */
    private void waitForStatus(final String text) {
        Station.waitFor(new Station.Condition() {
            public boolean met() {
                return status().equals(text);
            }
        }, 8000);
    }

    @Test
    public void callAuthorizesConnectsAndLocksTheSiteFields() {
        // Counted beforehand so the assertions below measure only the entries this call adds.
        int invites = Station.count("SIP INVITE");
        // On the radio page, both neighbours are attached: the radio site page and the settings.
        activity.findViewById(R.id.page_right).performClick();

        Station.call(activity);

        // A call is expected to add exactly two INVITE entries to the log.
        assertEquals(invites + 2, Station.count("SIP INVITE"));
        assertTrue(Station.log().contains("SIP ACK"));
        assertTrue(((ToggleButton) activity.findViewById(R.id.call_button)).isChecked());
        // While connected, the SIP address and callsign fields are disabled, so the site can't be
        // edited mid-call.
        assertFalse(activity.findViewById(R.id._sipadr_value).isEnabled());
        assertFalse(activity.findViewById(R.id.callsign_value).isEnabled());
        // A successful call stores a positive time under savedTime in the LicDate preferences,
        // which the licence check reads.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("LicDate", Context.MODE_PRIVATE)
                .getLong("savedTime", 0) > 0);
    }

    @Test
    public void radioPollsReachTheUnitAndItsAnswersShowOnTheRadioPage() {
        Station.call(activity);
        // Waits up to 10 s for the upper frequency to show 14.060.00, which comes from the unit's
        // answer to the FA poll.
        Station.waitFor(new Station.Condition() {
            public boolean met() {
                return ((TextView) activity.findViewById(R.id.freq_upper)).getText().toString().contains("14.060.00");
            }
        }, 10000);
        assertTrue(Station.log().contains("SERIAL FA"));
        assertTrue(Station.log().contains("SERIAL K31"));
        // Serial answers keep arriving; the status line keeps the call's state.
        AppHost.idle(1000);
        assertEquals("CONNECTED", status());
    }

    @Test
    @Config(shadows = Speaker.class)
    public void audioFromTheUnitPlaysAndPttSendsTheMicrophone() {
        Station.call(activity);
        Station.waitFor(new Station.Condition() {
            public boolean met() {
                return Speaker.frames_with_sound > 10 && activity.findViewById(R.id.ptt).isEnabled();
            }
        }, 10000);

        // Audio entries logged with PTT 0 before pressing; while sending none may be added, so
        // this count must be the same afterwards.
        int listening = Station.count(", with PTT 0");
        // Without the hold setting, one ACTION_DOWN starts sending and a second ACTION_DOWN stops
        // it; no ACTION_UP is dispatched.
        activity.findViewById(R.id.ptt).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Station.waitFor(new Station.Condition() {
            public boolean met() {
                // (?s) lets .* run across newlines, so the whole multi-line log is searched for
                // any nonzero PTT value.
                return Station.log().matches("(?s).*with PTT [1-9].*");
            }
        }, 8000);
        assertEquals(listening, Station.count(", with PTT 0"));

        activity.findViewById(R.id.ptt).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // After the second press, sound from the unit must resume: ten more audible frames than
        // counted here.
        final int before = Speaker.frames_with_sound;
        Station.waitFor(new Station.Condition() {
            public boolean met() {
                return Speaker.frames_with_sound > before + 10;
            }
        }, 8000);
    }

    @Test
    @Config(shadows = Speaker.class)
    public void aCallHungUpWhileTheAudioIsMutedLetsTheNextCallPlay() {
        Station.call(activity);
        // Command 11 goes out mid-call, which the test's name calls muting; the idle second lets
        // it take effect before the hang-up.
        activity.onSendCommand(11, null);
        AppHost.idle(1000);
        Station.end(activity);

        // The second call must play sound again, so the state set in the first call must not carry
        // over to it.
        Station.call(activity);
        final int before = Speaker.frames_with_sound;
        Station.waitFor(new Station.Condition() {
            public boolean met() {
                return Speaker.frames_with_sound > before + 10;
            }
        }, 8000);
    }

    @Test
    public void callButtonOffTurnsTheRadioOffAndHangsUp() {
        Station.call(activity);
        int radioOff = Station.count("SERIAL PS0");
        int byes = Station.count("SIP BYE");

        // Reset to zero so the bound below covers only the work that runs from this click on.
        AppHost.longest_step = 0;
        activity.findViewById(R.id.call_button).performClick();
        waitForStatus("DISCONNECTED");

        // The hang-up holds the main thread up no more than the rest of the page does.
        assertTrue(AppHost.longest_step < 2000);
        // Turning the call button off is expected to log six PS0 commands and exactly one BYE.
        assertEquals(radioOff + 6, Station.count("SERIAL PS0"));
        assertEquals(byes + 1, Station.count("SIP BYE"));
        assertFalse(Global.is_online());
        assertFalse(((ToggleButton) activity.findViewById(R.id.call_button)).isChecked());
        assertTrue(activity.findViewById(R.id.callsign_value).isEnabled());
    }

    @Test
    public void wrongPasswordIsRefusedByTheUnit() {
        // The site gets the password wrong, so the unit refuses and the status must name that
        // error.
        Station.site(activity, "wrong", 13000, 13102);
        activity.findViewById(R.id.call_button).performClick();
        waitForStatus("ERROR: Wrong password");
        assertFalse(Global.is_online());
        // The failed call is torn down: the call button is off again.
        assertFalse(((ToggleButton) activity.findViewById(R.id.call_button)).isChecked());
    }

    @Test
    public void noAnswerTimesOut() {
        // The right password, but ports for which the call is expected to end in TIMEOUT.
        Station.site(activity, Station.PASSWORD, 13100, 13103);
        activity.findViewById(R.id.call_button).performClick();
        waitForStatus("TIMEOUT");
        assertFalse(Global.is_online());
    }

    @Test
    public void portsOf1024OrLessAndAnExpiredLicenceMakeNoCall() {
        int invites = Station.count("SIP INVITE");
        String[] expected = {"SIP_PORT_INVALID", "AUDIO_PORT_INVALID", "SERIAL_PORT_INVALID"};
        // Each pass sets one port to 1024 and keeps the other two valid: pass 0 the SIP port, pass
        // 1 audio, pass 2 serial, and each must fail with its own status from expected.
        for (int port = 0; port < 3; port++) {
            Station.site(activity, Station.PASSWORD, 13000, 13002);
            Global.get_currRadioSite().sipPort = port == 0 ? 1024 : 13000;
            Global.get_currRadioSite().audioPort = port == 1 ? 1024 : 13001;
            Global.get_currRadioSite().serialPort = port == 2 ? 1024 : 13002;
            ((ToggleButton) activity.findViewById(R.id.call_button)).setChecked(false);
            activity.findViewById(R.id.call_button).performClick();
            waitForStatus(expected[port]);
        }

        // The first call stored its date; fifteen days later the licence has run out.
        RuntimeEnvironment.getApplication().getSharedPreferences("LicDate", Context.MODE_PRIVATE).edit()
                .putLong("savedTime", System.currentTimeMillis() - 15L * 24 * 60 * 60 * 1000).commit();
        // savedTime now lies 15 × 86,400,000 = 1,296,000,000 ms in the past; with valid ports
        // again, that date alone must refuse the call.
        Station.site(activity, Station.PASSWORD, 13000, 13002);
        ((ToggleButton) activity.findViewById(R.id.call_button)).setChecked(false);
        activity.findViewById(R.id.call_button).performClick();
        waitForStatus("LICENSE_EXPIRED");
        // None of the four attempts reached SIP: the INVITE count is still the one read at the
        // start.
        assertEquals(invites, Station.count("SIP INVITE"));
        assertFalse(Global.is_online());
    }
}
