/*
 * Passes transmission progress fractions from the terminal back to the flash task, which publishes
 * them for main-thread delivery.
 */
package de.lanbera.airiddriverandroid.ota;

import androidx.core.util.Consumer;

class Updater$FlashFirmwareTask$FlashProgressConsumer implements Consumer<Float> {
    final Updater$FlashFirmwareTask task;

    Updater$FlashFirmwareTask$FlashProgressConsumer(Updater$FlashFirmwareTask task) {
        this.task = task;
    }

    @Override
    public void accept(Float progress) {
        task.reportProgress(progress);
    }
}
