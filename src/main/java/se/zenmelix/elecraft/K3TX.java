package se.zenmelix.elecraft;

/**
 * Builds the byte frames sent to the radio; every frame ends with ';'.
 */
public class K3TX {
    /**
     * Band up and down share one switch-emulation command and differ only in the key code passed
     * by the caller.
     */
    private final static String BandUp = "SWT";
    private final static String BandDown = "SWT";

    /**
     * Key codes differ between K3 and KX3, so callers must pick the pair for the connected radio.
     */
    public final static String BandUpParamK3 = "10";
    public final static String BandDownParamK3 = "09";
    public final static String BandUpParamKX3 = "08";
    public final static String BandDownParamKX3 = "41";
    public final static String RadioOnOFF = "PS";
    public final static String Volume = "AG";
    public static final String PowerMeter = "PC";
    public static final String SignalMeter = "SM";
    public final static String TransceiverInfo = "IF";
    public static final String BandWidth = "FW";
    public static final String Mode = "MD";
    public static final String K3 = "K3";
    public static final String VFO_A = "FA";
    public static final String VFO_B = "FB";
    public static final String VFO_TX = "FT";
    public static final String VFO_RX = "FR";
    private static final String AutoInfo = "AI";
    public static final String OptionModule = "OM";

    private static final String FreqUp = "UP";
    private static final String FreqDown = "DN";
    private static final String FreqStep = "ST";
    private static final String FineMode = "SWT49";

    private static final String SWITCH_EMULATION_TAP = "SWT";
    private static final String SWITCH_EMULATION_HOLD = "SWH";

    private final static K3EncDec _k3 = new K3EncDec();


    /**
     * Concatenates two frames so several commands go out in one write; neither argument may be
     * null.
     */
    public static byte[] push(byte[] compound, byte[] what) {
        byte[] result = new byte[compound.length + what.length];
        int n = 0;
        for (byte x : compound)
            result[n++] = x;
        for (byte x : what)
            result[n++] = x;
        return result;
    }

    // The power command is preceded by four empty commands
    public static byte[] radio_on() {
        return K3TX._k3.encode(";;;;" + K3TX.RadioOnOFF, "1");
    }


    public static byte[] radio_off() {
        return K3TX._k3.encode(";;;;" + K3TX.RadioOnOFF, "0");
    }


    public static byte[] get_radio_state() {
        return K3TX._k3.encode(K3TX.RadioOnOFF, "");
    }

    public static byte[] setVolume(int volume) {
        // Zero-padded to three digits, e.g. 25 becomes "AG025;".
        return K3TX._k3.encode(K3TX.Volume, String.format("%03d", volume));
    }

    public static byte[] getVolume() {
        return K3TX._k3.encode(K3TX.Volume, "");
    }

    public static byte[] getFineMode() {
        return K3TX._k3.encode(K3TX.FineMode, "");
    }

    /**
     * K3 Auto Information commands (AI) are a mechanism of keeping a partner computer updated with
     * information regarding what's going on with the K3.
     */
    public static byte[] set_auto_info() {
        // Sets auto-information mode 2.
        return K3TX._k3.encode(K3TX.AutoInfo, String.valueOf(2));
    }


    public static byte[] optionModule() {
        return K3TX._k3.encode(K3TX.OptionModule, "");
    }

    public static byte[] bandUp(String which) {
        return K3TX._k3.encode(K3TX.BandUp, which);
    }

    public static byte[] bandDown(String which) {
        return K3TX._k3.encode(K3TX.BandDown, which);
    }

    public static byte[] freqUp(int value) {
        return K3TX._k3.encode(K3TX.FreqUp, String.format("%d", value));
    }

    public static byte[] freqDown(int value) {
        return K3TX._k3.encode(K3TX.FreqDown, String.format("%d", value));
    }

    public static byte[] setBandwidth(int bandwidth) {
        // Zero-padded to four digits, e.g. 270 becomes "FW0270;".
        return K3TX._k3.encode(K3TX.BandWidth, String.format("%04d", bandwidth));
    }

    public static byte[] get_bandwidth() {
        return K3TX._k3.encode(K3TX.BandWidth, "");
    }


