/*
 * Reports the terminal's current firmware version to the listener as up to date.
 */
package de.lanbera.airiddriverandroid.ota;

class Updater$UpdateCheckTask$UpToDateRunnable implements Runnable {
    final Updater$UpdateCheckTask task;

    Updater$UpdateCheckTask$UpToDateRunnable(Updater$UpdateCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.onUpToDate(task.terminal.getFirmware());
    }
}
