package de.lanbera.airiddriverandroid.smartcardio;

/**
 * A card in a terminal; it hands out its ATR and a basic channel for APDUs.
 */
public abstract class Card {
    protected Card() {
    }

    public abstract ATR getATR();

    public abstract String getProtocol();

    public abstract CardChannel getBasicChannel();

    /**
     * Unlike getBasicChannel, opening a logical channel can fail with a CardException.
     */
    public abstract CardChannel openLogicalChannel() throws CardException;

    public abstract void beginExclusive() throws CardException;

    public abstract void endExclusive() throws CardException;

    public abstract byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException;

    public abstract void disconnect(boolean reset) throws CardException;
}
