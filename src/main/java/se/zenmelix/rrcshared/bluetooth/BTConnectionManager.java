/*
 * Reports through bt_service_status whether a Bluetooth headset is connected, and asks only when
 * Global says Bluetooth is to be used. handleBlueTooth requests the headset profile proxy, whose
 * listener reports once the proxy arrives; cleanUp gives the proxy back.
 */
package se.zenmelix.rrcshared.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import se.zenmelix.rrcshared.Global;

/**
 * Finds out whether a Bluetooth headset can carry the call's audio.
 */
public class BTConnectionManager {

    public interface on_bt_service_status {
        void on_bt_service_status(boolean ready);
    }

    /**
     * Told once per handleBlueTooth that returned SELECTED: ready when a headset is connected.
     */
    public on_bt_service_status bt_service_status = null;

    private BluetoothAdapter _adapter = null;
    private BluetoothHeadset _headset = null;

    private final BluetoothProfile.ServiceListener _headsetListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            _headset = (BluetoothHeadset) proxy;
            // Ready only if at least one headset device is connected at the moment the proxy
            // arrives.
            _report(!_headset.getConnectedDevices().isEmpty());
        }

        @Override
        public void onServiceDisconnected(int profile) {
            // Cleared so cleanUp doesn't close a proxy the system has already dropped.
            _headset = null;
        }
    };

    public State handleBlueTooth(Context context) {
        if (!Global.is_use_bt()) {
            return State.NOT_SELECTED;
        }
        _adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or a refused proxy request, the answer is given at once as not ready,
        // yet SELECTED is still returned.
        if (_adapter == null || !_adapter.getProfileProxy(context, _headsetListener, BluetoothProfile.HEADSET)) {
            _report(false);
        }
        return State.SELECTED;
    }

    private void _report(boolean ready) {
        if (bt_service_status != null) {
            bt_service_status.on_bt_service_status(ready);
        }
    }

    public void cleanUp() {
        if (_adapter != null && _headset != null) {
            _adapter.closeProfileProxy(BluetoothProfile.HEADSET, _headset);
        }
        _headset = null;
    }
}
