/*
 * Flashes from the stored bundles after confirmation, skipping a second prompt because
 * confirmUpdate is false.
 */
package de.lanbera.airiddriverandroid.ota;

class Updater$UpdateCheckTask$RetryUpdateRunnable implements Runnable {
    final Updater$UpdateCheckTask task;

    Updater$UpdateCheckTask$RetryUpdateRunnable(Updater$UpdateCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Updater.flashFirmware(task.terminal, task.listener, false);
    }
}
