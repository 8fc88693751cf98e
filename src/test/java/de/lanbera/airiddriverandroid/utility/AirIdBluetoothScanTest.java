package de.lanbera.airiddriverandroid.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner.Mode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AirIdBluetoothScanTest {
    /** The activity as a host app writes it. */
    public static class HostScan extends AirIdBluetoothScan {
        String updated;

        @Override
        protected void requestSelectDevice() {
        }

        @Override
        public void updateDefaultDevice(String name) {
            updated = name;
        }
    }

    @Test
    public void defaultDeviceAndScanTypeAreSavedAndRead() {
        HostScan scan = Robolectric.buildActivity(HostScan.class).get();
        scan.setDefaultTerminal("AirID 2 ABC");
        assertEquals("AirID 2 ABC", scan.getDefaultTerminal());
        assertEquals("AirID 2 ABC", scan.updated);
        scan.setDefaultTerminal("AirID 2 XYZ");
        scan.setDefaultTerminal(); // restores the previous default
        assertEquals("AirID 2 ABC", scan.getDefaultTerminal());
        scan.setScanType(Mode.Bounded);
        assertEquals(1, scan.getSharedPreferences(AirIdBluetoothScan.PREFERENCE_ID, 0)
                .getInt(AirIdBluetoothScan.SCAN_TYPE_PREFERENCE, 0));
        // not informed yet, and the reader is not paired
        assertFalse(scan.isConfigured());
    }
}
