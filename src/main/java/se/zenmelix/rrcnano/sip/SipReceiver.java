/*
 * Listens on a UDP socket for SIP datagrams in a background AsyncTask and passes each message's
 * bytes to either a response or a request listener, depending on whether its first line starts
 * with "SIP/2.0". Socket is public and may be set after run(), and the loop keeps cycling until it
 * is open. stop() closes the socket and clears the volatile flag the loop checks. A receive
 * timeout before the first datagram reports null to the response listener and ends the loop.
 */
package se.zenmelix.rrcnano.sip;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

class SipReceiver {

    public interface SipResponseListener {
        void onSipResponse(byte[] rx_data);
    }

    public interface SipRequestListener {
        void onSipRequest(byte[] rx_data);
    }

    public DatagramSocket Socket = null;

    private SipResponseListener _rxResponseListener = null;
    private SipRequestListener _rxRequestListener = null;
    private volatile boolean _active = true;
    /**
     * receive cuts datagrams longer than 1500 bytes to this size and discards the rest.
     */
    private final int BUFSIZE = 1500;

    SipReceiver() {
    }

    public void AttachResponseListener(SipResponseListener e) {
        _rxResponseListener = e;
    }

    public void AttachRequestListener(SipRequestListener e) {
        _rxRequestListener = e;
    }


    public void run() {
        AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                _active = true;
                // Stays true until the first datagram arrives, so only a timeout before any data
                // ends the loop; later timeouts are ignored.
                boolean run_error = true;
                byte[] buffer = new byte[BUFSIZE];
                // The packet and buffer are reused; listeners get a copy of each message alone.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                while (_active) {
                    if (Socket == null || Socket.isClosed()) continue;
                    try {
                        try {
                            Socket.receive(packet);
                            run_error = false;
                            // Datagrams of 10 bytes or fewer are dropped, and nothing is
                            // dispatched, requests included, until a response listener is
                            // attached.
                            if (_rxResponseListener != null && packet.getLength() > 10) {
                                byte[] rx_data = Arrays.copyOf(packet.getData(), packet.getLength());
                                String data = new String(rx_data, "UTF-8");
                                String[] lines = data.split("\\r?\\n");
                                if (lines[0].startsWith("SIP/2.0")) {
                                    // we received a response
                                    _rxResponseListener.onSipResponse(rx_data);
                                } else if (_rxRequestListener != null) {
                                    // we received a request
                                    _rxRequestListener.onSipRequest(rx_data);
                                }
                            }
                        } catch (SocketTimeoutException e) {
                            // a timeout before any packet has arrived ends the receiver
                            if (run_error) {
                                _rxResponseListener.onSipResponse(null);
                                _active = false;
                            }
                        }
                    } catch (IOException e) {
                        // IOExceptions, such as the one receive throws once stop() closes the
                        // socket, are logged, and the loop then rechecks _active.
                        Log.e("SipReceiver", "RX: " + e.getMessage());
                    }
                }
                _active = false;
                return null;
            }
        };
        try {

            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            Log.e("SipReceiver", "RX: " + e.getMessage());
        }
    }

    public void stop() {
        if (Socket != null && Socket.isConnected()) {
            Socket.close();
        }
        _active = false;
    }
}
