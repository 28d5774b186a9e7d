/*
 * Turns touches on a dit pad and a dah pad into timed CW elements. Touch listeners only record
 * pressed flags; a 1 ms timer task polls them and chooses the next element. While both pads are
 * held the elements alternate, and one element can be queued while another plays. Each element
 * plays on a FreqGenerator, brackets itself with mute and unmute calls, and sends key-down and
 * key-up Messages to the listener. init must run first, since it creates the generator, listener
 * and timer; stop ends the ticks.
 */
package se.zenmelix.rrcshared.cw;

import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import java.util.concurrent.TimeUnit;

import se.zenmelix.rrcshared.Global;
import se.zenmelix.rrcshared.TimerExecutor;

public class Pads {
    /**
     * Receives the keying messages and the mute and unmute signals, all issued from the timer
     * tick.
     */
    public interface PadsListener {
        void on_pad_message(Message msg);

        void on_pad_audio_mute();

        void on_pad_audio_unmute();
    }

    private enum State {Idle, Start, Tone, Space, Done}

    private class TimerTask implements Runnable {

        /**
         * Each tick picks or queues an element, advances the current element one step, then counts
         * down the mute time.
         */
        public void run() {
            _check_buttons();
            _cur_tone.execute();
            // The counter drops on every tick, muted or not; unmute fires once when the
            // pre-decrement value is zero or below while muted, and the counter is then set back
            // to 0.
            if ((_mute_time-- <= 0) && _muted) {
                _listener.on_pad_audio_unmute();
                _muted = false;
                _mute_time = 0;
            }
        }
    }

    /**
     * One CW element moving Start, Tone, Space, Done, with its counters measured in timer ticks of
     * 1 ms.
     */
    private class Tone {
        Tone(Type type) {
            reset_as(type);
        }

        Type get_type() {
            return _type;
        }

        State get_state() {
            return _state;
        }

        void reset_as(Type type) {
            _type = type;
            reset();
        }

        /**
         * State passes through Idle but ends at Start, so the element plays on the next execute;
         * with unit time 60 and weight 3.0, a dah lasts 180 ticks and the silence is always one
         * unit.
         */
        void reset() {
            _state = State.Idle;
            _tonetime = Global.get_unittime();
            if (_type == Type.Dah) {
                _tonetime = (int) (_tonetime * Global.get_cw_weight());
            }
            // This sets the outer Pads mute counter, so audio stays muted for the tone plus the lf
            // delay.
            _mute_time = _tonetime + Global.get_lf_delay();
            _silencetime = Global.get_unittime();
            _state = State.Start;
        }

        void execute() {
            if (_type == Type.None) { // Not playing
                return;
            }
            switch (_state) {
                // In a single tick: start the tone, mute, mark busy, and send key-down carrying
                // the key delay and the tone length.
                case Start:
                    _tonegen.play(_type);
                    _muted = true;
                    _listener.on_pad_audio_mute();
                    Global.set_busy(true);
                    _listener.on_pad_message(new Message(new KeyMessage(Global.get_key_delay(), _tonetime, true)));
                    _state = State.Tone;
                    break;
                case Tone:
                    // Post-decrement means key-up comes on the check where the value is -1; with
                    // _tonetime 60 that is the 62nd Tone tick.
                    if (_tonetime-- < 0) {
                        _listener.on_pad_message(new Message(new KeyMessage(Global.get_key_delay(), Global.get_unittime(), false)));
                        _state = State.Space;
                    }
                    break;
                case Space:
                    // Same post-decrement timing; Done has no case here, so the element stays Done
                    // until _check_buttons resets it.
                    if (_silencetime-- < 0) {
                        _state = State.Done;
                        Global.set_busy(false);
                    }
                    break;
            }
        }

        private int _tonetime = 0;
        private int _silencetime = 0;
        private Type _type;
        private State _state;
    }

    public static final int StreamType = AudioManager.STREAM_DTMF;

