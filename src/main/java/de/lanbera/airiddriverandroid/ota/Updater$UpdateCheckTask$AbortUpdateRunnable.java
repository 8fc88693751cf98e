/*
 * Reports an abort when the user declines an update offered from the stored bundles because no
 * remote feed was read.
 */
package de.lanbera.airiddriverandroid.ota;

class Updater$UpdateCheckTask$AbortUpdateRunnable implements Runnable {
    final Updater$UpdateCheckTask task;

    Updater$UpdateCheckTask$AbortUpdateRunnable(Updater$UpdateCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.onUpdateAborted();
    }
}
