package se.zenmelix.elecraft;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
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
 * run while background threads post to it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static ActivityController<MainActivity> start() {
        Application application = RuntimeEnvironment.getApplication();
        // A new process starts with the app's statics as they were loaded.
        Global.set_bound(false);
        Global.set_online(false);
        Global.set_disconnecting(false);
        Global.set_use_bt(false);
        Global.setDefaultRadioSiteData();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInShorts / 8);
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInShorts;
            }
        });
        ServiceController<Gateway> gateway = Robolectric.buildService(Gateway.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, Gateway.class), gateway.get().onBind(null));
        gateway.create();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        return activity;
    }

    /**
     * Runs the main looper for the given time, with the clock moving as it does in real time.
     */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        MainActivity activity = start().get();
        System.out.println(((TextView) activity.findViewById(R.id.title)).getText());
        while (!activity.isFinishing()) {
            idle(100);
        }
    }

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1);
    }
}
