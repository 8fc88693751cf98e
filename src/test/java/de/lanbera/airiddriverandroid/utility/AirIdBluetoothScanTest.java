/*
 * Checks AirIdBluetoothScan, the activity a host app subclasses to choose a reader. It uses
 * HostScan, which records what its two overridden hooks receive. The tests cover the stored
 * default terminal and scan type, the step taken after a permission answer, and pairing driven by
 * the bond broadcasts the system sends. Reader, device and GATT behaviour come from StandInReader
 * and the shadows listed in @Config.
 */
package de.lanbera.airiddriverandroid.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import de.lanbera.airiddriverandroid.AirIdCardTerminal;
import de.lanbera.airiddriverandroid.AirIdCardTerminals;
import de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner.Mode;
import de.lanbera.airiddriverandroid.smartcardio.TerminalFactory;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.reader.StandInDevice;
import stubs.reader.StandInGatt;
import stubs.reader.StandInReader;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInDevice.class, StandInGatt.class})
public class AirIdBluetoothScanTest {
    /** The activity as a host app writes it. */
    public static class HostScan extends AirIdBluetoothScan {
        /**
         * updated keeps the last name given to updateDefaultDevice. selecting turns true once
         * requestSelectDevice is called. Tests read both instead of any UI.
         */
        String updated;
        boolean selecting;

        @Override
        protected void requestSelectDevice() {
            selecting = true;
        }

        @Override
        public void updateDefaultDevice(String name) {
            updated = name;
        }
    }

    @Test
    public void defaultDeviceAndScanTypeAreSavedAndRead() {
        // Built without setup(), so the activity is never created; the preference methods are used
        // directly.
        HostScan scan = Robolectric.buildActivity(HostScan.class).get();
        scan.setDefaultTerminal("AirID 2 ABC");
        assertEquals("AirID 2 ABC", scan.getDefaultTerminal());
        // setDefaultTerminal also hands the name to updateDefaultDevice.
        assertEquals("AirID 2 ABC", scan.updated);
        scan.setDefaultTerminal("AirID 2 XYZ");
        scan.setDefaultTerminal(); // restores the previous default
        assertEquals("AirID 2 ABC", scan.getDefaultTerminal());
        scan.setScanType(Mode.Bounded);
        // Mode.Bounded is stored as the int 1. The fallback 0 in the read means a missing entry
        // fails the check.
        assertEquals(1, scan.getSharedPreferences(AirIdBluetoothScan.PREFERENCE_ID, 0)
                .getInt(AirIdBluetoothScan.SCAN_TYPE_PREFERENCE, 0));
        // not informed yet, and the reader is not paired
        assertFalse(scan.isConfigured());
    }

    @Test
    public void permissionAnswerMovesToTheDeviceStepOrToTheAppSettings() {
        HostScan scan = Robolectric.buildActivity(HostScan.class).setup().get();
        // commit writes the entry before the next line runs, so the permission handler reads
        // false.
        scan.getSharedPreferences(AirIdBluetoothScan.PREFERENCE_ID, 0).edit()
                .putBoolean(AirIdBluetoothScan.SHOW_POPUP_PREFERENCE, false).commit();
        String[] permissions = Mode.Auto.requiredPermissions(scan);
        // denied with "don't ask again": only the app's settings can grant it now
        scan.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        Intent settings = Shadows.shadowOf(scan).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings == null ? null : settings.getAction());
        // granted with location on: the flow goes on to the device step
        Shadows.shadowOf(scan.getApplication()).grantPermissions(permissions);
        Settings.Secure.putInt(scan.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        scan.onRequestPermissionsResult(1, permissions, new int[]{0, 0, 0});
        assertTrue(scan.selecting);
    }

    @Test
    public void unpairedTerminalIsPairedAndBecomesTheDefault() throws Exception {
        String name = "AirID 2 ABC";
        StandInReader reader = StandInReader.install(name);
        HostScan scan = Robolectric.buildActivity(HostScan.class).setup().get();
        AirIdCardTerminal terminal = StandInReader.run(() -> ((AirIdCardTerminals) TerminalFactory.getInstanceAirId(scan)
                .terminals()).findTerminal(name, Mode.Discovery).get(10, TimeUnit.SECONDS));
        assertFalse(terminal.isPaired());
        // For an unpaired terminal, checkPairedDevice stores no default yet; the default is set
        // only after the bond completes.
        scan.checkPairedDevice(terminal);
        assertNull(scan.getDefaultTerminal());
        // the phone bonds with the reader: BONDING, the pairing request, then BONDED
        Shadows.shadowOf(reader.device()).setBondState(BluetoothDevice.BOND_BONDING);
        broadcast(scan, reader, BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        broadcast(scan, reader, BluetoothDevice.ACTION_PAIRING_REQUEST);
        reader.bond();
        broadcast(scan, reader, BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        assertEquals(name, scan.getDefaultTerminal());
        assertEquals(name, scan.updated);
    }

    /** Sends what the system sends while the phone bonds, and lets the main looper deliver it. */
    static void broadcast(HostScan scan, StandInReader reader, String action) {
        // EXTRA_DEVICE carries the reader's device. idleMainLooper delivers the broadcast to the
        // receivers before the caller goes on to its assertions.
        scan.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, reader.device()));
        ShadowLooper.idleMainLooper();
    }
}
