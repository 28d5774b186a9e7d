/*
 * Maps integer mode codes 0 to 9 to display names and tells which of them may be sent to the
 * radio.
 */
package se.zenmelix.elecraft;

public class K3Mode {
    public static final int NumModes = 10;
    public static final int NoMode = 0;
    private static final int LSB = 1;
    private static final int USB = LSB + 1;
    private static final int CW = LSB + 2;
    private static final int FM = LSB + 3;
    private static final int AM = LSB + 4;
    public static final int FSK = LSB + 5;
    public static final int CWR = LSB + 6;
    public static final int Tune = LSB + 7;
    public static final int FSR = LSB + 8;
    /**
     * Indexed directly by mode code, so its order must match the constants above and its length
     * must equal NumModes.
     */
    private static final String _modes[] = {
            "Mode", //  NoMode = 0,
            "LSB",  //  LSB = 1,
            "USB",  //  USB = 2,
            "CW",   //  CW = 3,
            "FM",   //  FM = 4,
            "AM",   //  AM = 5,
            "FSK",  //  FSK = 6,
            "CWR",  //  CWR = 7,
            "Tune", //  Tune = 8,
            "FSR"   //  FSR = 9,
    };

    public static String toString(int mode) {
        // Any code outside 0..NumModes-1, such as -1 or 10, gives "Illegal" instead of indexing
        // past the array.
        if ((mode < K3Mode.NumModes) && (mode >= K3Mode.NoMode))
            return _modes[mode];
        else
            return "Illegal";
    }

    /**
     * Only codes 1 to 5 pass; NoMode, FSK, CWR, Tune and FSR are refused.
     */
    public static boolean isAllowedForSend(int mode) {
        if ((mode == LSB) || (mode == USB) || (mode == CW) || (mode == FM) || (mode == AM))
            return true;
        else
            return false;
    }

}
