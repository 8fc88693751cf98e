/*
 * Reports on the main thread that flashing was declined at the update-available prompt, through
 * the listener's abort callback.
 */
package de.lanbera.airiddriverandroid.ota;

class Updater$FlashFirmwareTask$AbortFlashRunnable implements Runnable {
    final Updater$FlashFirmwareTask task;

    Updater$FlashFirmwareTask$AbortFlashRunnable(Updater$FlashFirmwareTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.onUpdateAborted();
    }
}
