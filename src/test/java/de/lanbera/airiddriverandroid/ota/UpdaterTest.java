/*
 * Checks Updater's firmware path from manifest fetch through download and verification to
 * flashing, against a local HTTP server. The server serves a manifest and a firmware zip built
 * from the test's version, bytes and signature. The server URL reaches Updater only through the
 * airid.updateUrl system property, which tearDown clears while closing the server, so no test sees
 * another's server. Recorder collects UpdateStateListener callbacks, and its await drives the main
 * looper until the wanted number of final callbacks has arrived. Every run through Updater.update
 * ends in an error or an earlier end before any flash, so the flash itself is driven directly
 * through transmitFirmware.
 */
package de.lanbera.airiddriverandroid.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import de.lanbera.airiddriverandroid.AirIdCardTerminal;
import de.lanbera.airiddriverandroid.AirIdCardTerminals;
import de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner;
import de.lanbera.airiddriverandroid.smartcardio.TerminalFactory;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import stubs.ota.UpdateServer;
import stubs.reader.StandInDevice;
import stubs.reader.StandInGatt;
import stubs.reader.StandInReader;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInDevice.class, StandInGatt.class})
public class UpdaterTest {
    /** A well-formed Ed25519 signature (64 bytes) that no key made here can match. */
    static final String SIGNATURE = Base64.getEncoder().encodeToString(new byte[64]);
    static final String NAME = "AirID 2 ABC";

    // Server of the current test; null when none was started or the test already closed it, which
    // tearDown checks.
    UpdateServer server;

    @After
    public void tearDown() {
        if (server != null) server.close();
        System.clearProperty("airid.updateUrl");
    }

