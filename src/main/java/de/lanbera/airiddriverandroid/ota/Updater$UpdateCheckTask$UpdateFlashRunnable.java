/*
 * Flashes from the stored bundles without prompting again when they hold a version at least as new
 * as the remote one.
 */
package de.lanbera.airiddriverandroid.ota;

class Updater$UpdateCheckTask$UpdateFlashRunnable implements Runnable {
    final Updater$UpdateCheckTask task;

    Updater$UpdateCheckTask$UpdateFlashRunnable(Updater$UpdateCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Updater.flashFirmware(task.terminal, task.listener, false);
    }
}
