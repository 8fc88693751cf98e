/*
 * Passes the message of an exception raised during the update check to the listener's error
 * callback.
 */
package de.lanbera.airiddriverandroid.ota;

class Updater$UpdateCheckTask$CheckErrorRunnable implements Runnable {
    final Exception exception;
    final Updater$UpdateCheckTask task;

    Updater$UpdateCheckTask$CheckErrorRunnable(Updater$UpdateCheckTask task, Exception e) {
        this.task = task;
        exception = e;
    }

    @Override
    public void run() {
        task.listener.onError(exception.getMessage());
    }
}
