/*
 * Drives MainActivity under Robolectric to check the radio site page and the settings page against
 * the site database and the activity's shared preferences. Each test seeds rows through
 * RadioSiteDbHelper and values through preferences() before AppHost starts the activity. It then
 * clicks buttons and reads views, Global's current site and the stored preferences. AppHost.idle
 * lets posted work and scrolling finish between steps.
 */
package se.zenmelix.elecraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.zenmelix.elecraft.ui.MainActivity;
import se.zenmelix.rrcshared.Global;
import se.zenmelix.rrcshared.RadioSite;
import se.zenmelix.rrcshared.database.RadioSiteContract;
import se.zenmelix.rrcshared.sip.SipValidator;

/**
 * The radio site page and the SIP settings page: stored sites, the current site, callsign,
 * account, New/Save/Delete, the validator's rules and Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
public class SitesTest {

    /**
     * Inserts a site straight into the app's database and returns its row id, which tests store as
     * currRadioSite or compare with Global's current index; RadioSiteDbHelper is an inner class,
     * so it needs a RadioSiteContract instance.
     */
    private static long store(String name, String address) {
        RadioSite site = new RadioSite();
        site.radiosite_name = name;
        site.address = address;
        return new RadioSiteContract().new RadioSiteDbHelper(RuntimeEnvironment.getApplication()).insertRadioSite(site);
    }

    /**
     * The same preferences file the activity reads at start, so values committed here before
     * AppHost.start are seen on creation.
     */
    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ui.MainActivity", Context.MODE_PRIVATE);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void storedSitesAreListedAndTheSavedSiteAndEmailComeBackAndPickingLoadsASite() {
        store("North", "10.1.1.1");
        long south = store("South", "10.2.2.2");
        // commit rather than apply, so the values are written before the activity reads them.
        preferences().edit().putLong("currRadioSite", south).putString("email", "op@example.org").commit();

        MainActivity activity = AppHost.start().get();
        Spinner sites = (Spinner) activity.findViewById(R.id.radio_site_spinner);
        assertEquals(2, sites.getCount());
        assertEquals("South", sites.getSelectedItem().toString());
        assertEquals("10.2.2.2", Global.get_currRadioSite().address);
        assertEquals("op@example.org", Global.get_email());
        assertEquals("op@example.org", text(activity, R.id.account_button));

        // Picking the first entry loads North into Global once the selection callback runs during
        // idle.
        sites.setSelection(0);
        AppHost.idle(100);
        assertEquals("10.1.1.1", Global.get_currRadioSite().address);
        // The page to the left holds the site fields, filled from the site just picked.
        activity.findViewById(R.id.page_left).performClick();
        AppHost.idle(100);
        assertEquals("North", text(activity, R.id._radio_site_value));
        assertEquals("10.1.1.1", text(activity, R.id._sipadr_value));
    }

    @Test
    public void callsignIsSavedOnAPageChangeOrAPauseAndTheAccountPickStoresTheEmail() {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.callsign_value)).setText("SM5ABC");
        // Leaving the page stores the callsign at once, with no pause needed.
        activity.findViewById(R.id.page_right).performClick();
        assertEquals("SM5ABC", preferences().getString("callsign", ""));

        activity.findViewById(R.id.page_left).performClick();
        activity.findViewById(R.id.account_button).performClick();
        // The account button starts a picker for a result with request code 1; feeding back an
        // account name acts as the user's choice.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "op@example.org"));
        ((EditText) activity.findViewById(R.id.callsign_value)).setText("SM5XYZ");
        // The pause stores the newer callsign, and the resume shows the stored email on the
        // account button.
        controller.pause().resume();
        assertEquals("SM5XYZ", preferences().getString("callsign", ""));
        assertEquals("op@example.org", preferences().getString("email", ""));
        assertEquals("op@example.org", text(activity, R.id.account_button));
    }

    private static MainActivity settingsPage() {
        MainActivity activity = AppHost.start().get();
        ((EditText) activity.findViewById(R.id.callsign_value)).setText("SM5ABC");
        activity.findViewById(R.id.page_left).performClick();
        AppHost.idle(100);
        return activity;
    }

    @Test
    public void editingTurnsNewIntoSaveWhichInsertsThenUpdatesAndNewFillsTheDefaults() {
        MainActivity activity = settingsPage();
        RadioSiteContract.RadioSiteDbHelper db = new RadioSiteContract().new RadioSiteDbHelper(activity);
        // With no edits the button offers New; any edit of a field turns it into Save.
        assertEquals("New", text(activity, R.id.newBtn));
        ((EditText) activity.findViewById(R.id._radio_site_value)).setText("North");
        ((EditText) activity.findViewById(R.id._sipadr_value)).setText("10.1.1.1");
        assertEquals("Save", text(activity, R.id.newBtn));

        // Saving a new site inserts a row, switches the label back to New and stores the row id in
        // Global and the preferences.
        activity.findViewById(R.id.newBtn).performClick();
        assertEquals("New", text(activity, R.id.newBtn));
        long row = Global.get_currRadioSite().currRadioSiteIndx;
        assertTrue(row > 0);
        assertEquals(row, preferences().getLong("currRadioSite", 0));

        ((EditText) activity.findViewById(R.id._radio_site_value)).setText("North 2");
        // A second save of the same site updates its row, so the count stays at one with the new
        // name.
        activity.findViewById(R.id.newBtn).performClick();
        assertEquals(1, db.getAllRadioSites().size());
        assertEquals("North 2", db.getAllRadioSites().get(0).toString());

        // A port field left blank is refused as 0 would be.
        ((EditText) activity.findViewById(R.id._sip_port_value)).setText("");
        activity.findViewById(R.id.newBtn).performClick();
        assertEquals("SIP Port has an illegal value", ShadowToast.getTextOfLatestToast());

        // After the refused save, the next click starts a new site: the form is cleared and filled
        // with ports 13000, 13001 and 13002 and radio address 88.
        activity.findViewById(R.id.newBtn).performClick();
        assertEquals("", text(activity, R.id._radio_site_value));
        assertEquals("13000", text(activity, R.id._sip_port_value));
        assertEquals("13001", text(activity, R.id._audio_port_value));
        assertEquals("13002", text(activity, R.id._serial_port_value));
        assertEquals("88", text(activity, R.id._radioadr_value));

        // The radio site page is built again on the way; the new site stays new.
        pages(activity, R.id.page_right, R.id.page_left, R.id.page_left, R.id.page_right);
        ((EditText) activity.findViewById(R.id._radio_site_value)).setText("South");
        ((EditText) activity.findViewById(R.id._sipadr_value)).setText("10.2.2.2");
        activity.findViewById(R.id.newBtn).performClick();
        assertEquals(2, db.getAllRadioSites().size());

        // Shown again, the radio site page has the site saved last as the current one.
        pages(activity, R.id.page_right);
        assertEquals("South", ((Spinner) activity.findViewById(R.id.radio_site_spinner)).getSelectedItem().toString());
        assertEquals("10.2.2.2", Global.get_currRadioSite().address);
        assertEquals(Global.get_currRadioSite().currRadioSiteIndx, preferences().getLong("currRadioSite", 0));
    }

    /**
     * Steps through the pages with the page buttons, each page scrolled into place.
     */
    private static void pages(MainActivity activity, int... buttons) {
        // Each click is followed by 600 ms of idle time so the page scroll ends before the next
        // button is clicked.
        for (int button : buttons) {
            activity.findViewById(button).performClick();
            AppHost.idle(600);
        }
    }

    @Test
    public void deleteRefusesTheLastSiteAsksFirstAndLoadsTheFirstSiteLeft() {
        // With one row stored, delete shows a toast and removes nothing.
        long north = store("North", "10.1.1.1");
        MainActivity activity = settingsPage();
        activity.findViewById(R.id.deleteBtn).performClick();
        assertEquals("Cannot delete the last site!!", ShadowToast.getTextOfLatestToast());

        long south = store("South", "10.2.2.2");
        // Making South the current site means the confirmed delete removes South.
        Global.get_currRadioSite().currRadioSiteIndx = south;
        activity.findViewById(R.id.deleteBtn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog only asks; both rows are still there until its positive button is clicked.
        assertEquals(2, new RadioSiteContract().new RadioSiteDbHelper(activity).getAllRadioSites().size());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);

        assertEquals(1, new RadioSiteContract().new RadioSiteDbHelper(activity).getAllRadioSites().size());
        // With South gone, North, the first row left, becomes the current site in Global, the
        // preferences and the form, and the button is back to New.
        assertEquals(north, Global.get_currRadioSite().currRadioSiteIndx);
        assertEquals(north, preferences().getLong("currRadioSite", 0));
        assertEquals("North", text(activity, R.id._radio_site_value));
        assertEquals("New", text(activity, R.id.newBtn));

        // An edit made after the delete is saved.
        ((EditText) activity.findViewById(R.id._radio_site_value)).setText("North 2");
        // The edit updates North's row rather than adding one, so the first row carries the new
        // name.
        activity.findViewById(R.id.newBtn).performClick();
        assertEquals("North 2", new RadioSiteContract().new RadioSiteDbHelper(activity).getAllRadioSites().get(0).toString());
    }

    @Test
    public void validatorRulesStopACallWithTheirToast() {
        MainActivity activity = AppHost.start().get();
        // With no callsign stored, the validator stops the call and the app stays offline.
        activity.findViewById(R.id.call_button).performClick();
        assertEquals("Call Sign is missing", ShadowToast.getTextOfLatestToast());
        assertFalse(Global.is_online());

        // With a callsign stored, each is_valid call below leaves exactly one field missing, so
        // its toast names that field.
        preferences().edit().putString("callsign", "SM5ABC").commit();
        RadioSite site = Global.get_currRadioSite();
        site.address = "10.1.1.1";
        assertFalse(SipValidator.is_valid(activity));
        assertEquals("Site name is missing", ShadowToast.getTextOfLatestToast());
        site.radiosite_name = "North";
        site.address = "";
        assertFalse(SipValidator.is_valid(activity));
        assertEquals("SIP Contact is missing", ShadowToast.getTextOfLatestToast());
        site.address = "10.1.1.1";

        // Rows are {jitter size, jitter delay} with the expected toast, null meaning the site
        // passes: size 2 to 15, delay 1 to 14, size above delay. {15, 15} shows that delay is
        // checked before the size-above-delay rule, and {2, 1} and {15, 14} are the smallest and
        // largest accepted pairs.
        int[][] jitter = {{1, 0}, {16, 5}, {7, 0}, {15, 15}, {5, 5}, {2, 1}, {15, 14}};
        String[] toasts = {"Jitter Size less than 2 not allowed", "Jitter Size greater than 15 not allowed",
                "Jitter Delay less than 1 not allowed", "Jitter Delay greater than 14 not allowed",
                "Jitter Size must be greater than Jitter Delay", null, null};
        for (int i = 0; i < jitter.length; i++) {
            site.jittersize = jitter[i][0];
            site.jitterdelay = jitter[i][1];
            // Clearing toasts lets a passing row read null as the latest toast instead of the
            // previous row's message.
            ShadowToast.reset();
            assertEquals(toasts[i] == null, SipValidator.is_valid(activity));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void withBluetoothInUseTheCallWaitsForAConnectedHeadset() {
        MainActivity activity = AppHost.start().get();
        activity.findViewById(R.id.page_right).performClick();
        // Bluetooth use is on and the adapter's headset proxy has no connected device yet.
        Global.set_use_bt(true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        // The unit log's INVITE count before the call; it must not grow while no headset is
        // connected.
        int invites = Station.count("SIP INVITE");

        Station.site(activity, Station.PASSWORD, 13000, 13002);
        activity.findViewById(R.id.call_button).performClick();
        AppHost.idle(1000);
        assertEquals(invites, Station.count("SIP INVITE"));

        // Once a device is connected the call can go ahead; the toggle is reset so Station.call's
        // click starts it, and Station.end hangs it up.
        shadowOf(headset).addConnectedDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        ((ToggleButton) activity.findViewById(R.id.call_button)).setChecked(false);
        Station.call(activity);
        Station.end(activity);
    }
}
