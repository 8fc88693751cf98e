/*
 * Starts downloading the remote firmware archive for the given feed entry; the download task then
 * verifies, unpacks and flashes it.
 */
package de.lanbera.airiddriverandroid.ota;

class Updater$UpdateCheckTask$DownloadAndFlashRunnable implements Runnable {
    final FirmwareUpdate update;
    final Updater$UpdateCheckTask task;

    Updater$UpdateCheckTask$DownloadAndFlashRunnable(Updater$UpdateCheckTask task, FirmwareUpdate update) {
        this.task = task;
        this.update = update;
    }

    @Override
    public void run() {
        Updater.downloadFirmware(task.context, task.terminal, update, task.listener);
    }
}
