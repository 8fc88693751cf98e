/*
 * Reports an error to the listener when the update check was started without a terminal.
 */
package de.lanbera.airiddriverandroid.ota;

class Updater$UpdateCheckTask$NullTerminalRunnable implements Runnable {
    final Updater$UpdateCheckTask task;

    Updater$UpdateCheckTask$NullTerminalRunnable(Updater$UpdateCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.onError("Terminal was null");
    }
}
