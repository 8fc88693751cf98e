/*
 * Connects to a BLE peripheral through the Nordic BleManager, finds one GATT service and its ten
 * characteristics, and exposes read and write requests on them. All library callbacks run on the
 * looper of a dedicated HandlerThread. The connection observer and the GATT callback log each
 * event and pass results to the abstract hooks, each on a newly started Thread. On the first ready
 * event the device cache is refreshed, and readiness is reported to the subclass only on the next
 * ready event. The read and write helpers need the characteristic fields that service discovery
 * fills in, and they return requests that the caller must still enqueue.
 */
package app.protocol;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

import de.lanbera.airiddriverandroid.logger.LogUtil;

import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.ReadRequest;
import no.nordicsemi.android.ble.WriteRequest;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

@SuppressLint("MissingPermission")
public abstract class BleDeviceManager extends BleManager {

    /**
     * The one service looked up in isRequiredServiceSupported; every characteristic field is taken
     * from this service.
     */
    @NonNull
    private static final UUID serviceUuid = BleConnection.serviceUuid;

    private static final String logTag = BleDeviceManager.class.getSimpleName();

    /**
     * The thread is started before it is returned because the constructor calls getLooper on it at
     * once, and a HandlerThread that has not been started has no looper yet.
     */
    private static HandlerThread createHandlerThread() {
        final HandlerThread thread = new HandlerThread(BleDeviceManager.class.getSimpleName());
        thread.start();
        return thread;
    }

    /**
     * Kept only so that finalize can quit it; the manager quits this thread even when the caller
     * supplied it through the two-argument constructor.
     */
    private final HandlerThread handlerThread;

    public BleDeviceManager(Context context) {
        this(context, createHandlerThread());
    }

