/*
 * Presents a Bluetooth LE card reader as a smartcard-io CardTerminal. BleConnection reports link
 * events through the ConnectionListener callbacks, and sendCommand sends RPC requests to the
 * device. Each connection starts a handshake on the executor: it loads the stored long-term key,
 * pushes phone name and time, reads settings, battery, descriptor, working times, card and USB
 * status and bonded devices, then sets connected and wakes connectLock waiters. Card-status
 * notifications update cardStatus and wake cardLock waiters for waitForCardPresent/Absent, and
 * connect hands out an AirIdCard. Long-term keys are stored AES-GCM encrypted in shared
 * preferences per device address, and firmware is written to the device's external flash in
 * chunks.
 */
package de.lanbera.airiddriverandroid;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.util.Consumer;

import app.protocol.BleConnection;
import app.protocol.ConnectionListener;
import app.protocol.ControlCommand;
import app.protocol.NotificationType;
import app.protocol.RpcCommand;
import app.protocol.RpcMethod;
import app.protocol.RpcResponse;
import app.protocol.RpcStatus;

import de.lanbera.airiddriverandroid.logger.LogUtil;
import de.lanbera.airiddriverandroid.ota.UpdateStateListener;
import de.lanbera.airiddriverandroid.ota.Updater;
import de.lanbera.airiddriverandroid.ota.Version;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.CardNotPresentException;
import de.lanbera.airiddriverandroid.smartcardio.CardTerminal;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Public getters and the state setters synchronize on this instance. The two wait methods instead
 * block on cardLock and connectLock, so a waiting caller does not hold the terminal monitor.
 */
public class AirIdCardTerminal extends CardTerminal implements ConnectionListener {

    private static final String TAG = "AirIdCardTerminal";

    /**
     * Static, so one value serves every terminal in the process. It names the package whose
     * "AirIdKeys" preferences hold the keys. saveLtk and loadLtk fill it from the context's own
     * package if setPackageName was never called.
     */
    private static String packageName;

    private final Context context;
    private final BleConnection connection;
    private final BluetoothDevice device;
    /**
     * RPC round trips run on these three threads rather than on the BLE callback thread. Once
     * release shuts the pool down, performHandshake returns without submitting anything.
     */
    private final ExecutorService executor;
    private Card card;
    /**
     * Notified by setCardStatus and by onCardDisconnected, which wakes waitForCardPresence.
     */
    private final Object cardLock = new Object();
    /**
     * Notified when a handshake finishes, when the connection fails and when the link is
     * invalidated, which wakes waitForConnection.
     */
    private final Object connectLock = new Object();
    /**
     * connected becomes true only at the end of a handshake sequence. handshakePending is set by
     * onConnected and cleared by whichever handshake task reaches it first. connectionFailed ends
     * waitForConnection with an exception until the next onConnected clears it.
     */
    private boolean connected, connectionFailed = false;
    private final AtomicBoolean handshakePending = new AtomicBoolean();
    private final String deviceName;
    @NonNull
    private final String deviceAddress;
    private AirIdCardTerminalListener listener = null;
    private CardStatus cardStatus = CardStatus.Out;
    /**
     * -1 means no level has been read yet. setTerminalListener passes it on unchanged.
     */
    private byte batteryLevel = -1;
    private AirIdSettings.Encryption encryption = AirIdSettings.Encryption.AES128;
    private DeviceDescriptor descriptor = null;
    private final WorkingTimeRanges workingTimeRanges;
    /**
     * Both stay -1 until the first USB-status notification or RSSI reading arrives. After that,
     * signalStrength holds a bar count from 0 to 4.
     */
    private short usbCableStatus = -1;
    private short signalStrength = -1;
    private int bondIndex = -1;
    /**
     * Maps a bond index reported by the device to its name. receiveBondedDevices replaces the
     * whole map on each read.
     */
    private SparseArray<String> bondedDevices = new SparseArray<>();
    /**
     * Stays null until checkUpdatable runs and is reset to null on disconnect, so isUpdatable
     * reports false in between.
     */
    private Boolean updatable = null;
    private final AirIdSettings settings;

    /**
     * Holds the {command, response} APDU size limits. These defaults apply until readMaxBufferSize
     * gets the device's buffer size.
     */
    private int[] apduSizes = {266, 258};

    @SuppressLint("MissingPermission")
    protected AirIdCardTerminal(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
        this.deviceName = device.getName();
        this.deviceAddress = device.getAddress();
        connection = new BleConnection(context, device, this);
        executor = Executors.newFixedThreadPool(3);
        this.settings = new AirIdSettings(this);
        this.workingTimeRanges = new WorkingTimeRanges(this);
        this.keyLock = new Object();
    }

