/*
 * Abstract card terminal. Subclasses name it, connect using a protocol string, report whether a
 * card is present, and wait with a timeout for insertion or removal.
 */
package de.lanbera.airiddriverandroid.smartcardio;

public abstract class CardTerminal {
    protected CardTerminal() {
    }

    public abstract String getName();

    public abstract Card connect(String protocol) throws CardException;

    public abstract boolean isCardPresent() throws CardException;

    public abstract boolean waitForCardPresent(long timeout) throws CardException;

    public abstract boolean waitForCardAbsent(long timeout) throws CardException;
}
