/*
 * Stand-in for the reader hardware used under Robolectric: a Bluetooth LE smart-card reader that
 * the library finds by scan or among the bonded devices and that answers over GATT as the reader
 * does: the RPC framing on its characteristics, the key exchange and session encryption (computed
 * with BouncyCastle from what the phone sends), the RPC methods and a card that can be inserted
 * and removed. Tests register StandInDevice and StandInGatt as Robolectric shadows.
 */
package stubs.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.rfc7748.X25519;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class StandInReader {
    static final UUID SERVICE = UUID.fromString("723E2EE5-F0AA-4F13-A557-6B3F0E916803");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    static final int RSSI = -55;
    /** AID of the application on the card that insertCard() puts in. */
    public static final byte[] APPLET = {(byte) 0xF0, 'S', 'T', 'A', 'N', 'D', 'I', 'N'};

    // characteristic numbers
    private static final int PREPARE = 1, INPUT = 2, PROCESS2 = 3, OUTPUT2 = 4, TRANSMIT = 7,
            NOTIFICATION = 8, INDICATION = 9, TRANSMIT2 = 10;
    // RPC status codes
    private static final byte OK = 0, NO_METHOD = 1, UNKNOWN_METHOD = 2, FAILURE = 3, DECRYPT_FAILURE = 4,
            KEY_NOT_SET = 6, NOT_ENCRYPTED = 8;
    /** Data bytes of one Output2 packet: a 20-byte notification less its index byte. */
    private static final int PACKET = 19;
    private static final int MAX_BUFFER = 270, FLASH_SIZE = 1 << 20, BATTERY = 87;

    final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final SecureRandom random = new SecureRandom();
    private StandInGatt link;

    // request being received, and the reply that waits for the Process2 read
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private int expected;
    private byte[] reply;

    private byte[] pendingLtk, ltk, sessionKey, nonce;
    /** When set, ExchangeKey fails as a reader that refuses new keys answers. */
    public volatile boolean refuseKeyExchange;

    private StandInCard card;
    private boolean powered;
    private final Map<Byte, Byte> settings = new LinkedHashMap<>();
    private final byte[] workingTimes = new byte[28];
    private final String[] bonds = new String[8];
    private int bondIndex = -1;
    private int localTime = -1;
    private byte[] flash = new byte[0];

    private StandInReader(BluetoothAdapter adapter, String name) {
        this.adapter = adapter;
        int h = name.hashCode();
        device = adapter.getRemoteDevice(String.format("C0:DE:%02X:%02X:%02X:%02X",
                h >>> 24, (h >> 16) & 0xFF, (h >> 8) & 0xFF, h & 0xFF));
        StandInDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.reader = this;
        for (int id = PREPARE; id <= TRANSMIT2; id++) {
            int properties = id == PROCESS2 || id == 5 || id == 6 ? BluetoothGattCharacteristic.PROPERTY_READ
                    : id == OUTPUT2 || id == NOTIFICATION ? BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    : BluetoothGattCharacteristic.PROPERTY_WRITE;
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), properties, 0);
            if (properties == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(c);
        }
        // display, backlight, buzzer, coverage (disabled), USB setting, night mode, USB mode
        byte[] defaults = {3, 0, 4, 1, 6, 1, 8, 0x7F, 9, 1, 12, 0, 13, 1};
        for (int i = 0; i < defaults.length; i += 2) settings.put(defaults[i], defaults[i + 1]);
        Arrays.fill(workingTimes, (byte) 0xFF);
    }

    /**
     * Switches the Bluetooth adapter on and makes a reader of this name that a BLE scan finds.
     * The test must register StandInDevice and StandInGatt as shadows.
     */
    public static StandInReader install(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        StandInReader reader = new StandInReader(adapter, name);
        // advertising data: flags, the service UUID (128 bit, little endian), the complete name
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer ad = ByteBuffer.allocate(23 + text.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{2, 1, 6, 17, 7})
                .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits())
                .put((byte) (text.length + 1)).put((byte) 9).put(text);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(reader.device, ScanRecord.parseFromBytes(ad.array()), RSSI,
                SystemClock.elapsedRealtimeNanos()));
        return reader;
    }

    /**
     * Runs work on another thread, as the library must not block the main thread, while this
     * (main) thread runs the paused main looper and moves the clock on with real time.
     */
    public static <T> T run(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task, "library").start();
        while (!task.isDone()) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error error) throw error;
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    public BluetoothDevice device() {
        return device;
    }

    /** Pairs the reader with the phone, so it is among the adapter's bonded devices. */
    public void bond() {
        Shadows.shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        ShadowBluetoothAdapter shadow = Shadows.shadowOf(adapter);
        shadow.setBondedDevices(bonded);
    }

    /** Inserts a card that holds the applications of these AIDs (APPLET if none are given). */
    public synchronized void insertCard(byte[]... aids) {
        card = new StandInCard(aids.length > 0 ? aids : new byte[][]{APPLET});
        powered = false;
        send(NOTIFICATION, 0x01, cardStatus(), 0);
    }

    public synchronized void removeCard() {
        card = null;
        powered = false;
        send(NOTIFICATION, 0x01, cardStatus(), 0);
    }

    /** The external flash as written by WriteExternalFlash (unwritten bytes are 0xFF). */
    public synchronized byte[] flash() {
        return flash.clone();
    }

    /** Card status as the reader reports it: 0x06 a known card in, 0x01 no card. */
    private byte cardStatus() {
        return (byte) (card != null ? 0x06 : 0x01);
    }

    /** Characteristic number n is 0000000n-0000-1000-8000-00805F9B34FB. */
    private static UUID uuid(int id) {
        return new UUID(((long) id << 32) | 0x1000L, 0x800000805F9B34FBL);
    }

    private void send(int id, int... values) {
        byte[] value = new byte[values.length];
        for (int i = 0; i < values.length; i++) value[i] = (byte) values[i];
        send(id, value);
    }

    private void send(int id, byte[] value) {
        if (link != null) link.notify(service.getCharacteristic(uuid(id)), value);
    }

    synchronized void onConnect(StandInGatt link) {
        this.link = link;
    }

    synchronized void onDisconnect(StandInGatt link) {
        if (this.link == link) this.link = null;
        rx.reset();
        reply = null;
        sessionKey = null;
        powered = false;
    }

    synchronized void onWrite(BluetoothGattCharacteristic c, byte[] value) {
        switch ((int) (c.getUuid().getMostSignificantBits() >>> 32)) {
            case PREPARE -> { // [length lo, hi] of the request that follows on Input
                expected = le16(value, 0);
                rx.reset();
            }
            case INPUT -> {
                rx.writeBytes(value);
                if (rx.size() >= expected) {
                    reply = call(rx.toByteArray());
                    rx.reset();
                }
            }
            case TRANSMIT -> output(framed(call(Arrays.copyOfRange(value, 2, 2 + le16(value, 0)))));
            case TRANSMIT2 -> { // [length lo, hi] and the request, in chunks
                if (rx.size() == 0) expected = 2 + le16(value, 0);
                rx.writeBytes(value);
                if (rx.size() >= expected) {
                    byte[] request = Arrays.copyOfRange(rx.toByteArray(), 2, expected);
                    rx.reset();
                    output(framed(call(request)));
                }
            }
            case INDICATION -> { // [command, param1, param2]; 0x07 stores the exchanged key
                if (value.length > 0 && value[0] == 0x07 && pendingLtk != null) {
                    ltk = pendingLtk;
                    pendingLtk = null;
                }
            }
            default -> { }
        }
    }

    /** Process2 read: the header of the reply to the request sent by Prepare and Input. */
    synchronized byte[] onRead(BluetoothGattCharacteristic c) {
        byte[] r = reply != null ? reply : new byte[0];
        reply = null;
        output(r);
        return new byte[]{(byte) r.length, (byte) (r.length >> 8), 1, PACKET};
    }

    /** Prefixes the header [size lo, size hi, 1, packet size], the size counting the header. */
    private static byte[] framed(byte[] r) {
        int size = r.length + 4;
        byte[] framed = new byte[size];
        framed[0] = (byte) size;
        framed[1] = (byte) (size >> 8);
        framed[2] = 1;
        framed[3] = PACKET;
        System.arraycopy(r, 0, framed, 4, r.length);
        return framed;
    }

    /** Sends data as Output2 packets [index] + up to PACKET bytes. */
    private void output(byte[] data) {
        for (int i = 0; i * PACKET < data.length; i++) {
            byte[] packet = new byte[1 + Math.min(PACKET, data.length - i * PACKET)];
            packet[0] = (byte) i;
            System.arraycopy(data, i * PACKET, packet, 1, packet.length - 1);
            send(OUTPUT2, packet);
        }
    }

    /**
     * Runs one request [method] + input, or 0xFF + its session encryption. Replies are
     * [status] + data, encrypted when the request was; failures are a plain [status].
     */
    private byte[] call(byte[] request) {
        try {
            boolean encrypted = request.length > 0 && request[0] == (byte) 0xFF;
            if (encrypted) {
                if (sessionKey == null) return new byte[]{KEY_NOT_SET};
                request = ccm(false, Arrays.copyOfRange(request, 1, request.length));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(OK);
            byte status = request.length == 0 ? NO_METHOD
                    : !encrypted && request[0] != 0x03 && request[0] != (byte) 0xA0 ? NOT_ENCRYPTED
                    : method(request[0], Arrays.copyOfRange(request, 1, request.length), out);
            if (status != OK) return new byte[]{status};
            return encrypted ? ccm(true, out.toByteArray()) : out.toByteArray();
        } catch (InvalidCipherTextException e) {
            return new byte[]{DECRYPT_FAILURE};
        }
    }

    /** AES-CCM with a 4-byte tag; the counter in nonce bytes 1 to 4 steps on every message. */
    private byte[] ccm(boolean encrypt, byte[] in) throws InvalidCipherTextException {
        var cipher = CCMBlockCipher.newInstance(AESEngine.newInstance());
        cipher.init(encrypt, new AEADParameters(new KeyParameter(sessionKey), 32, nonce.clone()));
        for (int i = 4; i > 0 && ++nonce[i] == 0; i--) {
            // carry into the next byte
        }
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        int n = cipher.processBytes(in, 0, in.length, out, 0);
        cipher.doFinal(out, n);
        return out;
    }

    private byte method(byte method, byte[] in, ByteArrayOutputStream out) {
        switch (method) {
            case 0x01 -> descriptor(out);
            case 0x02 -> {
                return scard(in, out);
            }
            case 0x03 -> {
                return exchangeKey(in, out);
            }
            case 0x04 -> { // SetMobDeviceName: the phone's name goes to its bond slot
                if (in.length == 0) return FAILURE;
                String name = new String(in, StandardCharsets.UTF_8);
                bondIndex = -1;
                for (int i = 0; i < bonds.length && bondIndex < 0; i++) {
                    if (name.equals(bonds[i])) bondIndex = i;
                }
                for (int i = 0; i < bonds.length && bondIndex < 0; i++) {
                    if (bonds[i] == null) bonds[bondIndex = i] = name;
                }
                if (bondIndex < 0) return FAILURE;
            }
            case 0x05 -> out.write(BATTERY);
            case 0x08 -> settings.forEach((type, value) -> out.writeBytes(new byte[]{type, value}));
            case 0x09 -> { // SetSetting [type, value]
                if (in.length != 2 || !settings.containsKey(in[0])) return FAILURE;
                settings.put(in[0], in[1]);
                send(NOTIFICATION, 0x05, in[0], in[1]);
            }
            case 0x0A -> { // SetLocalTime: minutes since Sunday 00:00
                if (in.length != 2 || le16(in, 0) >= 7 * 1440) return FAILURE;
                localTime = le16(in, 0);
            }
            case 0x0B -> out.writeBytes(workingTimes);
            case 0x0C -> { // SetWorkingTimeRanges: 7 days of start and end minute, FFFF unset
                if (in.length != workingTimes.length) return FAILURE;
                for (int i = 0; i < in.length; i += 2) {
                    int minute = ((in[i] & 0xFF) << 8) | (in[i + 1] & 0xFF);
                    if (minute > 1440 && minute != 0xFFFF) return FAILURE;
                }
                System.arraycopy(in, 0, workingTimes, 0, in.length);
            }
            // DeviceState: [1] card status, [3] USB cable (none); the library reads no other byte
            case 0x0D -> out.writeBytes(new byte[]{0, cardStatus(), 0, 0});
            case 0x0E -> { // GetBondedDevices: current slot, then (slot, name length, name)
                out.write(bondIndex);
                for (int i = 0; i < bonds.length; i++) {
                    if (bonds[i] == null) continue;
                    byte[] name = bonds[i].getBytes(StandardCharsets.UTF_8);
                    out.write(i);
                    out.write(name.length);
                    out.writeBytes(name);
                }
            }
            case 0x0F -> { // RemoveBondedDeviceByIndex
                if (in.length != 1 || (in[0] & 0xFF) >= bonds.length || bonds[in[0]] == null) return FAILURE;
                bonds[in[0]] = null;
                if (in[0] == bondIndex) bondIndex = -1;
            }
            case 0x10 -> out.writeBytes(new byte[]{(byte) MAX_BUFFER, (byte) (MAX_BUFFER >> 8)});
            case 0x14 -> {
                return writeFlash(in);
            }
            case 0x15 -> {
                return readFlash(in, out);
            }
            case 0x16 -> { } // GotoBootloaderMode: accepted; the stand-in has no bootloader to start
            case (byte) 0xA0 -> {
                return exchangeSessionKey(in, out);
            }
            default -> {
                return UNKNOWN_METHOD;
            }
        }
        return OK;
    }

    private void descriptor(ByteArrayOutputStream out) {
        String[] address = device.getAddress().split(":");
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) mac[5 - i] = (byte) Integer.parseInt(address[i], 16);
        ByteArrayOutputStream section = new ByteArrayOutputStream();
        entry(section, "Firmware", "2.1.0".getBytes());
        entry(section, "Hardware", "2.0".getBytes());
        entry(section, "MAC", mac);
        entry(section, "Serial", ("A2XX" + address[3] + address[4] + address[5]).getBytes());
        entry(section, "Build", "1".getBytes());
        entry(section, "Bootloader", "1.0".getBytes());
        out.write(section.size());
        out.writeBytes(section.toByteArray());
    }

    /** [entry size][key size][key][value size][value] */
    private static void entry(ByteArrayOutputStream out, String key, byte[] value) {
        out.write(2 + key.length() + value.length);
        out.write(key.length());
        out.writeBytes(key.getBytes());
        out.write(value.length);
        out.writeBytes(value);
    }

    /** [subcommand] + data: 1 power on (ATR), 4 power off, 5 APDU, 6 protocol (T=1 only). */
    private byte scard(byte[] in, ByteArrayOutputStream out) {
        if (card == null || in.length == 0) return FAILURE;
        switch (in[0]) {
            case 1 -> {
                powered = true;
                out.writeBytes(StandInCard.ATR);
            }
            case 4 -> powered = false;
            case 5 -> {
                if (!powered) return FAILURE;
                out.writeBytes(card.transmit(Arrays.copyOfRange(in, 1, in.length)));
            }
            case 6 -> {
                return in.length == 2 && in[1] == 1 ? OK : FAILURE;
            }
            default -> {
                return UNKNOWN_METHOD;
            }
        }
        return OK;
    }

    /** [base point][phone's public key] gives the reader's public key on that base point. */
    private byte exchangeKey(byte[] in, ByteArrayOutputStream out) {
        if (in.length != 64 || refuseKeyExchange) return FAILURE;
        byte[] key = new byte[32], pub = new byte[32], shared = new byte[32];
        X25519.generatePrivateKey(random, key);
        X25519.scalarMult(key, 0, in, 0, pub, 0);
        if (!X25519.calculateAgreement(key, 0, in, 32, shared, 0)) return FAILURE;
        pendingLtk = shared; // kept once the phone indicates SaveEncryptionKey
        out.writeBytes(pub);
        return OK;
    }

    /** [16 random bytes, 4 nonce bytes, 1] gives the reader's 16 random bytes and 4 nonce bytes. */
    private byte exchangeSessionKey(byte[] in, ByteArrayOutputStream out) {
        if (ltk == null) return KEY_NOT_SET;
        if (in.length != 21) return FAILURE;
        byte[] mine = new byte[20];
        random.nextBytes(mine);
        // session key: the phone's and the reader's 16 random bytes, each block AES-encrypted with the LTK
        var aes = AESEngine.newInstance();
        aes.init(true, new KeyParameter(ltk));
        sessionKey = new byte[32];
        aes.processBlock(in, 0, sessionKey, 0);
        aes.processBlock(mine, 0, sessionKey, 16);
        // CCM nonce: 5 zero bytes (counter in bytes 1 to 4), the phone's and the reader's 4 nonce bytes
        nonce = new byte[13];
        System.arraycopy(in, 16, nonce, 5, 4);
        System.arraycopy(mine, 16, nonce, 9, 4);
        out.writeBytes(mine);
        return OK;
    }

    private static int le16(byte[] b, int offset) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getShort(offset) & 0xFFFF;
    }

    private byte writeFlash(byte[] in) {
        if (in.length == 0) return OK; // the library's probe for firmware update support
        if (in.length < 6) return FAILURE;
        long address = ByteBuffer.wrap(in).order(ByteOrder.LITTLE_ENDIAN).getInt(0) & 0xFFFFFFFFL;
        int length = le16(in, 4);
        if (in.length != 6 + length || address + length > FLASH_SIZE) return FAILURE;
        if (flash.length < address + length) {
            int old = flash.length;
            flash = Arrays.copyOf(flash, (int) address + length);
            Arrays.fill(flash, old, flash.length, (byte) 0xFF);
        }
        System.arraycopy(in, 6, flash, (int) address, length);
        return OK;
    }

    private byte readFlash(byte[] in, ByteArrayOutputStream out) {
        if (in.length != 6) return FAILURE;
        long address = ByteBuffer.wrap(in).order(ByteOrder.LITTLE_ENDIAN).getInt(0) & 0xFFFFFFFFL;
        int length = le16(in, 4);
        if (address + length > FLASH_SIZE) return FAILURE;
        for (long a = address; a < address + length; a++) out.write(a < flash.length ? flash[(int) a] : 0xFF);
        return OK;
    }
}
