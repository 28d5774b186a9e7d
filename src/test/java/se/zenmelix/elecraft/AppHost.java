package se.zenmelix.elecraft;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import se.zenmelix.elecraft.ui.MainActivity;
import se.zenmelix.rrcnano.Gateway;
import se.zenmelix.rrcshared.Global;

/**
 * The start: runs the app under Robolectric, which stands in for Android here. It does only
 * Android's part: a fresh process, a microphone that delivers samples in real time, the Gateway
 * service created and its binder handed to bindService, MainActivity built, and the main looper
 * run while background threads post to it, and the activity's window drawn as a display would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static MainActivity shown;
    private static Bitmap screen;
    /**
     * The longest that one step of the main looper took, in ms: the screen stands still that long.
     */
    static long longest_step = 0;

    public static ActivityController<MainActivity> start() {
        Application application = RuntimeEnvironment.getApplication();
        // A new process starts with the app's statics as they were loaded.
        Global.set_bound(false);
        Global.set_online(false);
        Global.set_disconnecting(false);
        Global.set_use_bt(false);
        Global.set_ptt_hold(false);
        Global.set_busy(false);
        Global.setDefaultRadioSiteData();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    // sizeInShorts / 8 ms is 8000 samples a second. For example, 160 samples take
                    // 20 ms.
                    Thread.sleep(sizeInShorts / 8);
                } catch (InterruptedException e) {
                    // When interrupted, no samples are delivered.
                    return 0;
                }
                return sizeInShorts;
            }
        });
        ServiceController<Gateway> gateway = Robolectric.buildService(Gateway.class);
        // bindService to the Gateway hands over this binder.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, Gateway.class), gateway.get().onBind(null));
        gateway.create();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        shown = activity.get();
        // Lets the first layout and its posted work run.
        idle(0);
        return activity;
    }

    /**
     * Runs the main looper for the given time, with the clock moving as it does in real time, and
     * draws the window on each step (ViewPager, for one, moves its page scroll while it is drawn).
     */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Runs at least one step, even for 0 ms.
        do {
            long step = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            longest_step = Math.max(longest_step, System.currentTimeMillis() - step);
            draw();
            try {
                // Real time passes, so background threads run at their own pace against the
                // looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        // Runs whatever became due during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
        draw();
    }

    /**
     * The threads of scheduled executors alive, such as the pages' timers.
     */
    static int timers() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Counts each thread once. A waiting executor thread still has the executor's
                // frames on its stack.
                if (frame.getClassName().startsWith("java.util.concurrent.ScheduledThreadPoolExecutor")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    private static void draw() {
        View window = shown.getWindow().getDecorView();
        // Before layout the size is 0, and createBitmap would throw.
        if (window.getWidth() == 0 || window.getHeight() == 0) {
            return;
        }
        // The bitmap is reused until the window size changes.
        if (screen == null || screen.getWidth() != window.getWidth() || screen.getHeight() != window.getHeight()) {
            screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        }
        window.draw(new Canvas(screen));
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        MainActivity activity = start().get();
        System.out.println(((TextView) activity.findViewById(R.id.title)).getText());
        // No time limit. The run lasts until the app finishes its activity.
        while (!activity.isFinishing()) {
            idle(100);
        }
    }

    public static void main(String[] args) {
        // The exit code tells a script whether the run passed.
        System.exit(JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1);
    }
}
