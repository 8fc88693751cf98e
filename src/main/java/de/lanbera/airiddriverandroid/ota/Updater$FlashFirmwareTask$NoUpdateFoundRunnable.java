/*
 * Reports an error to the listener when no stored firmware bundle matches the terminal.
 */
package de.lanbera.airiddriverandroid.ota;

class Updater$FlashFirmwareTask$NoUpdateFoundRunnable implements Runnable {
    final Updater$FlashFirmwareTask task;

    Updater$FlashFirmwareTask$NoUpdateFoundRunnable(Updater$FlashFirmwareTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.onError("No update found");
    }
}
