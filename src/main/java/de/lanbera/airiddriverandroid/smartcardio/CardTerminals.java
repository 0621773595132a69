/*
 * Lists the terminals a factory knows of and waits for their set to change; State offers only ALL.
 */
package de.lanbera.airiddriverandroid.smartcardio;

import java.util.List;

/**
 * The terminals a factory knows of.
 */
public abstract class CardTerminals {
    public enum State {
        ALL
    }

    protected CardTerminals() {
    }

    public abstract List<CardTerminal> list(State state) throws CardException;

    public abstract boolean waitForChange(long timeout) throws CardException;
}
