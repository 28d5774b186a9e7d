/*
 * Defaults and limits for the CW settings. Data starts from and falls back to the defaults, and
 * the fragment clamps the typed delays and weight to the Min/Max pairs and scales the frequency
 * and wpm sliders between them.
 */
package se.zenmelix.rrcshared.cw;

public class Constants {

    public final static int Default_Key_Delay = 50;
    public final static int Default_Level = 100;
    public final static int Default_Lf_Delay = 10;
    public final static int Default_Volume = 127;
    public final static int Default_Freq = 600;
    public final static int Default_WPM = 20;
    /**
     * The weight sets dah length in dit units: at 20 wpm a 60 ms dit and a 3.0 weight give a 180
     * ms dah.
     */
    public final static float Default_Weight = 3.0f;

    public final static int Min_Key_Delay = 0;
    public final static int Min_Lf_Delay = 0;
    public final static int Min_Volume = 0;
    public final static int Min_Freq = 400;
    public final static int Min_WPM = 1;
    public final static float Min_Weight = 2.5f;

    public final static int Max_Key_Delay = 250;
    public final static int Max_Level = 100;
    public final static int Max_Lf_Delay = 500;
    public final static int Max_Volume = 255;
    public final static int Max_Freq = 1600;
    public final static int Max_WPM = 30;
    public final static float Max_Weight = 4.0f;

}
