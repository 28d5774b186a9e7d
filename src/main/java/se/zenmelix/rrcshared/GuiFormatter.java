package se.zenmelix.rrcshared;

import android.app.Activity;

/**
 * Turns sizes given in dp into pixels for the screen that the activity runs on.
 */
public class GuiFormatter {
    private static final GuiFormatter _instance = new GuiFormatter();
    /**
     * Stays 1.0 until init. At density 2.75, scale(10) gives 28, because 27.5 rounds up.
     */
    private float _density = 1.0f;

    public static GuiFormatter getInstance() {
        return _instance;
    }

    public void init(Activity activity) {
        _density = activity.getResources().getDisplayMetrics().density;
    }

    public int scale(int dp) {
        return Math.round(dp * _density);
    }
}
