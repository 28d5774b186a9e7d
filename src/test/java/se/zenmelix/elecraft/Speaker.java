package se.zenmelix.elecraft;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Test shadow of the speaker: counts the frames written to an AudioTrack that hold sound (Robolectric
 * leaves the short-array write, which AudioProcess uses, unshadowed), and holds up writes to a
 * paused track once its buffer would be full.
 */
@Implements(AudioTrack.class)
public class Speaker extends ShadowAudioTrack {
    /**
     * Written on the audio thread and read by the test thread, hence volatile.
     */
    static volatile int frames_with_sound = 0;
    @RealObject
    private AudioTrack track;
    private int paused_writes = 0;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
                                     boolean isBlocking) {
        // A paused track takes a few frames into its buffer; then a write waits until it plays or
        // stops, as on a device.
        paused_writes = track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED ? paused_writes + 1 : 0;
        // The fifth paused write in a row and all later ones block; any write while not paused
        // resets the count.
        while (paused_writes > 4 && track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted wait reports zero shorts written.
                return 0;
            }
        }
        for (int i = offsetInShorts; i < offsetInShorts + sizeInShorts; i++) {
            // A frame counts once if any sample is nonzero; an all-zero frame is silence.
            if (audioData[i] != 0) {
                frames_with_sound++;
                break;
            }
        }
        return sizeInShorts;
    }
}
