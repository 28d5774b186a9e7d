package se.zenmelix.rrcnano;

/**
 * ITU-T G.711 A-law for one audio frame. The byte side is the whole datagram: the payload starts
 * behind the 12-byte RTP header and the 4 bytes that AudioProcess writes after it.
 */
class g711 {
    /**
     * 12 bytes of RTP header plus the 4 bytes that AudioProcess writes after it give 16.
     */
    private static final int PAYLOAD_OFFSET = 16;

    /**
     * Upper end of each of the eight segments of a 13-bit magnitude.
     */
    private static final int[] SEGMENT_END = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};

    static void linear2alaw(short[] linear, byte[] alaw) {
        // The byte array must hold at least 16 + NUM_SAMPLES bytes, and the short array
        // NUM_SAMPLES samples.
        for (int i = 0; i < AudioProcess.NUM_SAMPLES; i++) {
            alaw[PAYLOAD_OFFSET + i] = (byte) _encode(linear[i]);
        }
    }

    static void alaw2linear(byte[] alaw, short[] linear) {
        for (int i = 0; i < AudioProcess.NUM_SAMPLES; i++) {
            linear[i] = (short) _decode(alaw[PAYLOAD_OFFSET + i] & 0xFF);
        }
    }

    private static int _encode(int sample) {
        // A 16-bit sample becomes 13 bits, from -4096 to 4095.
        int magnitude = sample >> 3;
        int mask;
        if (magnitude >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            // Maps -1..-4096 onto 0..4095, so both signs share the same eight segments.
            magnitude = -magnitude - 1;
        }
        int segment = 0;
        while (segment < SEGMENT_END.length && magnitude > SEGMENT_END[segment]) {
            segment++;
        }
        if (segment >= SEGMENT_END.length) {
            return 0x7F ^ mask;
        }
        int value = segment << 4;
        // Segments 0 and 1 share a step of 2. For example, magnitude 80 falls in segment 2, 80 >>
        // 2 = 20, its low nibble is 4, so the value is 0x24.
        value |= (segment < 2) ? (magnitude >> 1) & 0x0F : (magnitude >> segment) & 0x0F;
        return value ^ mask;
    }

    private static int _decode(int code) {
        code ^= 0x55;
        int value = (code & 0x0F) << 4;
        int segment = (code & 0x70) >> 4;
        if (segment == 0) {
            value += 8;
        } else {
            // 0x108 puts back the segment's leading bit and half a step. For example, 0x24 gives
            // (64 + 264) << 1 = 656, the middle of 640..671, so the result is on the 16-bit scale.
            value = (value + 0x108) << (segment - 1);
        }
        return ((code & 0x80) != 0) ? value : -value;
    }
}
