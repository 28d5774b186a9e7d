/*
 * Watches serial data the gateway service relays. When the radio's reply reports that power is off
 * while no disconnect is in progress, it sends the power-on command back.
 */
package se.zenmelix.elecraft.ui;

import android.os.Message;
import android.util.Log;

import se.zenmelix.elecraft.K3RX;
import se.zenmelix.elecraft.K3TX;
import se.zenmelix.rrcshared.Global;
import se.zenmelix.rrcshared.serial.SerialMessage;
import se.zenmelix.rrcshared.sip.SipBase;

public class Sip extends SipBase {

    @Override
    public void OnGateWayServiceMessage(Message msg)
    {
        switch (msg.what) {
            case 5: {
                SerialMessage sm = new SerialMessage(msg.getData());
                K3RX k3rx = new K3RX(sm);
                Log.d("SERIAL", "RX: " + k3rx.toString());
                // Turn the radio back on if it reports power off while still connected
                if (!Global.is_disconnecting() && k3rx.isPowerOnOff() && !k3rx.getPowerOn()) {
                    // The command goes out through SipBase's sendSerialMessage with message type
                    // 3.
                    sendSerialMessage(new SerialMessage(3, K3TX.radio_on()));
                    Log.d(this.getClass().getSimpleName(), "TX: "+new String(K3TX.radio_on()));
                }
            }
            break;
        }
    }
}
