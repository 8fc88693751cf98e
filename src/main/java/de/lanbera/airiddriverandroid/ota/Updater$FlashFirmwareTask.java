/*
 * Selects the best stored firmware bundle for a terminal and transmits it on a worker thread. Each
 * outcome is packaged as a Runnable that runs on the main thread once the work ends. Flash
 * progress fills the listener's range from 0.1 to 1.0, after the download's share.
 */
package de.lanbera.airiddriverandroid.ota;

import android.os.AsyncTask;

import de.lanbera.airiddriverandroid.AirIdCardTerminal;

class Updater$FlashFirmwareTask extends AsyncTask<Void, Float, Runnable> {
    final AirIdCardTerminal terminal;
    final UpdateStateListener listener;
    /**
     * When true, the listener is asked on the worker thread before transmitting, and a false
     * answer aborts.
     */
    final boolean confirmUpdate;

    Updater$FlashFirmwareTask(AirIdCardTerminal terminal, UpdateStateListener listener, boolean confirmUpdate) {
        this.terminal = terminal;
        this.listener = listener;
        this.confirmUpdate = confirmUpdate;
    }

    /**
     * Only an exact version match counts as already installed; any other version, higher or lower,
     * goes on to transmission. Any exception becomes an error outcome, including one from the
     * listener's prompt.
     */
    @Override
    protected Runnable doInBackground(Void... mainThreadHasNoUsedForThis) {
        try {
            OtaManifest latest = Updater.get(terminal);
            if (latest == null) {
                return new Updater$FlashFirmwareTask$NoUpdateFoundRunnable(this);
            } else if (latest.getVersion().equals(terminal.getFirmware())) {
                return new Updater$FlashFirmwareTask$AlreadyInstalledRunnable(this, latest);
            } else {
                if (confirmUpdate && !listener.onUpdateAvailable(terminal.getFirmware(), latest.getVersion())) {
                    return new Updater$FlashFirmwareTask$AbortFlashRunnable(this);
                }
                boolean result = terminal.transmitFirmware(latest.getData(), new Updater$FlashFirmwareTask$FlashProgressConsumer(this));
                if (result) {
                    return new Updater$FlashFirmwareTask$FlashFinishedRunnable(this);
                } else {
                    return new Updater$FlashFirmwareTask$TransmissionErrorRunnable(this);
                }
            }
        } catch (Exception e) {
            return new Updater$FlashFirmwareTask$FlashErrorRunnable(this, e);
        }
    }

    // lets the progress consumer reach the protected publishProgress
    void reportProgress(Float progress) {
        publishProgress(progress);
    }

    /**
     * Maps flash progress p to 0.1 + 0.9p; for example, p = 0.5 reports 0.55 and p = 1 reports
     * 1.0.
     */
    @Override
    protected void onProgressUpdate(Float... progress) {
        for (Float s : progress) {
            listener.onProgress(0.1f + s * 0.9f);
        }
    }

    /**
     * Runs the chosen outcome on the main thread, so every listener callback except the prompt
     * happens there.
     */
    @Override
    protected void onPostExecute(Runnable runnable) {
        runnable.run();
    }
}
