/*
 * Drives one SIP call from the phone side over UDP. begin() opens a socket and a receiver and
 * queues the first INVITE. The receiver's callbacks onSipResponse and onSipRequest then move the
 * state: they answer a 401/407 challenge once with a second INVITE, ACK a 200, and reply 200 to
 * the unit's BYE. Each outgoing message is built on the calling thread from the shared _cseq,
 * _tag, _call_id and _cm, then queued on one sender thread, so datagrams leave in the order they
 * were built. end() may be called at any time; it sends BYE only from Connected, and the socket's
 * close is queued behind it.
 */
package se.zenmelix.rrcnano.sip;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import se.zenmelix.rrcshared.CallMessage;

/**
 * One call to the remote unit over SIP/UDP: INVITE, an answer to its challenge, ACK, and BYE from
 * either side. Every state change goes to the attached listener, from the receiver's thread.
 */
public class SipTransaction implements SipReceiver.SipResponseListener, SipReceiver.SipRequestListener {

    /**
     * Busy, Timeout, Rejected and Error end a call attempt for this class, but only end() closes
     * the socket; end() sets Idle itself without telling the listener.
     */
    public enum TransactionState {Idle, Calling, Authorizing, Ringing, Connected, Busy, Timeout, Rejected, Disconnected, Error}

    public interface SipTransactionListener {
        void onSipTransactionStateChange(TransactionState state, SipTransaction tx);
    }

    /**
     * How long the unit may take to answer the first INVITE before the call times out.
     */
    private static final int RECEIVE_TIMEOUT = 4000;

    private SipTransactionListener _listener = null;
    private TransactionState _state = TransactionState.Idle;
    private SipReceiver _receiver = null;
    private DatagramSocket _socket = null;
    private CallMessage _cm = null;
    private SipResponse _response = null;
    /**
     * Set by the first 401/407 of a call and cleared by begin(), so a call answers one challenge
     * only.
     */
    private boolean _authorized = false;
    /**
     * The CSeq number is 1 for the first INVITE and 2 after a challenge. ACK reuses the INVITE's
     * number and BYE takes the next one, so a challenged call sends INVITE 1, INVITE 2, ACK 2, BYE
     * 3.
     */
    private int _cseq = 0;
    private String _tag = "";
    private String _call_id = "";

    /**
     * One thread sends, in order, away from the caller's (UI) thread.
     */
    private final ThreadPoolExecutor _sender = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    public SipTransaction() {
        // Lets the single sender thread end after one idle second, so an idle transaction holds no
        // thread.
        _sender.allowCoreThreadTimeOut(true);
    }

    public void attach_listener(SipTransactionListener listener) {
        _listener = listener;
    }

    public static String state_to_string(TransactionState state) {
        return state.name();
    }

    public SipResponse get_response() {
        return _response;
    }

    /**
     * Starts a call: a new socket on a free local port, its receiver, and the first INVITE to the
     * unit's SIP port.
     */
    public void begin(CallMessage cm) throws IOException {
        // A call still open is ended first: BYE if it was connected, and the old socket's close
        // queued.
        if (_socket != null) {
            end();
        }
        _cm = cm;
        _response = null;
        _authorized = false;
        _cseq = 1;
        // New for each call: an 8-character tag and a Call-ID of a random UUID plus the caller,
        // used by every request of the call.
        _tag = UUID.randomUUID().toString().substring(0, 8);
        _call_id = UUID.randomUUID().toString() + "@" + cm.get_from();

        _socket = new DatagramSocket();
        // A blocking receive on this socket throws after 4 s with no datagram.
        _socket.setSoTimeout(RECEIVE_TIMEOUT);
        _receiver = new SipReceiver();
        _receiver.Socket = _socket;
        _receiver.AttachResponseListener(this);
        _receiver.AttachRequestListener(this);
        _receiver.run();

        _send(_invite(""));
        _set_state(TransactionState.Calling);
    }

