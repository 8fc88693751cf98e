/*
 * Walks the user through the setup needed before a reader can be used over Bluetooth. The steps
 * run in a fixed order: confirm an information dialog once, get the scan-mode permissions and
 * location setting, then enable Bluetooth and pick a paired default device. configure() starts the
 * first unfinished step. That step ends in a dialog callback, onActivityResult or
 * onRequestPermissionsResult, which usually calls configure() again to move the chain forward.
 * Lasting state lives in the PREFERENCE_ID shared preferences, while progress within this instance
 * is kept in scanModeConfigured and terminalConfigured. Subclasses supply device selection and
 * react to default-device changes.
 */
package de.lanbera.airiddriverandroid.utility;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.lanbera.airiddriverandroid.AirIdCardTerminal;
import de.lanbera.airiddriverandroid.R;
import de.lanbera.airiddriverandroid.interapp.AirIDConfig;
import de.lanbera.airiddriverandroid.logger.LogUtil;
import de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public abstract class AirIdBluetoothScan extends Activity {

    private static final String TAG = AirIdBluetoothScan.class.getName();

    public static final String PREFERENCE_ID = "AIRID_CENTRAL_CONFIGURATION";
    /**
     * This key is used twice: as the int count of stored modes, and as the prefix of the indexed
     * mode entries such as SCAN_TYPE_PREFERENCE0.
     */
    public static final String SCAN_TYPE_PREFERENCE = "SCAN_TYPE_PREFERENCE";
    public static final String DEFAULT_AIRID_PREFERENCE = "DEFAULT_AIRID_PREFERENCE";
    /**
     * When this key is absent it reads as true, meaning the information dialog is still pending.
     */
    public static final String SHOW_POPUP_PREFERENCE = "SHOW_POPUP_PREFERENCE";

    /**
     * These request codes tell the permission and activity results apart in the two result
     * callbacks.
     */
    private static final int PERMISSION_REQUEST = 1;
    private static final int ENABLE_LOCATION_REQUEST = 2;
    private static final int ENABLE_BLUETOOTH_REQUEST = 3;

    /**
     * Continues with the next missing configuration step: informing the user,
     * configuring the scan mode, then configuring the default device.
     */
    private void configure(String terminal) {
        // Each branch starts one step and returns. isInformed reads preferences, while the other
        // two checks read fields, so the fields must be accurate or checkConfiguration must
        // refresh them. When all three steps are done, nothing happens.
        if (!isInformed()) {
            inform();
        } else if (!scanModeConfigured) {
            configureScanMode();
        } else if (!terminalConfigured) {
            configureDefaultDevice(terminal);
        }
    }

    private void requestEnableLocation() {
        // The resultCode of this screen is not used. onActivityResult reads the location state
        // again instead.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        this.startActivityForResult(intent, ENABLE_LOCATION_REQUEST);
    }

    private void requestPermissions(String[] permissions) {
        List<String> missing = new ArrayList<>();

        StringBuilder permissionString = new StringBuilder();
        // Only permissions not yet granted are collected. For example, with A granted and B and C
        // denied, the message shows "B, C" and only those two are requested.
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                // missing is still empty while the first entry is appended, so a separator goes
                // before every entry except the first.
                if (!missing.isEmpty()) {
                    permissionString.append(", ");
                }
                permissionString.append(perm);
                missing.add(perm);
            }
        }

        // If nothing is missing, no dialog appears and no permission callback follows.
        if (missing.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.permission_title)
                    .setMessage(this.getString(R.string.permission_message, permissionString.toString()))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The answer arrives in onRequestPermissionsResult under
                            // PERMISSION_REQUEST.
                            ActivityCompat.requestPermissions(AirIdBluetoothScan.this, missing.toArray(new String[missing.size()]), PERMISSION_REQUEST);
                        }

                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void openApplicationSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI opens this app's own details page. The screen is started without a
        // result, so no callback resumes configuration.
        Uri uri = Uri.parse("package:" + this.getPackageName());
        intent.setData(uri);
        this.startActivity(intent);
    }

    private void requestEnableBluetooth() {
        // The user's answer arrives in onActivityResult under ENABLE_BLUETOOTH_REQUEST.
        Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        this.startActivityForResult(enableBluetoothIntent, ENABLE_BLUETOOTH_REQUEST);
    }

    /**
     * Requests bluetooth to be enabled if it is not. Otherwise uses the given device as default
     * if it is paired, or lets the user select a device.
     */
    private synchronized void configureDefaultDevice(String defaultDevice) {
        // isBluetoothEnabled also needs the BLUETOOTH permission, so a missing permission leads
        // here too.
        if (!isBluetoothEnabled()) {
            requestEnableBluetooth();
            return; //keep this to not call setDefaultTerminal
        }

        // Matching is by device name. A null name, or one that no bonded device carries, hands the
        // choice to the subclass.
        if (defaultDevice == null || !isDevicePaired(defaultDevice)) {
            requestSelectDevice();
        } else {
            setDefaultTerminal(defaultDevice);
        }
    }



    /**
     * configureDefaultDevice returns right after this call, so the flow continues only through
     * what the subclass does next, such as calling checkPairedDevice with the chosen terminal.
     */
    abstract protected void requestSelectDevice();

    /**
     * Sets the terminal as default if it is paired, otherwise requests pairing.
     *
     * @param terminal the terminal to check for a paired device
     */
    public void checkPairedDevice(AirIdCardTerminal terminal) {
        if (terminal.isPaired()) {
            setDefaultTerminal(terminal.getName());
        } else {
            //device is not paired
            requestPairDevice(terminal);
        }
    }

    public void requestPairDevice(AirIdCardTerminal terminal) {
        PairingReceiver receiver = new PairingReceiver(terminal);
        IntentFilter pairingFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        pairingFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        this.registerReceiver(receiver, pairingFilter);
        // The receiver follows the bonding started here and unregisters itself when it ends.
        terminal.pairDevice();
    }

    /**
     * Follows the bond progress of one terminal, matched by address. BONDED after both
     * BOND_BONDING and a pairing request makes the terminal the default. BONDED without those
     * flags, or BOND_NONE after bonding began, restores the previous default. Either way the
     * receiver then unregisters itself.
     */
    private class PairingReceiver extends BroadcastReceiver {

        final AirIdBluetoothScan activity;
        private final AirIdCardTerminal terminal;
        boolean bonding = false;
        boolean pairRequested = false;

        public PairingReceiver(AirIdCardTerminal terminal) {
            super();
            activity = AirIdBluetoothScan.this;
            this.terminal = terminal;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            //ignore unrelated devices bonded
            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Objects.equals lets a null address match only another null address.
            if (!Objects.equals(btDevice.getAddress(), this.terminal.getAddress())) return;

            String action = intent.getAction();
            switch (action) {
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    final int state = btDevice.getBondState();
                    switch (state) {
                        case BluetoothDevice.BOND_BONDING:
                            bonding = true;
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            // Example: BONDING, then PAIRING_REQUEST, then BONDED selects this
                            // terminal. BONDED with no earlier BONDING in this receiver restores
                            // the previous default instead.
                            if (bonding && pairRequested) {
                                activity.setDefaultTerminal(terminal.getName());
                            } else {
                                activity.setDefaultTerminal();
                            }
                            activity.unregisterReceiver(this);
                            break;
                        case BluetoothDevice.BOND_NONE:
                            // BOND_NONE before any BONDING is ignored, and the receiver stays
                            // registered.
                            if (bonding) {
                                activity.setDefaultTerminal();
                                activity.unregisterReceiver(this);
                            }
                            break;
                    }

                    break;

                case BluetoothDevice.ACTION_PAIRING_REQUEST:
                    // A pairing request counts only after bonding has begun.
                    if (bonding) {
                        pairRequested = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The scan modes to be configured.
     *
     * @return {@link AirIdCardTerminalScanner.Mode#Bounded} and {@link AirIdCardTerminalScanner.Mode#Auto}
     */
    public AirIdCardTerminalScanner.Mode[] getScanMode() {
        // A new array is built on each call, Bounded first. isConfigured() and checkConfiguration
        // check against this pair.
        return new AirIdCardTerminalScanner.Mode[]{AirIdCardTerminalScanner.Mode.Bounded, AirIdCardTerminalScanner.Mode.Auto};
    }

    public void setScanType(AirIdCardTerminalScanner.Mode... mode) {
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // For example, two modes write the keys SCAN_TYPE_PREFERENCE0 and SCAN_TYPE_PREFERENCE1
        // plus a count of 2. Entries left from a longer earlier list stay in the file, and only
        // the count changes.
        for (int i = 0; i < mode.length; i++) {
            editor.putString(SCAN_TYPE_PREFERENCE + i, mode[i].toString());
        }
        editor.putInt(SCAN_TYPE_PREFERENCE, mode.length);
        editor.apply();
        // The flag is set on every call, whatever modes were passed, so storing only Bounded also
        // ends the scan step.
        scanModeConfigured = true;
    }

    public String getDefaultTerminal() {
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCE_ID, Context.MODE_PRIVATE);
        // Returns null when no default has been stored.
        return preferences.getString(DEFAULT_AIRID_PREFERENCE, null);
    }

    public void setDefaultTerminal() {
        setDefaultTerminal(backupTerminal);
    }

    public void setDefaultTerminal(String name) {
        // The value getDefaultTerminal returns before the save is kept, so that
        // setDefaultTerminal() can later pass it back. Two calls in a row therefore swap the
        // current and the previous value.
        backupTerminal = getDefaultTerminal(); //remember the previous default terminal to restore it
        AirIDConfig.saveSharedPreferencesInternal(this, AirIDConfig.create(name));

        updateDefaultDevice(name);
        // terminalConfigured becomes true even when name is null, which is what a restore with no
        // earlier default passes.
        terminalConfigured = true; //TODO check this a better way based on activity and device
    }

    /**
     * Called when the default device is changed
     *
     * @param name the new default device name or null if default device is cleared
     */
    abstract public void updateDefaultDevice(String name);

    public boolean isLocationEnabled() {
        try {
            // A missing setting counts as disabled.
            int locationMode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }

    @SuppressLint("MissingPermission")
    public boolean isBluetoothEnabled() {
        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // All three must hold: the permission is granted, an adapter exists (getDefaultAdapter
        // returns null without Bluetooth hardware), and the adapter is on.
        return this.arePermissionsGranted(new String[]{Manifest.permission.BLUETOOTH}) && btAdapter != null && btAdapter.isEnabled();
    }

    /**
     * Checks whether the user is already configured for the stored default terminal and the default scan modes.
     *
     * @return whether a user is already configured
     */
    public boolean isConfigured() {
        // Uses the stored default and both modes, so location must be on whenever Auto requires
        // it.
        return isConfigured(getDefaultTerminal(), getScanMode());
    }

    /**
     * Checks whether the user is already configured for the provided default terminal.
     * Checks the user is {@link #isInformed() informed}, {@link #isScanTypeConfigured(AirIdCardTerminalScanner.Mode[]) scan is configured}
     * and {@link #isDeviceConfigured(String) default device is paired}
     *
     * @param defaultTerminal the default terminal device which needs to be paired
     * @param scanMode the scan modes to check
     * @return whether a user is already configured
     */
    public boolean isConfigured(String defaultTerminal, AirIdCardTerminalScanner.Mode[] scanMode) {
        // Reads live state rather than the progress fields, and stops at the first failing check.
        return isInformed() && isScanTypeConfigured(scanMode) && isDeviceConfigured(defaultTerminal);
    }

    public boolean isDeviceConfigured(String defaultTerminal) {
        // isDevicePaired calls the adapter without a null check, so the isBluetoothEnabled check,
        // which rejects a missing adapter, must come first.
        return isBluetoothEnabled() && defaultTerminal != null && isDevicePaired(defaultTerminal);
    }

    public boolean isScanTypeConfigured(AirIdCardTerminalScanner.Mode[] scanMode) {
        // A null or empty list counts as not configured.
        if (scanMode == null || scanMode.length == 0) return false;
        for (AirIdCardTerminalScanner.Mode mode : scanMode) {
            // For example, with Auto requiring location and location off, the result is false even
            // if every permission is granted.
            if (mode.requiresLocation(this) && !isLocationEnabled()) return false;
            String[] requiredPermissions = mode.requiredPermissions(this);
            if (!arePermissionsGranted(requiredPermissions)) return false;
        }
        return true;
    }

    /**
     * Checks whether the user has already confirmed the information popup.
     *
     * @return whether a user is already informed
     */
    public boolean isInformed() {
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCE_ID, Context.MODE_PRIVATE);
        // The flag defaults to true, so a fresh install is not informed until OK is pressed.
        return !preferences.getBoolean(SHOW_POPUP_PREFERENCE, true);
    }

    public void inform() {
        final SharedPreferences prefs = this.getSharedPreferences(PREFERENCE_ID, Context.MODE_PRIVATE);
        // While the flag is already false, no dialog is shown and configure() is not called.
        if (prefs.getBoolean(SHOW_POPUP_PREFERENCE, true)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.permission_info).setMessage(R.string.permission_info_text)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(SHOW_POPUP_PREFERENCE, false);
                            editor.apply();
                            // The flag is now false, so this configure() call moves on to the
                            // scan-mode step.
                            configure();
                        }
                    });
            // Create the AlertDialog object and show it
            AlertDialog dialog  = builder.create();
            dialog.show();
        }
    }

    @SuppressLint("MissingPermission")
    public boolean isDevicePaired(String defaultTerminalName) {
        // Every bonded device is compared by name, so any device carrying that name counts as
        // paired.
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        for (BluetoothDevice dev : pairedDevices) {
            if (Objects.equals(dev.getName(), defaultTerminalName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns whether all listed permissions are currently granted.
     *
     * @param permissions the permissions to check
     * @return are listed permissions granted
     */
    public boolean arePermissionsGranted(String[] permissions) {
        // An empty array passes.
        for (String perm : permissions) {
            if (this.checkCallingOrSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case ENABLE_BLUETOOTH_REQUEST:
                // A declined request restores the previous default. That also sets
                // terminalConfigured, so the following configure() does not ask for Bluetooth
                // again. An accepted request leaves the flag as it was, and configure() retries
                // the device step.
                if (resultCode != Activity.RESULT_OK) {
                    setDefaultTerminal();
                }
                configure();
                break;
            case ENABLE_LOCATION_REQUEST:
                // With location still off only Bounded is stored, otherwise both modes are stored.
                // Either way the scan step ends and configure() moves to the device step.
                if (!isLocationEnabled()) {
                    setScanType(AirIdCardTerminalScanner.Mode.Bounded);
                } else {
                    setScanType(AirIdCardTerminalScanner.Mode.Bounded, AirIdCardTerminalScanner.Mode.Auto);
                }

                configure();
                break;
        }
    }

    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST: {
                boolean isPermissionGranted = true;
                List<String> shouldShowRationale = new ArrayList<>();
                for (int i = 0; i < permissions.length; i++) {
                    // One denied permission is enough to mark the whole request as failed. Each
                    // denial is also logged.
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isPermissionGranted = false;
                        //if the user selected don't ask again for the permission, this will always returns false
                        //so the list keeps only the permissions that can still be requested
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            shouldShowRationale.add(permissions[i]);
                        } else {
                            shouldShowRationale.remove(permissions[i]);
                        }
                        LogUtil.logger.errorDevice(TAG, "createBluetoothGatt", null, "Permission " + permissions[i] + " was not granted!");
                    }
                }

                // When everything is granted, Auto is checked next: if it needs location and
                // location is off, the location settings open and the flow resumes in
                // onActivityResult. Otherwise Auto alone is stored and configure() moves on.
                if (isPermissionGranted) {
                    AirIdCardTerminalScanner.Mode mode = AirIdCardTerminalScanner.Mode.Auto;
                    if (mode.requiresLocation(this) && !isLocationEnabled()) {
                        requestEnableLocation();
                    } else {
                        this.setScanType(mode);
                        configure();
                    }
                } else if (shouldShowRationale.isEmpty()) {
                    // Every denied permission is set to not be asked again, so only the app's
                    // settings can grant it.
                    openApplicationSettings();
                } else {
                    // On a denial, configureScanMode runs again, which asks once more for whatever
                    // is still missing.
                    configureScanMode();
                }

                break;
            }
        }
    }

    /**
     * Force (re-)check of current configuration status. Call if configuration was modified externally. Will cause callbacks if app becomes configured.
     */
    public void checkConfiguration() {
        // Both fields are recomputed from live state. For example, a permission revoked outside
        // the app turns scanModeConfigured false, so configure() restarts the scan step.
        scanModeConfigured = isScanTypeConfigured(getScanMode());
        terminalConfigured = isDeviceConfigured(getDefaultTerminal());
        configure();
    }

    public void configure(){
        // The stored default is passed on, and configureDefaultDevice reuses it if it is still
        // paired.
        this.configure(getDefaultTerminal());
    }

    public void resetScanMode() {
        // Only the field is cleared. The stored modes stay, and the next configure() re-runs
        // configureScanMode if the user is informed.
        scanModeConfigured = false;
    }

    public void configureScanMode() {
        // Auto is checked before Bounded. The first mode lacking permissions or location starts
        // that request and returns. Only when both pass is Auto, Bounded stored and the flow
        // continued.
        AirIdCardTerminalScanner.Mode[] modes = new AirIdCardTerminalScanner.Mode[]{AirIdCardTerminalScanner.Mode.Auto, AirIdCardTerminalScanner.Mode.Bounded};
        for (AirIdCardTerminalScanner.Mode mode : modes) {
            String[] requiredPermissions = mode.requiredPermissions(this);
            if (!this.arePermissionsGranted(requiredPermissions)) {
                this.requestPermissions(requiredPermissions);
                return; //callback calls setScanType()
            } else if (mode.requiresLocation(this) && !isLocationEnabled()) {
                this.requestEnableLocation(); //on Activity result calls setScanType()
                return;
            }
        }

        this.setScanType(modes);
        configure();
    }

    /**
     * Progress for this instance only. It starts false, setScanType sets it, resetScanMode clears
     * it and checkConfiguration recomputes it.
     */
    boolean scanModeConfigured = false;
    /**
     * Holds the default that was active before the latest setDefaultTerminal(String) call, for
     * setDefaultTerminal() to restore.
     */
    private String backupTerminal = null;
    boolean terminalConfigured = false;
}
