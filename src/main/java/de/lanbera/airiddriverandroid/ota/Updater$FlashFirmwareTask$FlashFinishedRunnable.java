/*
 * Signals the listener, on the main thread, that the firmware transmission to the terminal
 * completed successfully.
 */
package de.lanbera.airiddriverandroid.ota;

class Updater$FlashFirmwareTask$FlashFinishedRunnable implements Runnable {
    final Updater$FlashFirmwareTask task;

    Updater$FlashFirmwareTask$FlashFinishedRunnable(Updater$FlashFirmwareTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.onUpdateFinished();
    }
}