    /**
     * The library delivers its callbacks on the Handler built on this thread's looper; the
     * observer set here is the only connection observer this class installs.
     */
    public BleDeviceManager(Context context, HandlerThread handlerThread) {
        super(context, new Handler(handlerThread.getLooper()));
        this.handlerThread = handlerThread;
        this.setConnectionObserver(new ConnectionObserver() {
            // Set once per manager instance and never set back to true, so after a disconnect and
            // reconnect the next ready event calls onReady directly, without another cache
            // refresh.
            private boolean firstReady = true;

            @Override
            public void onDeviceConnecting(@NonNull BluetoothDevice device) {
                LogUtil.logger.infoDevice(logTag, "onDeviceConnecting", device, "");
            }

            @Override
            public void onDeviceConnected(@NonNull BluetoothDevice device) {
                LogUtil.logger.infoDevice(logTag, "onDeviceConnected", device, "");
            }

            @Override
            public void onDeviceFailedToConnect(@NonNull BluetoothDevice device,
                                                int reason) {

                LogUtil.logger.infoDevice(logTag, "onDeviceFailedToConnect", device, "");
            }

            @Override
            public void onDeviceReady(@NonNull BluetoothDevice device) {
                LogUtil.logger.infoDevice(logTag, "onDeviceReady", device, "");
                // First ready event: enqueue a cache refresh and wait for the library to report
                // ready again. Second and later ready events start onReady on a new thread, so
                // subclass code does not run on the handler thread.
                if (this.firstReady) {
                    this.firstReady = false;
                    LogUtil.logger.infoDevice(logTag, "refreshing cache. Await a second call of onDeviceReady", device, "");
                    refreshDeviceCache().enqueue();
                } else {
                    new Thread(BleDeviceManager.this::onReady).start();
                }
            }

            @Override
            public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
                LogUtil.logger.infoDevice(logTag, "onDeviceDisconnecting", device, "");
            }

            @Override
            public void onDeviceDisconnected(@NonNull BluetoothDevice device, int reason) {
                LogUtil.logger.infoDevice(
                        logTag,
                        "onDisconnected",
                        device,
                        "onDeviceDisconnected with " + reason
                );
                // onDisconnected runs on its own thread, so it can overlap with an onReady or
                // notification hook from the same connection that is still running.
                new Thread(BleDeviceManager.this::onDisconnected).start();
            }
        });
    }

    /**
     * Called on a new thread for each value received on the Notification characteristic, so two
     * values can reach the subclass in either order.
     */
    protected abstract void onNotification(byte[] value);

    protected abstract void onOutput2Notification(byte[] value);

    /**
     * Receives the value from requestRssi, on a new thread.
     */
    protected abstract void onRssiRead(int rssi);

    protected abstract void onReady();

    /**
     * Only status 3 reaches this hook, through handleFailure.
     */
    protected abstract void onStatusCode(int statusCode);

    protected abstract void onDisconnected();

    /**
     * Set during service discovery and set to null when services are invalidated; the read and
     * write helpers depend on these fields being set.
     */
    private BluetoothGattCharacteristic mPrepareCharacteristic;
    private BluetoothGattCharacteristic mInputCharacteristic;
    private BluetoothGattCharacteristic mProcess2Characteristic;
    private BluetoothGattCharacteristic mOutput2Characteristic;
    private BluetoothGattCharacteristic mRepeatCharacteristic;
    private BluetoothGattCharacteristic mReceiveCharacteristic;
    private BluetoothGattCharacteristic mTransmitCharacteristic;
    private BluetoothGattCharacteristic mTransmit2Characteristic;
    private BluetoothGattCharacteristic mNotificationCharacteristic;
    private BluetoothGattCharacteristic mIndicationCharacteristic;

    /**
     * quitSafely lets messages already queued on the handler thread finish before the thread
     * stops; the superclass finalize then runs even if quitting throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            this.handlerThread.quitSafely();
        } finally {
            super.finalize();
        }
    }

    /**
     * Only status 3 triggers recovery: a device cache refresh is enqueued and the subclass is told
     * through onStatusCode. Any other status, for example 5, has already been logged by the caller
     * and is dropped here.
     */
    void handleFailure(int statusCode) {
        if (BluetoothGatt.GATT_WRITE_NOT_PERMITTED == statusCode) {
            refreshDeviceCache().enqueue();
            this.onStatusCode(statusCode);
        }
    }

    @Override
    @NonNull
    protected BleManagerGattCallback getGattCallback() {
        // Anonymous callback through which the library checks the discovered services and sets up
        // notifications.
        return new BleManagerGattCallback() {
            @Override
            protected void initialize() {
                // Both notification callbacks are registered before the enable requests are
                // queued. Each received value goes to its hook on a new thread, so notifications
                // can reach the subclass out of order.
                setNotificationCallback(mOutput2Characteristic)
                        .with((device, data) -> {
                            LogUtil.logger.debugDevice(logTag, "output2", null, "output2 - Thread: " + Thread.currentThread().getId());
                            new Thread(() -> onOutput2Notification(data.getValue())).start();
                        });
                setNotificationCallback(mNotificationCharacteristic)
                        .with((device, data) -> {
                            LogUtil.logger.debugDevice(logTag, "notification", null, "notification - Thread: " + Thread.currentThread().getId());
                            new Thread(() -> onNotification(data.getValue())).start();
                        });
                // Output2 is enabled before Notification; a failure on either one is logged and
                // passed to handleFailure, which acts only on status 3.
                enableNotifications(mOutput2Characteristic)
                        .done(device -> {
                            LogUtil.logger.debugDevice(logTag, "initialize", null, ("output2 enabled"));
                        })
                        .fail((device, status) -> {
                            LogUtil.logger.errorDevice(logTag, "initialize", null, ("output2 failed to enable: " + status));
                            handleFailure(status);
                        })
                        .enqueue();
                enableNotifications(mNotificationCharacteristic)
                        .done(device -> {
                            LogUtil.logger.debugDevice(logTag, "initialize", null, "notification enabled");
                        })
                        .fail((device, status) -> {
                            LogUtil.logger.errorDevice(logTag, "initialize", null, "notification failed to enable: " + status);
                            handleFailure(status);
                        })
                        .enqueue();
            }

            @Override
            protected boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
                final BluetoothGattService gattService;
                // The service is assigned inside the condition; when the service is missing, no
                // field is touched.
                if (null != (gattService = gatt.getService(serviceUuid))) {
                    mPrepareCharacteristic = gattService.getCharacteristic(CharacteristicId.Prepare.toUuid());
                    mInputCharacteristic = gattService.getCharacteristic(CharacteristicId.Input.toUuid());
                    mProcess2Characteristic = gattService.getCharacteristic(CharacteristicId.Process2.toUuid());
                    mOutput2Characteristic = gattService.getCharacteristic(CharacteristicId.Output2.toUuid());
                    mRepeatCharacteristic = gattService.getCharacteristic(CharacteristicId.Repeat.toUuid());
                    mReceiveCharacteristic = gattService.getCharacteristic(CharacteristicId.Receive.toUuid());
                    mTransmitCharacteristic = gattService.getCharacteristic(CharacteristicId.Transmit.toUuid());
                    mTransmit2Characteristic = gattService.getCharacteristic(CharacteristicId.Transmit2.toUuid());
                    mNotificationCharacteristic = gattService.getCharacteristic(CharacteristicId.Notification.toUuid());
                    mIndicationCharacteristic = gattService.getCharacteristic(CharacteristicId.Indication.toUuid());
                }
                // The service counts as supported when all ten fields are non-null; a single
                // missing characteristic makes this return false.
                return null != mPrepareCharacteristic &&
                        null != mInputCharacteristic &&
                        null != mProcess2Characteristic &&
                        null != mOutput2Characteristic &&
                        null != mRepeatCharacteristic &&
                        null != mReceiveCharacteristic &&
                        null != mTransmitCharacteristic &&
                        null != mTransmit2Characteristic &&
                        null != mNotificationCharacteristic &&
                        null != mIndicationCharacteristic;
            }

            @Override
            protected void onServicesInvalidated() {
                // Cleared so that characteristic objects from an old GATT session are not reused;
                // isRequiredServiceSupported fills them again on the next discovery.
                mPrepareCharacteristic = null;
                mInputCharacteristic = null;
                mProcess2Characteristic = null;
                mOutput2Characteristic = null;
                mRepeatCharacteristic = null;
                mReceiveCharacteristic = null;
                mTransmitCharacteristic = null;
                mTransmit2Characteristic = null;
                mNotificationCharacteristic = null;
                mIndicationCharacteristic = null;
            }
        };
    }

    /**
     * Returns a request that has not been queued yet; the caller adds its callbacks and calls
     * enqueue.
     */
    public WriteRequest writePrepare(byte[] data) {
        LogUtil.logger.debugDevice(logTag, "prepare", null, "prepare - Thread: " + Thread.currentThread().getId());
        return writeCharacteristic(mPrepareCharacteristic, data);
    }

    public WriteRequest writeInput(byte[] data) {
        LogUtil.logger.debugDevice(logTag, "input", null, "input - Thread: " + Thread.currentThread().getId());
        return writeCharacteristic(mInputCharacteristic, data);
    }

    public ReadRequest readProcess2() {
        LogUtil.logger.debugDevice(logTag, "process2", null, "process2 - Thread: " + Thread.currentThread().getId());
        return readCharacteristic(mProcess2Characteristic);
    }

    @Deprecated
    public WriteRequest writeTransmit(byte[] data) {
        LogUtil.logger.debugDevice(logTag, "transmit", null, "transmit - Thread: " + Thread.currentThread().getId());
        return writeCharacteristic(mTransmitCharacteristic, data);
    }

    public WriteRequest writeTransmit2(byte[] data) {
        LogUtil.logger.debugDevice(logTag, "transmit2", null, "transmit - Thread: " + Thread.currentThread().getId());
        // Unlike the other writes, this one passes the characteristic's own write type.
        // getWriteType is called directly on the field, so it throws NullPointerException when
        // services are not discovered or have been invalidated.
        return writeCharacteristic(mTransmit2Characteristic, data, mTransmit2Characteristic.getWriteType());
    }

    public WriteRequest writeIndication(byte[] data) {
        LogUtil.logger.debugDevice(logTag, "indication", null, "indication - Thread: " + Thread.currentThread().getId());
        return writeCharacteristic(mIndicationCharacteristic, data);
    }

    /**
     * Unlike the write helpers, this queues the RSSI read at once; the value arrives through
     * onRssiRead on a new thread.
     */
    public void requestRssi() {
        readRssi()
                .with((device, rssi) -> {
                    new Thread(() -> onRssiRead(rssi)).start();
                })
                .enqueue();
    }

    public void unbond() {
        removeBond().enqueue();
    }

    /**
     * Queues an insecure bond request at once; unbond likewise queues bond removal without
     * returning the request.
     */
    public void bond() {
        createBondInsecure().enqueue();
    }
}
