/*
 * Abstract logical channel to a card. Subclasses send command APDUs as objects or byte buffers,
 * report their card and channel number, and close.
 */
package de.lanbera.airiddriverandroid.smartcardio;

import java.nio.ByteBuffer;

public abstract class CardChannel {
    protected CardChannel() {
    }

    public abstract Card getCard();

    public abstract int getChannelNumber();

    public abstract ResponseAPDU transmit(CommandAPDU apdu) throws CardException;

    public abstract int transmit(ByteBuffer command, ByteBuffer response) throws CardException;

    public abstract void close() throws CardException;

}
