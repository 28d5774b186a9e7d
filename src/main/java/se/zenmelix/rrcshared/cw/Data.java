/*
 * Holds the seven CW settings as plain fields and persists them in the activity's private
 * preferences. The constructor starts from the Constants defaults, and load replaces each field
 * with its stored value or that same default. save writes all seven at once. The setters store any
 * value unchecked, so range limits are kept only by the callers that clamp before setting.
 */
package se.zenmelix.rrcshared.cw;

import android.app.Activity;
import android.content.SharedPreferences;

public class Data {

    private int _wpm;
    private float _weight;
    private int _key_delay;
    private int _lf_delay;
    private int _level;
    private int _volume;
    private int _freq;

    // -- get/set

    public Data() {
        set_key_delay(Constants.Default_Key_Delay);
        set_level(Constants.Default_Level);
        set_lf_delay(Constants.Default_Lf_Delay);
        set_volume(Constants.Default_Volume);
        set_freq(Constants.Default_Freq);
        set_wpm(Constants.Default_WPM);
        set_weight(Constants.Default_Weight);
    }

    public int get_volume() {
        return _volume;
    }

    public void set_volume(int value) {
        _volume = value;
    }

    public int get_lf_delay() {
        return _lf_delay;
    }

    public void set_lf_delay(int value){
        _lf_delay = value;
    }

    public int get_key_delay(){
        return _key_delay;
    }

    public void set_key_delay(int value){
        _key_delay = value;
    }

    public int get_level(){
        return _level;
    }

    public void set_level(int value){
        _level = value;
    }

    public int get_freq(){
        return _freq;
    }

    public void set_freq(int value){
        _freq = value;
    }

    public void set_wpm(int value){
        _wpm = value;
    }

    public int get_wpm(){
        return _wpm;
    }

    public void set_weight(float value){
        _weight = value;
    }

    public float get_weight(){
        return _weight;
    }

    // -- Save/Load

    public void save(final Activity activity){

        // getPreferences is scoped to one activity, so save and load only see each other's values
        // when given the same activity.
        SharedPreferences sharedPrefs = activity.getPreferences(Activity.MODE_PRIVATE);
        sharedPrefs.getAll();

        SharedPreferences.Editor editor = sharedPrefs.edit();

        editor.putInt("cw_wpm",             get_wpm());
        editor.putFloat("cw_weight",        get_weight());
        editor.putInt("cw_keydelay",        get_key_delay());
        editor.putInt("cw_lfdelay",         get_lf_delay());
        editor.putInt("cw_level",           get_level());
        editor.putInt("cw_freq",            get_freq());
        // Volume is stored under a key without the cw_ prefix the other six share; load reads the
        // same key.
        editor.putInt("volume",             get_volume());

        // commit writes synchronously on the calling thread, which for the fragment's handlers is
        // the UI thread on every slider move or keystroke.
        editor.commit();
    }

    public void load(final Activity activity){

        SharedPreferences preferences = activity.getPreferences(Activity.MODE_PRIVATE);

        // Keys must match save exactly; a missing key yields the Constants default, so with
        // nothing stored load gives 20 wpm and 600 Hz.
        set_wpm(        preferences.getInt(     "cw_wpm",       Constants.Default_WPM));
        set_weight(     preferences.getFloat(   "cw_weight",    Constants.Default_Weight));
        set_key_delay(  preferences.getInt(     "cw_keydelay",  Constants.Default_Key_Delay));
        set_lf_delay(   preferences.getInt(     "cw_lfdelay",   Constants.Default_Lf_Delay));
        set_level(      preferences.getInt(     "cw_level",     Constants.Default_Level));
        set_freq(       preferences.getInt(     "cw_freq",      Constants.Default_Freq));
        set_volume(     preferences.getInt(     "volume",       Constants.Default_Volume));
    }
}
