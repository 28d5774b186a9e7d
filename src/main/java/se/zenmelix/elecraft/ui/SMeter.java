/*
 * Shows either a transmit power reading or a receive S-meter reading in two TextViews, one holding
 * the label and one the value. Attach must run first, since it stores both views and loads the tx
 * and rx label strings that setValue writes.
 */
package se.zenmelix.elecraft.ui;

import android.widget.TextView;

import se.zenmelix.elecraft.R;

public class SMeter {

    private static final String _values[] = {
            "S0",
            "S1",
            "S2",
            "S3",
            "S4",
            "S5",
            "S6",
            "S7",
            "S8",
            "S9",
            "S9+5",
            "S9+10",
            "S9+15",
            "S9+20",
            "S9+25",
            "S9+30",
            "S9+35",
            "S9+40",
            "S9+45",
            "S9+50",
            "S9+55",
            "S9+60" };

    public enum MeterType { S, P }

    private String _power, _smeter;
    private TextView _text;
    private TextView _value;


    /**
     * Calling setValue before this throws a NullPointerException, because both TextView fields are
     * still null.
     */
    public void Attach(TextView text, TextView value)
    {
        _text = text;
        _value = value;
        _power = text.getContext().getString(R.string.tx);
        _smeter = text.getContext().getString(R.string.rx);
    }

    public void setValue(MeterType t, int level) {
        if(t == MeterType.P)
        {
            _text.setText(_power);
            if(level < 0)
                _value.setText("--");
            else
                _value.setText(String.valueOf(level));
        }
        else
        {
            int ix = level;
            if(ix < 0) ix = 0;
            // The index is clamped to the table's range 0..21, so level 12 shows "S9+15" and level
            // 40 shows "S9+60". A negative level shows "--" instead.
            if(ix >= _values.length) ix = _values.length - 1;

            _text.setText(_smeter);
            if(level < 0)
                _value.setText("--");
            else
                _value.setText(_values[ix]);
        }
    }
}