    // Bytes follow a fixed pattern so the flash check can compare exact contents: byte i is i*7
    // truncated to 8 bits, e.g. i = 37 gives 259, stored as 3.
    static byte[] firmware(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7);
        return b;
    }

    /** Records callbacks in order; ends at onError, onUpdateFinished, onUpdateAborted or onUpToDate. */
    static class Recorder implements UpdateStateListener {
        /**
         * The list is written by synchronized add and read under the same lock in await, since
         * callbacks may arrive on other threads. ends counts only final callbacks and is compared
         * with n.
         */
        final List<String> events = new ArrayList<>();
        final boolean confirm;
        int ends;

        Recorder(boolean confirm) {
            this.confirm = confirm;
        }

        synchronized void add(String e, boolean end) {
            events.add(e);
            if (end) ends++;
        }

        /**
         * The return value decides whether the update goes on; false leads to onUpdateAborted, as
         * the declined case shows.
         */
        public boolean onUpdateAvailable(Version installed, Version available) {
            add("available " + installed + " -> " + available, false);
            return confirm;
        }

        public void onUpdateFinished() { add("finished", true); }
        public void onUpdateAborted() { add("aborted", true); }
        public void onError(String msg) { add("error " + msg, true); }
        public void onUpToDate(Version installed) { add("upToDate " + installed, true); }
        public void onProgress(float percent) { add("progress " + percent, false); }

        /** Idles the main looper until n end callbacks came, then a little more. */
        List<String> await(int n) throws InterruptedException {
            // Deadline of 20 s. Each round sleeps 10 ms so worker threads progress, then advances
            // the main looper 10 ms so posted callbacks run. If n is never reached, the loop ends
            // and returns what came, and the caller's assertions fail.
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                synchronized (this) { if (ends >= n) break; }
                Thread.sleep(10);
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            // Twenty more rounds deliver callbacks still queued on the main looper before the list
            // is copied.
            for (int i = 0; i < 20; i++) { Thread.sleep(10); Shadows.shadowOf(Looper.getMainLooper()).idle(); }
            synchronized (this) {
                System.out.println("EVENTS " + events);
                // A copy, so callbacks arriving later cannot change the list the test asserts on.
                return new ArrayList<>(events);
            }
        }
    }

    @Test
    public void manifestDownloadAndVerifyWithoutTerminal() throws Exception {
        byte[] fw = firmware(3000);
        server = UpdateServer.start("3.0.0", fw, SIGNATURE);
        System.setProperty("airid.updateUrl", server.manifestUrl());

        // Version, length and signature come from the enclosure attributes the server wrote;
        // length matches the zip because the server writes the zip's size there.
        FirmwareUpdate update = Updater.fetchManifest();
        assertNotNull(update);
        assertEquals(new Version("3.0.0"), update.getVersion());
        assertEquals(server.zip().length, (int) update.getLength());
        assertEquals(SIGNATURE, update.signature);
        assertArrayEquals(server.zip(), Updater.downloadBinary(update, p -> { }));
        // The zip fails the signature check, so extractFirmware returns false and latestVersion
        // has nothing taken in.
        assertFalse(Updater.extractFirmware(server.zip(), SIGNATURE));
        assertEquals("", Updater.latestVersion(null).toString()); // no bundle was taken in

        // the zip is in the form OtaManifest reads (opened here, past the signature check)
        Map<String, byte[]> files = new HashMap<>();
        // Every entry is read into a name-to-bytes map, the form the OtaManifest constructor
        // takes.
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(server.zip()))) {
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) files.put(e.getName(), zis.readAllBytes());
        }
        OtaManifest m = new OtaManifest("firmware.xml", files);
        // firmware.xml supplies the version, and getData equals the bytes served as firmware.bin.
        assertEquals(new Version("3.0.0"), m.getVersion());
        assertArrayEquals(fw, m.getData());

        // download task without terminal: progress (scaled to 0.1), then the failed verification
        Recorder r = new Recorder(true);
        Updater.downloadFirmware(RuntimeEnvironment.getApplication(), null, update, r);
        // await(1) waits for the single error. The two last events show that the download
        // completed before verification failed.
        List<String> ev = r.await(1);
        assertEquals("error Download failed!", ev.get(ev.size() - 1));
        assertEquals("progress 0.1", ev.get(ev.size() - 2));

        // check task without terminal
        Recorder n = new Recorder(true);
        new Updater$UpdateCheckTask(null, n, RuntimeEnvironment.getApplication()).execute((Void) null);
        // With a null terminal, the check task reports exactly one error and nothing else.
        assertEquals(List.of("error Terminal was null"), n.await(1));

        // manifest no longer served: fetchManifest gives null
        server.close();
        server = null;
        // Once the server is closed, the fetch fails and fetchManifest returns null instead of
        // throwing.
        assertNull(Updater.fetchManifest());
    }

    @Test
    public void updateAgainstStandInReader() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInReader reader = StandInReader.install(NAME);
        // Discovery and connection happen inside StandInReader.run, as do all later direct calls
        // on the terminal. findTerminal's future is given 10 s and the connection 15 000 ms.
        AirIdCardTerminal terminal = StandInReader.run(() -> {
            AirIdCardTerminals terminals = (AirIdCardTerminals) TerminalFactory.getInstanceAirId(context).terminals();
            AirIdCardTerminal t = terminals.findTerminal(NAME, AirIdCardTerminalScanner.Mode.Discovery).get(10, TimeUnit.SECONDS);
            assertTrue(t.waitForConnection(15000));
            return t;
        });
        assertTrue(terminal.isUpdatable());
        // 2.1.0 is compared with the server's versions below: 3.0.0 is newer, so the update is
        // offered; 2.0.0 is older, so onUpToDate follows.
        assertEquals(new Version("2.1.0"), terminal.getFirmware());

        byte[] fw = firmware(3000);
        server = UpdateServer.start("3.0.0", fw, SIGNATURE);
        System.setProperty("airid.updateUrl", server.manifestUrl());

        // check -> available -> download progress -> verification fails: error, and no flash
        Recorder r = new Recorder(true);
        Updater.update(context, terminal, r);
        List<String> ev = r.await(1);
        assertEquals("available 2.1.0 -> 3.0.0", ev.get(0));
        assertEquals("progress 0.1", ev.get(ev.size() - 2));
        assertEquals("error Download failed!", ev.get(ev.size() - 1));

        // declined
        Recorder d = new Recorder(false);
        Updater.update(context, terminal, d);
        assertEquals(List.of("available 2.1.0 -> 3.0.0", "aborted"), d.await(1));

        // given binary and signature: "Firmware could not be verified", and no flash task runs
        Recorder b = new Recorder(true);
        // The overload taking binary and signature skips the manifest check, so no "available"
        // event precedes the error.
        Updater.update(context, terminal, server.zip(), SIGNATURE, b);
        assertEquals(List.of("error Firmware could not be verified"), b.await(1));

        // older firmware on the server: up to date
        server.close();
        server = UpdateServer.start("2.0.0", fw, SIGNATURE);
        // The new server listens on a newly chosen free port, so the property is set again with
        // its URL.
        System.setProperty("airid.updateUrl", server.manifestUrl());
        Recorder u = new Recorder(true);
        Updater.update(context, terminal, u);
        assertEquals(List.of("upToDate 2.1.0"), u.await(1));

        // the flash itself: transmitFirmware progress reaches 1.0 and the image lands in the flash
        List<Float> progress = new ArrayList<>();
        // transmitFirmware takes the raw firmware bytes, not the zip, so no signature check
        // applies. Each progress value is collected.
        assertTrue(StandInReader.run(() -> terminal.transmitFirmware(fw, progress::add)));
        assertEquals(1.0f, progress.get(progress.size() - 1), 0f);
        // The image is expected starting 4 bytes into the reader's flash.
        assertArrayEquals(fw, Arrays.copyOfRange(reader.flash(), 4, 4 + fw.length));
        StandInReader.run(() -> { terminal.release(); return null; });
    }
}
