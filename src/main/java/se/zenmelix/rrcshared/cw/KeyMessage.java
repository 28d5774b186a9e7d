/*
 * Packs one key event into 8 bytes: the low 32 bits of the current millisecond time, low byte
 * first, a down flag, the low bytes of frequency and duration, and a class-wide sequence number.
 */
package se.zenmelix.rrcshared.cw;

import java.nio.ByteBuffer;

public class KeyMessage {

    private byte[] _message = new byte[8];

    public KeyMessage(int freq, int msec, boolean down){
        long current = System.currentTimeMillis();

        byte[] lo = ByteBuffer
            .allocate(4)
            .putInt((int)current)
            .array();

        _message[0] = lo[3];
        _message[1] = lo[2];
        _message[2] = lo[1];
        _message[3] = lo[0];

        _message[4] = (byte)(down ? 1 : 0);
        // Only the low byte is kept: 600 Hz becomes 88.
        _message[5] = (byte)(freq & 0xff);
        _message[6] = (byte)(msec & 0xff);
        _message[7] = (byte)(_seqCounter & 0xff);

        _seqCounter++;
    }

    // ---

    public byte[] Serialized(){
        return _message;
    }

    //
    // sequence number for each up going message
    //

    private static byte _seqCounter = 0;
}
