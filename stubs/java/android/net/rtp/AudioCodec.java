/*
 * Stand-in for android.net.rtp.AudioCodec, which the Android 15 (SDK 35) jar no longer holds.
 * Only the member that AudioProcess reads: the RTP payload type of G.711 A-law.
 */
package android.net.rtp;

/**
 * Only type here; Android's class also has rtpmap, fmtp and getCodecs.
 */
public class AudioCodec {
    public static final AudioCodec PCMA = new AudioCodec(8);

    public final int type;

    private AudioCodec(int type) {
        this.type = type;
    }
}
