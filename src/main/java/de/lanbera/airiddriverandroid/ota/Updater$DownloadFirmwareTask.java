/*
 * Downloads a firmware archive on a worker thread and has it verified and unpacked into the shared
 * bundle list. Then, on the main thread, it either starts flashing the terminal or reports
 * completion. Download progress fills the first tenth of the listener's overall progress range.
 */
package de.lanbera.airiddriverandroid.ota;

import android.os.AsyncTask;

import de.lanbera.airiddriverandroid.AirIdCardTerminal;
import de.lanbera.airiddriverandroid.logger.LogUtil;

class Updater$DownloadFirmwareTask extends AsyncTask<FirmwareUpdate, Float, Boolean> {
    final UpdateStateListener listener;
    final AirIdCardTerminal terminal;

    Updater$DownloadFirmwareTask(UpdateStateListener listener, AirIdCardTerminal terminal) {
        this.listener = listener;
        this.terminal = terminal;
    }

    /**
     * Only the first update argument is used. A null download or a failed verification both yield
     * false, and any exception is logged and also yields false.
     */
    @Override
    protected Boolean doInBackground(FirmwareUpdate... firmwareUpdates) {
        try {
            byte[] data = Updater.downloadBinary(firmwareUpdates[0], new Updater$DownloadFirmwareTask$DownloadProgressConsumer(this));
            if (data != null) {
                return Updater.extractFirmware(data, firmwareUpdates[0].signature);
            }
            return false;
        } catch (Exception e) {
            LogUtil.logger.info(Updater.class.getSimpleName(), "download_update", null, "", "Error: " + e.getMessage());
            return false;
        }
    }

    // lets the progress consumer reach the protected publishProgress
    void reportProgress(Float progress) {
        publishProgress(progress);
    }

    /**
     * Scales download progress into 0 to 0.1, leaving the rest for flashing; for example, half
     * downloaded (0.5) reports 0.05.
     */
    @Override
    protected void onProgressUpdate(Float... progress) {
        for (Float s : progress) {
            listener.onProgress(s * 0.1f);
        }
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (!success) {
            listener.onError("Download failed!");
        } else if (terminal != null) {
            // Passes confirmUpdate false, so the flash task transmits without calling
            // onUpdateAvailable again.
            Updater.flashFirmware(terminal, listener, false);
        } else {
            listener.onUpdateFinished();
        }
    }
}
