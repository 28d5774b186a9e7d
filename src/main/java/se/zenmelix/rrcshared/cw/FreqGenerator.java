package se.zenmelix.rrcshared.cw;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import se.zenmelix.rrcshared.Global;

public class FreqGenerator {

    public static final int Samplerate = 8000;

    private int _streamtype = AudioManager.STREAM_VOICE_CALL;
    private final Handler _handler = new Handler();
    private boolean _is_playing = false;

    private final Tone _dit;
    private final Tone _dah;

    class Tone {
        private byte _generated[] = null;
        private AudioTrack _track = null;
        private int _msec = 0;

        public void create(double freq, int msec)
        {
            _msec = msec;

            // Sample count for the tone itself, e.g. 60 ms at 8000 Hz gives 480 samples.
            final double numSamples = Math.ceil(msec / 1000.0 * Samplerate);

            // duration for filling with zeros
            final double numZeroSamples = Math.ceil(
                    (Global.get_unittime() / 1000.0 * Samplerate)
            );

            // fill it up with sound - ends with zero.
            final double totalSamples = numSamples + numZeroSamples;

            final double sample[] = new double[(int)numSamples];
            // Two bytes per 16-bit sample.
            _generated = new byte[2 * (int)totalSamples];

            for (int i = 0; i < numSamples; ++i)      // Fill the sample array
            {
                sample[i] = Math.sin(2 * Math.PI * freq * i / (Samplerate));
            }

            //
            // convert to 16 bit pcm sound array
            // assumes the sample buffer is normalised.
            //

            final int duration = (int)(numSamples / 95.0);
            int idx = 0;
            int i = 0;
            int ramp = duration;

            for (i = 0; i < ramp; ++i) {                // Ramp amplitude up to (n) and
                // Amplitude ramp as a percent of sample count
                final short val = (short) (((sample[i] * 32767) * i) / ramp);

                // in 16 bit wav PCM, first byte is the low order byte
                _generated[idx++] = (byte) (val & 0xff);
                _generated[idx++] = (byte) ((val & 0xff00) >>> 8);
            }
            // i carries over from the previous loop, so the three loops fill the tone samples in
            // sequence.
            for (; i < numSamples - ramp; ++i) {    // Max amplitude for most of the samples
                final short val = (short) ((sample[i] * 32767));
                _generated[idx++] = (byte) (val & 0xff);
                _generated[idx++] = (byte) ((val & 0xff00) >>> 8);
            }

            for (; i < numSamples; ++i) {          // Ramp amplitude down
                // Amplitude ramp as a percent of sample count
                final short val = (short) (((sample[i] * 32767) * (numSamples - i)) / ramp);
                _generated[idx++] = (byte) (val & 0xff);
                _generated[idx++] = (byte) ((val & 0xff00) >>> 8);
            }

            for (; i < totalSamples; ++i) {          // fill out the array with 0:s.
                _generated[idx++] = 0;
                _generated[idx++] = 0;
            }

            _track = new AudioTrack(

                    _streamtype,        // desired stream type :
                    Samplerate,

                    // a helper to know which type of configuration to expect. For example,
                    // AudioFormat.CHANNEL_CONFIGURATION_MONO
                    AudioFormat.CHANNEL_OUT_MONO,

                    // the format in which the audio data is represented. For example,
                    // AudioFormat.ENCODING_PCM_16BIT
                    AudioFormat.ENCODING_PCM_16BIT,

                    _generated.length,                      // buffer size in bytes
                    AudioTrack.MODE_STREAM
            );

            // Write the byte array to the track
            _track.write(_generated, 0, _generated.length);
        }

        /**
         * Writes silence before stopping, so a track still playing ends on zero samples.
         */
        public void destroy(){

            if (_track != null) {

                // fill with zeroes.
                for (int i = 0; i < _generated.length; i++) {
                    _generated[i] = 0;
                }

                _track.write(_generated, 0, _generated.length);

                _track.stop();
                _track.release();
            }
        }

        public void play(){

            // -- TONE

            // The Runnable below is executed on a separate thread.
            new Thread(new Runnable() {
                public void run() {

                    // set the priority of the thread
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                    // Post the audio management to the handler's thread
                    _handler.post(new Runnable() {
                        public void run() {

                            // The handler belongs to the thread that constructed FreqGenerator.
                            // This body runs there, not on the new thread, and it blocks that
                            // thread for the tone length.
                            _track.stop(); // Stop playing the current tone

                            // Load the new tone into the player and play
                            if (_track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                                _track.play();
                            }

                            long current = System.currentTimeMillis();
                            // Waits only _msec, not the silent tail, before clearing _is_playing.
                            long end = current + _msec;

                            _track.write(_generated, 0, _generated.length);

                            // Wait for the tone to finish playing
                            while (System.currentTimeMillis() < end) {
                                try {
                                    Thread.sleep(1);
                                }
                                catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            _is_playing = false;
                        }
                    });
                }
            }).start();
        }
    }

    public FreqGenerator() {

        _streamtype = AudioManager.STREAM_DTMF;

        //
        // Build tones
        //

        _dit = new Tone();
        _dah = new Tone();
    }

    // ---

    public void build(){

        // Both tones are destroyed before rebuilding, so speed, weight or frequency changes take
        // effect only through build.
        _dit.destroy();
        _dah.destroy();

        double freq = Global.get_cw_freq();

        _dit.create(freq, Global.get_unittime());

        // Dah length is the unit times weight, e.g. 60 ms × 3.0 = 180 ms.
        int msec = (int)(Global.get_unittime() * Global.get_cw_weight());

        _dah.create(freq, msec);

    }

    public void play(Type t){
        // Set before playback starts and cleared by the tone's runnable after its duration.
        _is_playing = true;

        if (t == Type.Dit){
            _dit.play();
        }
        else {
            _dah.play();
        }
    }

    public boolean is_playing(){
        return _is_playing;
    }

}
