/*
 * Forwards download progress fractions from the byte-copy loop to the owning download task, which
 * publishes them to the main thread.
 */
package de.lanbera.airiddriverandroid.ota;

import androidx.core.util.Consumer;

class Updater$DownloadFirmwareTask$DownloadProgressConsumer implements Consumer<Float> {
    final Updater$DownloadFirmwareTask task;

    Updater$DownloadFirmwareTask$DownloadProgressConsumer(Updater$DownloadFirmwareTask task) {
        this.task = task;
    }

    @Override
    public void accept(Float progress) {
        task.reportProgress(progress);
    }
}
