/*
 * Runs the app's single screen, a three-page ViewPager holding a radio-site page, a radio page and
 * a SIP page, moved with wrap-around buttons and the back key. The first creation of the radio
 * page binds the Gateway service. Once it is connected, a Messenger registers this activity, and
 * onSendCommand forwards fragment commands to the gateway and switches microphone mute.
 * IncomingGatewayHandler passes gateway replies out to the fragments, reaching the activity
 * through the static _this. State is shared with the rest of the app through Global flags (bound,
 * online, Bluetooth use) and private preferences.
 */
package se.zenmelix.elecraft.ui;

import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import se.zenmelix.elecraft.R;
import se.zenmelix.rrcshared.Commands;
import se.zenmelix.rrcshared.Global;
import se.zenmelix.rrcshared.RadioSiteFragment;
import se.zenmelix.rrcshared.Utils;
import se.zenmelix.rrcshared.Version;
import se.zenmelix.rrcshared.bluetooth.BTConnectionManager;
import se.zenmelix.rrcshared.bluetooth.State;
import se.zenmelix.rrcshared.cw.Fragment;
import se.zenmelix.rrcshared.privacy.GeneralDialogFragment;
import se.zenmelix.rrcshared.sip.SipBase;

public class MainActivity extends FragmentActivity implements SipBase.OnSendGatewayListener,
        Radio1.OnSendGatewayListener, Fragment.OnSendGatewayListener, RadioSiteFragment.OnFragmentInteractionListener, Radio1.OnFragmentInteractionListener,
        GeneralDialogFragment.OnDialogFragmentClickListener {

    /**
     * onActivityResult acts only on results carrying this request code together with RESULT_OK.
     */
    private static final int REQUEST_CODE_EMAIL = 1;
    private static final String appname = "Elecraft";
    /**
     * Sets the adapter's page count and the wrap-around in the page buttons and onBackPressed;
     * indexes 0 to 2 are the radio-site, radio and SIP pages.
     */
    private static final int NUM_PAGES = 3;
    /**
     * Set in onCreate and read by the static IncomingGatewayHandler, which has no outer instance
     * of its own; it refers to the most recently created activity.
     */
    private static MainActivity _this;
    private BTConnectionManager _btConnectionManager = null;
    private ViewPager _pager;
    private Messenger _gatewayService = null;
    /**
     * Placed in replyTo of every message sent to the gateway, so its replies land in
     * IncomingGatewayHandler.
     */
    private final Messenger _gatewayMessenger = new Messenger(new IncomingGatewayHandler());
    private final ServiceConnection _gatewayConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // From here on onSendCommand stops returning early, since it only checks that
            // _gatewayService is non-null.
            _gatewayService = new Messenger(service);
            Log.d(this.getClass().getSimpleName(), "onServiceConnected");
            try {
                // Register with the gateway
                Message msg = Message.obtain(null, Commands.REGISTER_CLIENT);
                msg.replyTo = _gatewayMessenger;
                _gatewayService.send(msg);
                Global.set_bound(true);
            } catch (RemoteException e) {
                Log.e(this.getClass().getSimpleName(), "Register: " + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; _gatewayService keeps its reference.
            Global.set_bound(false);
        }
    };
    private AudioManager _audio;
    private Sip _sipFragment = null;
    private Radio1 _radioFragment = null;
    private RadioSiteFragment _radioSiteFragment = null;

    @Override
    public void onFragmentInteraction(Utils.FRAGMENT_COMMANDS c) {
        // No fragment command needs handling here
    }

    @Override
    protected void onPause() {
        Log.i("RRC", "*** PAUSE");

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        prefs.getAll();

        SharedPreferences.Editor editor = prefs.edit();
        // The stored online state is read back by the call button handler, which clears Global's
        // online flag when it was last saved as false or never saved.
        editor.putBoolean("in_call", Global.is_online());
        editor.apply();

        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and both volume keys are consumed by returning true; every other key returns false
        // without calling super.
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back moves the pager one page left, wrapping, instead of finishing the activity.
                onBackPressed();
                handled = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // With Bluetooth in use the voice call stream is adjusted instead of music, so the
                // buttons set call volume.
                _audio.adjustStreamVolume((Global.is_use_bt()) ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                handled = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                _audio.adjustStreamVolume((Global.is_use_bt()) ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set first so the gateway handler can reach this instance as soon as a reply arrives.
        _this = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Must follow setContentView, because _init_swipe looks up the buttons, the title and the
        // pager in the inflated layout.
        _init_swipe(this.getApplicationContext());

        this._audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The microphone starts muted and is only opened by HANGUP or SEND in onSendCommand.
        this._audio.setMicrophoneMute(true);
        this._audio.setSpeakerphoneOn(true);

        // One manager per activity; the call button handler and cleanUpBlueTooth use the same
        // instance.
        this._btConnectionManager = new BTConnectionManager();

        GeneralDialogFragment dialog = GeneralDialogFragment.newInstance(getPreferences(MODE_PRIVATE));
        // The privacy dialog is shown only when newInstance, given the stored preferences, returns
        // one.
        if (null != dialog) {
            dialog.show(getSupportFragmentManager(), "pdialog");
        }
    }

    // Privacy Dialog result
    @Override
    public void onOkClicked(GeneralDialogFragment dialog) {
        // commit writes synchronously; the radio-site checkbox is then looked up through the
        // activity's view tree and ticked.
        getPreferences(MODE_PRIVATE).edit().putInt("privacyaccepted", 1).commit();
        final CheckBox box = (CheckBox) findViewById(R.id.radio_site_text3);
        box.setChecked(true);
    }

    @Override
    public void onCancelClicked(GeneralDialogFragment dialog) {
        // Declining ends the whole process, not just the activity.
        System.exit(0);
    }

    private void doBindServices() {
        // Global.is_bound keeps the gateway from being bound twice; it becomes true once the bind
        // is made, and false again when doUnbindServices undoes it.
        if (!Global.is_bound()) {
            Log.i(this.getClass().getSimpleName(), "Binding Gateway");
            // BIND_AUTO_CREATE creates Gateway if it is not running; on a false return the bound
            // flag stays false.
            if (!bindService(new Intent(getApplicationContext(), se.zenmelix.rrcnano.Gateway.class), _gatewayConnection, Context.BIND_AUTO_CREATE))
                Log.e(this.getClass().getSimpleName(), "Failed to bind Gateway");
            else
                Global.set_bound(true);
        }
    }

    private void doUnbindServices() {
        // Has no effect unless a bind was recorded, e.g. when the radio page never bound the
        // gateway or unbinding already ran.
        if (Global.is_bound()) {
            Log.i(this.getClass().getSimpleName(), "Unbinding Gateway");
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (null != _gatewayService) {
                // A failure to unregister is ignored so that unbinding and stopping still happen.
                try {
                    Message msg = Message.obtain(null, Commands.UNREGISTER_CLIENT);
                    msg.replyTo = _gatewayMessenger;
                    _gatewayService.send(msg);
                } catch (RemoteException e) {

                }
            }

            // Detach our existing connection.
            unbindService(_gatewayConnection);
            Global.set_bound(false);

            // Stop
            final Intent intent = new Intent(getApplicationContext(), se.zenmelix.rrcnano.Gateway.class);
            // Stopping after unbinding also ends Gateway if it was started apart from this
            // binding.
            getApplicationContext().stopService(intent);
        }
    }

    @Override
    public void onSendCommand(int event, Bundle params) {
        // Commands issued before the gateway connects are dropped silently.
        if (null == _gatewayService)
            return;
        final Lock lock = new ReentrantLock();
        lock.lock();
        // The event code becomes msg.what and the optional bundle its data; replyTo lets the
        // gateway answer this activity.
        Message m = Message.obtain(null, event);
        if (params != null) {
            m.setData(params);
        }
        m.replyTo = _gatewayMessenger;
        try {
            _gatewayService.send(m);
        } catch (Exception e) {
            // On a send failure the switch below is skipped, so the microphone state stays
            // unchanged.
            Log.e("RRC", e.getMessage() != null ? e.getMessage() : "_gatewayService.send(m)");
            lock.unlock();
            return;
        }
        // HANGUP and SEND open the microphone, CALL and LISTEN mute it; HANGUP also releases
        // Bluetooth audio.
        switch (event) {
            // Events other than these four match no case and leave the microphone as it is.
            case Commands.CALL:
                _audio.setMicrophoneMute(true);
                break;
            case Commands.HANGUP:
                _audio.setMicrophoneMute(false);
                cleanUpBlueTooth();
                break;
            case Commands.SEND:
                _audio.setMicrophoneMute(false);
                break;
            case Commands.LISTEN:
                _audio.setMicrophoneMute(true);
                break;
        }
        lock.unlock();
    }

    /**
     * Acts only when Bluetooth is in use, undoing the SCO setup made in the call button's
     * readiness callback: SCO off, SCO stopped, mode back to normal, then the manager's own
     * cleanup.
     */
    private void cleanUpBlueTooth() {
        if (Global.is_use_bt()) {
            this._audio.setBluetoothScoOn(false);
            this._audio.stopBluetoothSco();
            this._audio.setMode(AudioManager.MODE_NORMAL);
            this._btConnectionManager.cleanUp();
        }
    }

    @Override
    protected void onDestroy() {
        // On exit the microphone is unmuted, Bluetooth audio released, and the gateway
        // unregistered, unbound and stopped, in that order.
        this._audio.setMicrophoneMute(false);
        this.cleanUpBlueTooth();
        doUnbindServices();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or unrelated results are ignored; data is read only on RESULT_OK.
        if ((requestCode == REQUEST_CODE_EMAIL) && (resultCode == RESULT_OK)) {
            String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            prefs.getAll();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("email", email);
            editor.commit();
            // The address is saved both to preferences, synchronously, and to Global for immediate
            // use.
            Global.set_email(email);
        }
    }

    /**
     * Initiate a new layout with several pages.
     */
    private void _init_swipe(Context context) {
        Button b = (Button) findViewById(R.id.page_left);
        b.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Wraps around: from page 0 c is -1, so page NUM_PAGES - 1 (2) is shown; from page
                // 2 it goes to 1.
                int c = _pager.getCurrentItem() - 1;
                if (c < 0)
                    _pager.setCurrentItem(NUM_PAGES - 1);
                else
                    _pager.setCurrentItem(c);


            }
        });
        b = (Button) findViewById(R.id.page_right);
        b.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Wraps the other way: from page 2 c becomes 3, which is not below NUM_PAGES, so
                // page 0 is shown.
                int c = _pager.getCurrentItem() + 1;
                if (c >= NUM_PAGES)
                    _pager.setCurrentItem(0);
                else
                    _pager.setCurrentItem(c);
            }
        });

        // Instantiate a ViewPager and a PagerAdapter.
        _pager = (ViewPager) findViewById(R.id.pager);
        TextView t = (TextView) findViewById(R.id.title);
        // The title joins the fixed app name with the version read through Version.get_version.
        String title = String.format("RRC NANO %s %s", appname, Version.get_version(context));
        t.setText(title);

        // Pages are supplied on demand by ScreenSlidePagerAdapter; creating the radio page is what
        // binds the gateway.
        _pager.setAdapter(new ScreenSlidePagerAdapter(getSupportFragmentManager()));
        _pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                           @Override
                                           // When changing to a new Pager, save data of current pager.
                                           public void onPageScrollStateChanged(int state) {
                                               // Runs on every scroll state change, which happens
                                               // several times per swipe, so save can run
                                               // repeatedly; nothing is saved before the radio-site
                                               // page exists.
                                               if (null != _radioSiteFragment) {
                                                   _radioSiteFragment.save();
                                               }
                                           }

                                           @Override
                                           public void onPageScrolled(int position,
                                                                      float positionOffset, int positionOffsetPixels) {
                                           }

                                           @Override
                                           public void onPageSelected(int position) {
                                           }
                                       }

        );
    }

    @Override
    public void onBackPressed() {
        // Same wrap-around as the left button: page 1 goes to 0 and page 0 to the last page, so
        // the back key never closes the activity.
        if (_pager.getCurrentItem() > 0) {
            _pager.setCurrentItem(_pager.getCurrentItem() - 1);
        } else {
            _pager.setCurrentItem(NUM_PAGES - 1);
        }
    }

    // Communication from Gateway to Main activity and to the fragments.
    private static class IncomingGatewayHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // what 1 marks the app online, locks editing in the SIP and radio-site pages and
            // checks the call button; what 2 reverses all three. Each fragment is checked for null
            // because the adapter creates it only when its page is first requested.
            switch (msg.what) {
                case 1:
                    Global.set_online(true);
                    if (null != _this._sipFragment)
                        _this._sipFragment.enable_edit(false);
                    if (null != _this._radioSiteFragment) {
                        _this._radioSiteFragment.enable_edit(false);
                        _this._radioSiteFragment.setCallButtonChecked(true);
                    }
                    break;
                case 2:
                    Global.set_online(false);
                    if (null != _this._sipFragment)
                        _this._sipFragment.enable_edit(true);
                    if (null != _this._radioSiteFragment) {
                        _this._radioSiteFragment.enable_edit(true);
                        _this._radioSiteFragment.setCallButtonChecked(false);
                    }
                    break;
            }
            // Every message, whatever its what, is then passed to Utils.gateway_message_to_string
            // with the pager and forwarded to the SIP and radio pages.
            Utils.gateway_message_to_string(_this._pager, _this.getApplicationContext(), msg);
            if (null != _this._sipFragment)
                _this._sipFragment.OnGateWayServiceMessage(msg);
            if (null != _this._radioFragment)
                _this._radioFragment.OnGateWayServiceMessage(msg);

            super.handleMessage(msg);
        }
    }

    /**
     * Fragments are created once and cached in the activity's fields, so the adapter returns the
     * same instance whenever it asks for a page again.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            android.support.v4.app.Fragment fragment = null;
            switch (position) {
                case 0:
                    // The call button listener is attached only when the radio-site fragment is
                    // first created.
                    if (null == _radioSiteFragment) {
                        _radioSiteFragment = RadioSiteFragment.newInstance();
                        _radioSiteFragment.callbutton_listener = new RadioSiteFragment.on_callbutton_click() {
                            @Override
                            public void on_callbutton_clicked(boolean on) {
                                // Turning the call on first installs the Bluetooth readiness
                                // callback, then asks the manager to handle Bluetooth.
                                if (on) {

                                    // Call
                                    _btConnectionManager.bt_service_status = new BTConnectionManager.on_bt_service_status() {
                                        @Override
                                        public void on_bt_service_status(boolean ready) {
                                            // When Bluetooth reports ready, audio is routed over
                                            // SCO in this order (normal mode, SCO on, SCO started,
                                            // communication mode) before the radio page places the
                                            // call.
                                            if (ready) {
                                                _audio.setMode(AudioManager.MODE_NORMAL);
                                                _audio.setBluetoothScoOn(true);
                                                _audio.startBluetoothSco();
                                                _audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                                _radioFragment.on_call();
                                            }
                                        }
                                    };
                                    final State s = _btConnectionManager.handleBlueTooth(getApplicationContext());
                                    // With no Bluetooth device selected the call starts at once;
                                    // in other states it waits for the readiness callback above.
                                    if (s == State.NOT_SELECTED) {
                                        _radioFragment.on_call();
                                    }
                                } else {
                                    // HangUp
                                    _radioFragment.on_hangup();
                                }
                                // Reads the online state last saved in onPause; when it was false
                                // or never saved, the online flag is cleared after either click,
                                // on or off.
                                if (!getPreferences(MODE_PRIVATE).getBoolean("in_call", false)) {
                                    Global.set_online(false);
                                }

                            }

                        };
                    }
                    fragment = _radioSiteFragment;
                    break;
                case 1:
                    if (null == _radioFragment) {
                        _radioFragment = new Radio1();
                        // The gateway is bound the first time the radio page is requested, not in
                        // onCreate.
                        doBindServices();
                    }
                    fragment = _radioFragment;
                    break;
                case 2:
                    if (null == _sipFragment) {
                        _sipFragment = new Sip();
                    }
                    fragment = _sipFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at NUM_PAGES; getItem returns null for any other position.
            return NUM_PAGES;
        }
    }
}
