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
import org.robolectric.RobolectricTestRunner;

import se.zenmelix.elecraft.ui.MainActivity;
import se.zenmelix.elecraft.ui.Radio1;
import se.zenmelix.elecraft.ui.Sip;
import se.zenmelix.rrcshared.RadioSiteFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTitleThreePagesThatWrapAndRegistersWithGateway() {
        MainActivity activity = AppHost.start().get();
        String title = ((TextView) activity.findViewById(R.id.title)).getText().toString();
        assertTrue(title, title.endsWith(activity.getString(R.string.app_name) + " 1.0"));
        assertEquals("REGISTERED", ((TextView) activity.findViewById(R.id.status)).getText().toString());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof RadioSiteFragment);
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof Radio1);
        assertTrue(pager.getAdapter().instantiateItem(pager, 2) instanceof Sip);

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

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(2, pager.getCurrentItem());
        activity.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void privacyAcceptedOnceIsStoredTicksTheBoxAndIsNotAskedAgain() {
        MainActivity activity = AppHost.start().get();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("pdialog");
        assertTrue(dialog.getDialog().isShowing());

        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);

        assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("privacyaccepted", 0));
        assertTrue(((CheckBox) activity.findViewById(R.id.radio_site_text3)).isChecked());

        MainActivity next = AppHost.start().get();
        assertNull(next.getSupportFragmentManager().findFragmentByTag("pdialog"));
        assertTrue(((CheckBox) next.findViewById(R.id.radio_site_text3)).isChecked());
    }
}