    /**
     * Queues one handshake task. It first installs a stored long-term key as the session key when
     * the link is not yet encrypted. If handshakePending is still set, it then runs the full query
     * sequence.
     */
    private synchronized void performHandshake() {
        if (executor.isShutdown()) return;

        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Holds the connection's monitor so the encryption check and setSessionKey happen
                // together.
                synchronized (getConnection()) {
                    if (!getConnection().keyAgreementEnabled()) {
                        // loadLtk fills this buffer only when it decrypts exactly 32 bytes.
                        // Otherwise the log records that a new key exchange will be requested.
                        byte[] ltk = new byte[32];

                        if (loadLtk(ltk)) {
                            LogUtil.logger.debugDevice(TAG, "onNotification", device, "LTK is successfully retrieved");
                            getConnection().setSessionKey(ltk);
                        } else
                            LogUtil.logger.debugDevice(TAG, "onNotification", device, "Retrieving LTK " +
                                    "is failed, requesting LTK exchange again");
                    }
                }

                // Runs on every handshake task, even one that finds handshakePending already
                // cleared.
                receiveBatteryLevel();

                // Clearing the flag before the steps makes a later task, including the one queued
                // on EncryptionSwitched, skip the sequence for this connection.
                if (handshakePending.compareAndSet(true, false)) {
                    readExternalFlash(0, (short) 512);
                    // Each failed step is reported through onError and the sequence continues
                    // with the next step.
                    if (!sendComputerName())
                        onError("Send computer name failed");
                    if (!sendLocalTime())
                        onError("Send current local time failed");
                    if (!receiveSettings())
                        onError("Receive settings failed");
                    if (!receiveBatteryLevel())
                        onError("Receive battery level failed");
                    if (!receiveDescriptor())
                        onError("Receive descriptor failed");
                    if (!receiveWorkingTimeRanges())
                        onError("Receive WorkingTimeRanges failed");
                    if (!repeatCardStatus())
                        onError("Receive card status failed");
                    if (!repeatUsbCableStatus())
                        onError("Receive USB cable status failed");
                    if (!receiveBondedDevices())
                        onError("Receive bonded devices failed");
                    if (!checkUpdatable())
                        onError("Receive isUpdateable");

                    // Runs after the other queries so that apduSizes reflects the device before
                    // connected is published.
                    requestMaxBufferSize(AirIdCardTerminal.this);

                    // Set last, so waitForConnection returns true only after the descriptor,
                    // settings and buffer size are in place, and only while the link is still up.
                    synchronized (AirIdCardTerminal.this) {
                        connected = !getConnection().isDisconnected();
                    }
                    synchronized (connectLock) {
                        connectLock.notifyAll();
                    }
                }
            }
        });
    }

    private String getDeviceModel() {
        return Build.MODEL;
    }

    private boolean repeatCardStatus() {
        return getConnection().indicate(ControlCommand.RepeatCardStatus);
    }

    private boolean repeatUsbCableStatus() {
        return getConnection().indicate(ControlCommand.RepeatUsbCableStatus);
    }

    /**
     * Sends WriteExternalFlash with no payload and treats any reply other than UnknownMethod as
     * firmware-update support. A null reply counts as not updatable. The method returns true
     * whatever the answer is.
     */
    private boolean checkUpdatable() {
        RpcResponse response = sendCommand(RpcMethod.WriteExternalFlash);
        updatable = response != null && RpcStatus.UnknownMethod != response.status;
        return true;
    }

    /**
     * Accepts only a successful reply of exactly one byte. Any other length returns false and
     * leaves batteryLevel as it was.
     */
    private boolean receiveBatteryLevel() {
        RpcResponse response = sendCommand(RpcMethod.GetBatteryLevel);
        if ((response != null) && (response.status == RpcStatus.Success)) {
            byte[] data = response.data;
            if (data.length == 1) {
                setBatteryLevel(data[0]);
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the descriptor and notifies the listener only if DeviceDescriptor.parse accepts the
     * reply data.
     */
    private boolean receiveDescriptor() {
        RpcResponse response = sendCommand(RpcMethod.GetDeviceDescriptor);
        if ((response != null) && (response.status == RpcStatus.Success)) {
            DeviceDescriptor descriptor = DeviceDescriptor.parse(response.data);
            if (descriptor != null) {
                setDescriptor(descriptor);
                return true;
            }
        }
        return false;
    }

    /**
     * Parsing is left to WorkingTimeRanges. A parse failure makes the method return false.
     */
    private boolean receiveWorkingTimeRanges() {
        RpcResponse response = sendCommand(RpcMethod.GetWorkingTimeRanges);
        if ((response != null) && (response.status == RpcStatus.Success)) {
            if (workingTimeRanges.parse(response.data)) return true;
        }
        return false;
    }

    private boolean sendComputerName() {
        // Sends the phone's model name (Build.MODEL), encoded in the platform default charset, as
        // the mobile-device name.
        RpcResponse response = sendCommand(RpcMethod.SetMobDeviceName, getDeviceModel().getBytes());
        return (response != null) && (response.status == RpcStatus.Success);
    }

    /**
     * Encodes the time as minutes since Sunday 00:00. For example, Tuesday (DAY_OF_WEEK 3) at
     * 10:30 gives d = 2 and m = 2*1440 + 600 + 30 = 3510 = 0x0DB6. The largest value, Saturday
     * 23:59, is 10079, which fits in 16 bits.
     */
    private boolean sendLocalTime() {
        int d, m;
        Calendar c = Calendar.getInstance();
        d = c.get(Calendar.DAY_OF_WEEK) - 1;
        m = d * 24 * 60 + c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);

        // Sent low byte first, so 3510 goes out as 0xB6, 0x0D.
        RpcResponse response = sendCommand(RpcMethod.SetLocalTime, (byte) (m & 0xFF), (byte) ((m >> 8) & 0xFF));

        return (response != null) && (response.status == RpcStatus.Success);
    }

    /**
     * The reply is a run of (type, value) byte pairs, each handed to AirIdSettings.accept. A
     * 5-byte reply gives qty 2, so the odd last byte is ignored.
     */
    private boolean receiveSettings() {
        RpcResponse response = sendCommand(RpcMethod.GetSettings);
        if ((response != null) && (response.status == RpcStatus.Success)) {
            final int settingSize = 2;
            int qty = response.data.length / settingSize;
            for (int i = 0; i < qty; i++) {
                byte type = response.data[i * settingSize];
                byte value = response.data[i * settingSize + 1];
                getSettings().accept(type, value);
            }
            return true;
        }
        return false;
    }

    /**
     * The reply is a current-bond-index byte followed by entries of index, name length and name
     * bytes. For {2, 0,3,'A','B','C', 1,0}, bondIndex is 2, entry 0 is "ABC" and entry 1 has an
     * empty name, which becomes "Unknown".
     */
    private boolean receiveBondedDevices() {
        RpcResponse response = sendCommand(RpcMethod.GetBondedDevices);
        if ((response != null) && (response.status == RpcStatus.Success)) {
            if (response.data.length >= 1) {
                int bondIndex = (response.data[0]) & 0xFF;
                SparseArray<String> newBonds = new SparseArray<>();
                int i = 1;
                while (i + 2 <= response.data.length) {
                    int idx = response.data[i++] & 0xFF;
                    // i is moved past the name before the bounds check, so a name that runs beyond
                    // the data rejects the whole reply and keeps the old map.
                    int len = response.data[i++];
                    i += len;

                    if (i > response.data.length) {
                        LogUtil.logger.debugDevice(TAG, "receiveBondedDevices", device, "Invalid response data of RPC_METHOD_GET_BOND_IDX_PREFNAME_LIST");
                        return false;
                    } else {
                        // The name is decoded with the platform default charset.
                        String name = new String(Arrays.copyOfRange(response.data, i - len, i));
                        if (name.isEmpty()) name = "Unknown";
                        newBonds.put(idx, name);
                    }
                }
                setBondedDevices(newBonds, bondIndex);
                return true;
            }


        }

        return false;
    }

    private boolean removeBondedDeviceByIndex(int index) {
        RpcResponse response = sendCommand(RpcMethod.RemoveBondedDeviceByIndex, (byte) index);
        return (response != null) && (response.status == RpcStatus.Success);
    }

    /**
     * Acts only when the status really changes. Waiters on cardLock are woken before the listener
     * is called, so a blocked waitForCardPresence sees the new value.
     */
    private synchronized void setCardStatus(CardStatus status) {
        if (cardStatus != status) {
            cardStatus = status;
            synchronized (cardLock) {
                cardLock.notifyAll();
            }
            if (listener != null)
                listener.onCardStatusChanged(cardStatus);
        }
    }

    private CardStatus getCardStatus() {
        return cardStatus;
    }

    /**
     * setBatteryLevel, setEncryption, setUsbCableStatus and setSignalStrength call the listener
     * only when the value changes. setDescriptor and setBondedDevices call it on every update.
     */
    private synchronized void setBatteryLevel(byte level) {
        if (batteryLevel != level) {
            batteryLevel = level;
            if (listener != null)
                listener.onBatteryLevelChanged(batteryLevel);
        }
    }

    private synchronized void setEncryption(AirIdSettings.Encryption encryption) {
        if (this.encryption != encryption) {
            this.encryption = encryption;
            if (listener != null)
                listener.onEncryptionStatusChanged(encryption);
        }
    }

    private synchronized void setDescriptor(DeviceDescriptor descriptor) {
        this.descriptor = descriptor;
        if (listener != null)
            listener.onDeviceDescriptorReceived(descriptor);
    }

    private synchronized void setUsbCableStatus(short usbCableStatus) {
        if (this.usbCableStatus != usbCableStatus) {
            this.usbCableStatus = usbCableStatus;
            if (listener != null)
                listener.onUsbCableStatusChanged(this.usbCableStatus);
        }
    }

    private synchronized void setSignalStrength(short signalStrength) {
        if (this.signalStrength != signalStrength) {
            this.signalStrength = signalStrength;
            if (listener != null)
                listener.onSignalStrengthChanged(signalStrength);
        }
    }

    private synchronized void setBondedDevices(SparseArray<String> bondedDevices, int bondIndex) {
        this.bondedDevices = bondedDevices;
        this.bondIndex = bondIndex;
        if (listener != null)
            listener.onBondedDevicesChanged(bondedDevices, bondIndex);
    }

    /**
     * Created lazily on the first saveLtk or loadLtk, or through setPreferenceKey. keyLock guards
     * the key store setup and key replacement.
     */
    private Cipher encryptCipher, decryptCipher;
    private KeyStore keyStore;
    private SecretKey preferenceKey;
    private final Object keyLock;

    /**
     * Encrypts the 32-byte long-term key and stores it under this device's address. Passing null
     * deletes the entry instead. Returns the result of commit, or false when a listed crypto or
     * package exception occurs.
     */
    private boolean saveLtk(byte[] ltk) {
        try {
            if (encryptCipher == null) {
                initKeyStore();
            }

            if (packageName == null) {
                packageName = context.getPackageName();
            }
            // GCM needs a fresh init (and IV) for every encryption
            encryptCipher.init(Cipher.ENCRYPT_MODE, preferenceKey);

            // Preferences are opened through a context for packageName, which can be another
            // package set with setPackageName.
            Context packageContext = context.createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE);
            SharedPreferences sp = packageContext.getSharedPreferences("AirIdKeys", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            if (ltk == null) {
                // The preference key is the Base64 of the address bytes. loadLtk builds it the
                // same way so that lookups match.
                editor.remove(Base64.encodeToString(deviceAddress.getBytes(), Base64.DEFAULT));
            } else {
                byte[] cryptedBytes = encryptCipher.doFinal(ltk);
                // Stored layout: 4-byte big-endian IV length, then the IV, then the GCM ciphertext
                // with its tag. The whole buffer is Base64 encoded.
                ByteBuffer byteBuffer = ByteBuffer.allocate(4 + encryptCipher.getIV().length + cryptedBytes.length);
                byteBuffer.putInt(encryptCipher.getIV().length);
                byteBuffer.put(encryptCipher.getIV());
                byteBuffer.put(cryptedBytes);
                byte[] inBytes = byteBuffer.array();
                String ltkString = Base64.encodeToString(inBytes, Base64.DEFAULT);
                editor.putString(Base64.encodeToString(deviceAddress.getBytes(), Base64.DEFAULT), ltkString);
                LogUtil.logger.debugDevice(TAG, "saveLTK", device, "*** LTK is stored in the package name: " + packageName + " ***");
            }
            // commit writes synchronously and returns whether the write succeeded.
            return editor.commit();
        } catch (PackageManager.NameNotFoundException | BadPaddingException | IllegalBlockSizeException | InvalidKeyException e) {
            LogUtil.logger.debugDevice(TAG, "saveLTK", device, e.getMessage());
        }
        return false;
    }

    /**
     * Reverses saveLtk: it reads the IV length, the IV and the ciphertext, then decrypts with a
     * 128-bit GCM tag. It copies the plaintext into ltk only if the lengths match exactly, and
     * returns false when no entry exists.
     */
    private boolean loadLtk(byte[] ltk) {

        try {
            if (decryptCipher == null) {
                initKeyStore();
            }

            if (packageName == null) {
                packageName = context.getPackageName();
            }

            Context packageContext = context.createPackageContext(packageName, Context.CONTEXT_RESTRICTED);

            SharedPreferences sp = packageContext.getSharedPreferences("AirIdKeys", Context.MODE_PRIVATE);
            String encLTK = sp.getString(Base64.encodeToString(deviceAddress.getBytes(), Base64.DEFAULT), null);
            if (encLTK != null) {

                ByteBuffer byteBuffer = ByteBuffer.wrap(Base64.decode(encLTK, Base64.DEFAULT));
                int ivLength = byteBuffer.getInt();
                // Only IV lengths 12 to 15 are accepted.
                if (ivLength < 12 || ivLength >= 16) { // check input parameter
                    throw new IllegalArgumentException("invalid iv length");
                }
                byte[] iv = new byte[ivLength];
                byteBuffer.get(iv);
                byte[] cipherText = new byte[byteBuffer.remaining()];
                byteBuffer.get(cipherText);

                // If the key or the stored data differ from what was used for saving, doFinal
                // fails tag verification with a BadPaddingException subtype. That exception is
                // caught below and the method returns false.
                decryptCipher.init(Cipher.DECRYPT_MODE, preferenceKey, new GCMParameterSpec(128, iv));
                byte[] plainBytes = decryptCipher.doFinal(cipherText);

                if (plainBytes.length != ltk.length) {
                    LogUtil.logger.errorDevice(TAG, "loadLTK", device, "Loaded LTK with invalid length: " + plainBytes.length);
                    return false;
                }
                System.arraycopy(plainBytes, 0, ltk, 0, plainBytes.length);
                LogUtil.logger.debugDevice(TAG, "loadLTK", device, "*** LTK is loaded from the package name: " + packageName + "***");
                return true;
            }
        } catch (PackageManager.NameNotFoundException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException | InvalidKeyException e) {
            LogUtil.logger.debugDevice(TAG, "loadLTK", device, e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * Opens the Android key store and then fetches or creates the preference key. Creating the key
     * also creates both ciphers. A load failure is only logged.
     */
    private void initKeyStore() {
        synchronized (keyLock) {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);

            } catch (Throwable e) {
                LogUtil.logger.error(TAG, "initKeyStore", "N/A", "N/A", "Preference key Store init failed with error:" + e);
            }
            // Uses the string "AndroidKeyStore" as the key alias as well.
            preferenceKey = getPreferenceKey("AndroidKeyStore");
        }
    }

    /**
     * Replaces both ciphers with fresh AES/GCM/NoPadding instances. Failures are only logged,
     * leaving the old instances in place.
     */
    private void initCiphers() {
        try {
            encryptCipher = Cipher.getInstance("AES/GCM/NoPadding");
            decryptCipher = Cipher.getInstance("AES/GCM/NoPadding");
        } catch (Throwable e) {
            LogUtil.logger.error(TAG, "setPreferenceKey", "N/A", "N/A", "Exception while get AES cipher:" + e);
        }
    }

    /**
     * Generates an AES-GCM key inside the Android key store when no entry exists under keyName,
     * otherwise returns the stored one. Any error returns null.
     */
    private SecretKey getPreferenceKey(String keyName) {

        try {
            initCiphers();
            if (keyStore.getEntry(keyName, null) == null) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder(keyName,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                LogUtil.logger.debug(TAG, "getPreferenceKey", "N/A", "N/A", "Preference key is generated successfully");
                return keyGenerator.generateKey();
            } else {
                KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)
                        keyStore.getEntry(keyName, null);
                LogUtil.logger.debug(TAG, "getPreferenceKey", "N/A", "N/A", "Preference key is retrieved successfully");
                return secretKeyEntry.getSecretKey();
            }

        } catch (Throwable e) {
            LogUtil.logger.error(TAG, "getPreferenceKey", "N/A", "N/A", "Preference key: secretkey Error: " + e);
        }
        return null;
    }

    /**
     * If the device does not know the GotoBootloaderMode RPC, it falls back to the ForceBootMode
     * control command. A null reply triggers no fallback.
     */
    private void gotoBootloaderMode() {
        RpcResponse response = sendCommand(RpcMethod.GotoBootloaderMode, (byte) 0x01);
        if (response != null && response.status == RpcStatus.UnknownMethod)
            getConnection().indicate(ControlCommand.ForceBootMode);
    }

    /**
     * Request layout: a 4-byte little-endian flash address, a 2-byte little-endian length, then
     * length payload bytes. The address also serves as the read offset into packet, so flash
     * offsets mirror packet offsets.
     */
    @WorkerThread
    private boolean writeFlashChunk(int commandAddress, short length, byte[] packet) {
        byte[] data = new byte[6 + length];
        System.arraycopy(packet, commandAddress, data, 6, length);
        data[0] = (byte) (commandAddress & 0xFF);
        data[1] = (byte) ((commandAddress >> 8) & 0xFF);
        data[2] = (byte) ((commandAddress >> 16) & 0xFF);
        data[3] = (byte) ((commandAddress >> 24) & 0xFF);
        data[4] = (byte) (length & 0xFF);
        data[5] = (byte) ((length >> 8) & 0xFF);

        RpcResponse response = sendCommand(RpcMethod.WriteExternalFlash, data);

        if (response != null) {
            return RpcStatus.Success == response.status;
        }
        return false;
    }

    @WorkerThread
    private byte[] readExternalFlash(int commandAddress, short length) {
        byte[] data = new byte[6];
        data[0] = (byte) (commandAddress & 0xFF);
        data[1] = (byte) ((commandAddress >> 8) & 0xFF);
        data[2] = (byte) ((commandAddress >> 16) & 0xFF);
        data[3] = (byte) ((commandAddress >> 24) & 0xFF);
        data[4] = (byte) (length & 0xFF);
        data[5] = (byte) ((length >> 8) & 0xFF);

        RpcResponse response = sendCommand(RpcMethod.ReadExternalFlash, data);

        if (response != null && RpcStatus.Success == response.status) {
            return response.data;
        }
        return null;
    }

    /**
     * Reads a 16-bit little-endian buffer size and takes away 4. For example, {0x0E, 0x01} gives
     * 270 - 4 = 266, so apduSizes becomes {264, 265}. Any other reply keeps the current sizes.
     */
    private void readMaxBufferSize() {
        RpcResponse response = sendCommand(RpcMethod.GetMaxBufferSize);
        if (response != null && response.status == RpcStatus.Success) {
            byte[] data = response.data;
            if (data.length == 2) {
                int bufferSize = ((data[0] & 0xFF) | ((data[1] & 0xFF) << 8)) - 4;
                apduSizes = new int[]{bufferSize - 2, bufferSize - 1};
            }
        }
    }

    /**
     * Walks the interface bytes of an ATR to collect the protocols named in its TD bytes. td holds
     * the presence bits of the current group and setTD names the interface byte being read. For
     * example, 3B 60 00 00 marks TB1 and TC1 but no TD1, so no protocol is found and only "T=0" is
     * returned.
     */
    public static List<String> readProtocols(byte[] atr) {
        List<String> protocols = new LinkedList<>();
        if (atr == null) return protocols;
        int i, td = 0;
        char setTD = 'A';
        boolean finish = false;
        for (i = 0; (i < atr.length) && (!finish); i++) {
            // Index 0 is the initial byte and carries no interface information.
            if (i == 0) continue;
            if (i == 1) {
                // Index 1 is T0, and its high nibble flags which of TA1 to TD1 follow.
                td = atr[i] >> 4;
                setTD = 'A';
            } else {
                // Each zero low bit is an absent interface byte, so the letter moves on one step
                // for each such bit until it reaches the byte actually at index i.
                while (((td & 0x1) == 0) && (td != 0)) {
                    setTD = (char) (setTD + 1);
                    td >>= 1;
                    if (td == 0) {
                        finish = true;
                        i--;
                        break;
                    }
                }
                if (!finish && td != 0) {
                    // Clears the bit of the byte just consumed. Once td reaches zero, later bytes
                    // are not read as interface bytes.
                    td &= 0xE;
                    switch (setTD) {
                        case 'A':
                            break;
                        case 'D':
                            // The low nibble of TDi is the protocol number. Only 0 and 1 map to
                            // names here, and the high nibble gives the next group's presence
                            // bits.
                            switch (1 << (atr[i] & 0xF)) {
                                case 1:
                                    if (!protocols.contains("T=0"))
                                        protocols.add("T=0");
                                    break;
                                case 2:
                                    if (!protocols.contains("T=1"))
                                        protocols.add("T=1");
                                    break;
                            }
                            td = atr[i] >> 4;
                            setTD = 'A';
                            break;
                    }
                }
            }
        }
        // An ATR with no TD protocol, or a null ATR, is treated as T=0 only.
        if (protocols.isEmpty())
            protocols.add("T=0");

        return protocols;
    }

    static void requestMaxBufferSize(AirIdCardTerminal terminal) {
        terminal.readMaxBufferSize();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Queries the device on the calling thread when no descriptor has been received yet. The
     * result can still be null if that query fails.
     */
    public DeviceDescriptor getDescriptor() {
        if (descriptor == null)
            receiveDescriptor();

        return descriptor;
    }

    /**
     * Releases the card and connection when the terminal is collected. Errors from super.finalize
     * are logged, not rethrown.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            try {
                super.finalize();
            } catch (Throwable t) {
                LogUtil.logger.errorDeviceThrowable(TAG, "finalize", device, "exception in super.finalize", t);
            }
        }
    }

    /**
     * Disconnects any open card first, then stops the handshake pool and closes the BLE
     * connection. After this, isReleased reports true and connect throws.
     */
    public synchronized void release() {
        if (card != null) {
            try {
                card.disconnect(false);
            } catch (CardException e) {
                LogUtil.logger.errorDeviceThrowable(TAG, "release", device, "Exception while releasing", e);
            }
        }
        executor.shutdown();
        getConnection().close();
    }

    /**
     * Falls back to "AirID " plus the address when the device reported no name.
     */
    @Override
    @NonNull
    public String getName() {
        if (deviceName != null)
            return deviceName;
        else return "AirID " + getAddress();
    }

    @NonNull
    public String getAddress() {
        return deviceAddress;
    }

    /**
     * Indicates if device is connected.
     *
     * @return returns true if terminal is connected.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Indicates if terminal interface is released.
     *
     * @return returns true if release was called previously.
     */
    public boolean isReleased() {
        // Released means the connection is closed, which release does.
        return getConnection().isClosed();
    }

    @Override
    public synchronized Card connect(String protocol) throws CardException {
        if (protocol != null && (protocol.equals("T=0") || protocol.equals("T=1") || protocol.equals("T=CL") || protocol.equals("*"))) {
            if (isCardPresent()) {
                if (card != null && !(protocol.equals(card.getProtocol()))) {
                    try {
                        card.disconnect(false);
                    } finally {
                        card = null;
                    }
                }

                if (card != null) {
                    return card;
                }

                // This check comes after the presence test, so a released terminal can still
                // report CardNotPresentException first.
                if (!getConnection().connect()) {
                    throw new CardException("Terminal released");
                }
                card = new AirIdCard(this, protocol);
                return card;
            } else {
                throw new CardNotPresentException("No card");
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public synchronized boolean isCardPresent() throws CardException {
        if (!getConnection().connect()) {
            throw new CardException("Terminal released");
        }
        return connected && getCardStatus().isPresent();
    }

    @Override
    public boolean waitForCardPresent(long timeout) throws CardException {
        return waitForCardPresence(true, timeout);
    }

    @Override
    public boolean waitForCardAbsent(long timeout) throws CardException {
        return waitForCardPresence(false, timeout);
    }

    /**
     * Blocks until the card state matches presence, the link drops, or the timeout in milliseconds
     * passes; 0 waits without limit. Returns whether the state finally matches. Waiting for
     * presence when the link is lost throws instead.
     */
    public boolean waitForCardPresence(boolean presence, long timeout) throws CardException {
        if (!getConnection().connect()) {
            throw new CardException("Terminal released");
        }
        if (timeout < 0) {
            throw new IllegalArgumentException("Timeout must not be negative");
        }
        if (getConnection().isClosed()) {
            throw new CardException("Terminal released");
        }
        if (getConnection().isDisconnected()) {
            throw new CardException("Terminal closed");
        }
        if (timeout == 0) {
            // Checks the condition again after every wake-up, because notify fires for any status
            // change or disconnect. Interrupts are logged and the wait resumes.
            synchronized (cardLock) {
                while (connected && getCardStatus().isPresent() != presence) {
                    try {
                        cardLock.wait();
                    } catch (InterruptedException e) {
                        LogUtil.logger.debugDevice(TAG, "waitForCardPresence", device, e.getMessage());
                    }
                }
            }
        } else {
            if (connected && getCardStatus().isPresent() != presence) {
                long deadline = System.currentTimeMillis() + timeout;
                while (connected && getCardStatus().isPresent() != presence && deadline > System.currentTimeMillis()) {
                    synchronized (cardLock) {
                        try {
                            // The floor of 1 ms keeps wait from getting 0, which would block
                            // without limit.
                            cardLock.wait(Math.max(1, deadline - System.currentTimeMillis()));
                        } catch (InterruptedException e) {
                            LogUtil.logger.debugDevice(TAG, "waitForCardPresence", device, e.getMessage());
                        }
                    }
                    Thread.yield();
                }
            }
        }
        // Waiting for absence still returns normally after a disconnect; only presence waits
        // throw.
        if (presence && !connected) {
            throw new CardException("Connection lost");
        }
        return getCardStatus().isPresent() == presence;
    }

    public AirIdSettings getSettings() {
        return settings;
    }

    @Nullable
    RpcResponse sendCommand(@NonNull RpcCommand command, @NonNull byte... args) {
        return getConnection().transmitCommand(command, args);
    }

    @SuppressLint("MissingPermission")
    public synchronized boolean isPaired() {
        return BluetoothAdapter
                .getDefaultAdapter()
                .getBondedDevices()
                .contains(device);
    }

    /**
     * Waits until a handshake completes or the connection fails, with 0 meaning no limit and
     * negative rejected. The same deadline and 1 ms floor apply as in waitForCardPresence. Returns
     * connected, or throws once connectionFailed is set.
     */
    public boolean waitForConnection(long timeout) throws CardException {

        if (!getConnection().connect()) {
            throw new CardException("Terminal released");
        }

        if (timeout < 0) {
            throw new IllegalArgumentException("Timeout must not be negative");
        }
        if (timeout == 0) {
            synchronized (connectLock) {
                while (!connected && !connectionFailed) {
                    try {
                        connectLock.wait();
                    } catch (InterruptedException e) {
                        LogUtil.logger.debugDevice(TAG, "waitForConnection", device, e.getMessage());
                    }
                }
            }
        } else {
            if (!connected) {
                long deadline = System.currentTimeMillis() + timeout;
                while (!connected && !connectionFailed && deadline > System.currentTimeMillis()) {
                    synchronized (connectLock) {
                        try {
                            connectLock.wait(Math.max(1, deadline - System.currentTimeMillis()));
                        } catch (InterruptedException e) {
                            LogUtil.logger.debugDevice(TAG, "waitForConnection", device, e.getMessage());
                        }
                    }
                    Thread.yield();
                }
            }
        }
        if (connectionFailed) {
            throw new CardException("Connection Error");
        } else return connected;
    }

    public synchronized void pairDevice() {
        connection.bond();
    }

    public synchronized void unpairDevice() {
        connection.unbond();
    }

    public synchronized boolean setPin(byte[] pin) {
        return device.setPin(pin);
    }

    /**
     * Clears the stored card only if it is the one passed in. With invalidate, it tears down the
     * link state: encryption goes back to AES256, the handshake is cancelled, both waiter monitors
     * are woken and the connection is disconnected.
     */
    synchronized void onCardDisconnected(Card card, boolean invalidate) {
        if (this.card == card) {
            this.card = null;
            setCardStatus(CardStatus.Out);
        }
        if (invalidate) {
            setEncryption(AirIdSettings.Encryption.AES256);
            // A drop that happens before any handshake finished is reported to waitForConnection
            // as a failure rather than a plain false.
            if (!connected) connectionFailed = true;
            connected = false;
            handshakePending.set(false);
            synchronized (connectLock) {
                connectLock.notifyAll();
            }
            synchronized (cardLock) {
                cardLock.notifyAll();
            }
            getConnection().disconnect();
        }
    }

    BleConnection getConnection() {
        return connection;
    }

    @Override
    public synchronized void onConnected() {
        LogUtil.logger.debugDevice(TAG, "onConnected", device, "Connected");
        connectionFailed = false;
        handshakePending.set(true);
        setEncryption(AirIdSettings.Encryption.AES256);
        performHandshake();
    }

    @Override
    public void onConnectionFailed(int status) {
        connectionFailed = true;
        synchronized (connectLock) {
            connectLock.notifyAll();
        }
    }

    @Override
    public synchronized void onDisconnected() {
        LogUtil.logger.debugDevice(TAG, "onDisconnected", device, "Disconnected");
        onCardDisconnected(card, true);
        updatable = null;
    }

    /**
     * Deletes this device's stored long-term key and tells the listener.
     */
    public synchronized void onResetKey() {
        saveLtk(null);
        if (listener != null)
            listener.onResetKey();
    }

    @Override
    public synchronized void onNotification(@NonNull NotificationType type, byte param1, byte param2) {
        switch (type) {
            case CardStatus:
                setCardStatus(CardStatus.parse(param1));
                // A card that is no longer present is marked disconnected and dropped, so the next
                // connect creates a new one.
                if ((card != null) && !getCardStatus().isPresent()) {
                    ((AirIdCard) card).markDisconnected();
                    card = null;
                }
                break;
            case EncryptionSwitched:
                setEncryption(AirIdSettings.Encryption.parse(param1));
                // Runs the same query sequence as performHandshake, but without loading the
                // long-term key and without checkUpdatable. Whichever task sees handshakePending
                // first does the work.
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        receiveBatteryLevel();

                        if (handshakePending.compareAndSet(true, false)) {
                            readExternalFlash(0, (short) 512);
                            if (!sendComputerName())
                                onError("Send computer name failed");
                            if (!sendLocalTime())
                                onError("Send current local time failed");
                            if (!receiveSettings())
                                onError("Receive settings failed");
                            if (!receiveBatteryLevel())
                                onError("Receive battery level failed");
                            if (!receiveDescriptor())
                                onError("Receive descriptor failed");
                            if (!receiveWorkingTimeRanges())
                                onError("Receive WorkingTimeRanges failed");
                            if (!repeatCardStatus())
                                onError("Receive card status failed");
                            if (!repeatUsbCableStatus())
                                onError("Receive USB cable status failed");
                            if (!receiveBondedDevices())
                                onError("Receive bonded devices failed");

                            requestMaxBufferSize(AirIdCardTerminal.this);

                            synchronized (AirIdCardTerminal.this) {
                                connected = !getConnection().isDisconnected();
                            }
                            synchronized (connectLock) {
                                connectLock.notifyAll();
                            }
                        }

                    }
                });
                break;
            case SettingChanged:
                // An Encryption setting with value AES128 is not passed on to settings; every
                // other setting change is.
                if (param1 != AirIdSettings.SettingType.Encryption.getCode() || param2 != AirIdSettings.Encryption.AES128.toByte())
                    getSettings().accept(param1, param2);
                break;
            case BatteryLevelChanged:
                setBatteryLevel(param1);
                break;
            case UsbCableStatus:
                setUsbCableStatus(param1);
                break;
            default:
        }
    }

    @Override
    public void onExchangingKeys() {
        if (listener != null)
            listener.onExchangingKeys();
    }

    @Override
    public void onKeysExchanged(boolean success) {
        if (listener != null)
            listener.onKeysExchanged(success);
    }

    @Override
    public void onSessionKey() {
        if (listener != null)
            listener.onSessionKey();
    }

    /**
     * The code is only translated into log text: -1 not supported, 0 failed, 1 negotiated,
     * anything else unknown. The listener receives the raw code.
     */
    @Override
    public void onSessionExchanged(int errorCode) {
        String sessionKeyStatus;
        switch (errorCode) {
            case -1:
                sessionKeyStatus = "Advanced Session Key management is NOT supported";
                break;

            case 0:
                sessionKeyStatus = "Negotiation failed";
                break;

            case 1:
                sessionKeyStatus = "Successfully negotiated";
                break;

            default:
                sessionKeyStatus = "Unknown";
        }
        LogUtil.logger.debugDevice(TAG, "onSessionExchanged", device, "Session Key status: " + sessionKeyStatus);

        if (listener != null)
            listener.onSessionExchanged(errorCode);
    }

    @Override
    public synchronized void onKeyUpdated(byte[] userKey) {
        if (saveLtk(userKey))
            LogUtil.logger.debugDevice(TAG, "onKeyUpdated", device, "LTK is successfully " +
                    (userKey == null ? "deleted" : "stored"));
        else
            LogUtil.logger.debugDevice(TAG, "onKeyUpdated", device, "Storing LTK is failed");
    }

    @Override
    public synchronized void onRssiChanged(int value) {
        if (value > -50)
            setSignalStrength((short) 4);
        else if (value > -60)
            setSignalStrength((short) 3);
        else if (value > -70)
            setSignalStrength((short) 2);
        else if (value > -80)
            setSignalStrength((short) 1);
        else setSignalStrength((short) 0);
    }

    /**
     * Callback for any errors.
     *
     * @param message details about the error
     */
    @Override
    public void onError(String message) {
        if (listener != null)
            listener.onError(message);
    }

    public boolean readRemoteRssi() {
        // Returns whatever the connection's readRemoteRssi call reports.
        return getConnection().readRemoteRssi();
    }

    public WorkingTimeRanges getWorkingTimeRanges() {
        return workingTimeRanges;
    }

    /**
     * Looks the name up in the map from the last receiveBondedDevices call and sends that entry's
     * device index as one byte.
     */
    public boolean removeBondedDevice(String name) {
        int i = bondedDevices.indexOfValue(name);
        return removeBondedDeviceByIndex(i < 0 ? i : bondedDevices.keyAt(i));
    }

    /**
     * Sends the current state to the new listener straight away. Values not read yet arrive as -1,
     * a null descriptor or an empty map.
     */
    public synchronized void setTerminalListener(AirIdCardTerminalListener listener) {
        this.listener = listener;

        this.listener.onBatteryLevelChanged(batteryLevel);
        this.listener.onDeviceDescriptorReceived(descriptor);
        this.listener.onSignalStrengthChanged(signalStrength);
        this.listener.onUsbCableStatusChanged(usbCableStatus);
        this.listener.onCardStatusChanged(getCardStatus());
        this.listener.onBondedDevicesChanged(bondedDevices, bondIndex);
    }

    /**
     * Writes the static field, so it changes the preferences package for every terminal in the
     * process.
     */
    public void setPackageName(String appPackageName) {
        packageName = appPackageName;
    }

    /**
     * Replaces the key-store key with a caller-supplied 256-bit AES key and creates fresh ciphers.
     * Because the ciphers are then non-null, saveLtk and loadLtk skip initKeyStore and use this
     * key. Any length other than 32 bytes is rejected.
     */
    public boolean setPreferenceKey(byte[] prefKey) {
        synchronized (keyLock) {
            if (prefKey.length != 32) {
                LogUtil.logger.error(TAG, "setPreferenceKey", "N/A", "N/A", "Preference Key is not set successfully, Please provide a 256 bit key");
                return false;
            }
            preferenceKey = new SecretKeySpec(prefKey, "AES");
            initCiphers();

            return true;
        }
    }

    /**
     * Prefixes the image with its 4-byte little-endian length, writes full 512-byte chunks and
     * then the remainder, and finally requests bootloader mode. For example, 1000 bytes become a
     * 1004-byte packet: one full chunk at 0, then 492 bytes at 512. Progress is reported after
     * each full chunk, and any failed write stops with false.
     */
    public boolean transmitFirmware(byte[] firmware, Consumer<Float> progress) {
        if (firmware == null) {
            LogUtil.logger.error(TAG, "transmitFirmware", "N/A", "N/A", "Firmware file not found!");
            return false;
        } else {
            int fileSize = firmware.length + 4;
            byte[] packet = new byte[fileSize];
            System.arraycopy(firmware, 0, packet, 4, firmware.length);
            packet[0] = (byte) (firmware.length & 0XFF);
            packet[1] = (byte) ((firmware.length >> 8) & 0xFF);
            packet[2] = (byte) ((firmware.length >> 16) & 0xFF);
            packet[3] = (byte) ((firmware.length >> 24) & 0xFF);
            short chunkSize = 512;
            int commandAddress = 0;
            int chunkQty = fileSize / chunkSize;
            int chunk = 0;
            while (chunk < chunkQty) {
                if (!writeFlashChunk(commandAddress, chunkSize, packet)) {
                    return false;
                } else {
                    if (progress != null)
                        progress.accept((float) (chunk + 1) / chunkQty);
                    Log.i(TAG, "Transmitting Firmware [" + ++chunk + "/" + chunkQty + "]");
                    commandAddress += chunkSize;
                }
            }

            short lastChunkSize = (short) (fileSize % chunkSize);
            if (lastChunkSize != 0) {
                if (!writeFlashChunk(commandAddress, lastChunkSize, packet)) {
                    return false;
                }

            }

            gotoBootloaderMode();
        }
        return true;
    }

    /**
     * False while the capability is unknown (null) as well as when the device rejected the probe.
     */
    public boolean isUpdatable() {
        return updatable != null && updatable;
    }

    public void update(UpdateStateListener listener) {
        Updater.update(context, this, listener);
    }

    public void update(byte[] binary, String signature, UpdateStateListener listener) {
        Updater.update(context, this, binary, signature, listener);
    }

    /**
     * Builds the version from the descriptor, which may be fetched from the device first; null
     * when no descriptor can be had.
     */
    public Version getFirmware() {
        DeviceDescriptor descriptor = getDescriptor();
        return descriptor == null ? null : new Version(descriptor.getFirmware());
    }

    /**
     * Command and response limits come from apduSizes, which readMaxBufferSize sets during the
     * handshake.
     */
    public int getApduCommandSize() {
        return apduSizes[0];
    }

    public int getApduResponseSize() {
        return apduSizes[1];
    }
}
