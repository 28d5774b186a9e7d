/*
 * Shows and edits the CW keying settings and relays pad events to the hosting activity.
 * onCreateView loads the settings into Data, copies them to Global and seeds three sliders and
 * three text fields from them. Every later edit goes back through Data, is saved at once, is
 * pushed to Global, rebuilds the pad tone generator and notifies the ChangeListener. The Pads
 * object is built last and stopped in onDestroyView. Pad messages and mute/unmute become gateway
 * commands only while Global reports online and a gateway listener is attached.
 */
package se.zenmelix.rrcshared.cw;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import se.zenmelix.rrcshared.Commands;
import se.zenmelix.rrcshared.Global;
import se.zenmelix.rrcshared.R;

/**
 *
 * CW Fragment
 *
 * See also onAttach
 */

public class Fragment extends android.support.v4.app.Fragment
        implements Pads.PadsListener
{

    // --

    public final Data       _data = new Data();
    /**
     * Null until _init_cw runs at the end of onCreateView, which is why every change handler
     * checks it.
     */
    private Pads            _cw;
    private SeekBar         _wpm_slider;
    private EditText        _weight_value;
    private EditText        _key_delay_value;
    private EditText        _lf_delay_value;
    private SeekBar         _level_slider;
    private SeekBar         _freq_slider;
    private TextView        _freq_value;
    private TextView        _level_value;
    private TextView        _wpm_value;
    /**
     * Set by set_listener, or by onAttach when the activity is a ChangeListener but not a gateway
     * listener; otherwise it stays null and notifications are skipped.
     */
    private ChangeListener  _listener;

    public Fragment(){
    }

    // --

    public interface ChangeListener {
        /**
         * Carries no values; the new settings are in get_data() and Global when it is called,
         * after each edit and after each _load.
         */
        void on_cwfragment_changed();
    }

    public void set_listener(ChangeListener aListener){
        _listener = aListener;
    }

    // ---- Lifecycle

    public interface OnSendGatewayListener {
        public void onSendCommand(int command, Bundle extra);
    }

    /**
     * Assigned only in onAttach; while null, all three pad relays send nothing.
     */
    private OnSendGatewayListener _gatewayListener = null;

    /**
     * The activity must implement OnSendGatewayListener or ChangeListener.
     * @param activity
     */
   @Override
   public void onAttach(Activity activity){
        super.onAttach(activity);

        // The gateway interface wins: an activity implementing both is not stored as _listener
        // here and is notified only if set_listener is also called. An activity implementing
        // neither fails attachment with ClassCastException.
        if (activity instanceof OnSendGatewayListener)
        {
            _gatewayListener = (OnSendGatewayListener) activity;
        }
        else if (activity instanceof ChangeListener) {
            _listener = (ChangeListener) activity;
        }
        else {throw new ClassCastException(activity.toString()
                + " must implement MainFragment.OnSendGatewayListener");
        }
    }

    @Override
    public void onResume() {
        // Reloads on every resume, so Global is refreshed from the stored settings before the
        // fragment is active again.
        _load();
        super.onResume();
    }

    @Override
    public void onPause(){
        // Saving on pause as well as after each edit keeps the stored values current even if the
        // process ends while paused.
        _save();
        super.onPause();
    }

    public void OnGateWayServiceMessage(android.os.Message message){
        // Only what == 1 is handled, re-enabling all six controls; any other code is ignored.
        switch (message.what) {
            case 1:
                _enable(true);
                break;
        }
    }

    private void _enable(boolean aValue){
        // Covers exactly the six editable controls, including the three sliders whose init methods
        // lock them, so passing true lifts those locks.
        _wpm_slider.setEnabled(aValue);
        _level_slider.setEnabled(aValue);
        _freq_slider.setEnabled(aValue);
        _lf_delay_value.setEnabled(aValue);
        _key_delay_value.setEnabled(aValue);
        _weight_value.setEnabled(aValue);
    }

    // ---- Fragment Lifecycle

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.cwfragment, container, false);

        // Must come before the init methods, since each one seeds its widget from _data.
        _load();

        _init_wpm(view);
        _init_weight(view);
        _init_key_delay(view);
        _init_lf_delay(view);
        _init_level(view);
        _init_freq(view);
        // Built last: the text fields seeded above already fired their watchers, which skipped
        // update_tonegenerator because _cw was still null.
        _init_cw(view);

        // So the tone generator is built once here from the settings just loaded.
        _cw.update_tonegenerator();

        // Re-enables the level, frequency and wpm sliders that their init methods just disabled,
        // so every control starts enabled.
        _enable(true);

        return view;
    }

    private void _init_level(View view){

        _level_slider = (SeekBar)view.findViewById(R.id.level_slider);
        _level_value = (TextView)view.findViewById(R.id.level_value);

        // The slider range is the device's maximum DTMF stream volume rather than Max_Level, so
        // progress maps one to one onto setStreamVolume below; a stored level above that maximum
        // is clamped by setProgress.
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF);

        _level_slider.setMax(maxVolume);

        _level_slider.setProgress(
                _data.get_level()
        );

        _level_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(
                    SeekBar seekBar,
                    int progress,
                    boolean fromUser)
            {
                _data.set_level(progress);
                // Each move saves all seven settings, not only the level.
                _data.save(getActivity());

                _level_value.setText(String.valueOf(_data.get_level()));

                AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
                // Also sets the system DTMF stream volume, the stream FreqGenerator plays on;
                // flags 0 shows no volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_DTMF, progress, 0);

                Global.set_cw_level(_data.get_level());

                if (_cw != null) {
                    _cw.update_tonegenerator();
                }

                if (_listener != null) {
                    _listener.on_cwfragment_changed();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar){
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        _level_slider.setProgress(_data.get_level());
        _level_value.setText(String.valueOf(_data.get_level()));

        // locked from the beginning
        _level_slider.setEnabled(false);
    }

    private void _init_freq(View view){

        _freq_slider = (SeekBar)view.findViewById(R.id.freq_slider);
        _freq_value = (TextView)view.findViewById(R.id.freq_value);

        // Progress runs 0..Max_Freq and maps linearly onto Min_Freq..Max_Freq with scale 1200/1600
        // = 0.75: progress 0 gives 400 Hz, 800 gives 1000 Hz, 1600 gives 1600 Hz. The stored
        // frequency maps back the other way, so 1000 Hz gives (1000 - 400) / 0.75 = 800.
        int max = Constants.Max_Freq - Constants.Min_Freq;
        final float scale = (float) max / Constants.Max_Freq;

        _freq_slider.setMax(Constants.Max_Freq);
        _freq_slider.setProgress((int)((_data.get_freq() - Constants.Min_Freq) / scale));

        _freq_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(
                    SeekBar seekBar,
                    int progress,
                    boolean fromUser)
            {
                // The int cast truncates: progress 266 gives 400 + 199.5, stored as 599.
                _data.set_freq((int) (Constants.Min_Freq + progress * scale));
                _data.save(getActivity());

                _freq_value.setText(String.valueOf(_data.get_freq()));

                Global.set_cw_freq(_data.get_freq());

                if (_cw != null) {
                    _cw.update_tonegenerator();
                }

                if (_listener != null) {
                    _listener.on_cwfragment_changed();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar){
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // Re-applies the stored frequency now the listener is attached; if this changes the
        // progress, the listener saves and updates Global.
        _freq_slider.setProgress((int)((_data.get_freq() - Constants.Min_Freq) / scale));
        _freq_value.setText(String.valueOf(_data.get_freq()));

        // locked from the beginning
        _freq_slider.setEnabled(false);
    }

    private void _init_key_delay(View view){
        _key_delay_value = (EditText)view.findViewById(R.id.key_delay_value);

        _key_delay_value.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                String input = _key_delay_value.getText().toString();

                // An empty field counts as Default_Key_Delay, 50, but the field itself is not
                // rewritten.
                if (input.equals("")) {
                    input = String.format("%d", Constants.Default_Key_Delay);
                }

                int delay = Integer.valueOf(input);

                // Out-of-range input is clamped and written back, so 300 becomes 250. That setText
                // re-enters this watcher with an in-range value that passes both checks, so the
                // recursion ends after one extra pass.
                if (delay < Constants.Min_Key_Delay) {
                    delay = Constants.Min_Key_Delay;
                    _key_delay_value.setText(String.format("%d", Constants.Min_Key_Delay));
                }
                else if (delay > Constants.Max_Key_Delay) {
                    delay = Constants.Max_Key_Delay;
                    _key_delay_value.setText(String.format("%d", Constants.Max_Key_Delay));
                }

                _data.set_key_delay(delay);

                _data.save(getActivity());

                Global.set_key_delay(_data.get_key_delay());

                // Null while the field is first seeded, because _init_cw has not run yet.
                if (_cw != null) {
                    _cw.update_tonegenerator();
                }

                if (_listener != null) {
                    _listener.on_cwfragment_changed();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // setText fires afterTextChanged at once, so seeding also saves, updates Global and
        // notifies the listener.
        _key_delay_value.setText(String.valueOf(_data.get_key_delay()));
    }

    private void _init_lf_delay(View view){
        _lf_delay_value = (EditText)view.findViewById(R.id.lf_delay_value);

        _lf_delay_value.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                String input = _lf_delay_value.getText().toString();

                // Same rules as the key delay field, with range 0..500 and empty meaning 10; 600
                // is rewritten as 500.
                if (input.equals("")){
                    input = String.format("%d", Constants.Default_Lf_Delay);
                }

                int delay = Integer.valueOf(input);

                if (delay < Constants.Min_Lf_Delay) {
                    delay = Constants.Min_Lf_Delay;
                    _lf_delay_value.setText(String.format("%d", Constants.Min_Lf_Delay));
                }

                else if (delay > Constants.Max_Lf_Delay) {
                    delay = Constants.Max_Lf_Delay;
                    _lf_delay_value.setText(String.format("%d", Constants.Max_Lf_Delay));
                }

                _data.set_lf_delay(delay);

                _data.save(getActivity());

                Global.set_lf_delay(_data.get_lf_delay());

                if (_cw != null) {
                    _cw.update_tonegenerator();
                }

                if (_listener != null) {
                    _listener.on_cwfragment_changed();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        _lf_delay_value.setText(String.valueOf(_data.get_lf_delay()));
    }

    /**
     * Returns the fragment's own Data instance, the one every handler writes to.
     */
    public Data get_data() {
        return _data;
    }

    private void _init_weight(View view){
        _weight_value = (EditText)view.findViewById(R.id.weight_value);

        _weight_value.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                String input = _weight_value.getText().toString();

                if (input.equals("")){
                    // Empty input counts as 3.0. Locale.US keeps the decimal point a dot, the form
                    // Float.valueOf parses.
                    input = String.format(Locale.US, "%2.1f", Constants.Default_Weight);
                }

                float weight;
                try {
                    weight = Float.valueOf(input);
                } catch (NumberFormatException e) {
                    // A number still being typed, such as ".", waits for its next character.
                    return;
                }

                // Clamped to 2.5..4.0, so 5 becomes 4.0 and 2 becomes 2.5; the written-back text
                // passes the checks when the watcher re-enters.
                if (weight < Constants.Min_Weight) {
                    weight = Constants.Min_Weight;
                    _weight_value.setText(String.format(Locale.US, "%2.1f", Constants.Min_Weight));
                }

                else if (weight > Constants.Max_Weight) {
                    weight = Constants.Max_Weight;
                    _weight_value.setText(String.format(Locale.US, "%2.1f", Constants.Max_Weight));
                }

                _data.set_weight(weight);

                _data.save(getActivity());

                // Weight scales the dah length from the unit time when the tone generator
                // rebuilds: 20 wpm gives a 60 ms dit, and 3.0 gives a 180 ms dah.
                Global.set_cw_weight(_data.get_weight());

                if (_cw != null) {
                    _cw.update_tonegenerator();
                }

                if (_listener != null) {
                    _listener.on_cwfragment_changed();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // String.valueOf(3.0f) gives "3.0", which parses back unchanged when the watcher fires.
        _weight_value.setText(String.valueOf(_data.get_weight()));
    }

    private void _init_wpm(View view){

        _wpm_slider = (SeekBar)view.findViewById(R.id.wpm_slider);

        _wpm_slider.setMax(Constants.Max_WPM);

        // Progress 0..30 maps onto 1..30 wpm with scale 29/30: progress 0 gives 1 and 30 gives 1 +
        // 29 = 30. The stored 20 wpm maps back to (20 - 1) / 0.9667 ≈ 19.66, truncated to progress
        // 19.
        final float scale = (float)(Constants.Max_WPM - Constants.Min_WPM) / Constants.Max_WPM;

        _wpm_slider.setProgress( (int)((_data.get_wpm() - Constants.Min_WPM) / scale));

        _wpm_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(
                    SeekBar seekBar,
                    int progress,
                    boolean fromUser)
            {
                _data.set_wpm((int) (Constants.Min_WPM + progress * scale));

                _data.save(getActivity());

                _wpm_value.setText(String.valueOf(_data.get_wpm()));

                // Global wpm sets Element.get_unittime, 1200 / wpm ms, so the rebuilt tones change
                // length.
                Global.set_wpm(_data.get_wpm());

                if (_cw != null) {
                    _cw.update_tonegenerator();
                }

                if (_listener != null) {
                    _listener.on_cwfragment_changed();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        _wpm_value = (TextView)view.findViewById(R.id.wpm_value);
        _wpm_value.setText(String.valueOf(_data.get_wpm()));

        // locked for now
        _wpm_slider.setEnabled(false);
    }

    // --- App <-> Fragment

    @Override
    public void onDestroyView(){
        // The pads of this view stop ticking; the next onCreateView makes new ones.
        _cw.stop();
        super.onDestroyView();
    }

    @Override
    public void onDestroy(){
        // Saves once more as the fragment is destroyed.
        _save();
        super.onDestroy();
    }

    private void _load(){
        // Restore preferences

        _data.load(getActivity());

        // Global holds the copy the tone generator and Element read, so it is refreshed from Data
        // on every load.
        Global.set_cw_freq(_data.get_freq());
        Global.set_cw_level(_data.get_level());
        Global.set_volume(_data.get_volume());
        Global.set_lf_delay(_data.get_lf_delay());
        Global.set_key_delay(_data.get_key_delay());
        Global.set_cw_weight(_data.get_weight());
        Global.set_wpm(_data.get_wpm());

        if (_listener != null) {
            _listener.on_cwfragment_changed();
        }
    }

    private void _save()
    {
        _data.save(getActivity());
   }

    // --

    private void _init_cw(View view)
    {
        // A new Pads is made for each created view, wired to the short and long pad views, with
        // this fragment receiving its callbacks.
        _cw = new Pads();
        _cw.init(
            R.id.cw_short,
            R.id.cw_long,
            view,
            this               // PadsListener
        );
    }

    /**
     * Pad messages are dropped, not queued, while offline or without a gateway listener.
     */
    @Override
    public void on_pad_message(Message message) {
        // relay to the activity
        if (Global.is_online() && _gatewayListener != null) {

            // SERIAL_TX carries a pad message. It is relayed only while online, to a host that
            // takes gateway commands.
            _gatewayListener.onSendCommand(Commands.SERIAL_TX, message.toBundle());
        }
    }

    /**
     * Mute and unmute pass the same online and gateway check and send no extra data.
     */
    @Override
    public void on_pad_audio_mute() {
        if (Global.is_online() && _gatewayListener != null)
            _gatewayListener.onSendCommand(Commands.MUTE, null);
    }

    @Override
    public void on_pad_audio_unmute() {
        if (Global.is_online() && _gatewayListener != null)
            _gatewayListener.onSendCommand(Commands.UNMUTE, null);
    }
}
