/*
 * Runs a bound Android service that turns client commands into a SIP call with an audio stream and
 * a UDP serial channel, and reports progress back to the client as integer codes. Clients reach it
 * through the Messenger returned by onBind, and the static handler forwards each command to the
 * service through _this. A CALL message is parsed, checked against the offline license period and
 * the field rules, and then a datagram socket is opened on the serial port before a SIP
 * transaction begins. SIP state callbacks start serial reception and audio on Connected and
 * release the socket on Disconnected, while _endCall tears everything down for hangups and errors.
 */
package se.zenmelix.rrcnano;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import java.net.DatagramSocket;

import se.zenmelix.rrcnano.sip.SipTransaction;
import se.zenmelix.rrcshared.CallMessage;
import se.zenmelix.rrcshared.Commands;
import se.zenmelix.rrcshared.Global;
import se.zenmelix.rrcshared.Results;
import se.zenmelix.rrcshared.UdpReceiver;
import se.zenmelix.rrcshared.UdpTransmitter;
import se.zenmelix.rrcshared.serial.SerialMessage;

public class Gateway extends Service implements UdpReceiver.OnSerialRxListener, SipTransaction.SipTransactionListener {

    /**
     * Reaches the service only through the static _this, so it always acts on the most recently
     * constructed Gateway. Each command code maps to one action, and unknown codes fall into the
     * default case and do nothing.
     */
    @SuppressLint("HandlerLeak")
    private static class IncomingClientHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                default:
                    break;

                // Stores the reply Messenger so that later _sendMessage calls have a target, then
                // acknowledges with code 6.
                case Commands.REGISTER_CLIENT:
                    _this._client = msg.replyTo;
                    _this._sendMessage(6);
                    break;

                // Acknowledges with code 7; _client is left set, so codes keep going to it.
                case Commands.UNREGISTER_CLIENT:
                    _this._sendMessage(7);
                    break;

                // The audio commands act only while an AudioProcess exists, which is from the
                // first Connected state until _endCall or onDestroy; at other times they are
                // ignored.
                case Commands.LISTEN:
                    if (_this._audioProc != null)
                        _this._audioProc.Listen();
                    break;

                case Commands.SEND:
                    if (_this._audioProc != null)
                        _this._audioProc.Send();
                    break;

                case Commands.MUTE:
                    if (_this._audioProc != null)
                        _this._audioProc.mute();
                    break;

                case Commands.UNMUTE:
                    if (_this._audioProc != null)
                        _this._audioProc.unmute();
                    break;

                case Commands.CALL:
                    _this._tryCall(msg);
                    break;

                // Tells the client the call has ended before the teardown, which can block this
                // handler for about 5 seconds inside _endCall.
                case Commands.HANGUP:
                    _this._sendMessage(2);
                    _this._endCall();
                    break;

