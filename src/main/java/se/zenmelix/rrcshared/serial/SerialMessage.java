/*
 * Holds one serial command for the gateway: an action code, a target address, two port values and
 * a byte payload, all final. A message is built empty, built from the current radio site in
 * Global, or read back from a Bundle. toBundle writes the same five keys that the Bundle
 * constructor reads, so the key strings must stay matched.
 */
package se.zenmelix.rrcshared.serial;

import android.os.Bundle;

import se.zenmelix.rrcshared.Global;
import se.zenmelix.rrcshared.RadioSite;

public class SerialMessage {
    private final String _address;
    private final int _action;
    private final int _comport;
    private final byte[] _data;
    private final int _rrcport;

    public SerialMessage() {
        this._data = new byte[1];
        this._comport = 0;
        this._address = "";
        this._action = 0;
        this._rrcport = SerialConstants.COM2;
    }

    public SerialMessage(Bundle b){
        _address = b.getString("adr");
        _action = b.getInt("action");
        _data = b.getByteArray("data");
        _comport = b.getInt("comport");
        _rrcport = b.getInt("rrcport");
    }

    /**
     * Takes the address from the current site, its serial port as _comport and its comport_val as
     * _rrcport. The payload is cloned, so later changes to the caller's array do not reach it, and
     * a null or empty payload becomes a single zero byte.
     */
    public SerialMessage(int action, byte[] fillerData) {
    	RadioSite radiosite = Global.get_currRadioSite();
        this._action = action;
        this._comport = radiosite.serialPort;
        this._address = radiosite.address;
        this._rrcport = radiosite.comport_val;
        if (fillerData != null && fillerData.length > 0){
            _data = fillerData.clone();
        }
        else{
            _data = new byte[1];
            _data[0] = 0;   // filler byte
        }
    }

    public Bundle toBundle(){
        Bundle b = new Bundle();

        b.putInt("action", _action);
        b.putString("adr", _address);
        b.putInt("comport", _comport);
        b.putInt("rrcport", _rrcport);
        b.putByteArray("data", _data);

        return b;
    }
    public byte[] get_data(){
        return this._data.clone();
    }

    public int get_comport(){
        return this._comport;
    }

    public String get_address(){
        return this._address;
    }

    public int get_action(){
        return this._action;
    }
    
    public int get_rrcport(){
    	return this._rrcport;
    }
    @Override
    public String toString(){
        String str = "Adr=" + ((this._address != null) ? this._address: "null")+
                ", Port=" + String.valueOf(this._comport) +
                ", RRC port=" + String.valueOf(this._rrcport) +
                ", Act=" + SerialCommands.toString(this._action) +
                ", Data=";
        // A one-byte payload, such as the filler, prints nothing; {0x01, 0xA0} prints "01 a0 ".
        if(this._data != null && this._data.length > 1){
            for (byte b : this._data) {
                str += String.format("%02x ", b);
            }
        }
        return str;
    }
}
