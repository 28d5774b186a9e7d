package se.zenmelix.rrcshared;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

import se.zenmelix.rrcshared.serial.SerialMessage;

/**
 * Reads serial datagrams from a socket set from outside and hands each one, whole, to the
 * listener.
 */
public class UdpReceiver {

    public interface OnSerialRxListener {
        void onSerialRx(SerialMessage msg);
    }

    public DatagramSocket Socket = null;

    private OnSerialRxListener _listener = null;
    private volatile boolean _active = false;
    private static final int BUFSIZE = 1500;

    public void AttachListener(OnSerialRxListener listener) {
        _listener = listener;
    }

    /**
     * Starts the receive loop on a thread of its own. The loop ends after stop(), at its next
     * datagram, or when the socket is closed.
     */
    public void run() {
        // Captured once. Setting Socket later doesn't move a loop that is already running.
        final DatagramSocket socket = Socket;
        if (socket == null) {
            return;
        }
        _active = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[BUFSIZE];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                // stop() is seen only between datagrams. A blocked receive returns only on a
                // datagram, a timeout or a closed socket.
                while (_active && !socket.isClosed()) {
                    try {
                        // receive() shrinks the length to the last datagram, so it is set back
                        // each time.
                        packet.setLength(buffer.length);
                        socket.receive(packet);
                    } catch (IOException e) {
                        Log.d("UdpReceiver", "RX: " + e.getMessage());
                        // A timeout or an error only goes round again. A closed socket ends the
                        // loop at the check above.
                        continue;
                    }
                    // Checked again, so a datagram that arrives after stop() is not delivered.
                    if (_active && _listener != null) {
                        // Copied to its real length because the buffer is reused. Datagrams over
                        // 1500 bytes are cut off.
                        _listener.onSerialRx(new SerialMessage(3, Arrays.copyOf(packet.getData(), packet.getLength())));
                    }
                }
            }
        }, "UdpReceiver");
        thread.start();
    }

    public void stop() {
        _active = false;
    }
}
