/*
 * Runs a request/response protocol over a Bluetooth LE link to one device, with optional
 * encryption of each request and response. Callers on a worker thread call transmit. It frames the
 * input, encrypts it if needed, and writes it through one of three write paths. It then polls
 * readResponse until the shared transmitState reaches READY or FAILED. Device callbacks from the
 * anonymous BleDeviceManager put Output2 fragments into the packets map under packetLock and pass
 * notification bytes to the listener, while write completions advance transmitState; indications
 * follow the same poll-and-wait pattern with indicationState, under indicationLock, which transmit
 * also holds.
 */
package app.protocol;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import de.lanbera.airiddriverandroid.CardStatus;
import de.lanbera.airiddriverandroid.logger.LogUtil;

import encryption.Encryptor;
import encryption.LtkEncryptor;
import encryption.SessionEncryptor;

import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;

import no.nordicsemi.android.ble.PhyRequest;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * This class is used to represent the connection to the device, it can be used to read and write to the device.
 */

public class BleConnection {

    @NonNull
    private static final String logTag = BleConnection.class.getSimpleName();
    @NonNull
    public static final UUID serviceUuid = UUID.fromString("723E2EE5-F0AA-4F13-A557-6B3F0E916803");
    @NonNull
    private final Context context;
    @NonNull
    private final BluetoothDevice device;
    @NonNull
    private final ConnectionListener listener;
    /**
     * Owns the GATT link; its overridden callbacks are how notifications, Output2 fragments, RSSI
     * values and connection events reach this class.
     */
    private final BleDeviceManager gatt;
    /**
     * Chunk size for outgoing writes and the threshold for choosing the multi-write path; starts
     * at 20 bytes and only grows, raised to the length of the largest Output2 fragment seen.
     */
    private int mtu = 20;

    @NonNull
    private final Object indicationLock;
    /**
     * Written by write callbacks and read by the polling loop in indicate: READY after success,
     * FAILED together with indicationError after an error.
     */
    private IndicationState indicationState;
    private String indicationError;
    /**
     * Volatile because write callbacks and readPacketHeader change it while transmit polls it from
     * the caller's thread.
     */
    private volatile TransmitState transmitState;
    private String transmitError;
    private final Object packetLock;
    /**
     * Next byte of pendingData to send on the multi-write path; writePrepare resets it to 0.
     */
    private int writeOffset;
    private byte[] pendingData;
    /**
     * Expected response length in bytes; 0 means the header has not been parsed yet, which
     * readResponse uses to decide whether to parse fragment 0.
     */
    private int responseSize;
    /**
     * Payload size of each full fragment; together with responseSize it yields packetCount and
     * lastPacketSize. For example, 45 bytes at 20 per fragment give 3 fragments, the last of 5
     * bytes.
     */
    private int packetSize;
    private int packetCount;
    private int lastPacketSize;
    /**
     * Response fragments keyed by the index byte each Output2 value starts with; guarded by
     * packetLock and cleared at the start of each transmit attempt.
     */
    private final SparseArray<byte[]> packets;
    /**
     * Set once a connect request is enqueued and cleared by the disconnect callback, so connect
     * does not enqueue a second request meanwhile.
     */
    private volatile boolean connecting;

    /**
     * Once true, connect refuses to start and close skips releasing the GATT and the receiver
     * again.
     */
    private boolean closed;
    /**
     * Null until a key exchange or session succeeds; decides whether inputs that require
     * encryption are encrypted and whether responses are decrypted.
     */
    private Encryptor keyAgreement;

    /**
     * Tracks the last CardStatus notification; transmit stops waiting on an SCard call as soon as
     * this becomes false.
     */
    private volatile boolean cardPresent;
    /**
     * Keeps the larger of the current chunk size and the given length, so a short fragment never
     * lowers it.
     */
    private void updateMtu(final int input) {
        if (input > mtu) mtu = input;
    }

