/*
 * Runs the AirID driver against StandInReader under Robolectric, with StandInDevice and
 * StandInGatt as the Bluetooth shadows. Each test installs a reader under a name and does its work
 * inside StandInReader.run. The open helper finds the terminal through TerminalFactory, attaches a
 * proxy listener that records callbacks in calls, optionally sets a preference key, and waits for
 * the connection. Values written through one connection are checked by opening again, and some
 * tests change the reader's private fields by reflection to drive the driver into its failure
 * paths.
 */
package de.lanbera.airiddriverandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.SparseArray;

import app.protocol.BleConnection;
import app.protocol.RpcMethod;

import de.lanbera.airiddriverandroid.WorkingTimeRanges.DayOfWeek;
import de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner;
import de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner.Mode;
import de.lanbera.airiddriverandroid.smartcardio.CardChannel;
import de.lanbera.airiddriverandroid.smartcardio.CommandAPDU;
import de.lanbera.airiddriverandroid.smartcardio.ResponseAPDU;
import de.lanbera.airiddriverandroid.smartcardio.TerminalFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import scan.ScanListener;

import stubs.reader.StandInDevice;
import stubs.reader.StandInGatt;
import stubs.reader.StandInReader;

/** Settings, working times, bonds and the long-term key, each checked on a second connection. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInDevice.class, StandInGatt.class})
public class AirIdCardTerminalTest {
    // Begins with AirID, so connections under this name do not take the Transmit2 path.
    static final String NAME = "AirID 2 ABC";
    final Context context = RuntimeEnvironment.getApplication();
    /** The arguments of the last call of each listener method. */
    final Map<String, Object[]> calls = new ConcurrentHashMap<>();
    // The name that open looks up; the Transmit2 test changes it before installing its reader.
    String name = NAME;

    /** Finds the reader, sets a listener that records its calls, and connects. */
    AirIdCardTerminal open(Mode mode, byte[] preferenceKey) throws Exception {
        AirIdCardTerminals.releaseAll(context);
        // Clearing here lets the second open in a test show that a callback such as
        // onExchangingKeys did not come again.
        calls.clear();
        // get waits up to ten seconds for the scan in the given mode to find the reader named
        // name.
        AirIdCardTerminal terminal = ((AirIdCardTerminals) TerminalFactory.getInstanceAirId(context).terminals())
                .findTerminal(name, mode).get(10, TimeUnit.SECONDS);
        terminal.setTerminalListener((AirIdCardTerminalListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AirIdCardTerminalListener.class}, (proxy, method, args) -> {
                    // No-argument methods arrive with args null and are stored as an empty array,
                    // so their entry is still non-null.
                    calls.put(method.getName(), args == null ? new Object[0] : args);
                    return null;
                }));
        // Set before waiting for the connection and must be accepted; a null key skips this step.
        if (preferenceKey != null) assertTrue(terminal.setPreferenceKey(preferenceKey));
        // Fifteen seconds, so the test fails instead of hanging when no connection is made.
        assertTrue(terminal.waitForConnection(15000));
        return terminal;
    }

    @Test
    public void boundedModeFindsThePairedReader() throws Exception {
        StandInReader reader = StandInReader.install(NAME);
        // Bonded first because this test looks the reader up in Bounded mode and expects isPaired
        // to be true.
        reader.bond();
        StandInReader.run(() -> {
            AirIdCardTerminal terminal = open(Mode.Bounded, null);
            assertTrue(terminal.isPaired());
            // 2.1.0 and 264 are the values that StandInReader reports.
            assertEquals("2.1.0", terminal.getFirmware().toString());
            assertEquals(264, terminal.getApduCommandSize());
            assertNotNull(calls.get("onDeviceDescriptorReceived")[0]);
            return null;
        });
    }

    @Test
    public void settingsAndWorkingTimesReachTheReader() throws Exception {
        StandInReader.install(NAME);
        StandInReader.run(() -> {
            // Three separate opens; the last one reads settings and working times back, which
            // shows they were stored on the reader and not only in the local objects.
            AirIdSettings settings = open(Mode.Discovery, null).getSettings();
            assertEquals(AirIdSettings.BuzzerSetting.Enabled, settings.getBuzzerSetting());
            CountDownLatch changed = new CountDownLatch(1);
            settings.setListener((AirIdSettings.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{AirIdSettings.Listener.class}, (proxy, method, args) -> {
                        // Counts down only for the buzzer callback; every other listener method
                        // just returns null.
                        if (method.getName().equals("onBuzzerSettingChanged")) changed.countDown();
                        return null;
                    }));
            assertTrue(settings.setBuzzerSetting(AirIdSettings.BuzzerSetting.Disabled));
            assertTrue(changed.await(10, TimeUnit.SECONDS));
            // Unknown is refused, so the setter returns false and the value read back later is
            // still Disabled.
            assertFalse(settings.setBuzzerSetting(AirIdSettings.BuzzerSetting.Unknown));

            WorkingTimeRanges.Editor editor = open(Mode.Discovery, null).getWorkingTimeRanges().edit();
            editor.setStart(DayOfWeek.Monday, 8, 30);
            editor.setEnd(DayOfWeek.Monday, 17, 0);
            assertTrue(editor.commit());

            AirIdCardTerminal again = open(Mode.Discovery, null);
            assertEquals(AirIdSettings.BuzzerSetting.Disabled, again.getSettings().getBuzzerSetting());
            // Times are minutes since midnight: 8:30 is 8*60+30 = 510 and 17:00 is 17*60 = 1020,
            // while Tuesday was never edited and reads 0.
            assertEquals(510, again.getWorkingTimeRanges().getStart(DayOfWeek.Monday));
            assertEquals(1020, again.getWorkingTimeRanges().getEnd(DayOfWeek.Monday));
            assertEquals(0, again.getWorkingTimeRanges().getStart(DayOfWeek.Tuesday));
            return null;
        });
    }

    @Test
    public void removeBondedDeviceRemovesTheListedEntry() throws Exception {
        StandInReader.install(NAME);
        StandInReader.run(() -> {
            AirIdCardTerminal terminal = open(Mode.Discovery, null);
            // The first argument is the reader's bond table; after connecting it holds one entry,
            // and that value is the name to remove.
            SparseArray<?> bonds = (SparseArray<?>) calls.get("onBondedDevicesChanged")[0];
            assertEquals(1, bonds.size());
            String name = (String) bonds.valueAt(0);
            assertTrue(terminal.removeBondedDevice(name));
            // the slot is empty now, so the reader refuses to remove it again
            assertFalse(terminal.removeBondedDevice(name));
            assertFalse(terminal.removeBondedDevice("not bonded"));
            return null;
        });
    }

    @Test
    public void storedLongTermKeySkipsTheNextExchange() throws Exception {
        StandInReader.install(NAME);
        // A 32-byte key, which open requires setPreferenceKey to accept, while the 16-byte key
        // tried next is rejected.
        byte[] preferenceKey = new byte[32];
        StandInReader.run(() -> {
            AirIdCardTerminal first = open(Mode.Discovery, preferenceKey);
            assertFalse(first.setPreferenceKey(new byte[16]));
            assertNotNull(calls.get("onExchangingKeys"));
            // The first connection runs the exchange and reports it with true as the first
            // argument.
            assertEquals(true, calls.get("onKeysExchanged")[0]);
            // Map.copyOf takes an unmodifiable snapshot for the comparison after the second open;
            // the exchange leaves exactly one entry under AirIdKeys.
            Map<String, ?> stored = Map.copyOf(context.getSharedPreferences("AirIdKeys", Context.MODE_PRIVATE).getAll());
            assertEquals(1, stored.size());

            open(Mode.Discovery, preferenceKey);
            // open cleared calls, so a missing onExchangingKeys entry shows that the stored key
            // let this connection skip the exchange, and the stored entry must be unchanged.
            assertNull(calls.get("onExchangingKeys"));
            assertEquals(stored, context.getSharedPreferences("AirIdKeys", Context.MODE_PRIVATE).getAll());
            return null;
        });
    }

    /** A name not starting with AirID writes through Transmit2 in MTU chunks; 256 bytes come back in many packets. */
    @Test
    public void transmit2ChunksAndLongAnswersReassemble() throws Exception {
        // Set before install and open, so the reader and the lookup both use a name without the
        // AirID prefix.
        name = "AID2 XYZ";
        StandInReader reader = StandInReader.install(name);
        StandInReader.run(() -> {
            AirIdCardTerminal terminal = open(Mode.Discovery, null);
            reader.insertCard();
            assertTrue(terminal.waitForCardPresent(10000));
            // ne 256 is encoded as Le 00; all 256 data bytes plus 90 00 must come back as one
            // response.
            ResponseAPDU challenge = terminal.connect("*").getBasicChannel().transmit(new CommandAPDU(0x00, 0x84, 0x00, 0x00, 256));
            assertEquals(256, challenge.getData().length);
            assertEquals(0x9000, challenge.getSW());
            return null;
        });
    }

    /** A reader that lost the session answers KeyNotSet; keys are exchanged again and the command retried. */
    @Test
    public void lostSessionKeyIsExchangedAgain() throws Exception {
        StandInReader reader = StandInReader.install(NAME);
        StandInReader.run(() -> {
            AirIdCardTerminal terminal = open(Mode.Discovery, null);
            reader.insertCard();
            assertTrue(terminal.waitForCardPresent(10000));
            CardChannel channel = terminal.connect("*").getBasicChannel();
            // Cleared so that the onKeysExchanged entry checked below can only come from the
            // exchange this transmit triggers.
            calls.clear();
            // Setting the reader's private sessionKey to null makes it behave as a reader that has
            // lost the session.
            Field sessionKey = StandInReader.class.getDeclaredField("sessionKey");
            sessionKey.setAccessible(true);
            synchronized (reader) {
                sessionKey.set(reader, null);
            }
            assertEquals(0x9000, channel.transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x00, StandInReader.APPLET)).getSW());
            assertEquals(true, calls.get("onKeysExchanged")[0]);
            return null;
        });
    }

    /** Without a key, a command that needs encryption is not sent in plain text. */
    @Test
    public void refusedKeyExchangeSendsNoPlainCommand() throws Exception {
        StandInReader reader = StandInReader.install(NAME);
        StandInReader.run(() -> {
            BleConnection connection = open(Mode.Discovery, null).getConnection();
            // Refusal is switched on only after connecting, so only the explicit
            // setSessionKey(null) that follows fails.
            reader.refuseKeyExchange = true;
            assertFalse(connection.setSessionKey(null));
            // The refusal shows to the caller as a null result.
            assertNull(connection.transmitCommand(RpcMethod.GetBatteryLevel));
            return null;
        });
    }

    /** After the link drops, waiting for the connection connects again. */
    @Test
    public void droppedLinkIsConnectedAgain() throws Exception {
        StandInReader.install(NAME);
        StandInReader.run(() -> {
            AirIdCardTerminal terminal = open(Mode.Discovery, null);
            // Polls every 10 ms until the terminal sees the drop, so the waitForConnection below
            // has to build a new link and cannot return at once.
            terminal.getConnection().disconnect();
            while (terminal.isConnected()) Thread.sleep(10);
            assertTrue(terminal.waitForConnection(15000));
            return null;
        });
    }

    /**
     * A reader whose eight bond slots hold other phones refuses the phone's name: the handshake
     * still connects with no listener set, and again after a failed attempt and a new ready link.
     */
    @Test
    public void failedStepOrAttemptStillLetsTheHandshakeConnect() throws Exception {
        StandInReader reader = StandInReader.install(NAME);
        Field bonds = StandInReader.class.getDeclaredField("bonds");
        bonds.setAccessible(true);
        // Every slot gets the same foreign name before the test starts, so no slot is free for
        // this phone.
        Arrays.fill((String[]) bonds.get(reader), "another phone");
        StandInReader.run(() -> {
            // Looks the terminal up directly instead of through open, so no listener is attached
            // during the first handshake.
            AirIdCardTerminals.releaseAll(context);
            AirIdCardTerminal terminal = ((AirIdCardTerminals) TerminalFactory.getInstanceAirId(context).terminals())
                    .findTerminal(NAME, Mode.Discovery).get(10, TimeUnit.SECONDS);
            assertTrue(terminal.waitForConnection(15000));

            // status 3: the cache is refreshed and the link reports ready again
            CountDownLatch bondsRead = new CountDownLatch(2);
            // The latch needs two onBondedDevicesChanged calls within ten seconds of this listener
            // being attached.
            terminal.setTerminalListener((AirIdCardTerminalListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{AirIdCardTerminalListener.class}, (proxy, method, args) -> {
                        if (method.getName().equals("onBondedDevicesChanged")) bondsRead.countDown();
                        return null;
                    }));
            // The failure and ready callbacks are called directly on the terminal, in the order a
            // link would report them.
            terminal.onConnectionFailed(3);
            terminal.onConnected();
            assertTrue(bondsRead.await(10, TimeUnit.SECONDS));
            assertTrue(terminal.waitForConnection(15000));
            return null;
        });
    }

    /** Bounded then Discovery: a completed Discovery scan reaches the first scanner's listener as complete. */
    @Test
    public void chainedScanPassesOnItsCompletion() throws Exception {
        StandInReader.install(NAME);
        List<Boolean> stops = new CopyOnWriteArrayList<>();
        // A one-element array lets the anonymous listener reach the scanner, which is assigned
        // only after createScanner returns.
        AirIdCardTerminalScanner[] scanner = {null};
        scanner[0] = AirIdCardTerminalScanner.createScanner(context, new ScanListener() {
            @Override public void onScanFailed(int errorCode) { }
            @Override public void onScanStopped2(boolean complete) { stops.add(complete); }
            @Override public void onDeviceFound2(BluetoothDevice device, Integer rssi, byte[] data, long time) {
                // The first device found ends the scan as complete.
                scanner[0].notifyScanComplete();
            }
        }, Mode.Bounded, Mode.Discovery);
        // stopScan runs inside StandInReader.run; the first recorded stop must report complete as
        // true, passed on from the chained Discovery scan.
        StandInReader.run(() -> { scanner[0].stopScan(); return null; });
        assertEquals(Boolean.TRUE, stops.get(0));
    }
}
