/*
 * Exercises Radio1 as MainActivity hosts it, against the unit reached through Station. connect()
 * starts the app, moves to the radio page, places a call and waits for the connection sequence to
 * finish. tearDown writes the unit's radio back to its starting values and then ends the call. The
 * helpers build on each other: click taps and idles, sent waits for an exact serial command,
 * polled waits for the next poll's answer, and tap chains all three. Tests drive controls by
 * clicks, touch events and dialogs, then check the commands logged and what the page shows once
 * the unit has answered.
 */
package se.zenmelix.elecraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import se.zenmelix.elecraft.ui.MainActivity;
import se.zenmelix.rrcshared.Global;

/**
 * The radio page, as MainActivity hosts it, with a call up to the stand-in unit's radio.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio1Test {
    /**
     * Kept so a test can pause and stop the activity itself.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void connect() {
        controller = AppHost.start();
        activity = controller.get();
        activity.findViewById(R.id.page_right).performClick();
        Station.call(activity);
        // STATE_6 is reached when the bandwidth answer arrives and the S-meter is polled.
        Station.waitFor(new Station.Condition() {
            public boolean met() {
                // Up to 15 s for the bandwidth to read 2.70 and the meter an S value, after which
                // the controls are usable.
                return text(R.id.bw_value).equals("2.70") && text(R.id.meter_value).startsWith("S");
            }
        }, 15000);
    }

    @After
    public void tearDown() {
        // Sent as if set at the radio itself, these restore the values that connect() and the
        // tests start from: 14.060.00 on the upper display, 7.030.00 on the lower, bandwidth 2.70
        // and the others, since several tests change them.
        for (String value : new String[]{"PS1", "FA00014060000", "FB00007030000", "FT0", "FR0", "FW0270", "MD2",
                "OMAP---F----01"}) {
            Station.radio(value);
        }
        Station.end(activity);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idles 300 ms after each tap so the page's posted work has run before the next step.
        AppHost.idle(300);
    }

    private void sent(final String command) {
        Station.waitFor(new Station.Condition() {
            public boolean met() {
                // The trailing newline makes the match exact, so UP1 is not met by a longer
                // command that begins with it.
                return Station.log().contains("SERIAL " + command + "\n");
            }
        }, 5000);
    }

    /**
     * Waits until the unit has answered the poll that follows what was sent so far.
     */
    private void polled() {
        // Waits for two more FR entries than were logged when called, then idles 300 ms so the
        // answer reaches the views.
        final int polls = Station.count("SERIAL FR\n");
        Station.waitFor(new Station.Condition() {
            public boolean met() {
                return Station.count("SERIAL FR\n") >= polls + 2;
            }
        }, 5000);
        AppHost.idle(300);
    }

    /**
     * Taps a control, then waits until the unit has the command and has answered the next poll.
     */
    private void tap(int id, String command) {
        click(id);
        sent(command);
        polled();
    }

    /**
     * A frequency in Hz as the display shows it.
     */
    private static String display(long hz) {
        // For 14060000: 14060000 / 1000000 = 14; 14060 % 1000 = 60, printed 060; 1406000 % 100 =
        // 0, printed 00; giving 14.060.00, with the last two digits in tens of Hz.
        return String.format("%d.%03d.%02d", hz / 1000000, hz / 1000 % 1000, hz / 10 % 100);
    }

    private void shows(final int id, final String value) {
        Station.waitFor(new Station.Condition() {
            public boolean met() {
                // contains rather than equals, because the upper frequency is padded with leading
                // spaces.
                return text(id).contains(value);
            }
        }, 5000);
    }

    @Test
    public void connectionSequenceShowsTheRadioAndMakesTheControlsUsable() {
        String log = Station.log();
        // indexOf starts at the previous match, so each command must appear after the one before
        // it: order is checked, not just presence.
        String[] sequence = {"SERIAL PS\n", "SERIAL AI2\n", "SERIAL SWT49\n", "SERIAL K31\n", "SERIAL FA\n",
                "SERIAL OM\n", "SERIAL FW\n", "SERIAL SM\n"};
        int at = 0;
        for (String command : sequence) {
            at = log.indexOf(command, at);
            assertTrue(command, at >= 0);
        }
        // The upper frequency is right-aligned in twelve characters, hence the three leading
        // spaces.
        assertEquals("   14.060.00", text(R.id.freq_upper));
        assertEquals("7.030.00", text(R.id.freq_lower).trim());
        assertEquals("S5", text(R.id.meter_value));
        assertEquals("RX", text(R.id.meter_text));
        for (int id : new int[]{R.id.bw_up, R.id.step_up, R.id.mode_next, R.id.band_next, R.id.ptt,
                R.id.vfo_toggle, R.id.m1, R.id.volume_slider, R.id.freq_upper}) {
            assertTrue(activity.findViewById(id).isEnabled());
        }

        // While sending, the meter shows the power.
        activity.findViewById(R.id.ptt).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // While sending, the meter reads 50 and its label TX.
        shows(R.id.meter_value, "50");
        assertEquals("TX", text(R.id.meter_text));
        // With hold off, a second ACTION_DOWN, not an UP, stops sending and the meter returns to
        // S5.
        activity.findViewById(R.id.ptt).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shows(R.id.meter_value, "S5");

        // Held, PTT sends until the finger goes, or the gesture is taken from the button.
        Global.set_ptt_hold(true);
        // With hold on, a down starts sending and an ACTION_CANCEL must end it just as lifting the
        // finger would.
        activity.findViewById(R.id.ptt).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shows(R.id.meter_value, "50");
        activity.findViewById(R.id.ptt).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        shows(R.id.meter_value, "S5");
    }

    /**
     * Turns the knob by the given number of moves of the given size, one every interval ms, with
     * a finger on the screen: the page is scrolled to the knob, and the events go through the
     * window, as a touch screen delivers them.
     */
    private void turn(int moves, float degrees, int interval) {
        // The knob is the rotator's first child, scrolled into view at once so its window position
        // is current.
        View knob = ((ViewGroup) activity.findViewById(R.id.frequency_rotator)).getChildAt(0);
        knob.requestRectangleOnScreen(new Rect(0, 0, knob.getWidth(), knob.getHeight()), true);
        View window = activity.getWindow().getDecorView();
        int[] at = new int[2];
        knob.getLocationInWindow(at);
        float cx = at[0] + knob.getWidth() / 2.0f;
        float cy = at[1] + knob.getHeight() / 2.0f;
        long time = SystemClock.uptimeMillis();
        // The finger starts 100 px right of the centre (angle 0) and each move advances by degrees
        // around a 100 px circle; screen y grows downward, so positive degrees turn clockwise,
        // e.g. 12 moves of 4° at 40 ms cover 48° in 480 ms.
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, cx + 100, cy, 0));
        for (int i = 1; i <= moves; i++) {
            double angle = Math.toRadians(degrees * i);
            // Event times run at i × interval after the down event, so the knob sees degrees per
            // interval as its speed.
            window.dispatchTouchEvent(MotionEvent.obtain(time, time + (long) i * interval, MotionEvent.ACTION_MOVE,
                    cx + (float) (100 * Math.cos(angle)), cy + (float) (100 * Math.sin(angle)), 0));
        }
        AppHost.idle(300);
    }

    @Test
    public void knobTunesByItsSpeedInAutoAndByTheStepOtherwise() {
        assertEquals("Auto", text(R.id.step_value));
        int ups = Station.count("SERIAL UP1\n");
        // A slow turn, 4° per 40 ms, must send UP1; each moves 10 Hz, so n of them show 14060000 +
        // 10n Hz, e.g. 3 show 14.060.03.
        turn(12, 4, 40);
        sent("UP1");
        polled();
        assertEquals(display(14060000 + 10 * (Station.count("SERIAL UP1\n") - ups)), text(R.id.freq_upper).trim());
        // Faster turns: 4° per 8 ms must send UP8 and 10° per 8 ms UP4; turning back at 4° per 40
        // ms sends DN1.
        turn(12, 4, 8);
        sent("UP8");
        turn(12, 10, 8);
        sent("UP4");
        turn(12, -4, 40);
        sent("DN1");

        // Resets the upper frequency so the fixed-step turn below starts from 14.060.00.
        Station.radio("FA00014060000");
        shows(R.id.freq_upper, "14.060.00");
        // Step order: down from Auto gives 1 MHz (ST04), up goes back to Auto, and up again gives
        // 1 kHz (ST01).
        click(R.id.step_down);
        assertEquals("1 MHz", text(R.id.step_value));
        sent("ST04");
        click(R.id.step_up);
        assertEquals("Auto", text(R.id.step_value));
        click(R.id.step_up);
        assertEquals("1 kHz", text(R.id.step_value));
        sent("ST01");

        // Outside Auto the knob sets the frequency with FA: three slow moves add one 1 kHz step,
        // from 14.060.00 to 14.061.00.
        turn(3, 4, 40);
        sent("FA00014061000");
        shows(R.id.freq_upper, "14.061.00");
    }

    @Test
    public void modeButtonsSendOnlyVoiceAndCwModesAndBandButtonsFollowTheRadioModel() {
        // From the starting mode, mode_next shows LSB, and four more presses reach AM.
        click(R.id.mode_next);
        shows(R.id.sip_port_text, "LSB");
        click(R.id.mode_next);
        click(R.id.mode_next);
        click(R.id.mode_next);
        click(R.id.mode_next);
        shows(R.id.sip_port_text, "AM");
        // AM is the end of the cycle: one more mode_next sends no MD command, and mode_prev goes
        // back to FM.
        int modes = Station.count("SERIAL MD");
        click(R.id.mode_next);
        assertEquals(modes, Station.count("SERIAL MD"));
        click(R.id.mode_prev);
        shows(R.id.sip_port_text, "FM");

        // Band switches must be sent, and the page must show the unit's answers: 18.068.00, then
        // 14.000.00.
        tap(R.id.band_next, "SWT10");
        assertEquals("18.068.00", text(R.id.freq_upper).trim());
        tap(R.id.band_prev, "SWT09");
        assertEquals("14.000.00", text(R.id.freq_upper).trim());

        // A mode set at the radio itself reaches the page.
        Station.radio("MD3");
        // A mode set at the radio itself must reach the page as CW.
        shows(R.id.sip_port_text, "CW");

        // A KX3 answers OM with a string that ends in 02; the connection sequence asks for it.
        Station.radio("OMAP---F----02");
        // Reconnects, so the connection sequence's OM query sees the model string ending in 02;
        // the band buttons must then send SWT08 and SWT41 instead of SWT10 and SWT09.
        Station.end(activity);
        activity = AppHost.start().get();
        activity.findViewById(R.id.page_right).performClick();
        Station.call(activity);
        Station.waitFor(new Station.Condition() {
            public boolean met() {
                return activity.findViewById(R.id.band_next).isEnabled() && text(R.id.bw_value).equals("2.70");
            }
        }, 15000);
        click(R.id.band_next);
        sent("SWT08");
        click(R.id.band_prev);
        sent("SWT41");
    }

    @Test
    public void bandwidthStepsByTenAndStopsAtZero() {
        // Each press moves the bandwidth by 0.10, ten in FW's units: FW0270 shows 2.70.
        click(R.id.bw_up);
        shows(R.id.bw_value, "2.80");
        click(R.id.bw_down);
        shows(R.id.bw_value, "2.70");

        // Set at the radio, the bandwidth shows, and the buttons go on from there.
        Station.radio("FW0010");
        shows(R.id.bw_value, "0.10");
        click(R.id.bw_down);
        shows(R.id.bw_value, "0.00");
        // A second down at 0.00 stays at 0.00 and sends FW0000 again, never a negative value.
        click(R.id.bw_down);
        shows(R.id.bw_value, "0.00");
        sent("FW0000");
        assertFalse(Station.log().contains("FW-"));
    }

    @Test
    public void vfoButtonsSplitAndRevWhileTheVfosDiffer() {
        // rev stays disabled until split is on.
        assertFalse(activity.findViewById(R.id.rev).isEnabled());
        // The toggle swaps the displays: 7.030.00 goes on top, 14.060.00 below.
        tap(R.id.vfo_toggle, "SWT11");
        assertEquals("7.030.00", text(R.id.freq_upper).trim());
        assertEquals("14.060.00", text(R.id.freq_lower).trim());
        // A to B copies the upper value into the lower display.
        tap(R.id.vfo_ab, "SWT13");
        assertEquals("7.030.00", text(R.id.freq_lower).trim());
        tap(R.id.split, "SWH13");
        assertTrue(((ToggleButton) activity.findViewById(R.id.split)).isChecked());
        assertTrue(activity.findViewById(R.id.rev).isEnabled());

        // A full tap on rev, down then up, must log two SWT11 swaps.
        int swaps = Station.count("SERIAL SWT11");
        activity.findViewById(R.id.rev).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        activity.findViewById(R.id.rev).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppHost.idle(500);
        assertEquals(swaps + 2, Station.count("SERIAL SWT11"));
    }

    @Test
    public void memoryButtonsTapTheirSwitches() {
        // Buttons and expected switches pair by index: m1 with SWT21, through m4 with SWT39.
        int[] buttons = {R.id.m1, R.id.m2, R.id.m3, R.id.m4};
        String[] switches = {"SWT21", "SWT31", "SWT35", "SWT39"};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            sent(switches[i]);
        }
    }

    @Test
    public void volumeSetsTheRadioAndVolumeAndStepAreKeptAcrossARestart() {
        ((SeekBar) activity.findViewById(R.id.volume_slider)).setProgress(200);
        // The volume slider sends AG with its progress and runs from 0 to 255.
        sent("AG200");
        assertEquals("200", text(R.id.volume_value));
        assertEquals(255, ((SeekBar) activity.findViewById(R.id.volume_slider)).getMax());
        // Two presses from Auto give 1 kHz, then 10 kHz.
        click(R.id.step_up);
        click(R.id.step_up);
        assertEquals("10 kHz", text(R.id.step_value));

        // The app goes to the background (Radio1 saves), then the call ends: a hang-up drops the
        // radio's values to their defaults, but the step shown is still the one that the knob uses.
        controller.pause().stop();
        // pause and stop let Radio1 save before the call ends.
        Station.end(activity);
        assertEquals("10 kHz", text(R.id.step_value));

        MainActivity restarted = AppHost.start().get();
        restarted.findViewById(R.id.page_right).performClick();
        // Idling lets the restored volume and step load onto the page before they are read.
        AppHost.idle(0);
        assertEquals(200, ((SeekBar) restarted.findViewById(R.id.volume_slider)).getProgress());
        assertEquals("10 kHz", ((TextView) restarted.findViewById(R.id.step_value)).getText().toString());
        // tearDown then acts on the activity now on screen.
        activity = restarted;
    }

    /**
     * Tapping the upper frequency opens a dialog; the text goes into its first EditText and the
     * positive button confirms it.
     */
    private void enterFrequency(String kHz) {
        activity.findViewById(R.id.freq_upper).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText((ViewGroup) dialog.getWindow().getDecorView()).setText(kHz);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(300);
    }

    /**
     * Depth-first over child order: returns the first EditText found, or null when the tree has
     * none.
     */
    private static EditText findEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            }
            EditText inside = child instanceof ViewGroup ? findEditText((ViewGroup) child) : null;
            if (inside != null) {
                return inside;
            }
        }
        return null;
    }

    @Test
    public void frequencyTypedInKilohertzIsSetWithinItsRange() {
        // 7074 kHz is sent as FA with eleven digits of Hz, 00007074000.
        enterFrequency("7074");
        sent("FA00007074000");
        shows(R.id.freq_upper, "7.074.00");

        // 489 and 55000 kHz are rejected, and "seven" is not a number, so none of them adds an FA0
        // command; 54999 is still accepted.
        int sets = Station.count("SERIAL FA0");
        enterFrequency("489");
        enterFrequency("55000");
        enterFrequency("seven");
        assertEquals(sets, Station.count("SERIAL FA0"));
        enterFrequency("54999");
        sent("FA00054999000");
    }

    @Test
    public void radioReportingPowerOffIsTurnedBackOn() {
        final int on = Station.count("SERIAL PS1\n");
        // When the radio reports PS0, the page must send PS1 within 5 s.
        Station.radio("PS0");
        Station.waitFor(new Station.Condition() {
            public boolean met() {
                return Station.count("SERIAL PS1\n") > on;
            }
        }, 5000);
    }
}