    /**
     * Hangs up a call that is up (BYE), stops the receiver and closes the socket.
     */
    public void end() {
        // Read before anything changes, since both the BYE and the Disconnected report depend on
        // it.
        boolean was_connected = _state == TransactionState.Connected;
        if (was_connected) {
            // Queued while _socket still holds the open socket, which _send takes at this moment.
            _send(_request("BYE", ++_cseq));
        }
        if (_receiver != null) {
            _receiver.stop();
            _receiver = null;
        }
        final DatagramSocket socket = _socket;
        _socket = null;
        if (socket != null) {
            // Closed behind the sends still waiting, so the BYE goes out first.
            _sender.execute(new Runnable() {
                @Override
                public void run() {
                    socket.close();
                }
            });
        }
        _state = TransactionState.Idle;
        if (was_connected) {
            _set_state(TransactionState.Disconnected);
        }
    }

    @Override
    public void onSipResponse(byte[] rx_data) {
        // A null datagram stands for the receive timeout.
        if (rx_data == null) {
            _set_state(TransactionState.Timeout);
            return;
        }
        SipResponse response = new SipResponse(rx_data);
        Log.d(getClass().getSimpleName(), "RX: " + response);
        // Kept before the state change, so a listener sees this response through get_response().
        _response = response;
        int code = response.get_response_code();

        if (code == 100) {
            _set_state(TransactionState.Calling);
        } else if (code == 180 || code == 183) {
            _set_state(TransactionState.Ringing);
        } else if (code == 401 || code == 407) {
            // The challenge is answered once; a second one means the password was not taken.
            if (_authorized) {
                _set_state(TransactionState.Error);
            } else {
                _authorized = true;
                _cseq++;
                _send(_invite(SipAuthorization.build(response, _cm)));
                _set_state(TransactionState.Authorizing);
            }
        } else if (code == 200) {
            // Only an answer to a pending INVITE is ACKed; a 200 in any other state, including a
            // repeat after Connected, changes nothing.
            if (_state == TransactionState.Calling || _state == TransactionState.Authorizing
                    || _state == TransactionState.Ringing) {
                _send(_request("ACK", _cseq));
                _set_state(TransactionState.Connected);
            }
        } else if (code == 486) {
            _set_state(TransactionState.Busy);
        } else if (code == 603) {
            _set_state(TransactionState.Rejected);
        } else if (code >= 300) {
            _set_state(TransactionState.Error);
        }
    }

    @Override
    public void onSipRequest(byte[] rx_data) {
        SipRequest request = new SipRequest(rx_data);
        Log.d(getClass().getSimpleName(), "RX: " + request);
        // Only BYE is handled; any other request from the unit is logged and dropped.
        if (request.get_request_text().equals("BYE")) {
            // The 200 echoes the unit's own CSeq and Call-ID, not this call's counters.
            _send(SipHeader.build_response("BYE", 200, request.get_cseq(), _tag, request.get_call_id(), _cm));
            _set_state(TransactionState.Disconnected);
        }
    }

    private String _invite(String authorization) {
        // The challenge answer, when there is one, goes between the built header lines and
        // Content-Length; no body follows.
        return SipHeader.build_request("INVITE", _cseq, _tag, _call_id, _cm) + authorization
                + "Content-Length: 0\r\n\r\n";
    }

    private String _request(String method, int cseq) {
        return SipHeader.build_request(method, cseq, _tag, _call_id, _cm) + "Content-Length: 0\r\n\r\n";
    }

    private void _set_state(TransactionState state) {
        // Stored before the listener runs, so a listener that calls end() from the callback sees
        // the new state, and Connected then leads to a BYE.
        _state = state;
        if (_listener != null) {
            _listener.onSipTransactionStateChange(state, this);
        }
    }

    private void _send(String message) {
        // Socket and CallMessage are taken on the caller's thread, so a later end() or begin()
        // can't redirect a message already queued.
        final DatagramSocket socket = _socket;
        final CallMessage cm = _cm;
        final byte[] data = message.getBytes();
        Log.d(getClass().getSimpleName(), "TX: " + message.split("\r\n")[0]);
        _sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The host lookup runs here on the sender thread, not the caller's.
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(cm.get_to()),
                            cm.get_sipPort()));
                } catch (IOException e) {
                    // A failed send is only logged: there is no retry and no state change.
                    Log.e("SipTransaction", "TX: " + e.getMessage());
                }
            }
        });
    }
}
