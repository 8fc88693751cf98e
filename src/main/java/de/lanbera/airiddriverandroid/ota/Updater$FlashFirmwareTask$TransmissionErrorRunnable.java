/*
 * Reports an error to the listener when the terminal's firmware transmission returns false rather
 * than throwing.
 */
package de.lanbera.airiddriverandroid.ota;

class Updater$FlashFirmwareTask$TransmissionErrorRunnable implements Runnable {
    final Updater$FlashFirmwareTask task;

    Updater$FlashFirmwareTask$TransmissionErrorRunnable(Updater$FlashFirmwareTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.onError("Error during transmission");
    }
}