    public static byte[] setMode(int mode) {
        return K3TX._k3.encode(K3TX.Mode, String.valueOf(mode));
    }

    /**
     * K3 and KX3 commands (MD) and responses (MD). Report the operating mode.
     */
    public static byte[] get_mode() {
        return K3TX._k3.encode(K3TX.Mode, "");
    }

    /**
     * K3 and KX3 commands (SM) and responses (SM). Set or report the receive signal S Meter
     * level.
     */
    public static byte[] get_smeter_level() {
        return K3TX._k3.encode(K3TX.SignalMeter, "");
    }

    public static byte[] get_power_output() {
        return K3TX._k3.encode(K3TX.PowerMeter, "");
    }


    /**
     * K3 commands (ST) and responses (ST). Set the tuning step size.
     */
    static public byte[] setFreqStep(int stepsize) {
        // Two digits, e.g. 5 becomes "ST05;".
        return K3TX._k3.encode(K3TX.FreqStep, String.format("%02d", stepsize));
    }

    /**
     * K3 and KX3 commands (K3) and responses (K3). Set or report K3/KX3 operating mode.
     */
    public static byte[] setK3() {
        return K3TX._k3.encode(K3TX.K3, "1");
    }

    public static enum VFO {
        A, B
    }

    /**
     * A maps to 0 and B to 1; a null vfo also gives 0.
     */
    private static int VFO_2_int(VFO vfo) {
        int n = 0;
        if (vfo == K3TX.VFO.B)
            n = 1;
        return n;
    }

    /**
     * K3 commands (FT) and responses (FT). Set or report which VFO (A or B) is currently being transmitteed to.
     */
    static public byte[] set_vfo_tx(VFO vfo) {
        return K3TX._k3.encode(K3TX.VFO_TX, String.format("%d", VFO_2_int(vfo)));
    }

    static public byte[] get_vfo_tx() {
        return K3TX._k3.encode(K3TX.VFO_TX, "");
    }

    /**
     * K3 commands (FR) and responses (FR). Set or report which VFO (A or B) is receiving.
     */
    static public byte[] set_vfo_rx(VFO vfo) {
        return K3TX._k3.encode(K3TX.VFO_RX, String.format("%d", VFO_2_int(vfo)));
    }

    static public byte[] get_vfo_rx() {
        return K3TX._k3.encode(K3TX.VFO_RX, "");
    }

    static public byte[] set_freq_a(long freq) {
        // Frequency in eleven zero-padded digits, e.g. 14060000 becomes "FA00014060000;".
        return K3TX._k3.encode(K3TX.VFO_A, String.format("%011d", freq));
    }

    static public byte[] get_freq_a() {
        return K3TX._k3.encode(K3TX.VFO_A, "");
    }

    static public byte[] set_freq_b(long freq) {
        return K3TX._k3.encode(K3TX.VFO_B, String.format("%011d", freq));
    }

    static public byte[] get_freq_b() {
        return K3TX._k3.encode(K3TX.VFO_B, "");
    }

    static public byte[] toggle_ab() {
        // Tap and hold of the same key code act differently: tap 13 copies A to B, hold 13 toggles
        // split.
        return K3TX._k3.encode(K3TX.SWITCH_EMULATION_TAP, "11");
    }

    static public byte[] a_to_b() {
        return K3TX._k3.encode(K3TX.SWITCH_EMULATION_TAP, "13");
    }   // Copy VFO A to B

    static public byte[] split() {
        return K3TX._k3.encode(K3TX.SWITCH_EMULATION_HOLD, "13");
    }

    static public byte[] m1() {
        return K3TX._k3.encode(K3TX.SWITCH_EMULATION_TAP, "21");
    }

    static public byte[] m2() {
        return K3TX._k3.encode(K3TX.SWITCH_EMULATION_TAP, "31");
    }

    static public byte[] m3() {
        return K3TX._k3.encode(K3TX.SWITCH_EMULATION_TAP, "35");
    }
 
    static public byte[] m4() {
        return K3TX._k3.encode(K3TX.SWITCH_EMULATION_TAP, "39");
    }

}
