/*
 * Base for Bluetooth scanners that find card terminals and report them to a ScanListener.
 * createScanner builds one scanner per requested mode and chains them: each later scanner reports
 * to a relay listener made by the earlier one, which forwards found devices to the earlier
 * scanner's listener, runs that scanner's stopScan on failure or an unsuccessful stop, and calls
 * its finishScan(true) on a successful stop, scanning or idle. Subclasses supply startScan and
 * finishScan; stopScan calls the first, waits on this object's monitor, then calls the second,
 * guarded by the scanning flag.
 */
package de.lanbera.airiddriverandroid.scanimpl;

import app.logging.ContextLogger;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.lanbera.airiddriverandroid.logger.LogUtil;

import scan.ScanListener;

/**
 * Abstract class that offers automatic selection of the correct scan algorithm
 */
public abstract class AirIdCardTerminalScanner {
    /**
     * Listener for found devices and scan outcomes; in a chain it is the relay made by the
     * previous scanner's createCallback.
     */
    @NonNull
    protected final ScanListener callback;
    /**
     * Set for the whole run of stopScan, so a repeated or nested call returns at once, and read by
     * notifyScanComplete.
     */
    private boolean scanning = false;

    /**
     * Turns on logging only when LogUtil reports it off; with LogUtil.DEBUG set, a ContextLogger
     * also connects to LogUtil.IP on port 50007.
     */
    protected AirIdCardTerminalScanner(@NonNull Context context, @NonNull ScanListener callback) {
        this.callback = callback;

        if (!LogUtil.isLogEnabled) {
            LogUtil.enableDebug(context);

            if (LogUtil.DEBUG) {
                if (LogUtil.logger instanceof ContextLogger)
                    ((ContextLogger) LogUtil.logger).connect(LogUtil.IP, 50007, true);
                LogUtil.logger.mark("ViewerActivity startup");
            }
        }
    }

    /**
     * Creates a scanner for the given modes.
     * <p>
     * Each further mode gets a scanner that reports to the scanner of the mode before it.
     *
     * @param context passed on to the scanners.
     * @param callback receives the found devices.
     * @param modes the scan modes, in the order they are chained.
     *
     * @return The scanner for the last mode, or null if no mode is given.
     */
    @Nullable
    public static AirIdCardTerminalScanner createScanner(@NonNull Context context, @NonNull ScanListener callback, @NonNull Mode... modes) {

        // Example with modes (Bounded, Discovery): the BondedDeviceScanner reports to callback,
        // the BleScanner reports to the bonded scanner's relay, and the BleScanner is returned; an
        // empty modes array leaves this null.
        AirIdCardTerminalScanner scanner = null;

        for(Mode mode : modes){

            if(scanner == null)
                scanner = createScannerFor(context, callback, mode);
            else
                scanner = createScannerFor(context, scanner.createCallback(), mode);

        }

        return scanner;
    }

    @NonNull
    private static AirIdCardTerminalScanner createScannerFor(@NonNull Context context, @NonNull ScanListener callback, @NonNull Mode mode) {

        switch(mode){
            case Bounded:
                return new BondedDeviceScanner(context, callback);

            case Discovery:
                return new BleScanner(context, callback);
        }

        // Reached for a Mode value that has no case above.
        throw new RuntimeException("Undefined Mode");
    }

    /**
     * Creates the ScanListener that is used by the implementation to notify the next scanner in a sequence about scan status.
     */
    private ScanListener createCallback() {

        return new ScanListener() {
            @Override
            public void onScanFailed(int errorCode) {
                stopScan();
            }

            @Override
            public void onScanStopped2(boolean success) {
                if (success) finishScan(true);
                else stopScan();
            }

            @Override
            public void onDeviceFound2(@NonNull BluetoothDevice device, @Nullable Integer rssi, @Nullable byte[] scanRecordBytes, long timestampNanos) {
                callback.onDeviceFound2(device, rssi, scanRecordBytes, timestampNanos);
            }
        };
    }

    /**
     * Unless a scan is already running, starts one, waits up to three seconds and ends it with {@code finishScan(false)}.
     */
    public void stopScan() {
        // If startScan returns false, the wait and finishScan are skipped; BondedDeviceScanner
        // reports through its own finishScan before returning false.
        if (!scanning) {
            scanning = true;
            if(startScan()){
                synchronized (this) {
                    try {
                        // Ends after 3000 ms, or earlier on an interrupt or a notify on this
                        // object; the interrupt is dropped and the finally block still stops the
                        // scan.
                        wait(3000);
                    } catch (InterruptedException ignored) {
                    } finally {
                        finishScan(false);
                    }
                }
            }
            scanning = false;
        }
    }

    abstract boolean startScan();

    abstract void finishScan(boolean scanSucceeded);

    /**
     * Has effect only while stopScan is running on this scanner; otherwise it does nothing.
     */
    public void notifyScanComplete() {
        if (scanning) finishScan(true);
    }

    public enum Mode{
        /** Scanner searches nearby BLE devices by service UUID */
        Discovery,

        /** Scanner searches for already bonded devices, does not need permission to access location API */
        Bounded;

        /**
         * Aliases of Discovery, so code switching on them takes the Discovery branch.
         */
        public static final Mode Scan = Discovery;
        public static final Mode Auto = Discovery;

        /**
         * Both modes get the same list; the location permission depends on the app's target SDK,
         * coarse below P and fine from P on, e.g. a target of O yields ACCESS_COARSE_LOCATION.
         */
        public String[] requiredPermissions(@NonNull Context context){

            switch(this){
                case Bounded:
                case Discovery:

                    String locationPermission;

                    if(context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.P)
                        locationPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
                    else
                        locationPermission = Manifest.permission.ACCESS_FINE_LOCATION;

                    return new String[]{
                            locationPermission,
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_ADMIN
                    };

            }

            throw new RuntimeException("Undefined Mode");
        }

        /**
         * Bounded never needs location; Discovery needs it when the app targets M or later.
         */
        public boolean requiresLocation(@NonNull Context context){

            switch(this){
                case Bounded:
                    return false;

                case Discovery:
                    return context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M;
            }

            throw new RuntimeException("Undefined Mode");
        }
    }
}