                // Sends the bundle as a serial frame; the transmitter is given its socket only in
                // _call.
                case Commands.SERIAL_TX:
                    _this._tx.Message = new SerialMessage(msg.getData());
                    _this._tx.run();
                    break;

            }

            super.handleMessage(msg);
        }
    }

    private final Messenger _messenger;

    private CallMessage _callmsg;
    private final UdpReceiver _rx = new UdpReceiver();
    private final UdpTransmitter _tx = new UdpTransmitter();
    private DatagramSocket _socket = null;

    /**
     * Becomes true on the first Connected state and false on Disconnected, _endCall or onDestroy;
     * it keeps a repeated Connected from starting a second audio thread.
     */
    private Boolean _is_connected = false;

    private AudioProcess _audioProc;
    private Thread _audioThread;
    /**
     * The flag that the polling loop in _endCall waits on. Disconnected and Error set it, and
     * _call clears it at the start of each call.
     */
    private boolean _waitForEndCall;

    private final ServiceConnection _callconnection;

    /**
     * Null until REGISTER_CLIENT or CALL supplies a reply Messenger; while it is null, outgoing
     * codes are only logged.
     */
    private Messenger _client = null;

    /**
     * Assigned in the constructor and the only route from the static handler to the service.
     */
    private static Gateway _this;

    private final SipTransaction _sipTransaction;

    /**
     * Counts whole days since the first check, whose time is stored once under savedTime and never
     * updated afterwards. The first check stores the time and passes without notifying the client.
     * Later checks send 402 and fail when more than 14 days have passed, and otherwise send 500
     * and pass. For example, 14 days and 23 hours gives days = 14 and passes, while 15 days gives
     * 15 and fails.
     */
    private boolean _verify_license_offline() {

        SharedPreferences prefs = getSharedPreferences("LicDate",
                Context.MODE_PRIVATE);

        long savedTime = prefs.getLong("savedTime", 0);

        long currentTime = System.currentTimeMillis();

        if (savedTime == 0) {

            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("savedTime", currentTime);
            editor.apply();
            return true;
        }

        long diff = currentTime - savedTime;
        // Integer division drops partial days, and a clock set before savedTime gives a negative
        // count, which passes.
        long days = diff / (1000 * 60 * 60 * 24);
        final long offlineDays = 14; // Giltighetstid

        if (days > offlineDays) {
            _sendMessage(402);
            return false;

        } else {
            _sendMessage(500);
            return true;
        }
    }

    /**
     * Registers the service for state callbacks before begin, so that the first state change is
     * delivered. If either call throws, the message is shown as a toast and the transaction is
     * ended.
     */
    private void sipCall(CallMessage msg) {
        try {
            _sipTransaction.attach_listener(this);
            _sipTransaction.begin(msg);

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            _sipTransaction.end();
        }
    }

    private void _sendMessage(int message, String content) {

        Bundle bundle = new Bundle();
        bundle.putString("msg", content);
        _sendMessage(message, bundle);
    }

    private void _sendMessage(int message) {
        _sendMessage(message, (Bundle) null);

    }

    /**
     * Sends the code to the registered client, attaching the bundle when there is one. With no
     * client, it logs the code and the bundle's "class" entry and drops the message; a
     * RemoteException is only logged.
     */
    private void _sendMessage(int message, Bundle data) {
        if (_client == null) {
            Log.e(this.getClass().getSimpleName(),
                    "Gateway: Can't send message to client. No client exits: " + Results.toString(message)
                            + " : "
                            + ((data == null) ? "<null>" : data.getString("class")));
            return;
        }

        Message msg = Message.obtain(null, message);
        msg.replyTo = _client;
        if (data != null) {
            msg.setData(data);
        }

        try {
            _client.send(msg);
        } catch (RemoteException e) {
            Log.e(this.getClass().getSimpleName(),
                    "Gateway._sendMessage: " + e.getMessage());

        }
    }

    private Messenger _callservice = null;
    private boolean _callIsBound = false;

    /**
     * Sets up the connection callbacks, the client Messenger and the SIP transaction, and
     * registers the service as the serial receiver's listener. _this is assigned last.
     */
    public Gateway() {
        _callconnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {

                _callIsBound = false;
                _is_connected = false;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                _callservice = new Messenger(service);
                _callIsBound = true;
            }
        };

        _messenger = new Messenger(new IncomingClientHandler());

        _waitForEndCall = false;
        _callmsg = null;

        _rx.AttachListener(this);

        _sipTransaction = new SipTransaction();
        _this = this;

    }

    @Override
    public void onCreate() {

        try {
            // Binds to this same Gateway class with BIND_AUTO_CREATE, and _callconnection records
            // the result in _callservice and _callIsBound. A failure is only logged, and the
            // service keeps running.
            boolean isBinding = bindService(new Intent(this, Gateway.class),
                    _callconnection, Context.BIND_AUTO_CREATE);
            if (!isBinding) {
                Log.e(this.getClass().getSimpleName(),
                        "Gateway: failed to bind Call");
            }
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(),
                    "Gateway: bind Call - : " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {

        if (_callIsBound) {
            unbindService(_callconnection);
            _callIsBound = false;
        }

        if (_audioProc != null)
            _audioProc.Stop();

        if (_audioThread != null)
            _audioThread.interrupt();

        _audioProc = null;
        _audioThread = null;

        _tx.stop();
        _rx.stop();

        _is_connected = false;

    }

    @Override
    public IBinder onBind(Intent intent) {

        return _messenger.getBinder();

    }

    private boolean gotLicServerRespons = false;

    /**
     * Clears _waitForEndCall, validates the message, and replaces any open socket with a new one
     * bound to the serial port. That socket is shared by the UDP receiver and transmitter before
     * the SIP transaction starts; everything after that happens in the SIP state callbacks.
     */
    private void _call(CallMessage msg) {
        _waitForEndCall = false;

        if (msg == null) {
            Log.e(this.getClass().getSimpleName(),
                    "Gateway._call : Null message");
            return;
        }

        _callmsg = msg;

        if (!_validate()) {
            return;
        }

        try {
            // Any earlier socket is disconnected and closed first, so that the port can be bound
            // again.
            if (_socket != null
                    || (_callmsg.get_serialPort() != msg.get_serialPort())) {
                if (_socket != null) {
                    _socket.disconnect();
                    _socket.close();
                    _socket = null;
                }
            }

            _socket = new DatagramSocket(_callmsg.get_serialPort());
            _socket.setReuseAddress(true);
            _rx.AttachListener(this);
            _rx.Socket = _socket;
            _tx.Socket = _socket;


            sipCall(_callmsg);
            try {
                // Waits up to 300 ms on the service's monitor after starting SIP; an interrupt is
                // reported to the client as code 4.
                synchronized (this) {

                    wait(300);
                }

            } catch (InterruptedException e) {
                _sendMessage(4, e.getMessage());
                Log.i(this.getClass().getSimpleName(),
                        "NO ANSWER: " + e.getMessage());
            }


        } catch (Exception e) {
            // Any failure, such as the serial port being already bound, is reported as code 100
            // with the exception text, and the call is torn down.
            _sendMessage(100, e.getMessage());
            Log.e(this.getClass().getSimpleName(), e.getMessage());
            _endCall();
        }
    }



    private void _endCall() {

        Log.i(this.getClass().getSimpleName(), "Gateway._endCall()");
        // A call that is up ends with Disconnected, which end() reports before it returns; with
        // no call up there is nothing to wait for.
        if (!_is_connected)
            _waitForEndCall = true;
        _sipTransaction.end();

        if (_audioProc != null)
            _audioProc.Stop();

        _audioProc = null;

        _rx.stop();
        _tx.stop();
        // The socket is only disconnected here; it is closed and cleared when the Disconnected
        // state arrives.
        if (_socket != null) {
            _socket.disconnect();
        }

        _sendMessage(2);

        _is_connected = false;

        // Polls up to 50 times every 100 ms, about 5 seconds, and stops early once _waitForEndCall
        // is true or the thread is interrupted.
        int timeout = 50;
        int waitTime = 100;

        while (timeout-- > 0) {

            try {
                if (!_waitForEndCall) {
                    Thread.sleep(waitTime);
                } else {
                    Log.d(this.getClass().getSimpleName(),
                            "Waiting for end call finished");
                    break;
                }
            } catch (InterruptedException e) {
                break;
            }

        }
    }

    /**
     * Checks the fields in order and stops at the first failure, reporting its code: empty from
     * gives 103, empty to 104, SIP port 105, audio port 201 and serial port 301. Every port must
     * be above 1024, so 1024 fails and 1025 passes.
     */
    private boolean _validate() {

        if (_callmsg.get_from().length() == 0) {
            _sendMessage(103);
            Toast.makeText(getApplicationContext(), "NANO: SIP FROM is missing",
                    Toast.LENGTH_LONG).show();
            Log.e(this.getClass().getSimpleName(),
                    "Gateway: SIP FROM is missing");
            return false;
        }

        if (_callmsg.get_to().length() == 0) {
            _sendMessage(104);
            Toast.makeText(getApplicationContext(), "NANO: SIP TO is missing", Toast.LENGTH_LONG).show();
            Log.e(this.getClass().getSimpleName(), "Gateway: SIP TO is missing");
            return false;
        }

        if (_callmsg.get_sipPort() <= 1024) {
            _sendMessage(105);
            Toast.makeText(getApplicationContext(), "NANO", Toast.LENGTH_LONG).show();
            Log.e(this.getClass().getSimpleName(),
                    "Gateway: SIP Port is Invalid");
            return false;
        }

        if (_callmsg.get_audioPort() <= 1024) {
            _sendMessage(201);
            Toast.makeText(getApplicationContext(), "NANO: Audio Port is invalid", Toast.LENGTH_LONG).show();
            Log.e(this.getClass().getSimpleName(),
                    "Gateway: Audio Port is Invalid");
            return false;
        }

        if (_callmsg.get_serialPort() <= 1024) {
            _sendMessage(301);

            Toast.makeText(getApplicationContext(), "NANO: Serial Port is invalid", Toast.LENGTH_LONG).show();
            Log.e(this.getClass().getSimpleName(),
                    "Gateway: Serial Port is Invalid");
            return false;
        }

        return true;

    }

    /**
     * Forwards each serial frame from the UDP receiver to the client as code 5, with the frame as
     * a bundle.
     */
    @Override
    public void onSerialRx(SerialMessage msg) {
        _sendMessage(5, msg.toBundle());

    }

    @Override
    public void onRebind(Intent intent) {


        // Reinitializes an existing AudioProcess when a client binds again.
        if (_audioProc != null)
            _audioProc.ReInit();
        super.onRebind(intent);
    }

    /*
     * Calls only while the offline license period (14 days) is still valid.
     */
    private void _tryCall(Message msg) {
        // The CALL message's reply Messenger becomes the client, so codes reach the caller even
        // without REGISTER_CLIENT. A bundle that yields no CallMessage is ignored without a reply.
        _callmsg = CallMessage.ToMessage(msg.getData());
        _client = msg.replyTo;

        if (_callmsg != null) {
            if (_verify_license_offline()) {
                _call(_callmsg);
            }
        }
    }

    /**
     * Maps SIP states to client codes. Busy sends 3, Timeout sends 10 and Rejected sends 501, and
     * each then ends the transaction. Error tears down the call and reports 100. Connected starts
     * the call's media only once.
     */
    @Override
    public void onSipTransactionStateChange(SipTransaction.TransactionState state, SipTransaction tx) {

        Log.i(this.getClass().getSimpleName(),
                "Sip Transaction State Change: " + SipTransaction.state_to_string(state));
        switch (state) {
            case Busy:
                Log.d(this.getClass().getSimpleName(), "Busy");
                _sendMessage(3);
                _sipTransaction.end();
                break;
            case Idle:
                Log.d(this.getClass().getSimpleName(), "Idle");
                break;
            case Timeout:
                Log.d(this.getClass().getSimpleName(), "Timeout");
                _sendMessage(10);
                _sipTransaction.end();
                break;
            case Rejected:
                Log.d(this.getClass().getSimpleName(), "Rejected");
                _sendMessage(501, "Rejected");
                _sipTransaction.end();
                break;
            case Disconnected:
                Log.d(this.getClass().getSimpleName(), "Disconnected");
                // Closes and clears the socket and sets _waitForEndCall, which releases the
                // polling loop in _endCall.
                Global.set_online(false);
                _is_connected = false;
                _waitForEndCall = true;
                if (_socket != null) {
                    _socket.close();
                    _socket = null;
                }

                break;
            case Calling:
                Log.d(this.getClass().getSimpleName(), "Calling");
                break;

            case Authorizing:
                Log.d(this.getClass().getSimpleName(), "Authorizing");
                break;
            case Error:
                // The call is torn down first, so that the error is the last word the client gets.
                _waitForEndCall = true;
                _endCall();
                Log.d(this.getClass().getSimpleName(), "onError " + tx.get_response().get_response_text());

                // A 403 response is reported as a wrong password; for any other error, the
                // response text is passed on.
                if (tx.get_response().get_response_code() == 403) {
                    _sendMessage(100, "Wrong password");
                } else {
                    _sendMessage(100, tx.get_response().get_response_text());
                }
                break;


            case Ringing:
                Log.d(this.getClass().getSimpleName(), "Ringing");
                break;


            case Connected:
                Log.d(this.getClass().getSimpleName(), "Connected");

                // Serial reception starts before audio. AudioProcess is built from the call's to
                // address, audio port and jitter settings and runs on its own thread.
                if (!_is_connected) {
                    _sendMessage(1);
                    _rx.run();
                    _audioProc = new AudioProcess(_callmsg.get_to(),
                            _callmsg.get_audioPort(), _callmsg.get_jitterSize(),
                            _callmsg.get_jitterDelay());
                    _audioThread = new Thread(_audioProc);
                    _audioThread.setName("AudioProcess");
                    _audioThread.start();

                    _is_connected = true;
                    Global.set_online(true);
                }

                break;

            default:
                break;

        }
    }
}
