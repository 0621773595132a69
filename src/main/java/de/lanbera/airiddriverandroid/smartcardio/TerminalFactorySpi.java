package de.lanbera.airiddriverandroid.smartcardio;

/**
 * What a provider implements to serve a TerminalFactory.
 */
public abstract class TerminalFactorySpi {
    protected TerminalFactorySpi() {
    }

    /**
     * TerminalFactory.terminals calls this each time and keeps no result of its own.
     */
    protected abstract CardTerminals getTerminals();
}
