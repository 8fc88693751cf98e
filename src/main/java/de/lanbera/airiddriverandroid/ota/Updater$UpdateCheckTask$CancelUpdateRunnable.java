/*
 * Reports an abort when the user declines an update offered because of the remote feed's newer
 * version.
 */
package de.lanbera.airiddriverandroid.ota;

class Updater$UpdateCheckTask$CancelUpdateRunnable implements Runnable {
    final Updater$UpdateCheckTask task;

    Updater$UpdateCheckTask$CancelUpdateRunnable(Updater$UpdateCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.onUpdateAborted();
    }
}
