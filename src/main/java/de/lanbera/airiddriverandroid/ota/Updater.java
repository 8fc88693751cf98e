/*
 * Entry point for over-the-air firmware updates of a terminal. A check task reads a remote feed
 * and compares versions, a download task fetches a signed archive, and extractFirmware verifies
 * and unpacks it into the static bundle list. The flash task then reads that list through get and
 * latestVersion to pick what to transmit. Each task hands off to the next from its main-thread
 * completion step, and the bundle list is the only state they share.
 */
package de.lanbera.airiddriverandroid.ota;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import com.kobaken0029.ed25519.Ed25519;

import de.lanbera.airiddriverandroid.AirIdCardTerminal;
import de.lanbera.airiddriverandroid.DeviceDescriptor;
import de.lanbera.airiddriverandroid.logger.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Updater {
    /**
     * Public key passed to Ed25519.Verify for every archive signature check in extractFirmware.
     */
    private static final String VERIFY_KEY = "GQ2s7Gv/v4eGCAiCuHX+P0VChCz7oPvnf7r46yJsHEQ=";
    /**
     * Default feed address; the system property airid.updateUrl overrides it in fetchManifest.
     */
    private static final String REMOTE_UPDATE_URL = "https://update.vendor.example/firmware/device-firmware.xml";

    /**
     * Holds the manifests from the last archive that was verified and unpacked. It is static, so
     * every terminal and task shares it, and it stays empty until extractFirmware first succeeds.
     */
    private static final List<OtaManifest> firmwareBundles = new ArrayList<>();

    /**
     * Runs the full check, download and flash sequence asynchronously, while terminals that are
     * not updatable get an immediate error instead. The terminal must be non-null here, since
     * isUpdatable is called on it.
     */
    public static void update(Context context, AirIdCardTerminal terminal, @NonNull UpdateStateListener listener) {
        if (terminal.isUpdatable()) {
            new Updater$UpdateCheckTask(terminal, listener, context).execute((Void) null);
        } else {
            listener.onError("The device can not be updated over the air. Use USB to update the device!");
        }
    }

    /**
     * Installs a caller-supplied archive: the worker thread verifies bin against signature and
     * unpacks it, then flashing runs with confirmUpdate true so the listener is asked before
     * transmission. Any exception during extraction is reported as failed verification.
     */
    public static void update(Context context, AirIdCardTerminal terminal, byte[] bin, String signature, @NonNull UpdateStateListener listener) {
        if (terminal.isUpdatable()) {
            AsyncTask<Void, Float, Boolean> updateTask = new AsyncTask<Void, Float, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... mainThreadHasNoUsageForThis) {
                    try {
                        return extractFirmware(bin, signature);
                    } catch (Exception e) {
                        return false;
                    }
                }

                @Override
                protected void onProgressUpdate(Float... progress) {
                    for (Float s : progress) {
                        listener.onProgress(s * 0.1f);
                    }
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (!result) {
                        listener.onError("Firmware could not be verified");
                    } else if (terminal != null) {
                        flashFirmware(terminal, listener, true);
                    } else {
                        listener.onUpdateFinished();
                    }
                }
            };
            updateTask.execute((Void) null);
        } else {
            listener.onError("The device can not be updated over the air. Use USB to update the device!");
        }
    }

    /**
     * With confirmUpdate true the listener is prompted before transmission; the check and download
     * paths pass false because the check task has already prompted.
     */
    static void flashFirmware(AirIdCardTerminal terminal, UpdateStateListener listener, boolean confirmUpdate) {
        new Updater$FlashFirmwareTask(terminal, listener, confirmUpdate).execute((Void) null);
    }

    /**
     * Starts the download task for the feed entry; with a null terminal it reports completion
     * after unpacking instead of flashing.
     */
    static void downloadFirmware(Context context, AirIdCardTerminal terminal, FirmwareUpdate firmwareUpdate, @NonNull UpdateStateListener listener) {
        new Updater$DownloadFirmwareTask(listener, terminal).execute(firmwareUpdate);
    }

    /**
     * Returns null after logging any failure, including network errors, non-200 responses and XML
     * errors, and callers treat null as no remote feed. Try-with-resources closes the stream.
     */
    static FirmwareUpdate fetchManifest() {
        FirmwareUpdate xmlFirmwareUpdate = null;
        try (InputStream in = openStream(System.getProperty("airid.updateUrl", REMOTE_UPDATE_URL))) {
            xmlFirmwareUpdate = FirmwareUpdate.parse(in);
        } catch (Exception e) {
            LogUtil.logger.info(Updater.class.getSimpleName(), "getInfo", null, "", "Error: " + e.getMessage());
        }
        return xmlFirmwareUpdate;
    }

    /**
     * Any status other than 200 throws with the code in its message, so for example a 404 fails
     * the fetch.
     */
    private static InputStream openStream(String urlstring) throws Exception {
        URL url = new URL(urlstring);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.connect();
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return conn.getInputStream();
        }
        throw new Exception("Unexpected HTTP response: " + conn.getResponseCode());
    }

    /**
     * Copies the stream in 10000-byte chunks and, after each chunk, reports bytes so far divided
     * by the feed's declared length; for example, 5000 of 20000 bytes reports 0.25. Any failure is
     * logged and yields null, which the download task treats as failure.
     */
    static byte[] downloadBinary(FirmwareUpdate update, Consumer<Float> progressConsumer) {
        try (InputStream in = openStream(update.getUrl())) {
            byte[] b = new byte[10000];
            int len;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            while ((len = in.read(b)) != -1) {
                output.write(b, 0, len);
                progressConsumer.accept((float) output.size() / update.getLength());
            }
            return output.toByteArray();
        } catch (Exception e) {
            LogUtil.logger.debugDevice(Updater.class.getSimpleName(), "getBinary", null, e.getMessage());
            return null;
        }
    }

    /**
     * Returns the bundle that matches the terminal's descriptor for "ble" and ranks highest by
     * OtaManifest.compareTo, or null if none matches. On a tie the first one seen is kept and the
     * pair is logged as ambiguous.
     */
    public static OtaManifest get(final AirIdCardTerminal terminal) {
        DeviceDescriptor descriptor = terminal.getDescriptor();
        Version deviceFirmwareVersion = new Version(descriptor.getFirmware());

        OtaManifest latest = null;

        for (OtaManifest b : firmwareBundles) {
            LogUtil.logger.info(Updater.class.getSimpleName(), "get", null, "", "Checking Firmware: " + b.getFileName());
            if (!b.matches(descriptor, "ble")) {
                LogUtil.logger.info(Updater.class.getSimpleName(), "get", null, "", "Not Matched Firmware: " + b.getFileName());
                continue;
            }

            LogUtil.logger.info(Updater.class.getSimpleName(), "get", null, "", "Matched Firmware: " + b.getFileName());
            if (latest == null || b.compareTo(latest) > 0) {
                latest = b;
            } else if (b.compareTo(latest) == 0) {
                LogUtil.logger.error(Updater.class.getSimpleName(), "get", null, "", String.format("Ambigous Firmware files: %s and %s", b.getFileName(), latest.getFileName()));
            }
        }
        if (latest != null) {
            LogUtil.logger.info(Updater.class.getSimpleName(), "get", null, "", "Firmware selected: " + latest.getFileName() + " (" + latest.getVersion() + ")");
        }
        return latest;
    }

    /**
     * Starts from an empty version, which any version with at least one number beats, so an empty
     * list returns that empty version. For example, bundles 1.3 and 1.10 yield 1.10, since parts
     * compare as numbers.
     */
    static Version latestVersion(Context context) {
        Version latest = new Version();
        for (OtaManifest m : firmwareBundles) {
            if (m.getVersion().isLaterThan(latest)) latest = m.getVersion();
        }
        return latest;
    }

    /**
     * Checks the signature over the whole archive before any unzipping. If the check fails or data
     * is null, it returns false and leaves the existing bundles untouched.
     */
    static boolean extractFirmware(byte[] data, String signature) {
        if (data == null || !Ed25519.Verify(signature, data, VERIFY_KEY)) {
            LogUtil.logger.error(Updater.class.getSimpleName(), "saveFirmware", null, "", "Verification failed");
            return false;
        }

        Map<String, byte[]> files = new HashMap<>();
        try {
            try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data))) {
                ZipEntry zipEntry;
                while ((zipEntry = zis.getNextEntry()) != null) {
                    if (zipEntry.isDirectory()) continue;
                    // Keeps only manifests (.xml) and images (.bin, .obin); every other entry is
                    // skipped.
                    if (!zipEntry.getName().endsWith(".xml") && !(zipEntry.getName().endsWith(".bin") || zipEntry.getName().endsWith(".obin"))) {
                        continue;
                    }
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[10000];
                    int len;
                    while ((len = zis.read(buffer)) != -1) {
                        output.write(buffer, 0, len);
                    }
                    // Entries are keyed by base name with folders dropped, so two entries with the
                    // same name in different folders leave only the later one.
                    files.put(new File(zipEntry.getName()).getName(), output.toByteArray());
                    output.close();
                }
            }
        } catch (Exception e) {
            LogUtil.logger.info(Updater.class.getSimpleName(), "saveFirmware", null, "", "Error during extraction: " + e.getMessage());
            return false;
        }
        LogUtil.logger.info(Updater.class.getSimpleName(), "saveFirmware", null, "", "extracted " + files.size() + " files");

        // The list is cleared only after the whole archive has unpacked, so an extraction error
        // keeps the previous bundles.
        firmwareBundles.clear();
        for (String s : files.keySet()) {
            if (!s.endsWith(".xml")) continue;
            try {
                // Each manifest is built against the full file map. One that fails to build is
                // logged and skipped, and the method still returns true even if none were built.
                OtaManifest b = new OtaManifest(s, files);
                firmwareBundles.add(b);
            } catch (Exception e) {
                LogUtil.logger.info(Updater.class.getSimpleName(), "saveFirmware", null, "", "error: " + e.getMessage());
            }
        }
        return true;
    }
}
