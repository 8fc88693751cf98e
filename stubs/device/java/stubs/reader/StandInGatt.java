/*
 * Stand-in for the reader hardware used under Robolectric: the GATT link to the stand-in reader.
 * Each request of the phone is answered one connection event later on the Handler that was passed
 * to connectGatt, as the Bluetooth stack does, and the reader's notifications go the same way.
 */
package stubs.reader;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Handler;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class StandInGatt extends ShadowBluetoothGatt {
    /** Carries every callback one connection event (7.5 ms) late, in order, as the radio does. */
    private static final ScheduledExecutorService AIR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "stand-in air");
        thread.setDaemon(true);
        return thread;
    });

    @RealObject
    private BluetoothGatt gatt;
    private StandInReader reader;
    private BluetoothGattCallback callback;
    private Handler handler;

    /** Called by StandInDevice.connectGatt: the link comes up at once. */
    void open(StandInReader reader, BluetoothGattCallback callback, Handler handler) {
        this.reader = reader;
        this.callback = callback;
        this.handler = handler;
        post(() -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    private boolean post(Runnable r) {
        if (reader == null) return false;
        AIR.schedule(() -> handler.post(r), 7500, TimeUnit.MICROSECONDS);
        return true;
    }

    /** A notification from the reader; dropped unless the phone enabled it in the CCCD. */
    void notify(BluetoothGattCharacteristic c, byte[] value) {
        BluetoothGattDescriptor cccd = c.getDescriptor(StandInReader.CCCD);
        if (Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            post(() -> callback.onCharacteristicChanged(gatt, c, value));
        }
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        return post(() -> callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return reader == null ? List.of() : List.of(reader.service);
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        return reader != null && reader.service.getUuid().equals(uuid) ? reader.service : null;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
        return reader != null;
    }

    @Implementation
    @Override
    protected int writeDescriptor(BluetoothGattDescriptor d, byte[] value) {
        return status(post(() -> {
            d.setValue(value);
            callback.onDescriptorWrite(gatt, d, BluetoothGatt.GATT_SUCCESS);
        }));
    }

    @Implementation
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic c, byte[] value, int writeType) {
        StandInReader reader = this.reader;
        return status(post(() -> {
            c.setValue(value);
            callback.onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS);
            reader.onWrite(c, value);
        }));
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
        StandInReader reader = this.reader;
        return post(() -> callback.onCharacteristicRead(gatt, c, reader.onRead(c), BluetoothGatt.GATT_SUCCESS));
    }

    @Implementation
    @Override
    protected boolean readRemoteRssi() {
        return post(() -> callback.onReadRemoteRssi(gatt, StandInReader.RSSI, BluetoothGatt.GATT_SUCCESS));
    }

    /** Hidden BluetoothGatt.refresh(), which the BLE library calls by reflection. */
    @Implementation
    protected boolean refresh() {
        return reader != null;
    }

    @Implementation
    @Override
    protected void disconnect() {
        StandInReader reader = this.reader;
        post(() -> {
            reader.onDisconnect(this);
            callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            this.reader = null;
        });
    }

    private static int status(boolean posted) {
        return posted ? BluetoothStatusCodes.SUCCESS : BluetoothStatusCodes.ERROR_UNKNOWN;
    }
}
