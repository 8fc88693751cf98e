/*
 * Tells the listener, on the main thread, that the terminal already runs the selected bundle's
 * firmware, and passes that bundle's version.
 */
package de.lanbera.airiddriverandroid.ota;

class Updater$FlashFirmwareTask$AlreadyInstalledRunnable implements Runnable {
    final OtaManifest manifest;
    final Updater$FlashFirmwareTask task;

    Updater$FlashFirmwareTask$AlreadyInstalledRunnable(Updater$FlashFirmwareTask task, OtaManifest manifest) {
        this.task = task;
        this.manifest = manifest;
    }

    @Override
    public void run() {
        task.listener.onUpToDate(manifest.getVersion());
    }
}
