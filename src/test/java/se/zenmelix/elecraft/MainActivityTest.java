/*
 * Checks MainActivity as a whole. At start it must show the title and the REGISTERED status, and
 * its three-page pager must wrap under the arrows and the back key. Building the activity again in
 * the same process must leave AppHost's timer count where it was, and Radio1 must send through any
 * host of the shared gateway listener. Accepting the privacy dialog must be stored, and the dialog
 * must not be asked again. Each test starts the app through AppHost and reads state from views,
 * preferences and the timer count.
 */
package se.zenmelix.elecraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import se.zenmelix.elecraft.ui.MainActivity;
import se.zenmelix.elecraft.ui.Radio1;
import se.zenmelix.elecraft.ui.Sip;
import se.zenmelix.rrcshared.Global;
import se.zenmelix.rrcshared.RadioSiteFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTitleThreePagesThatWrapAndRegistersWithGateway() {
        MainActivity activity = AppHost.start().get();
        String title = ((TextView) activity.findViewById(R.id.title)).getText().toString();
        // The title must end in the app name followed by " 1.0"; the title itself is the failure
        // message.
        assertTrue(title, title.endsWith(activity.getString(R.string.app_name) + " 1.0"));
        assertEquals("REGISTERED", ((TextView) activity.findViewById(R.id.status)).getText().toString());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Page order: 0 is RadioSiteFragment, 1 is Radio1, 2 is Sip.
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof RadioSiteFragment);
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof Radio1);
        assertTrue(pager.getAdapter().instantiateItem(pager, 2) instanceof Sip);

        // Right from page 0 goes to 1, then 2, then wraps to 0; left from 0 wraps to 2, and two
        // more lefts come back to 0.
        int[] right = {1, 2, 0};
        for (int page : right) {
            activity.findViewById(R.id.page_right).performClick();
            assertEquals(page, pager.getCurrentItem());
        }
        activity.findViewById(R.id.page_left).performClick();
        assertEquals(2, pager.getCurrentItem());
        activity.findViewById(R.id.page_left).performClick();
        activity.findViewById(R.id.page_left).performClick();
        assertEquals(0, pager.getCurrentItem());

        // The back key is consumed (onKeyDown returns true) and moves one page left like
        // page_left: from 0 it wraps to 2, then onBackPressed moves to 1.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(2, pager.getCurrentItem());
        activity.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void anActivityBuiltAgainInTheSameProcessRegistersAndLeavesNoTimerBehind() {
        ActivityController<MainActivity> first = AppHost.start();
        // Baseline with one live activity; the first one is then destroyed before the second is
        // built directly, without AppHost.start.
        int timers = AppHost.timers();
        first.pause().stop().destroy();

        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idle(100);
        assertEquals("REGISTERED", ((TextView) again.get().findViewById(R.id.status)).getText().toString());
        // The count must come back to the baseline: the destroyed activity's timers stop, and the
        // new one adds no more than one activity needs.
        Station.waitFor(new Station.Condition() {
            public boolean met() {
                return AppHost.timers() == timers;
            }
        }, 2000);
        again.pause().stop().destroy();
    }

    @Test
    public void radioPageSendsToAHostOfTheSharedGatewayListener() {
        AppHost.start();
        ActivityController<SharedHost> host = Robolectric.buildActivity(SharedHost.class).setup();
        // Radio1 runs in a SharedHost; with Global online, tapping m1 must put command 7 first in
        // the host's commands list.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Radio1()).commitNow();
        Global.set_online(true);
        host.get().findViewById(R.id.m1).performClick();
        assertEquals(Integer.valueOf(7), host.get().commands.get(0));
        Global.set_online(false);
        host.pause().stop().destroy();
    }

    @Test
    public void privacyAcceptedOnceIsStoredTicksTheBoxAndIsNotAskedAgain() {
        MainActivity activity = AppHost.start().get();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("pdialog");
        // The first start shows the dialog tagged pdialog.
        assertTrue(dialog.getDialog().isShowing());

        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the posted work, so the stored flag and the checkbox are updated before they
        // are read.
        AppHost.idle(0);

        assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("privacyaccepted", 0));
        assertTrue(((CheckBox) activity.findViewById(R.id.radio_site_text3)).isChecked());

        // A second start in the same process finds privacyaccepted at 1: no dialog, and the box is
        // ticked from the stored value.
        MainActivity next = AppHost.start().get();
        assertNull(next.getSupportFragmentManager().findFragmentByTag("pdialog"));
        assertTrue(((CheckBox) next.findViewById(R.id.radio_site_text3)).isChecked());
    }
}
