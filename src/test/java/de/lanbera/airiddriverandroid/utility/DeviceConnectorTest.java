/*
 * Checks DeviceConnector, which connects on a background thread to one named reader and reports to
 * registered DeviceListener objects. A dynamic proxy turns listener calls into strings, and await
 * polls for them because callbacks come from other threads. The tests cover start and stop, a
 * restart after the connector stopped by itself, the pairing wait and both its exits, and debug
 * logging through LogUtil to the Android log and a local remote viewer. LogUtil's static fields
 * are reset around every test because they persist across tests.
 */
package de.lanbera.airiddriverandroid.utility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import app.logging.ContextLogger;
import app.logging.StackTraceLogger;
import de.lanbera.airiddriverandroid.logger.LogUtil;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import stubs.reader.StandInDevice;
import stubs.reader.StandInGatt;
import stubs.reader.StandInReader;
import stubs.viewer.LogViewer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInDevice.class, StandInGatt.class})
public class DeviceConnectorTest {
    static final String NAME = "AirID 2 ABC";
    final Context context = RuntimeEnvironment.getApplication();

    // scans in other test classes of the same sandbox switch logging on
    @Before
    @After
    public void resetLogging() {
        // The chained assignment sets all three flags false. A fresh StackTraceLogger replaces any
        // logger an earlier test installed, such as the ContextLogger that DeviceConnector's
        // constructor installs with debugging on.
        LogUtil.isLogEnabled = LogUtil.DEBUG = LogUtil.isNSLogger = false;
        LogUtil.logger = new StackTraceLogger();
    }

    // Polls every 10 ms up to 2000 times, about 20 s, then asserts, so a timeout fails the test.
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startConnectsToTheNamedReaderAndStopDisconnects() throws Exception {
        StandInReader reader = StandInReader.install(NAME);
        // Bonding first lets the connection proceed; the pairing test leaves the reader unbonded
        // and never sees onConnected.
        reader.bond();
        List<String> events = new CopyOnWriteArrayList<>();
        DeviceConnector connector = new DeviceConnector(context);
        connector.register(recorder(events));
        // start returns false while no name is set.
        assertFalse(connector.start());
        connector.setName(NAME);
        StandInReader.run(() -> {
            assertTrue(connector.start());
            await(() -> events.contains("onConnected"));
            reader.insertCard();
            await(() -> events.contains("onCardInserted"));
            connector.stop();
            // The boolean recorded with onStopped is its argument: false after an explicit stop,
            // true when the connector stopped by itself.
            await(() -> events.contains("onStopped false"));
            return null;
        });
        // CopyOnWriteArrayList lets the test thread read while connector threads append.
        assertTrue(events.contains("onDisconnected"));
        assertFalse(connector.isRunning());
    }

    @Test
    public void stopAfterTheLoopEndedByItselfLetsTheNextStartConnect() throws Exception {
        StandInReader.install(NAME).bond();
        List<String> events = new CopyOnWriteArrayList<>();
        DeviceConnector connector = new DeviceConnector(context);
        connector.register(recorder(events));
        connector.setName(NAME);
        // With reconnect off, the connector stops by itself after connecting and reports onStopped
        // true.
        connector.enableReconnect(false);
        StandInReader.run(() -> {
            assertTrue(connector.start());
            await(() -> events.contains("onStopped true") && !connector.isRunning());
            // stop is called after the connector has already stopped, and the next start must
            // still connect.
            connector.stop();
            // the stop's own AsyncTask has run once the serial executor reaches this one
            CountDownLatch stopDone = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown runs only after
            // the task stop queued before it.
            AsyncTask.SERIAL_EXECUTOR.execute(stopDone::countDown);
            assertTrue(stopDone.await(20, TimeUnit.SECONDS));
            connector.enableReconnect(true);
            assertTrue(connector.start());
            await(() -> events.contains("onConnected"));
            connector.stop();
            await(() -> events.contains("onStopped false"));
            return null;
        });
    }

