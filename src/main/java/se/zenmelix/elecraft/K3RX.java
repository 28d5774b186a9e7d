/*
 * Wraps one received serial message: K3EncDec extracts the command, and the parameter text is
 * split on ';' into a list. Every typed getter reads only the first parameter. When it is absent
 * or not a number, the getter falls back to 0, false, VFO A or an empty string rather than
 * throwing.
 */
package se.zenmelix.elecraft;

import android.util.Log;

import se.zenmelix.rrcshared.serial.SerialMessage;

public class K3RX {
    private final static K3EncDec _encDec = new K3EncDec();
    private final static String RadioOnOFF = "PS";
    private final String _command;
    private final String _params[];

    public K3RX(SerialMessage message) {
        _command = _encDec.decodeCommand(message.get_data());
        if (_command.equals("MD"))
            Log.i("", "");
        // String.split drops trailing empty strings, so "" gives one empty parameter and ";" gives
        // none; in both cases the getters below return their defaults.
        _params = _encDec.decodeParameters(message.get_data()).split(";");
    }

    /**
     * Valid means decodeCommand found a command: the frame had at least three bytes and bytes 1
     * and 2 were not lower case.
     */
    public boolean IsValid() {
        return !this._command.isEmpty();
    }

    public String getCommand() {
        return _command;
    }

    public int getNumParams() {
        return _params.length;
    }

    /**
     * Indexes at or past the parameter count give an empty string instead of throwing.
     */
    public String getParam(int n) {
        if (n >= getNumParams())
            return "";
        return _params[n];
    }

    @Override
    public String toString() {
        // Rebuilds the frame text from its parts, e.g. command "FA" with parameter "00014060000"
        // gives "FA00014060000;"; a '$' after the command is kept as part of the command.
        String cmd = getCommand();

        for (int n = 0; n < this.getNumParams(); n++) {
            cmd += this.getParam(n);
            cmd += ";";
        }
        // Adds the terminator when there were no parameters, e.g. a bare "PS" becomes "PS;".
        if (!cmd.endsWith(";"))
            cmd += ";";

        return cmd;
    }

    public boolean isPowerOnOff() {
        return this.getCommand().equals(K3RX.RadioOnOFF);
    }

    /**
     * Any non-zero number means on; "0", or a missing or non-numeric parameter, means off.
     */
    public boolean getPowerOn() {
        boolean on_off = false;
        if (this.getNumParams() > 0) {
            try {
                int on = Integer.parseInt(this.getParam(0));
                on_off = (on != 0);
            } catch (Exception e) {
            }

        }
        return on_off;
    }

    public long getFrequency() {
        long f = 0;
        if (this.getNumParams() > 0) {
            try {
                f = Long.parseLong(this.getParam(0));
            } catch (Exception e) {
            }

        }
        return f;
    }

    public int getMode() {
        int m = 0;
        if (this.getNumParams() > 0) {
            try {
                m = Integer.parseInt(this.getParam(0));
            } catch (Exception e) {
            }

        }
        return m;
    }

    public int getSMeterLevel() {
        int m = 0;
        if (this.getNumParams() > 0) {
            try {
                m = Integer.parseInt(this.getParam(0));
            } catch (Exception e) {
            }

        }
        return m;
    }

    public int getPowerOutput() {
        int m = 0;
        if (this.getNumParams() > 0) {
            try {
                m = Integer.parseInt(this.getParam(0));
            } catch (Exception e) {
            }

        }
        return m;
    }

    public int getVolume() {
        int m = 0;
        if (this.getNumParams() > 0) {
            try {
                m = Integer.parseInt(this.getParam(0));
            } catch (Exception e) {
                // Only this getter logs a parse failure; it still returns 0.
                Log.e(this.getClass().getSimpleName(), "Invalid volume " + this.getParam(0));
            }

        }
        return m;
    }

    public int getBandwidth() {
        int m = 0;
        if (this.getNumParams() > 0) {
            try {
                m = Integer.parseInt(this.getParam(0));
            } catch (Exception e) {
            }

        }
        return m;
    }

    /**
     * Returned as raw text with no numeric parsing.
     */
    public String getOptionModule() {
        String m = "";
        if (this.getNumParams() > 0) {
            m = this.getParam(0);
        }
        return m;
    }

    public int getKxMode() {
        int m = 0;
        if (this.getNumParams() > 0) {
            try {
                m = Integer.parseInt(this.getParam(0));
            } catch (Exception e) {
            }

        }
        return m;
    }

    public K3TX.VFO get_vfo() {
        int m = 0;
        if (this.getNumParams() > 0) {
            try {
                m = Integer.parseInt(this.getParam(0));
            } catch (Exception e) {
            }
        }
        // 0 and unparsable values select VFO A; every other number selects VFO B.
        return (m == 0) ? K3TX.VFO.A : K3TX.VFO.B;
    }

}
