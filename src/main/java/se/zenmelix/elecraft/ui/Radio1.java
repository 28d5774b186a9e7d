/*
 * Shows and controls a remote radio over a gateway connection. User actions build byte commands
 * with K3TX and pass them to the host activity as SERIAL_TX bundles. Replies come back through
 * OnGateWayServiceMessage, are parsed by K3RX and written into RadioData and the views. A
 * repeating 500 ms task polls the radio and moves _remoteRadioRunningState from STATE_0 towards
 * STATE_6 as PS, K3, FA/FB, OM and FW replies arrive. Most controls start disabled and are
 * switched by _enable according to Global.is_online(); step and volume persist in activity
 * preferences, and _view_created keeps view work from running before onCreateView.
 */
package se.zenmelix.elecraft.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.concurrent.TimeUnit;

import se.zenmelix.elecraft.K3Mode;
import se.zenmelix.elecraft.K3RX;
import se.zenmelix.elecraft.K3TX;
import se.zenmelix.elecraft.R;
import se.zenmelix.rrcshared.AppID;
import se.zenmelix.rrcshared.CallMessage;
import se.zenmelix.rrcshared.Commands;
import se.zenmelix.rrcshared.Global;
import se.zenmelix.rrcshared.GuiFormatter;
import se.zenmelix.rrcshared.HangUp;
import se.zenmelix.rrcshared.IP;
import se.zenmelix.rrcshared.PTT;
import se.zenmelix.rrcshared.RadioSite;
import se.zenmelix.rrcshared.RotatorKnob;
import se.zenmelix.rrcshared.TimerExecutor;
import se.zenmelix.rrcshared.Utils;
import se.zenmelix.rrcshared.Version;
import se.zenmelix.rrcshared.serial.SerialMessage;
import se.zenmelix.rrcshared.sip.SipBase;
import se.zenmelix.rrcshared.sip.SipValidator;

public class Radio1 extends Fragment implements PTT.PttListener {
    /**
     * Handshake progress with the radio: STATE_0 waits for a PS reply, STATE_1 counts down
     * _remoteRadioRunningTimeout, STATE_2 waits for a K3 reply with mode 1, STATE_3 for FA or FB,
     * STATE_4 for OM, STATE_5 for FW, and STATE_6 is the steady meter polling.
     */
    enum STATE {STATE_0, STATE_1, STATE_2, STATE_3, STATE_4, STATE_5, STATE_6}
    /**
     * Set from the OM reply when the option string ends in "02"; it picks which parameter the band
     * buttons send, and until then the K3 parameter is used.
     */
    private boolean radioIsKX3 = false;
    private RadioData _data = new RadioData();

    /**
     * Read and advanced by both the timer task and _handleIncoming, and put back to STATE_0 by
     * gateway message 2.
     */
    private volatile STATE _remoteRadioRunningState = STATE.STATE_0;

    /**
     * Limits in kHz for the frequency dialog; an accepted value is multiplied by 1000 into Hz, so
     * 14074 becomes 14074000.
     */
    private final int MIN_FQ = 490;
    private final int MAX_FQ = 54999;
    /**
     * Set at the end of onCreateView; onResume, _updateFreq and _set_defaults skip view work until
     * then.
     */
    private boolean _view_created = false;

    /**
     * Index into _step_strings and _step_real, kept in 0..4 by wraparound in the step buttons and
     * by the range check in _load.
     */
    private int _step_current = 0;
    private final String[] _step_strings = {"Auto", "1 kHz", "10 kHz", "100 kHz", "1 MHz",};
    /**
     * Hz added or removed per knob step for the matching _step_strings entry; index 0 ("Auto") is
     * 0 because auto mode sends K3TX.freqUp or freqDown instead of an absolute frequency.
     */
    private final long[] _step_real = {0, 1000, 10000, 100000, 1000000};
    private ImageButton _step_up;
    private ImageButton _step_down;
    private TextView _step_value;

    private RotatorKnob _freq_rotator;
    private ImageButton _band_next;
    private ImageButton _band_prev;
    private final SMeter _smeter = new SMeter();
    /**
     * Counts 500 ms timer ticks: 30 after on_call (about 15 s), 4 after on_hangup (about 2 s).
     * TimerTask decrements it; _reset_connect, _updateFreq and the first FW reply in STATE_5 zero
     * it. While it is above zero, the next _updateFreq call also re-enables all controls.
     */
    private volatile long _disableCallButtonTimer = 0;
    /**
     * Ticks left in STATE_1; the 6 set on the PS reply gives about 3 s before STATE_2.
     */
    private volatile int _remoteRadioRunningTimeout = 0;
    /**
     * Timer period in milliseconds, which is also the unit of one tick for both counters above.
     */
    private final int _period = 500;
    private TimerExecutor _timer;
    private PTT _ptt;
    private SipBase.OnSendGatewayListener _gatewayListener;
    /**
     * TX and RX VFO as last reported by FT and FR replies or as swapped by _toggle_vfos; split is
     * shown exactly when they differ.
     */
    private K3TX.VFO _cur_tx_vfo = K3TX.VFO.A;
    private K3TX.VFO _cur_rx_vfo = K3TX.VFO.A;