    @Test
    public void pairingEndsOnARequestWithoutKeyAndOnStop() throws Exception {
        StandInReader reader = StandInReader.install(NAME);
        List<String> events = new CopyOnWriteArrayList<>();
        DeviceConnector connector = new DeviceConnector(context);
        connector.register(recorder(events));
        connector.setName(NAME);
        // the reader connects only while the main looper runs, so pairing is on before it is needed
        assertTrue(connector.start());
        connector.enablePairing(true);
        StandInReader.run(() -> {
            // Waits until some thread is blocked inside waitForPairing.
            await(DeviceConnectorTest::waitsForPairing);
            // a request from a device with no name is ignored; one without a key fails the pairing
            BluetoothDevice nameless = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, nameless));
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, reader.device()));
            // The failed pairing stops the connector with onStopped true; onPaired is still among
            // the events.
            await(() -> events.contains("onStopped true") && !connector.isRunning());
            assertTrue(events.contains("onPaired"));
            // stop() interrupts the next pairing wait
            assertTrue(connector.start());
            await(DeviceConnectorTest::waitsForPairing);
            // stop during the wait ends it and reports onStopped false.
            connector.stop();
            await(() -> events.contains("onStopped false"));
            return null;
        });
        // The reader is never bonded, so no connection happens in either run.
        assertFalse(events.contains("onConnected"));
    }

    /** The connect thread waits in waitForPairing (stacks are read before the state). */
    static boolean waitsForPairing() {
        // Both conditions must hold for the same thread: a thread inside waitForPairing that is
        // not blocked does not count, nor does a blocked thread elsewhere.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e ->
                Arrays.stream(e.getValue()).anyMatch(f -> f.getMethodName().equals("waitForPairing"))
                        && e.getKey().getState() == Thread.State.WAITING);
    }

    static DeviceListener recorder(List<String> events) {
        // Every DeviceListener call goes to one handler. hashCode and equals answer by identity so
        // the proxy can be stored in and found in a HashSet. Other calls are recorded by name. The
        // handler returns null, which a proxy can give only for methods returning void or an
        // object.
        return (DeviceListener) Proxy.newProxyInstance(DeviceConnectorTest.class.getClassLoader(),
                new Class<?>[]{DeviceListener.class}, (proxy, method, args) -> {
                    // the connector keeps its listeners in a HashSet
                    if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                    if (method.getName().equals("equals")) return proxy == args[0];
                    events.add(method.getName().equals("onStopped") ? "onStopped " + args[0] : method.getName());
                    return null;
                });
    }

    @Test
    public void debugLinesReachLogAndTheRemoteViewer() throws Exception {
        try (LogViewer viewer = LogViewer.start(50007, true)) {
            // The viewer's trust context becomes the default SSLContext, so TLS connections made
            // through the default context to the viewer are accepted.
            SSLContext.setDefault(viewer.trustContext());
            LogUtil.DEBUG = LogUtil.isNSLogger = true;
            // With DEBUG and isNSLogger on and IP at loopback, constructing the connector installs
            // a ContextLogger, as the next assertion checks.
            LogUtil.IP = "127.0.0.1";
            DeviceConnector connector = new DeviceConnector(context);
            assertTrue(LogUtil.logger instanceof ContextLogger);
            LogUtil.logger.error("Test", "debugLines", "N/A", "N/A", "sent on");
            await(() -> viewer.lines().stream().anyMatch(line -> line.contains("ViewerActivity startup")));
            // Viewer lines start with the numeric priority, here Log.ERROR, followed by the tag.
            await(() -> viewer.lines().stream().anyMatch(line -> line.startsWith(Log.ERROR + " Test") && line.contains("sent on")));
            // the library's own lines, many of them with no device, go to the viewer while it connects
            StandInReader reader = StandInReader.install(NAME);
            reader.bond();
            List<String> events = new CopyOnWriteArrayList<>();
            connector.register(recorder(events));
            connector.setName(NAME);
            StandInReader.run(() -> {
                assertTrue(connector.start());
                await(() -> events.contains("onConnected"));
                connector.stop();
                await(() -> events.contains("onStopped false"));
                return null;
            });
            assertFalse(events.contains("onError"));
            await(() -> viewer.lines().stream().anyMatch(line -> line.contains(NAME)));
        }
        // With remote logging off, enableDebug routes lines to the Android log, which ShadowLog
        // captures. The earlier error line is found there too, so lines sent to the viewer also
        // went to the Android log.
        LogUtil.isNSLogger = false;
        LogUtil.enableDebug(context);
        LogUtil.logger.warn("Test", "debugLines", "N/A", "N/A", "stack trace");
        assertTrue(ShadowLog.getLogsForTag("Test").stream().anyMatch(log -> log.type == Log.WARN && log.msg.contains("stack trace")));
        assertTrue(ShadowLog.getLogsForTag("Test").stream().anyMatch(log -> log.type == Log.ERROR && log.msg.contains("sent on")));
    }
}
