/*
 * Delivers the message of an exception thrown during flashing to the listener's error callback
 * when run on the main thread.
 */
package de.lanbera.airiddriverandroid.ota;

class Updater$FlashFirmwareTask$FlashErrorRunnable implements Runnable {
    final Updater$FlashFirmwareTask task;
    final Exception exception;

    Updater$FlashFirmwareTask$FlashErrorRunnable(Updater$FlashFirmwareTask task, Exception e) {
        this.task = task;
        exception = e;
    }

    @Override
    public void run() {
        task.listener.onError(exception.getMessage());
    }
}
