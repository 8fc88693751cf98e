/*
 * Runs a BLE scan through the scanner compatibility library, filtered to the service UUID from
 * BleConnection. Each result, single or batched, is passed to the listener as device, RSSI, raw
 * scan record and timestamp, and scan failures are passed on with their error code. startScan
 * begins the scan with the prepared filter and settings, and finishScan stops it and reports the
 * outcome, both using the same scanCallback instance.
 */
package de.lanbera.airiddriverandroid.scanimpl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;

import app.protocol.BleConnection;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import scan.ScanListener;

@SuppressLint("MissingPermission")
public class BleScanner extends AirIdCardTerminalScanner {

    /**
     * Kept in a field because stopScan must receive the same ScanCallback object that startScan
     * was given.
     */
    private final ScanCallback scanCallback;
    private final ScanSettings settings;
    private final List<ScanFilter> filters;
    private final BluetoothLeScannerCompat scanner;

    protected BleScanner(@NonNull Context context, @NonNull ScanListener callback) {
        super(context, callback);
        this.filters = new ArrayList<>();

        this.scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, @NonNull ScanResult result) {
                super.onScanResult(callbackType, result);
                BleScanner.this.callback.onDeviceFound2(
                        result.getDevice(),
                        result.getRssi(),
                        result.getScanRecord() != null ? result.getScanRecord().getBytes() : null,
                        result.getTimestampNanos());
            }

            @Override
            public void onBatchScanResults(@NonNull List<ScanResult> results) {
                super.onBatchScanResults(results);
                // A batch is delivered on a new thread, so its listener calls run off the scan
                // callback's thread and may overlap with later results.
                new Thread(() -> {
                    for (ScanResult result : results) {
                        BleScanner.this.callback.onDeviceFound2(
                                result.getDevice(),
                                result.getRssi(),
                                result.getScanRecord() != null ? result.getScanRecord().getBytes() : null,
                                result.getTimestampNanos());
                    }
                }).start();
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                BleScanner.this.callback.onScanFailed(errorCode);
            }
        };

        // Use Scanner Compat library
        this.scanner = BluetoothLeScannerCompat.getScanner();
        // Low-latency mode with report delay 0 sends each result through onScanResult as it
        // arrives; hardware batching is off, and setLegacy(false) allows extended advertisements
        // where supported.
        this.settings = new ScanSettings.Builder()
                .setLegacy(false)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .setUseHardwareBatchingIfSupported(false)
                .build();
        // Only devices advertising BleConnection.serviceUuid are reported.
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleConnection.serviceUuid)).build());
    }

    @Override
    boolean startScan() {
        // Any exception from starting becomes false, which makes the base stopScan skip its wait
        // and the later finishScan call.
        try {
            scanner.startScan(filters, settings, scanCallback);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    void finishScan(boolean scanSucceeded) {
        // Stops the radio scan before telling the listener the outcome.
        this.scanner.stopScan(scanCallback);
        this.callback.onScanStopped2(scanSucceeded);
    }
}
