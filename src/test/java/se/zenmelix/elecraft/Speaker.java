package se.zenmelix.elecraft;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Test shadow of the speaker: counts the frames written to an AudioTrack that hold sound (Robolectric
 * leaves the short-array write, which AudioProcess uses, unshadowed).
 */
@Implements(AudioTrack.class)
public class Speaker extends ShadowAudioTrack {
    static volatile int frames_with_sound = 0;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
                                     boolean isBlocking) {
        for (int i = offsetInShorts; i < offsetInShorts + sizeInShorts; i++) {
            if (audioData[i] != 0) {
                frames_with_sound++;
                break;
            }
        }
        return sizeInShorts;
    }
}
