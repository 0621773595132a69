package de.lanbera.airiddriverandroid.smartcardio;

import android.content.Context;

import de.lanbera.airiddriverandroid.AirIdProvider;
import de.lanbera.airiddriverandroid.AirIdTerminalFactorySpi;

/**
 * Entry point to the terminals of a provider; getInstanceAirId serves the AirID readers.
 */
public final class TerminalFactory {
    private final TerminalFactorySpi spi;

    /**
     * The constructor is private, so instances come only from getInstanceAirId.
     */
    private TerminalFactory(TerminalFactorySpi spi) {
        this.spi = spi;
    }

    public static TerminalFactory getInstanceAirId(Context context) {
        // Each call builds a new AirIdProvider and AirIdTerminalFactorySpi around the given
        // context.
        return new TerminalFactory(new AirIdTerminalFactorySpi(new AirIdProvider(context)));
    }

    public CardTerminals terminals() {
        return spi.getTerminals();
    }
}
