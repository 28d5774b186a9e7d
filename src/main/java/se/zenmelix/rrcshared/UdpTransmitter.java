package se.zenmelix.rrcshared;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import se.zenmelix.rrcshared.serial.SerialConstants;
import se.zenmelix.rrcshared.serial.SerialMessage;
import se.zenmelix.rrcshared.serial.SerialStream;

/**
 * Sends serial messages over a socket set from outside, one datagram each: the protocol port of
 * the message as command byte, then its data.
 */
public class UdpTransmitter {

    public DatagramSocket Socket = null;
    public SerialMessage Message = null;

    /**
     * One thread sends, in the order of run() calls, away from the caller's (UI) thread.
     */
    private final ThreadPoolExecutor _sender = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    public UdpTransmitter() {
        // The idle thread ends after 1 s, so no shutdown is needed.
        _sender.allowCoreThreadTimeOut(true);
    }

    public void run() {
        // Read at call time, so the caller may set the next Message as soon as run() returns.
        final DatagramSocket socket = Socket;
        final SerialMessage message = Message;
        if (socket == null || message == null) {
            return;
        }
        _sender.execute(new Runnable() {
            @Override
            public void run() {
                byte[] data = SerialStream.prepareForSend(
                        SerialConstants.toProtocolPort(message.get_rrcport()), message.get_data());
                try {
                    // Name lookup may use the network, which Android refuses on the UI thread.
                    InetAddress address = InetAddress.getByName(message.get_address());
                    // The message's comport is used as the destination UDP port.
                    socket.send(new DatagramPacket(data, data.length, address, message.get_comport()));
                } catch (IOException e) {
                    Log.e("UdpTransmitter", "TX: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Drops what is still waiting to be sent.
     */
    public void stop() {
        // A send already running still finishes.
        _sender.getQueue().clear();
    }
}
