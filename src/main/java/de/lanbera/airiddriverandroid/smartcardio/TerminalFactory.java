/*
 * Entry point to the card terminals. getInstanceAirId builds the factory from an AirIdProvider and
 * AirIdTerminalFactory once for the application, so every caller shares the same
 * AirIdCardTerminals.
 */
package de.lanbera.airiddriverandroid.smartcardio;

import android.content.Context;

import de.lanbera.airiddriverandroid.AirIdProvider;
import de.lanbera.airiddriverandroid.AirIdTerminalFactory;

public final class TerminalFactory {
    private static TerminalFactory airIdInstance;

    private final TerminalFactorySpi spi;
    private final Context context;

    private TerminalFactory(TerminalFactorySpi spi, Context context) {
        this.spi = spi;
        this.context = context;
    }

    public static synchronized TerminalFactory getInstanceAirId(Context context) {
        Context application = context.getApplicationContext();
        if (airIdInstance == null || airIdInstance.context != application) {
            airIdInstance = new TerminalFactory(new AirIdTerminalFactory(new AirIdProvider(application)), application);
        }
        return airIdInstance;
    }

    public CardTerminals terminals() {
        return spi.getTerminals();
    }
}