    private ToggleButton _vfo_toggle;
    private ToggleButton _vfo_ab;
    private ToggleButton _vfo_split_button;
    private Button _rev_button;

    private Button _m1;
    private Button _m2;
    private Button _m3;
    private Button _m4;

    private TextView _freq_upper = null;
    private TextView _freq_lower = null;

    private TextView _bandwidth_text;
    private ImageButton _bandwidth_up;
    private ImageButton _bandwidth_down;
    private TextView _mode_value;
    private ImageButton _mode_next;
    private ImageButton _mode_prev;
    private TextView _volume_value;
    private SeekBar _volume_slider;

    /**
     * Last known radio values, replaced as a whole by _set_defaults. Frequencies are in Hz.
     * Bandwidth is divided by 100 for display, and -1 makes _updateBandWidth show the plain label.
     * Meter stays -1 until a reading arrives, and volume starts at 127.
     */
    class RadioData {
        public int volume;
        public long freq_a;
        public long freq_b;
        public int mode;
        public int freqstep;
        public int bandwidth;
        public int meter;

        RadioData() {
            set_volume(127);
            freq_a = 0;
            freq_b = 0;
            mode = 0;
            freqstep = 0;
            bandwidth = -1;
            meter = -1;
        }

        public void set_volume(int value) {
            volume = value;
        }
        public int get_volume() {
            return volume;
        }
    }

    public interface OnSendGatewayListener {
        void onSendCommand(int command, Bundle data);
    }

    /**
     * The host activity must implement SipBase.OnSendGatewayListener, or attaching fails with
     * ClassCastException; after attach, sends find _gatewayListener set.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof SipBase.OnSendGatewayListener) {
            _gatewayListener = (SipBase.OnSendGatewayListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement SipBase.OnSendGatewayListener");
        }
    }


    /**
     * Pushes the cached RadioData back into the views, so a recreated view or a _set_defaults
     * reset shows current values. Setting the slider progress fires its listener when the value
     * changes, which also sends the volume to the radio. Controls end enabled only if
     * Global.is_online() is true.
     */
    @Override
    public void onResume() {
        if (_view_created) {
            _updateFreq();
            _updateMode(_data.mode);
            _step_value.setText(_step_strings[_step_current]);
            _updateBandWidth(_data.bandwidth);
            _updateSignal(_data.meter);
            _volume_slider.setProgress(_data.volume);
            _enable(Global.is_online());
        }

        super.onResume();
    }

    /**
     * Persists step and volume whenever the fragment leaves the foreground.
     */
    @Override
    public void onPause() {
        _save();
        super.onPause();
    }

