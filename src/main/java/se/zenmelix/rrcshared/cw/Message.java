/*
 * A message is the value that carries one keying command: address, com port, action, RRC port and
 * data bytes. It can be built empty, from a Bundle, or from a KeyMessage plus the current radio
 * site. toBundle writes the same keys the Bundle constructor reads, so a message can cross a
 * Bundle and be rebuilt.
 */
package se.zenmelix.rrcshared.cw;

import android.os.Bundle;

import se.zenmelix.rrcshared.Global;
import se.zenmelix.rrcshared.RadioSite;
import se.zenmelix.rrcshared.serial.SerialCommands;
import se.zenmelix.rrcshared.serial.SerialConstants;

public class Message {
    /**
     * Default message: one data byte, com port 0, empty address, action 0 and RRC port KEYER.
     */
    public Message() {
        _data = new byte[1];
        _comport = 0;
        _address = "";
        _action = 0;
        _rrcport = SerialConstants.KEYER;
    }

    /**
     * Reads the five keys that toBundle writes; a key that is absent gives the Bundle default,
     * which is null for the string and the array and 0 for the ints.
     */
    public Message(Bundle bundle) {
        _address = bundle.getString("adr");
        _action = bundle.getInt("action");
        _data = bundle.getByteArray("data");
        _comport = bundle.getInt("comport");
        _rrcport = bundle.getInt("rrcport");
    }

    /**
     * Builds a keying message for the current radio site with action 3 and RRC port KEYER; an empty or
     * null serialization becomes a single zero byte.
     */
    public Message(KeyMessage msg) {
        // Address and serial port are taken from whatever site is current at construction, so a
        // later site change leaves this message unchanged.
        RadioSite site = Global.get_currRadioSite();
        _action = 3;
        _comport = site.serialPort;
        _address = site.address;
        _rrcport = SerialConstants.KEYER;
        if (msg.Serialized() != null && msg.Serialized().length > 0) {
            _data = new byte[msg.Serialized().length];
            _data[0] = 5;
            int i = 0;
            // Copies the serialized bytes in order from index 0, so the result has exactly the
            // serialized length.
            for (byte b : msg.Serialized()) {
                _data[i++] = b;
            }
        } else {
            _data = new byte[1];
            _data[0] = 0;
        }
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("action", _action);
        bundle.putString("adr", _address);
        bundle.putInt("comport", _comport);
        bundle.putInt("rrcport", _rrcport);
        bundle.putByteArray("data", _data);
        return bundle;
    }

    /**
     * Hands out a copy, so callers cannot change the stored bytes.
     */
    public byte[] get_data() {
        return _data.clone();
    }

    public int get_comport() {
        return _comport;
    }

    public String get_address() {
        return _address;
    }

    public int get_action() {
        return _action;
    }

    public int get_rrcport() {
        return _rrcport;
    }

    @Override
    public String toString() {
        // Builds a one-line log form; a null address prints as the text "null".
        String str = "Adr=" + (_address != null ? _address : "null");
        str += ", Port=" + String.valueOf(_comport);
        str += ", RRC port=" + String.valueOf(_rrcport);
        str += ", Act="+ SerialCommands.toString(_action);
        str += ", Data=";
        // Bytes print as two hex digits plus a space, only when there are at least two; {0x05,
        // 0x1a} gives "05 1a ", while a one-byte message shows nothing after "Data=".
        if (_data != null && _data.length > 1) {
            for (byte i : _data) {
                str += String.format("%02x ", i);
            }
        }
        return str;
    }

    private final byte[] _data;
    private final int _comport;
    private final int _action;
    private final String _address;
    private final int _rrcport;
}