    /**
     * Listeners return false so the ImageButton still handles the touch and keeps its own pressed
     * state, which _check_buttons reads through isPressed.
     */
    public void init(int dit_button_id, int dah_button_id, View view, PadsListener listener) {
        _tonegen = new FreqGenerator();
        _listener = listener;

        _dit_button = (ImageButton) view.findViewById(dit_button_id);
        _dit_button.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Pads.this._dit_down = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        Pads.this._dit_down = false;
                        break;
                }
                return false;
            }
        });

        _dah_button = (ImageButton) view.findViewById(dah_button_id);
        _dah_button.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Pads.this._dah_down = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        Pads.this._dah_down = false;
                        break;
                }
                return false;
            }
        });
        _cur_tone.reset();
        _dit_button.setEnabled(true);
        _dah_button.setEnabled(true);
        _dit_down = false;
        _dah_down = false;
        // The final type None makes execute do nothing until a pad press picks a real element.
        _cur_tone.reset_as(Type.None);
        _init_timer();

    }

    @SuppressWarnings("deprecation")
    private void _init_timer() {
        _scheduler = new TimerExecutor(1);
        // The first tick comes after 1000 ms, then one tick each millisecond.
        _scheduler.scheduleAtFixedRate(new TimerTask(), 1000, 1, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the ticks that init started, when the pads' view goes.
     */
    public void stop() {
        _scheduler.shutdown();
    }

    /**
     * Rebuilds the generator's tone; does nothing before init creates the generator.
     */
    public void update_tonegenerator() {
        if (_tonegen != null) {
            _tonegen.build();
        }
    }

    // Called every millisecond
    private void _check_buttons() {
        /* Restart tone if possible */
        State state = _cur_tone.get_state();
        // A new element may start only outside Tone and Space and while the generator is silent.
        if ((state != State.Space) && (state != State.Tone) && (!_tonegen.is_playing())) {
            // A queued element wins; the last flags are then copied from the touch flags, not from
            // isPressed.
            if (_next_type != Type.None) {
                _cur_tone.reset_as(_next_type);
                _next_type = Type.None;
                _last_dah_down = _dah_down;
                _last_dit_down = _dit_down;
                return;
            } else if (_dit_down && _last_dit_down && _dah_down && _last_dah_down) {
                // Both pads held on this tick and the last one gives squeeze alternation: after a
                // Dah comes a Dit, otherwise a Dah.
                _cur_tone.reset_as(_cur_tone.get_type() == Type.Dah ? Type.Dit : Type.Dah);
            } else if ((_dah_down && _last_dit_down) || (_dit_down && _last_dah_down)) {
                // One pad pressed while the other was down on the last tick plays the opposite of
                // the pad that was down before.
                if (_last_dah_down) {
                    _cur_tone.reset_as(Type.Dit);
                } else if (_last_dit_down) {
                    _cur_tone.reset_as(Type.Dah);
                }
            } else if (_dit_down) {
                _cur_tone.reset_as(Type.Dit);
            } else if (_dah_down) {
                _cur_tone.reset_as(Type.Dah);
            }

            // The next tick compares against the buttons' own pressed state.
            _last_dah_down = _dah_button.isPressed();
            _last_dit_down = _dit_button.isPressed();
            return;
        }

        /* Have new tone queued? */

        _next_type = Type.None;
        // The queue is cleared first and recomputed on every tick, so letting go before the
        // element ends drops the queued element; at most one is held.
        if (_dit_down && _dah_down && _last_dah_down && _last_dit_down) {
            _next_type = (_cur_tone.get_type() == Type.Dah) ? Type.Dit : Type.Dah;
        } else if (_last_dah_down && _dit_down) {
            _next_type = Type.Dit;
        } else if (_last_dit_down && _dah_down) {
            _next_type = Type.Dah;
        }

        _last_dah_down = _dah_button.isPressed();
        _last_dit_down = _dit_button.isPressed();
    }

    private PadsListener _listener;
    private TimerExecutor _scheduler = null;
    private ImageButton _dit_button = null;
    private ImageButton _dah_button = null;
    /**
     * Countdown in ticks, set by Tone.reset and read by the timer task.
     */
    private long _mute_time = 0;
    private boolean _muted = false;
    /**
     * Starts as Dit but init turns it into None.
     */
    private final Tone _cur_tone = new Tone(Type.Dit); // Dummy
    private Type _next_type = Type.None;
    private FreqGenerator _tonegen = null;
    private boolean _dah_down = false;
    private boolean _dit_down = false;
    private boolean _last_dah_down = false;
    private boolean _last_dit_down = false;
}