    /**
     * _load runs first so the saved step index and volume are in place before _init_freq_step and
     * _init_volume display them. _init_ptt runs before _init_timer because the timer task reads
     * _ptt, and polling starts about 500 ms after the view is built.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.radio1, container, false);
        _load();
        _init_freq_step(view);
        _init_mode(view);
        _init_band(view);
        _init_ptt(view);
        _init_meter(view);
        _init_freq_knob(view);
        _init_bw_step(view);
        _init_timer();
        _init_vfo(view);
        _init_freq_meters(view);
        _init_memorybuttons(view);
        _init_volume(view);

        _view_created = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        // The view's timer goes with it; the next onCreateView starts one of its own.
        _timer.shutdown();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        _save();
        super.onDestroy();
    }

    /**
     * Each press changes bandwidth by 10 (0.10 on the display), sends the new value together with
     * a bandwidth query and disables both buttons. The FW reply to that query re-enables them and
     * shows the radio's actual value. Down subtracts only when at least 10 remains, so a
     * non-negative value never drops below zero.
     */
    private void _init_bw_step(View view) {
        _bandwidth_text = (TextView) view.findViewById(R.id.bw_value);
        _bandwidth_up = (ImageButton) view.findViewById(R.id.bw_up);
        _bandwidth_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _data.bandwidth += 10;
                _sendSerialMessage(K3TX.push(K3TX.setBandwidth(_data.bandwidth), K3TX.get_bandwidth()));
                _bandwidth_down.setEnabled(false);
                _bandwidth_up.setEnabled(false);
            }
        });
        _bandwidth_down = (ImageButton) view.findViewById(R.id.bw_down);
        _bandwidth_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_data.bandwidth >= 10)
                    _data.bandwidth -= 10;
                _sendSerialMessage(K3TX.push(K3TX.setBandwidth(_data.bandwidth), K3TX.get_bandwidth()));
                _bandwidth_down.setEnabled(false);
                _bandwidth_up.setEnabled(false);
            }
        });
        _bandwidth_up.setEnabled(false);
        _bandwidth_down.setEnabled(false);
    }

    /**
     * Steps cycle through the five entries with wraparound: up from 4 (1 MHz) goes to 0 (Auto),
     * and down from 0 goes to 4. The choice is mirrored into RadioData, shown at once and sent
     * with setFreqStep.
     */
    private void _init_freq_step(View view) {
        _step_value = (TextView) view.findViewById(R.id.step_value);
        _step_up = (ImageButton) view.findViewById(R.id.step_up);
        _step_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _step_current++;
                if (_step_current >= _step_strings.length)
                    _step_current = 0;
                _data.freqstep = _step_current;
                _step_value.setText(_step_strings[_step_current]);
                _sendSerialMessage(K3TX.setFreqStep(_step_current));
            }
        });
        _step_down = (ImageButton) view.findViewById(R.id.step_down);
        _step_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _step_current--;
                if (_step_current < 0)
                    _step_current = _step_strings.length - 1;
                _data.freqstep = _step_current;
                _step_value.setText(_step_strings[_step_current]);
                _sendSerialMessage(K3TX.setFreqStep(_step_current));
            }
        });
        _step_value.setText(_step_strings[_step_current]);
        _step_up.setEnabled(false);
        _step_down.setEnabled(false);
    }

    /**
     * Creates the tuning knob at a GuiFormatter-scaled size of 250 and turns its rotate callbacks
     * into frequency commands.
     */
    private void _init_freq_knob(View view) {
        GuiFormatter guiFormatter = GuiFormatter.getInstance();
        guiFormatter.init(getActivity());
        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.frequency_rotator);
        _freq_rotator = new RotatorKnob(view.getContext(), R.drawable.stator, R.drawable.rotoron, guiFormatter.scale(250), guiFormatter.scale(250));
        layout.addView(_freq_rotator);
        _freq_rotator.SetListener(new RotatorKnob.RotatorKnobListener() {
            // Callbacks are thinned out: one acts only after _scalerEnd ignored callbacks, so with
            // the initial 5 the sixth rotation event is the first that changes the frequency.
            private int _scaler = 0;
            private int _scalerEnd = 5;

            @Override
            public void onRotate(int pos, boolean dir) {
                byte[] b;
                int mul = 1;
                int steps = 4;
                // Auto step: the knob position sets the rate. Below 250, mul 1 and 1 step are
                // used; from 250 to 599, mul 10 and 8 steps; from 600 up, mul 100 with the default
                // 4 steps. The new _scalerEnd (5, 4 or 3) sets how many callbacks are skipped
                // before the next one acts.
                if (_step_current == 0) {
                    if (_scaler < _scalerEnd) {
                        _scaler++;
                        return;
                    }
                    _scaler = 0;
                    if (pos < 250) {
                        mul = 1;
                        steps = 1;
                        _scalerEnd = 5;
                    } else {
                        if (pos < 600) {
                            mul = 10;
                            steps = 8;
                            _scalerEnd = 4;
                        } else {
                            mul = 100;
                            _scalerEnd = 3;
                        }
                    }
                    if (!dir)
                        mul = -mul;

                    if (!dir)
                        b = K3TX.freqDown(steps);
                    else
                        b = K3TX.freqUp(steps);
                    // Local estimate so the display moves at once: mul*10 Hz, for example +100 Hz
                    // per acting callback when turned up at position 400. The FA and FB replies
                    // requested below overwrite it with the radio's value.
                    if (_cur_rx_vfo == K3TX.VFO.A)
                        _data.freq_a += mul * 10;
                    else
                        _data.freq_b += mul * 10;
                    _updateFreq();
                } else {
                    // Larger fixed steps skip more callbacks, from 5 for 1 kHz to 50 for 1 MHz, so
                    // coarse steps need more turning.
                    switch (_step_current) {
                        case 1:
                            _scalerEnd = 5;
                            break;
                        case 2:
                            _scalerEnd = 10;
                            break;
                        case 3:
                            _scalerEnd = 20;
                            break;
                        case 4:
                            _scalerEnd = 50;
                            break;
                    }

                    if (_scaler < _scalerEnd) {
                        _scaler++;
                        return;
                    }
                    _scaler = 0;
                    // Adds or subtracts the step on the receiving VFO and sends the result as an
                    // absolute frequency; for a 10 kHz step on VFO A at 14074000 Hz turned up,
                    // 14084000 is sent.
                    if (dir)
                        if (_cur_rx_vfo == K3TX.VFO.A) {
                            _data.freq_a += _step_real[_step_current];
                            b = K3TX.set_freq_a(_data.freq_a);
                        } else {
                            _data.freq_b += _step_real[_step_current];
                            b = K3TX.set_freq_b(_data.freq_b);
                        }
                    else if (_cur_rx_vfo == K3TX.VFO.A) {
                        _data.freq_a -= _step_real[_step_current];
                        b = K3TX.set_freq_a(_data.freq_a);
                    } else {
                        _data.freq_b -= _step_real[_step_current];
                        b = K3TX.set_freq_b(_data.freq_b);
                    }
                }
                // Both frequency queries are appended to whichever command was built, so the FA
                // and FB replies bring the display back to the radio's values.
                b = K3TX.push(b, K3TX.get_freq_a());
                b = K3TX.push(b, K3TX.get_freq_b());
                _sendSerialMessage(b);
            }
        });
    }

    /**
     * Next and previous step through mode numbers, skipping those that K3Mode.isAllowedForSend
     * rejects. Only the command is sent; the shown mode changes when the radio answers with MD or
     * IF.
     */
    private void _init_mode(View view) {
        _mode_value = (TextView) view.findViewById(R.id.sip_port_text);
        _mode_next = (ImageButton) view.findViewById(R.id.mode_next);
        _mode_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = K3Mode.NumModes;
                int mode = 0;
                // From the last mode, next starts again at 0. The scan then runs upward only, so
                // if no allowed mode remains before NumModes, nothing is sent.
                if (_data.mode + 1 < count)
                    mode = _data.mode + 1;

                for (int i = mode; i < count; i++) {
                    if (K3Mode.isAllowedForSend(i)) {
                        _sendSerialMessage(K3TX.setMode(i));
                        break;
                    }
                }
            }
        });
        _mode_prev = (ImageButton) view.findViewById(R.id.mode_prev);
        _mode_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of next: from mode 0 it starts at NumModes - 1 and scans downward,
                // sending nothing if no allowed mode is found.
                int mode = K3Mode.NumModes - 1;
                if (_data.mode - 1 >= 0)
                    mode = _data.mode - 1;
                for (int i = mode; i >= 0; i--) {
                    if (K3Mode.isAllowedForSend(i)) {
                        _sendSerialMessage(K3TX.setMode(i));
                        break;
                    }
                }
            }
        });
        _mode_next.setEnabled(false);
        _mode_prev.setEnabled(false);
    }

    private void _init_band(View view) {
        _band_next = (ImageButton) view.findViewById(R.id.band_next);
        _band_next.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _band_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _sendSerialMessage(K3TX.bandUp(radioIsKX3 ? K3TX.BandUpParamKX3 : K3TX.BandUpParamK3));
            }
        });
        _band_prev = (ImageButton) view.findViewById(R.id.band_prev);
        _band_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _sendSerialMessage(K3TX.bandDown(radioIsKX3 ? K3TX.BandDownParamKX3 : K3TX.BandDownParamK3));
            }
        });
        _band_next.setEnabled(false);
        _band_prev.setEnabled(false);
    }

    /**
     * Hands both meter views to _smeter, which renders S readings on receive and power readings
     * while transmitting.
     */
    private void _init_meter(final View v) {
        TextView meter_value = (TextView) v.findViewById(R.id.meter_value);
        TextView meter_text = (TextView) v.findViewById(R.id.meter_text);
        meter_text.setText(R.string.rx);
        _smeter.Attach(meter_text, meter_value);
    }

    /**
     * Each memory button sends only its K3TX command and changes nothing locally.
     */
    private void _init_memorybuttons(View view) {
        _m1 = (Button) view.findViewById(R.id.m1);
        _m1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _sendSerialMessage(K3TX.m1());
            }

        });
        _m2 = (Button) view.findViewById(R.id.m2);
        _m2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _sendSerialMessage(K3TX.m2());
            }
        });
        _m3 = (Button) view.findViewById(R.id.m3);
        _m3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _sendSerialMessage(K3TX.m3());
            }

        });
        _m4 = (Button) view.findViewById(R.id.m4);
        _m4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _sendSerialMessage(K3TX.m4());
            }
        });
    }

    /**
     * Drops all cached values to RadioData defaults, including volume 127 and unknown bandwidth
     * and meter. With a view present it disables the controls and reruns onResume to repaint;
     * since onResume ends with _enable(Global.is_online()), controls come back enabled if the
     * online flag is still set. _step_current is not reset, so the shown step stays as it was.
     */
    private void _set_defaults() {
        _data = new RadioData();
        if (_view_created) {
            _enable(false);
            onResume();
        }
    }

    /**
     * The lower frequency view and the rev button are not in this group: rev follows the split
     * state from FR and FT replies, and the lower view keeps the disabled state set at creation.
     */
    private void _enable(boolean enable) {
        _bandwidth_up.setEnabled(enable);
        _bandwidth_down.setEnabled(enable);
        _step_up.setEnabled(enable);
        _step_down.setEnabled(enable);
        _freq_rotator.setEnabled(enable);
        _mode_next.setEnabled(enable);
        _mode_prev.setEnabled(enable);
        _band_next.setEnabled(enable);
        _band_prev.setEnabled(enable);
        _ptt.set_enabled(enable);
        _freq_upper.setEnabled(enable);
        _vfo_toggle.setEnabled(enable);
        _vfo_split_button.setEnabled(enable);
        _vfo_ab.setEnabled(enable);
        _m1.setEnabled(enable);
        _m2.setEnabled(enable);
        _m3.setEnabled(enable);
        _m4.setEnabled(enable);
        _volume_slider.setEnabled(enable);

    }

    private void _reset_connect() {
        _disableCallButtonTimer = 0L;
    }

    /**
     * Handles gateway events by their what code. 2 restarts the handshake from STATE_0 with
     * defaults, and 3 only clears the call countdown. The listed codes from 4 to 502 reset both
     * data and countdown. 5 carries a serial payload that goes to _handleIncoming if K3RX accepts
     * it, and 10 marks the app offline, which stops sends and polling here.
     */
    public void OnGateWayServiceMessage(Message msg) {
        switch (msg.what) {
            case 2:
                _remoteRadioRunningTimeout = 0;
                _remoteRadioRunningState = STATE.STATE_0;
                _set_defaults();
                break;
            case 3:
                _reset_connect();
                break;
            case 4:
            case 100:
            case 102:
            case 103:
            case 200:
            case 201:
            case 300:
            case 301:
            case 402:
            case 501:
            case 502:
                _set_defaults();
                _reset_connect();
                break;
            case 5: {
                K3RX radio = new K3RX(new SerialMessage(msg.getData()));
                if (radio.IsValid())
                    _handleIncoming(radio);
            }
            break;
            case 10:
                Global.set_online(false);
                _reset_connect();
                break;
        }

    }

    /**
     * Formats Hz as dot-separated groups, keeping the 10 Hz digit and dropping the last. For
     * 14074000 the padded digits are 00014074000, giving "   14.074.00". Once a non-zero digit is
     * seen, all later zeros are printed, so 7000000 gives "    7.000.00".
     */
    private String _freq_to_string(long freq) {
        // Zero-padded to 11 digits; leading zeros are shown as blanks
        boolean digit_shown = false;
        char[] t = new char[14];
        char[] digits = String.format("%011d", freq).toCharArray();

        int j = 0;
        for (int i = 0; i < 5; i++) {
            if (digits[i] != '0')
                digit_shown = true;

            t[j++] = (digit_shown) ? digits[i] : ' ';
        }

        t[j++] = '.';
        for (int i = 5; i < 8; i++) {
            if (digits[i] != '0')
                digit_shown = true;

            t[j++] = (digit_shown) ? digits[i] : ' ';
        }
        t[j++] = '.';
        for (int i = 8; i < 10; i++) {
            if (digits[i] != '0')
                digit_shown = true;

            t[j++] = (digit_shown) ? digits[i] : ' ';
        }
        // The char array is 14 long but only 12 places are filled; only those are returned.
        return String.valueOf(t, 0, j);
    }
    
    /**
     * Repaints both frequencies from RadioData; callers include the FA and FB reply handlers, the
     * knob, the dialog and the PTT callbacks.
     */
    private void _updateFreq() {
        if (!_view_created)
            return;

        // If we are waiting for the "reply" then restore controls
        // and make them responsive
        if (_disableCallButtonTimer > 0) {
            _disableCallButtonTimer = 0L;
            _enable(true);
        }

        // While PTT is down the TX VFO's line is red, the upper for A and the lower for B;
        // otherwise the upper line is white and the lower light gray.
        if (_ptt.is_down()) {
            if (_cur_tx_vfo == K3TX.VFO.A) {
                _freq_upper.setTextColor(Color.RED);
                _freq_lower.setTextColor(Color.WHITE);
            }
            else {
                _freq_upper.setTextColor(Color.LTGRAY);
                _freq_lower.setTextColor(Color.RED);
            }
        }
        else {
            _freq_upper.setTextColor(Color.WHITE);
            _freq_lower.setTextColor(Color.LTGRAY);
        }
        _freq_upper.setText(_freq_to_string(_data.freq_a));
        _freq_lower.setText(_freq_to_string(_data.freq_b));
        _freq_upper.invalidate();
        _freq_lower.invalidate();
    }

    private void _updateMode(int mode) {
        _data.mode = mode;
        _mode_value.setText(K3Mode.toString(_data.mode));
    }

    /**
     * Signal and power readings share _data.meter; _handleIncoming routes SM only while receiving
     * and PC only while transmitting, so the value matches the meter type shown.
     */
    private void _updateSignal(int value) {
        _data.meter = value;
        _smeter.setValue(SMeter.MeterType.S, this._data.meter);
    }
    
    private void _updatePower(int value) {
        _data.meter = value;
        _smeter.setValue(SMeter.MeterType.P, this._data.meter);
    }
    
    /**
     * A negative value, such as the -1 default, shows the plain bandwidth label; otherwise the
     * value is divided by 100 and shown with two decimals, so 240 becomes 2.40.
     */
    private void _updateBandWidth(int bandwidth) {
        _data.bandwidth = bandwidth;
        if (bandwidth < 0)
            _bandwidth_text.setText(getResources().getString(R.string.bw));
        else {
            _bandwidth_text.setText(String.format("%.2f", bandwidth / 100.0F));
        }
    }

    /**
     * Dispatches one parsed reply by its command code. Several codes also advance the handshake,
     * but each only from the one state it expects, so a late or repeated reply leaves the state
     * alone.
     */
    private void _handleIncoming(K3RX p) {
        String command = p.getCommand();
        int parameters = p.getNumParams();

        // FR and FT report the receive and transmit VFO; split is shown, and rev allowed, only
        // while the two differ.
        if (command.equals("FR") && parameters > 0) {
                _cur_rx_vfo = p.get_vfo();
                _vfo_split_button.setChecked(_cur_rx_vfo != _cur_tx_vfo);
                _rev_button.setEnabled(_cur_rx_vfo != _cur_tx_vfo);
        }
        else if (command.equals("FT") && parameters > 0) {
            _cur_tx_vfo = p.get_vfo();
            _vfo_split_button.setChecked(_cur_rx_vfo != _cur_tx_vfo);
            _rev_button.setEnabled(_cur_rx_vfo != _cur_tx_vfo);
        }
        else if (command.equals("FA") && parameters > 0) {
            // A frequency reply moves STATE_3 to STATE_4, and the value also enables the upper
            // view's entry dialog.
            if (_remoteRadioRunningState == STATE.STATE_3)
                _remoteRadioRunningState = STATE.STATE_4;

            _data.freq_a = p.getFrequency();
            _freq_upper.setEnabled(true);
            _updateFreq();
        }
        else if (command.equals("FB") && parameters > 0) {
            if (_remoteRadioRunningState == STATE.STATE_3)
                _remoteRadioRunningState = STATE.STATE_4;

            _data.freq_b = p.getFrequency();
            _freq_upper.setEnabled(true);
            _updateFreq();
        }
        else if (command.equals("MD") && parameters > 0) {
            // Ask for bandwidth print
            _sendSerialMessage(K3TX.get_bandwidth());
            _updateMode(p.getMode());
        }
        else if (command.equals("SM") && parameters > 0) {
            // S-meter readings are ignored while transmitting and power readings while receiving,
            // because both write the same meter.
            if (!_ptt.is_down())
                _updateSignal(p.getSMeterLevel());
        }
        else if (command.equals("PC") && parameters > 0) {
            if (_ptt.is_down())
                _updatePower(p.getPowerOutput());
        }

        else if (command.equals("PS") && parameters == 1) {
            // Acts only from STATE_0: it sends set_auto_info three times in one message and starts
            // the 6-tick wait of STATE_1, during which the timer sends nothing.
            if (_remoteRadioRunningState == STATE.STATE_0) {
                byte[] r = K3TX.push(K3TX.push(K3TX.set_auto_info(), K3TX.set_auto_info()),K3TX.set_auto_info());
                _sendSerialMessage(r);
                _remoteRadioRunningState = STATE.STATE_1;
                _remoteRadioRunningTimeout = 6;
            }
        }
        else if (command.equals("IF")) {
            // The mode digit is taken from position 27 of an IF answer of at least 34 characters;
            // shorter answers are ignored.
            String if_response = p.getParam(0);
            if (if_response.length() >= 34) {
                String mode_value = if_response.substring(27, 28);
                int mode = Integer.parseInt(mode_value);
                _updateMode(mode);
            }
        }
        else if (command.equals("FW")) {
            // FW ends STATE_5 and clears any call countdown; every FW reply re-enables the
            // bandwidth buttons that a bandwidth press disabled.
            if(_remoteRadioRunningState == STATE.STATE_5) {
                _remoteRadioRunningState = STATE.STATE_6;
                if(_disableCallButtonTimer > 0)
                    _disableCallButtonTimer = 0L;
            }
            _bandwidth_down.setEnabled(true);
            _bandwidth_up.setEnabled(true);
            _updateBandWidth(p.getBandwidth());
        }
        else if (command.equals("OM")) {
            // The option-module reply decides radioIsKX3 from its ending and ends STATE_4.
            radioIsKX3 = p.getOptionModule().endsWith("02");
            if(_remoteRadioRunningState == STATE.STATE_4)
                _remoteRadioRunningState = STATE.STATE_5;

        }
        else if(command.equals("K3")) {
            // Only a K3 reply with mode 1 ends STATE_2; other modes stay in STATE_2, whose poll
            // keeps sending setK3.
            int mode = p.getKxMode();
            if(mode == 1) {
                if(_remoteRadioRunningState == STATE.STATE_2)
                    _remoteRadioRunningState = STATE.STATE_3;
            }

        }
    }

    /**
     * When offline the message is dropped without notice. When online it is wrapped as serial
     * channel 3 and sent as gateway command SERIAL_TX.
     */
    private void _sendSerialMessage(final byte[] message) {
        if (Global.is_online()) {
            final SerialMessage msg = new SerialMessage(3, message);
            _gatewayListener.onSendCommand(Commands.SERIAL_TX, msg.toBundle());
            // The raw bytes are logged as a string decoded in the platform charset.
            String strMessage = new String(message);
            Log.d(getClass().getSimpleName(), "TX: " + strMessage);
        }
    }

    /**
     * One poll per tick: the radio-state query, plus the current handshake step's queries, plus
     * the RX and TX VFO queries, all sent as one message. Nothing is sent while offline or in
     * STATE_1, though the call countdown still decrements on every tick.
     */
    private class TimerTask implements Runnable {
        @Override
        public void run() {
            if (_disableCallButtonTimer > 0)
                _disableCallButtonTimer--;

            if (Global.is_online()) {
                byte[] r = K3TX.get_radio_state();
                switch (_remoteRadioRunningState) {
                    case STATE_1:
                        // Starting from 6, the sixth tick reaches 0 and moves to STATE_2, about 3
                        // s after the PS reply.
                        if (_remoteRadioRunningTimeout > 0)
                            if (--_remoteRadioRunningTimeout == 0)
                            _remoteRadioRunningState = STATE.STATE_2;
                        break;
                    case STATE_2:
                        // check K3 mode
                        r = K3TX.push(K3TX.push(r, K3TX.getFineMode()), K3TX.setK3());
                        break;
                    case STATE_3:
                        // check frequencies
                        r = K3TX.push(K3TX.push(K3TX.push(r, K3TX.getFineMode()),
                                K3TX.get_freq_a()), K3TX.get_freq_b());
                        break;
                    case STATE_4:
                        // check options installed for K3 or K3S
                        r = K3TX.push(K3TX.push(r, K3TX.getFineMode()), K3TX.optionModule());
                        break;
                    case STATE_5:
                        r = K3TX.push(r, K3TX.get_bandwidth());
                        break;
                    // Steady state polls power while PTT is down and the S-meter otherwise,
                    // matching which reply _handleIncoming accepts.
                    case STATE_6: {
                        if (_ptt.is_down())
                            r = K3TX.push(r, K3TX.get_power_output());
                        else
                            r = K3TX.push(r, K3TX.get_smeter_level());
                    }
                    break;
                    default:
                        break;
                }
                if (_remoteRadioRunningState != Radio1.STATE.STATE_1) {
                    final byte[] message = K3TX.push(K3TX.push(r, K3TX.get_vfo_rx()), K3TX.get_vfo_tx());
                    _sendSerialMessage(message);
                }
            }
        }
    }

    /**
     * First run 500 ms after creation, then every _period ms.
     */
    private void _init_timer() {
        _timer = new TimerExecutor(1);
        _timer.scheduleAtFixedRate(new TimerTask(), 500, _period, TimeUnit.MILLISECONDS);
    }

    /**
     * A stored step outside 0..4 falls back to Auto for _step_current, while _data.freqstep keeps
     * the raw stored value. The defaults are step 0 and volume 127.
     */
    private void _load() {
        SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
        _data.freqstep = pref.getInt("step", 0);
        _step_current = _data.freqstep;
        if (_step_current < 0 || _step_current >= _step_strings.length)
            _step_current = 0;
        _data.set_volume(pref.getInt("volume", 127));

    }

    /**
     * commit writes synchronously, so the values are stored before on_call or on_hangup go on.
     */
    private void _save() {
        SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt("step", _step_current);
        editor.putInt("volume", _data.get_volume());
        editor.commit();
    }

    /**
     * Saves settings and hides the keyboard, then stops early if SipValidator rejects the settings
     * or the local IP is an empty string, the latter with a toast. Otherwise it builds a
     * CallMessage from the current radio site, ANDROID_ID, saved callsign, app version and Global
     * email, with an empty token, and sends it as gateway command CALL. The 30-tick countdown is
     * set even when no view exists and nothing was sent.
     */
    public void on_call() {
        _save();
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View focus = getActivity().getCurrentFocus();
        if (focus != null)
            inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        if (!SipValidator.is_valid(getActivity()))
            return;

        Global.set_disconnecting(false);
        String ip = IP.GetLocalIpAddress();
        boolean network_missing = ip.equals("");
        if (network_missing) {
            Toast.makeText(getActivity(), getResources().getString(R.string.network_missing), Toast.LENGTH_LONG).show();
            return;
        }

        SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
        pref.getAll();

        CallMessage call_message = new CallMessage();
        View v = getView();
        if (v != null) {
            RadioSite site = Global.get_currRadioSite();
            String android_id = Settings.Secure.getString(v.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String callsign = pref.getString("callsign", "");
            String version = Version.get_version(getActivity());
            String token = "";
            String email = Global.get_email();
            // Create the CallMessage to send it to the gateway service for connection
            call_message.Create(email, site.address, ip, callsign, android_id, version, token, site.password,
                    AppID.ELECRAFT_CLIENT, site.sipPort, site.audioPort, site.serialPort, site.jittersize, site.jitterdelay);
            _gatewayListener.onSendCommand(Commands.CALL, CallMessage.ToBundle(call_message));
        }
        _disableCallButtonTimer = 30L;
    }

    /**
     * Marks the app as disconnecting and saves, then passes K3TX.radio_off(), the gateway listener
     * and 1500 to HangUp.hangup, followed by the 4-tick countdown.
     */
    public void on_hangup() {
        Global.set_disconnecting(true);
        _save();
        HangUp.hangup(K3TX.radio_off(), _gatewayListener, 1500);
        _disableCallButtonTimer = 4L;
    }

    private void _init_vfo(View view) {
        _init_vfo_toggle(view);
        _init_vfo_ab(view);
        _init_split(view);
        _init_rev(view);
    }

    private void _init_vfo_toggle(View view) {
        _vfo_toggle = (ToggleButton) view.findViewById(R.id.vfo_toggle);
        _vfo_toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _toggle_vfos();
            }
        });
    }

    /**
     * Copies A into B locally so the lower line updates at once, then sends the matching a_to_b
     * command.
     */
    private void _init_vfo_ab(View view) {
        _vfo_ab = (ToggleButton) view.findViewById(R.id.vfo_ab);
        _vfo_ab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _data.freq_b = _data.freq_a;
                _updateFreq();
                _sendSerialMessage(K3TX.a_to_b());
            }
        });
    }

    /**
     * Only sends the split command; the checked state is corrected by the next FR and FT replies,
     * which the timer requests on each tick outside STATE_1.
     */
    private void _init_split(View view) {
        _vfo_split_button = (ToggleButton) view.findViewById(R.id.split);
        _vfo_split_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _sendSerialMessage(K3TX.split());
            }
        });
    }

    /**
     * Rev listens on the other VFO while held: the toggle runs on press and again on release, so a
     * full tap leaves the VFOs as before. Returning false lets the button's own touch handling
     * continue.
     */
    private void _init_rev(View view) {
        _rev_button = (Button) view.findViewById(R.id.rev);
        _rev_button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)
                    _toggle_vfos();
                return false;
            }
        });
        _rev_button.setEnabled(false);
    }

    /**
     * Swaps the local RX and TX choice before any reply, then sends the toggle with bandwidth and
     * mode queries so the FW and MD replies refresh the display for the new VFO.
     */
    private void _toggle_vfos() {
        if (_cur_rx_vfo == K3TX.VFO.A) {
            _cur_rx_vfo = K3TX.VFO.B;
            _cur_tx_vfo = K3TX.VFO.A;
        }
        else {
            _cur_rx_vfo = K3TX.VFO.A;
            _cur_tx_vfo = K3TX.VFO.B;
        }

        byte[] r = K3TX.push(K3TX.push(K3TX.toggle_ab(), K3TX.get_bandwidth()), K3TX.get_mode());
        _sendSerialMessage(r);
    }

    private void _init_freq_meters(View view) {
        _init_freq_upper(view);
        _init_freq_lower(view);
    }

    /**
     * Tapping the upper frequency opens a numeric dialog in kHz. Input that is not an integer or
     * lies outside MIN_FQ..MAX_FQ is ignored. A valid value such as 7074 becomes 7074000 Hz on the
     * receiving VFO, which may be B even though this view shows A, and is sent as an absolute
     * frequency.
     */
    private void _init_freq_upper( View view) {

        _freq_upper = (TextView) view.findViewById(R.id.freq_upper);
        _freq_upper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                alert.setTitle("Set Frequency" + "(" + MIN_FQ + "-" + MAX_FQ + "kHz)");

                final EditText input = new EditText(getActivity());
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.requestFocus();
                alert.setView(input);
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int value;
                        try {
                            value = Integer.parseInt(input.getText().toString());
                        } catch (NumberFormatException e) {
                            return;
                        }
                        if ((value >= MIN_FQ) && (value <= MAX_FQ)) {
                            if (_cur_rx_vfo == K3TX.VFO.A) {
                                _data.freq_a = value * 1000;
                                _sendSerialMessage(K3TX.set_freq_a(_data.freq_a));
                            } else {
                                _data.freq_b = value * 1000;
                                _sendSerialMessage(K3TX.set_freq_b(_data.freq_b));
                            }
                            _updateFreq();
                        }
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                AlertDialog b = alert.create();
                // Requests the soft keyboard as soon as the dialog opens.
                b.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                b.show();
            }
        });
        _freq_upper.setEnabled(false);
    }

    private void _init_freq_lower(View view) {
        _freq_lower = (TextView) view.findViewById(R.id.freq_lower);
        _freq_lower.setEnabled(false);
    }

    /**
     * The slider range is 0..255 with 127 as the start. The initial progress is set before the
     * listener is attached, so it sends nothing, and the separate setVolume(127) is dropped unless
     * already online. Later changes, from the user or from onResume, update RadioData, the label
     * and Global, and send setVolume.
     */
    private void _init_volume(View view) {
        _volume_value = (TextView) view.findViewById(R.id.volume_value);

        _volume_slider = (SeekBar) view.findViewById(R.id.volume_slider);
        _volume_slider.setMax(127+128);
        _sendSerialMessage(K3TX.setVolume(127));
        _volume_slider.setProgress(127);

        _volume_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                int volume_value = progress;
                _data.set_volume(volume_value);
                _volume_value.setText(String.format("%d", volume_value));
                Global.set_volume(volume_value);
                _sendSerialMessage(K3TX.setVolume(volume_value));
            }
        });
        _volume_value.setText(String.valueOf(_data.get_volume()));
        _volume_slider.setEnabled(false);
    }

    /**
     * This fragment is passed as the PTT listener, so on_ptt_send and on_ptt_listen below receive
     * its events; PTT starts disabled until _enable.
     */
    private void _init_ptt(View view) {
        _ptt = new PTT();
        _ptt.init(view, this, R.id.ptt);
        _ptt.set_enabled(false);
    }

    @Override
    public void on_ptt_send() {
        // Gateway command SEND starts transmit. LISTEN in on_ptt_listen returns to
        // receive, and there a fresh S-meter reading is requested.
        _gatewayListener.onSendCommand(Commands.SEND, null);
        if(_vfo_split_button.isChecked())
            _freq_lower.setTextColor(Color.RED);
        else
            _freq_upper.setTextColor(Color.RED);
        // The red set just above is repainted by _updateFreq, which picks colours from the PTT
        // state and _cur_tx_vfo.
        _updateFreq();
    }

    @Override
    public void on_ptt_listen() {
        _gatewayListener.onSendCommand(Commands.LISTEN, null);
        _sendSerialMessage(K3TX.get_smeter_level());
        // Resets the receive colours; _updateFreq then repaints them from the PTT state.
        _freq_upper.setTextColor(Color.WHITE);
        _freq_lower.setTextColor(Color.LTGRAY);
        _updateFreq();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Utils.FRAGMENT_COMMANDS command);
    }
}
