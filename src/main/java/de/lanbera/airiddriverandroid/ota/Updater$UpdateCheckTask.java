/*
 * Decides on a worker thread whether a terminal needs new firmware by comparing its version with
 * the remote feed and with the newest stored bundle. The next step comes back as a Runnable that
 * runs on the main thread. That step may download, flash, abort, report up to date or report an
 * error.
 */
package de.lanbera.airiddriverandroid.ota;

import android.content.Context;
import android.os.AsyncTask;

import de.lanbera.airiddriverandroid.AirIdCardTerminal;

class Updater$UpdateCheckTask extends AsyncTask<Void, Void, Runnable> {
    final AirIdCardTerminal terminal;
    final UpdateStateListener listener;
    final Context context;

    Updater$UpdateCheckTask(AirIdCardTerminal terminal, UpdateStateListener listener, Context context) {
        this.terminal = terminal;
        this.listener = listener;
        this.context = context;
    }

    /**
     * The feed is fetched before the null-terminal check, and a failed fetch yields null rather
     * than throwing. The listener's prompt is called here, on the worker thread.
     */
    @Override
    protected Runnable doInBackground(Void... mainThreadHasNoUsedForThis) {
        try {
            FirmwareUpdate xmlFirmwareUpdate = Updater.fetchManifest();
            if (terminal == null) {
                return new Updater$UpdateCheckTask$NullTerminalRunnable(this);
            }
            Version latestEmbeddedVersion = Updater.latestVersion(context);
            // Without a feed, the stored bundles are the only source; if none beats the terminal,
            // control falls through to up to date.
            if (xmlFirmwareUpdate == null) {
                if (latestEmbeddedVersion.isLaterThan(terminal.getFirmware())) {
                    boolean installConfirmed = listener.onUpdateAvailable(terminal.getFirmware(), latestEmbeddedVersion);
                    if (installConfirmed) {
                        return new Updater$UpdateCheckTask$RetryUpdateRunnable(this);
                    } else {
                        return new Updater$UpdateCheckTask$AbortUpdateRunnable(this);
                    }
                }
            } else if (xmlFirmwareUpdate.getVersion().isLaterThan(terminal.getFirmware())) {
                boolean installConfirmed = listener.onUpdateAvailable(terminal.getFirmware(), xmlFirmwareUpdate.getVersion());
                if (installConfirmed) {
                    // Downloads only when the remote version beats the stored ones. For example,
                    // with terminal 1.2 and stored 1.3, a remote 1.4 is downloaded, while a remote
                    // 1.3 is flashed from the stored bundles.
                    if (xmlFirmwareUpdate.getVersion().isLaterThan(latestEmbeddedVersion)) {
                        return new Updater$UpdateCheckTask$DownloadAndFlashRunnable(this, xmlFirmwareUpdate);
                    } else {
                        return new Updater$UpdateCheckTask$UpdateFlashRunnable(this);
                    }
                } else {
                    return new Updater$UpdateCheckTask$CancelUpdateRunnable(this);
                }
            }
            return new Updater$UpdateCheckTask$UpToDateRunnable(this);
        } catch (Exception e) {
            return new Updater$UpdateCheckTask$CheckErrorRunnable(this, e);
        }
    }

    @Override
    protected void onPostExecute(Runnable runnable) {
        runnable.run();
    }
}
