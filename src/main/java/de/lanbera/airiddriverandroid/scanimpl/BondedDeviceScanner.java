/*
 * Reports already paired Bluetooth LE devices whose names start with one of the listed prefixes,
 * without any radio scan. startScan walks the bonded set once, passes each match to the listener
 * with no RSSI, scan record or timestamp, then reports the end through finishScan(false) and
 * returns false, so the base stopScan skips its wait.
 */
package de.lanbera.airiddriverandroid.scanimpl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Set;

import scan.ScanListener;

final class BondedDeviceScanner extends AirIdCardTerminalScanner {

    BondedDeviceScanner(@NonNull Context context, @NonNull ScanListener callback) {
        super(context, callback);
    }

    @Override
    @SuppressLint("MissingPermission")
    synchronized boolean startScan() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            // Devices with a null name are skipped before any prefix is tested.
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE && device.getName() != null && (
                    device.getName().startsWith("AirID")
                            || device.getName().startsWith("AID2") || device.getName().startsWith("A2XX")
                            || device.getName().startsWith("A2MX") || device.getName().startsWith("AID2M")
                            || device.getName().startsWith("AID3") || device.getName().startsWith("A3XX")
                            || device.getName().startsWith("A3MX") || device.getName().startsWith("AID3M")
            )) {
                this.callback.onDeviceFound2(device,null, null, 0);
            }
        }

        finishScan(false);
        return false;
    }

    @Override
    synchronized void finishScan(boolean scanSucceeded) {
        this.callback.onScanStopped2(scanSucceeded);
    }
}
