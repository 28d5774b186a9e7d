/*
 * Codes one frame of linear samples to A-law bytes after a 16-byte header, decodes them back, and
 * checks the bytes and rebuilt samples.
 */
package se.zenmelix.rrcnano;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class G711Test {

    @Test
    public void frameIsCodedWithTheStandardALawTableBehindTheSixteenHeaderBytes() {
        short[] linear = new short[AudioProcess.NUM_SAMPLES];
        short[] samples = {0, 1000, -1000, 32767, -32768, 100};
        int[] codes = {0xD5, 0xFA, 0x7A, 0xAA, 0x2A, 0xD3};
        // Decoded values differ from the inputs because A-law coding is lossy.
        int[] decoded = {8, 1008, -1008, 32256, -32256, 104};
        System.arraycopy(samples, 0, linear, 0, samples.length);
        byte[] datagram = new byte[16 + AudioProcess.NUM_SAMPLES];
        // A marked header byte shows the encoder writes only from offset 16.
        datagram[15] = 0x01;

        g711.linear2alaw(linear, datagram);
        short[] back = new short[AudioProcess.NUM_SAMPLES];
        g711.alaw2linear(datagram, back);

        assertEquals(0x01, datagram[15]);
        for (int i = 0; i < samples.length; i++) {
            assertEquals(codes[i], datagram[16 + i] & 0xFF);
            assertEquals(decoded[i], back[i]);
        }
    }
}