    // Replace any registered "BC" provider with the bundled BouncyCastle one
    static {
        Security.removeProvider("BC");
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Runs a full key exchange through the device, bracketing it with listener callbacks; a
     * failure is reported as onKeysExchanged(false) and then rethrown.
     */
    @NonNull
    private Encryptor exchangeKeys() throws GeneralSecurityException {
        try {
            listener.onExchangingKeys();
            final var agreement = LtkEncryptor.create(this);
            listener.onKeysExchanged(true);
            return agreement;
        } catch (GeneralSecurityException e) {
            listener.onKeysExchanged(false);
            throw e;
        }
    }

    /**
     * Builds the long-term agreement from the given key, or by a full exchange when the key is
     * null, then passes it to SessionEncryptor.create. The listener gets 1 if a SessionEncryptor
     * comes back, -1 for any other result and 0 on exception.
     */
    @NonNull
    private Encryptor establishSession(byte[] sessionKey) throws GeneralSecurityException {
        try {
            listener.onSessionKey();
            Encryptor agreement = Objects.isNull(sessionKey) ? exchangeKeys() : new LtkEncryptor(sessionKey);
            agreement = SessionEncryptor.create(this, agreement);
            listener.onSessionExchanged(agreement instanceof SessionEncryptor ? 1 : -1);
            return agreement;
        } catch (GeneralSecurityException e) {
            listener.onSessionExchanged(0);
            throw e;
        }
    }

    /**
     * Wires the GATT callbacks to this instance and to the listener, and registers the
     * adapter-state receiver that close later unregisters.
     */
    public BleConnection(@NonNull Context context, @NonNull BluetoothDevice device, @NonNull ConnectionListener listener) {
        this.context = context;
        this.device = device;
        this.listener = listener;
        this.indicationLock = new Object();
        this.gatt = new BleDeviceManager(context) {

            @Override
            protected void onNotification(byte[] data) {
                onNotificationChanged(data);
            }

            @Override
            protected void onOutput2Notification(byte[] data) {
                onOutput2Changed(data);
            }

            @Override
            protected void onRssiRead(int rssi) {
                listener.onRssiChanged(rssi);
            }

            @Override
            protected void onReady() {
                listener.onConnected();
            }

            @Override
            protected void onStatusCode(int code) {
                listener.onConnectionFailed(code);
            }

            @Override
            protected void onDisconnected() {
                // Cleared so that a later connect call can enqueue a new connection request.
                connecting = false;
                listener.onDisconnected();
            }
        };
        this.indicationState = IndicationState.READY;
        this.transmitState = TransmitState.READY;
        this.packetLock = new Object();
        this.packets = new SparseArray<>();
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Reports adapter power-off to the listener as a disconnect; it does not touch connecting or
     * the GATT state.
     */
    @SuppressLint("MissingPermission")
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Reads the adapter's current state rather than the intent extra; both STATE_OFF
                // and STATE_TURNING_OFF count as a lost link.
                final int state = BluetoothAdapter.getDefaultAdapter().getState();
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                    listener.onDisconnected();
                }
            }
        }
    };

    /**
     * Progress of one indication write as seen by the polling loop in indicate.
     */
    enum IndicationState {
        READY,
        WRITE_INDICATION,
        FAILED
    }

    /**
     * Stages of one transmit: WRITE_TRANSMIT for direct writes, WRITE_PREPARE, WRITE_INPUT and
     * READ_PROCESS2 for the multi-write path, then WAIT_FOR_RESPONSE until readResponse ends in
     * READY or FAILED.
     */
    enum TransmitState {
        READY,
        WRITE_TRANSMIT,
        WRITE_PREPARE,
        WRITE_INPUT,
        READ_PROCESS2,
        WAIT_FOR_RESPONSE,
        FAILED
    }

    private void failIndication(String error) {
        indicationState = IndicationState.FAILED;
        indicationError = error;
    }

    private void resetIndication() {
        indicationState = IndicationState.READY;
    }

    /**
     * Records the message that transmit logs when its polling loop sees FAILED.
     */
    private void failTransmit(String error) {
        transmitState = TransmitState.FAILED;
        transmitError = error;
    }

    private void resetTransmit() {
        transmitState = TransmitState.READY;
    }

    /**
     * Each Output2 value is one response fragment: byte 0 is its index and the rest is its
     * payload. For example, {1, a, b} stores {a, b} under index 1, replacing any fragment already
     * stored there.
     */
    private void onOutput2Changed(byte[] data) {
        // Runs before the length checks, so even a rejected value can raise the chunk size.
        updateMtu(data.length);
        if (data.length > 0) {
            if (data.length >= 2) {
                int packetIndex = data[0] & 0xFF;
                synchronized (packetLock) {
                    packets.put(packetIndex, Arrays.copyOfRange(data, 1, data.length));
                }
            } else {
                LogUtil.logger.errorDevice(logTag, "onCharOutput2Changed", device, "Invalid Output2 data length: " + data.length);
            }
        } else {
            LogUtil.logger.errorDevice(logTag, "onCharOutput2Changed", device, "Empty Output2 data");
        }
    }

    /**
     * Splits a notification into its type and up to two parameter bytes, each defaulting to 0 when
     * absent, then forwards it to the listener.
     */
    private void onNotificationChanged(byte[] data) {
        if (data != null && data.length > 0) {
            final NotificationType type = NotificationType.fromCode(data[0]);
            final byte param1 = data.length >= 2 ? data[1] : 0;
            final byte param2 = data.length >= 3 ? data[2] : 0;
            if(type == NotificationType.CardStatus) {
                // Kept current here so transmit can stop waiting on an SCard call once the card is
                // gone.
                cardPresent = CardStatus.parse(param1).isPresent();
            }
            listener.onNotification(type, param1, param2);
        } else {
            LogUtil.logger.warnDevice(logTag, "onCharNotificationChanged", device, "Empty Notification data");
        }
    }

    /**
     * Parses the 4-byte header read from Process2 on the multi-write path: bytes 0-1 hold the
     * little-endian response size, byte 2 a status that must be 1, byte 3 the fragment size.
     */
    private void readPacketHeader(byte[] data) {
        synchronized (packetLock) {
            if (data != null) {
                if (data.length == 4) {
                    responseSize = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
                    int responseStatusCode = data[2] & 0xFF;
                    packetSize = data[3] & 0xFF;
                    if (responseSize > 0 && responseStatusCode == 1 && packetSize > 0) {
                        // Ceiling division: 45 bytes at 20 per fragment give 2 full fragments plus
                        // a 5-byte last one, 3 in all; 40 bytes give exactly 2, with a full last
                        // fragment of 20.
                        packetCount = responseSize / packetSize;
                        lastPacketSize = responseSize % packetSize;
                        if (lastPacketSize == 0)
                            lastPacketSize = packetSize;
                        else
                            packetCount++;
                        // Only from this point can readResponse start assembling fragments.
                        transmitState = TransmitState.WAIT_FOR_RESPONSE;
                    } else {
                        failTransmit("Invalid packet info (size=" + responseSize + ", ind=" + responseStatusCode + ", pack=" + packetSize + ")");
                    }
                } else {
                    failTransmit("Read invalid response header size (" + data.length + ") from the Process2 characteristic");
                }
            } else {
                failTransmit("Read null value from the Process2 characteristic");
            }
        }
    }

    /**
     * Multi-write path for inputs longer than the chunk size: only the 2-byte little-endian length
     * goes to Prepare, and its completion starts writeNextInput, which streams pendingData to
     * Input.
     */
    private boolean writePrepare(@NonNull byte[] data) {
        pendingData = data;

        byte[] packetInfo = new byte[2];
        // A 300-byte input gives {0x2C, 0x01}.
        packetInfo[0] = (byte) (data.length & 0xFF);
        packetInfo[1] = (byte) ((data.length >> 8) & 0xFF);

        writeOffset = 0;
        transmitState = TransmitState.WRITE_PREPARE;

        gatt.writePrepare(packetInfo)
                .done(device -> {
                    // Each step runs on a new thread rather than inside the completion callback.
                    new Thread(BleConnection.this::writeNextInput).start();
                })
                .fail((device, status) -> failTransmit("Write Prepare characteristic returns error " + status))
                .enqueue();

        // Always true; errors surface later through failTransmit.
        return true;
    }

    /**
     * Single-write path: prefixes the data with its 2-byte little-endian length and writes the
     * whole frame to Transmit in one request; the completion moves the state to WAIT_FOR_RESPONSE.
     */
    private boolean writeTransmit(@NonNull byte[] data) {
        pendingData = new byte[data.length + 2];

        pendingData[0] = (byte) (data.length & 0xFF);
        pendingData[1] = (byte) ((data.length >> 8) & 0xFF);

        if (data.length > 0)
            System.arraycopy(data, 0, pendingData, 2, data.length);

        transmitState = TransmitState.WRITE_TRANSMIT;

        gatt.writeTransmit(pendingData)
            .done(device -> {
                LogUtil.logger.infoDevice(logTag, "transmit", null, "transmit done - Thread: " + Thread.currentThread().getId());
                transmitState = TransmitState.WAIT_FOR_RESPONSE;
            })
            .fail((device, status) ->
                    {
                        failTransmit("Write Transmit characteristic returns error " + status);

                        // Only this status additionally raises a user-facing error through the
                        // listener.
                        if(status == 14)
                            listener.onError("An Error occurred. Please repair your device.");
                    }
            )
            .enqueue();

        return true;
    }

    /**
     * Write path for devices whose name lacks the default prefix: builds the same length-prefixed
     * frame as writeTransmit but sends it in chunk-size pieces through writeChunk.
     */
    private boolean transmitSingle(@NonNull byte[] data) {
        Log.i("RPC transmit2", "MTU-3 == " + mtu);
        pendingData = new byte[data.length + 2];

        pendingData[0] = (byte) (data.length & 0xFF);
        pendingData[1] = (byte) ((data.length >> 8) & 0xFF);

        if (data.length > 0)
            System.arraycopy(data, 0, pendingData, 2, data.length);

        // Write transmit
        writeChunk(pendingData, 0);
        // End of write transmit

        return true;
    }

    /**
     * Sends piece number attempt, from attempt*mtu up to (attempt+1)*mtu, and each completion
     * sends the next piece until the end. With mtu 20 and 45 bytes the pieces are 0-20, 20-40 and
     * 40-45, and only the last sets WAIT_FOR_RESPONSE.
     */
    private void writeChunk(@NonNull byte[] transmitData, int attempt) {
        int max = Math.min(transmitData.length, (attempt + 1) * mtu);
        byte[] chunk = Arrays.copyOfRange(transmitData, attempt * mtu, max);
        transmitState = TransmitState.WRITE_TRANSMIT;
        gatt.writeTransmit2(chunk)
        .done(device -> {
                    LogUtil.logger.infoDevice(logTag, "transmit2", null, "transmit " + attempt + " done - Thread: " + Thread.currentThread().getId());
                    if(transmitData.length == max) transmitState = TransmitState.WAIT_FOR_RESPONSE;
                    else writeChunk(transmitData, attempt + 1);
                })
                .fail((device, status) ->
                        {
                            failTransmit("Write Transmit characteristic returns error " + status);

                            if(status == 14)
                                listener.onError("An Error occurred. Please repair your device.");
                        }
                )
                .enqueue();
    }

    /**
     * One step of the multi-write loop, entered from the Prepare completion and then from each
     * Input completion; once writeOffset reaches the end it reads the response header from
     * Process2 instead.
     */
    private void writeNextInput() {
        // Any other state means the transmit has already failed or moved on, so the chain stops
        // here.
        if (transmitState == TransmitState.WRITE_PREPARE || transmitState == TransmitState.WRITE_INPUT) {
            if (writeOffset < pendingData.length) {
                // For example, 45 bytes at chunk size 20 go out as 20, 20 and 5 bytes.
                int size = Math.min(pendingData.length - writeOffset, mtu);
                byte[] data = Arrays.copyOfRange(pendingData, writeOffset, writeOffset + size);
                writeOffset += size;
                transmitState = TransmitState.WRITE_INPUT;
                gatt.writeInput(data)
                    .done(device -> {
                        new Thread(BleConnection.this::writeNextInput).start();
                    })
                    .fail((device, status) -> failTransmit("Write Input characteristic returns error " + status))
                    .enqueue();
            } else {
                // readPacketHeader then sets either WAIT_FOR_RESPONSE or FAILED.
                transmitState = TransmitState.READ_PROCESS2;
                gatt.readProcess2()
                    .with((device, data) -> readPacketHeader(data.getValue()))
                    .fail((device, status) -> failTransmit("Read Process2 characteristic failed: " + status))
                    .enqueue();
            }
        } else {
            failTransmit("Invalid state " + transmitState + " on write next input packet entry");
        }
    }

    /**
     * Polled by transmit: returns null until all packetCount fragments are present, then joins
     * them, decrypts if needed and splits off the leading status byte; a complete response also
     * sets READY. When doesReadPacketHeader is true, the 4-byte header sits at the front of
     * fragment 0 and is both parsed and dropped here.
     */
    @Nullable
    private RpcResponse readResponse(boolean doesReadPacketHeader, boolean encrypted) {
        RpcResponse response = null;

        // There is nothing to assemble before the write finishes and the header is known.
        if (transmitState != TransmitState.WAIT_FOR_RESPONSE) return null;

        synchronized (packetLock) {
            if (responseSize > 0) {
                // Fragments may still be arriving; a count mismatch just means waiting for the
                // next poll.
                if (packetCount > 0 && packetCount == packets.size()) {
                    int offset = doesReadPacketHeader ? 4 : 0;
                    response = new RpcResponse();
                    // The header bytes in fragment 0 are counted in responseSize, so they are left
                    // out of the buffer.
                    byte[] responseBuffer = new byte[responseSize - offset];

                    for (int i = 0; i < packetCount; i++) {
                        byte[] packet = packets.get(i);
                        if (packet == null) {
                            failTransmit("Packet with index " + i + " not found");
                            return null;
                        } else if ((i < packetCount - 1 && packet.length != packetSize) || (i == packetCount - 1 && packet.length != lastPacketSize)) {
                            failTransmit("Packet " + i + " has incorrect data size: " + packet.length);
                            return null;
                        } else if (i == 0) {
                            if (packet.length > offset) {
                                System.arraycopy(packet, offset, responseBuffer, 0, packet.length - offset);
                            }
                        } else {
                            // Later fragments are shifted back by the skipped header: with
                            // fragment size 20 and offset 4, fragment 1 starts at 16 because
                            // fragment 0 supplied 16 payload bytes.
                            System.arraycopy(packet, 0, responseBuffer, i * packetSize - offset, packet.length);
                        }
                    }
                    if(encrypted) {
                        // && binds tighter than ||, so buffers over 2 bytes are decrypted, and
                        // shorter non-empty ones only when their first byte is 0; other short
                        // buffers pass through unchanged.
                        if (responseBuffer.length > 2 || responseBuffer.length >= 1 && responseBuffer[0] == 0) {
                            try {
                                responseBuffer = keyAgreement.decrypt(responseBuffer);
                            } catch (GeneralSecurityException e) {
                                e.printStackTrace();
                                failTransmit("decryption failed: " + e.getMessage());
                                return null;
                            }
                        }
                    }
                    // Byte 0 is the RpcStatus code and the rest is the result data; a single byte
                    // yields empty data.
                    if (responseBuffer.length != 0) {
                        response.data = new byte[responseBuffer.length - 1];
                        System.arraycopy(responseBuffer, 1, response.data, 0, response.data.length);
                        response.status = RpcStatus.fromCode(responseBuffer[0]);
                        resetTransmit();
                    } else {
                        failTransmit("invalid data size");
                        response = null;
                    }
                }
            } else if (doesReadPacketHeader && packets.get(0) != null) {
                byte[] data = packets.get(0);
                if (data.length < 5) {
                    failTransmit("Invalid packet info size " + data.length);
                } else {
                    responseSize = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
                    int responseStatusCode = data[2] & 0xFF;
                    packetSize = data[3] & 0xFF;
                    if (responseSize >= 5 && responseStatusCode == 1 && packetSize > 0) {
                        packetCount = responseSize / packetSize;
                        lastPacketSize = responseSize % packetSize;
                        if (lastPacketSize == 0)
                            lastPacketSize = packetSize;
                        else
                            packetCount++;
                    } else {
                        failTransmit("Invalid packet info (size=" + responseSize + ", ind=" + responseStatusCode + ", pack=" + packetSize + ")");
                    }
                }
            }
        }

        return response;
    }

    public void unbond() {
        gatt.unbond();
    }

    public void bond() {
        gatt.bond();
    }

    /**
     * Runs the consumer against this connection's listener, so callers can deliver events to it.
     */
    public <T> void dispatch(BiConsumer<ConnectionListener, T> consumer, T obj) {
        consumer.accept(listener, obj);
    }

    /**
     * Enqueues a connection request that prefers the 2M PHY, unless one is already pending or the
     * object is closed. Returns whether an attempt is pending, so a repeat call while connecting
     * returns true without enqueuing; an exception while enqueuing leaves connecting false.
     */
    public synchronized boolean connect()  {
        if(!connecting && !closed) {
            try {
                gatt.connect(device).usePreferredPhy(PhyRequest.PHY_LE_2M_MASK).enqueue();
                connecting = true;
            } catch (Exception e) {
                connecting = false;
            }
        }
        return connecting && !closed;
    }

    /**
     * Enqueues a disconnect only when the link is up.
     */
    public synchronized void disconnect() {
        if (gatt.isConnected()) {
            gatt.disconnect().enqueue();
        }
    }

    /**
     * Safe to call repeatedly: the GATT is closed and the receiver unregistered only on the first
     * call, which matters because unregistering a receiver that is not registered throws.
     */
    public synchronized void close() {
        disconnect();

        if (!closed) {
            gatt.close();
            context.unregisterReceiver(stateReceiver);
        }
        closed = true;
    }

    public boolean isDisconnected() {
        return !gatt.isConnected();
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isCardPresent() { return cardPresent; }

    /**
     * Closes the connection during garbage collection as a fallback; errors from the superclass
     * finalize are logged rather than thrown.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            try {
                super.finalize();
            } catch (Throwable e) {
                LogUtil.logger.errorDeviceThrowable(logTag, "finalize", device, "exception in super.finalize ", e);
            }
        }
    }

    public boolean indicate(@NonNull ControlCommand command) {
        return indicate(command, (short) 0);
    }

    /**
     * Returns the DeviceState result bytes, or an empty array when the call fails or its status is
     * not Success; it blocks and, like transmit, throws on the main thread.
     */
    public byte[] getDeviceState() {
        RpcResponse response = transmitCommand(RpcMethod.DeviceState, new byte[]{});
        if(response != null && response.status == RpcStatus.Success)
            return response.data;
        else
            return new byte[0];
    }

    public boolean indicate(@NonNull ControlCommand command, short param1) {
        return indicate(command, param1, (short) 0);
    }

    /**
     * The two Repeat commands are answered locally by re-emitting a notification built from the
     * device state: byte 1 for card status, byte 3 for USB cable status. If that state is too
     * short, the index exception is swallowed and the command is written to the device like any
     * other. Other commands are written as three bytes and block up to 10 seconds for the write to
     * complete.
     */
    public boolean indicate(@NonNull ControlCommand command, short param1, short param2) {
        LogUtil.logger.debugDevice(logTag, "indicate", device, "Indication=" + command + ": param1=" + param1 + ", param2=" + param2);

        try {
            switch (command) {
                case RepeatCardStatus:
                    this.onNotificationChanged(new byte[]{
                            NotificationType.CardStatus.getCode(),
                            getDeviceState()[1]
                    });
                    return true;
                case RepeatUsbCableStatus:
                    this.onNotificationChanged(new byte[]{
                            NotificationType.UsbCableStatus.getCode(),
                            getDeviceState()[3]
                    });
                    return true;
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {}

        synchronized (indicationLock) {
            byte[] packet = new byte[3];
            packet[0] = command.getCode();
            // The short is truncated to its low byte, so 0x0102 is sent as 0x02.
            packet[1] = (byte)param1;
            packet[2] = (byte)param2;

            gatt.writeIndication(packet)
                    .done(device -> resetIndication())
                    .fail((device, status) -> failIndication("Write Indication characteristic returns error " + status))
                    .enqueue();

            indicationState = IndicationState.WRITE_INDICATION;
            long startTime = System.currentTimeMillis();

            // Busy-polls with yield; a dropped link or a FAILED state ends the wait early.
            do {
                Thread.yield();
                if (!gatt.isConnected()) {
                    LogUtil.logger.infoDevice(logTag, "indicate", device, "Disconnected while waiting for indication");
                    return false;
                }

                if (indicationState == IndicationState.READY)
                    return true;
                else if (indicationState == IndicationState.FAILED) {
                    LogUtil.logger.errorDevice(logTag, "indicate", device, indicationError);
                    return false;
                }

            } while (System.currentTimeMillis() - startTime < 10000);

            LogUtil.logger.errorDevice(logTag, "indicate", device, "Indication timeout");

            return false;
        }
    }

    /**
     * Builds the RpcInputData for the command and sends it through transmit, blocking the same
     * way.
     */
    @Nullable
    @WorkerThread
    public RpcResponse transmitCommand(@NonNull RpcCommand command, @NonNull byte... data) {
        return transmit(command.createInput(data));
    }

    /**
     * Classify the current agreement for the encryption status that transmit logs.
     */
    boolean keyAgreementIsLongTerm() { return keyAgreement instanceof LtkEncryptor; }
    boolean keyAgreementIsSession() { return keyAgreement instanceof SessionEncryptor; }
    public boolean keyAgreementEnabled() {
        return keyAgreement != null;
    }
    /**
     * Clears the agreement first, so after a failed exchange it stays null and keyAgreementEnabled
     * returns false; a null key requests a full key exchange. Returns false only on
     * GeneralSecurityException.
     */
    public boolean setSessionKey(byte[] sessionKey) {
        try {
            keyAgreement = null;
            var newAgreement = establishSession(sessionKey);
            if (Objects.nonNull(newAgreement)) keyAgreement = newAgreement;
        } catch (GeneralSecurityException ignore) {
            return false;
        }
        return true;
    }

    /**
     * Sends one request and blocks until a full response arrives, or until a failure, a
     * disconnect, a removed card on an SCard call, or a timeout, each of which returns null. At
     * most two attempts are made; the second happens only after the device reports an encryption
     * status that triggers a new session.
     */
    @Nullable
    @WorkerThread
    public RpcResponse transmit(@NonNull RpcInputData input) {
        // transmit blocks the calling thread while waiting for the response
        if (Looper.getMainLooper().isCurrentThread()) {
            // Thrown as an Error rather than an exception, so ordinary catch (Exception) blocks do
            // not swallow it.
            throw new Error("Execution in main thread");
        }

        // Only logged; the wait loop below returns null as soon as it sees the link down.
        if (!gatt.isConnected()) {
            LogUtil.logger.debugDevice(logTag, "transmit", device, "disconnected!");
        }

        for (int retry = 0; retry < 2; retry++) {
            LogUtil.logger.debugDevice(logTag, "transmit", device, "ENCRYPTION STATUS: " +
                    (!keyAgreementEnabled()
                    ? "#0 No Encryption"
                    : (keyAgreementIsLongTerm()
                        ? "#1 Long Term Key Agreement"
                        : (keyAgreementIsSession()
                            ? "#2 Established Session"
                            : "#3 Encryption with LTK(No advanced Session managment support)"))));
            // A request that needs encryption while no agreement exists first triggers a full key
            // exchange; if that fails, the call gives up.
            if(input.requiresEncryption() && !keyAgreementEnabled()) {
                if (!setSessionKey(null)) return null;
            }

            // Holding indicationLock keeps indicate's write-and-wait from interleaving with this
            // exchange. The fragment state is reset so leftovers from an earlier response cannot
            // be taken for this one.
            synchronized (indicationLock) {
                synchronized (packetLock) {
                    responseSize = 0;
                    packetSize = 0;
                    packetCount = 0;
                    lastPacketSize = 0;
                    packets.clear();
                }

                byte[] inputData = input.toByteArray();
                // False when the input needs no encryption; in that case the response is not
                // decrypted either.
                final boolean encrypted = input.requiresEncryption() && keyAgreementEnabled();
                if(encrypted) {
                    try {
                        final byte[] encryptedInputData = keyAgreement.encrypt(inputData);
                        inputData = new byte[encryptedInputData.length + 1];
                        // The encrypted frame is the marker byte followed by the ciphertext.
                        inputData[0] = RpcMethod.EncryptionMarker.getCode();
                        System.arraycopy(encryptedInputData, 0, inputData, 1, encryptedInputData.length);
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                // A null name counts as having the default prefix. Devices without the prefix use
                // chunked writes with the header inside fragment 0. Devices with it use a single
                // write when the input fits in mtu, and otherwise the Prepare/Input path, where
                // the header comes from Process2.
                boolean useTransmit2 = !Objects.toString(this.device.getName(), "AirID").startsWith("AirID");
                boolean useMultipleWrites = !useTransmit2 && inputData.length > mtu;
                if (useTransmit2) {
                    if (!transmitSingle(inputData)) return null;
                } else if (useMultipleWrites) {
                    if (!writePrepare(inputData)) return null;
                } else {
                    if (!writeTransmit(inputData)) return null;
                }

                // Two 60-second budgets apply: one for the write phase, and a fresh one that
                // starts when the state first becomes WAIT_FOR_RESPONSE.
                long startTime = System.currentTimeMillis();
                TransmitState lastTransmitState = transmitState;
                RpcResponse response;
                while (true) {
                    Thread.yield();
                    if (!gatt.isConnected()) {
                        LogUtil.logger.infoDevice(logTag, "transmit", device, "Disconnected while waiting for transmit");
                        return null;
                    }
                    // cardPresent follows CardStatus notifications, so an SCard call stops once
                    // the card is removed.
                    if(!cardPresent && input.method == RpcMethod.SCard) {
                        LogUtil.logger.infoDevice(logTag, "transmit", device, "Card removed while waiting for scard transmit");
                        return null;
                    }

                    // Only responses on the Prepare/Input path arrive without a header in fragment
                    // 0.
                    response = readResponse(useTransmit2 || !useMultipleWrites, encrypted);
                    if (transmitState == TransmitState.READY) break;
                    else if (transmitState == TransmitState.FAILED) {
                        LogUtil.logger.errorDevice(logTag, "transmit", device, transmitError);
                        return null;
                    }

                    long currentTime = System.currentTimeMillis();
                    if (transmitState == TransmitState.WAIT_FOR_RESPONSE) {
                        if (lastTransmitState != TransmitState.WAIT_FOR_RESPONSE)
                            startTime = System.currentTimeMillis();

                        if (currentTime - startTime >= 60000) {
                            LogUtil.logger.errorDevice(logTag, "transmit", device, "Transmit response timeout");
                            return null;
                        }
                    } else if (currentTime - startTime >= 60000) {
                        LogUtil.logger.errorDevice(logTag, "transmit", device, "Transmit timeout");
                        return null;
                    }
                    lastTransmitState = transmitState;
                }

                if (response != null) {
                    // Encryption errors drop and renegotiate the session, then retry, unless the
                    // request was itself the session exchange, which falls through to the
                    // MethodFailure check. A continue on the second attempt ends the loop, and the
                    // call returns null.
                    switch (response.status) {
                        case DecryptFailure:
                        case IncorrectEncryptionFormat:
                        case KeyNotSet:
                            LogUtil.logger.infoDevice(logTag, "transmit", device, "need exchange SK because: " + response.status);
                            setSessionKey(null);
                            if (input.method != RpcMethod.ExchangeSessionKey)
                                continue;
                        case MethodFailure:
                            // An exchange request that fails with first data byte 3 also sends
                            // PostDisconnection; indicate re-enters indicationLock, which is
                            // already held here.
                            if ((input.method == RpcMethod.ExchangeKey || input.method == RpcMethod.ExchangeSessionKey)
                                    && response.data.length >= 1 && response.data[0] == 3
                            ) {
                                LogUtil.logger.infoDevice(logTag, "transmit", device, "Triggering post disconnect");
                                indicate(ControlCommand.PostDisconnection);
                            }
                    }
                }

                if (response != null && response.status != RpcStatus.Success) {
                    LogUtil.logger.errorDevice(logTag, "transmit", device, "Transmit " + input.method + " failed with status " + response.status);
                }
                // A response whose status is not Success is still returned after logging, so
                // callers can inspect the status.
                return response;
            }
        }
        // Reached only when both attempts ended in a retry.
        return null;
    }

    /**
     * Requests an RSSI read; the value arrives later through the listener's onRssiChanged, and the
     * return value is always true.
     */
    public synchronized boolean readRemoteRssi() {
        gatt.requestRssi();
        return true;
    }
}
