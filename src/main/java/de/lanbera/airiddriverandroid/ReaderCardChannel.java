package de.lanbera.airiddriverandroid;

import de.lanbera.airiddriverandroid.protocol.CommandBuilder;
import de.lanbera.airiddriverandroid.protocol.Response;
import de.lanbera.airiddriverandroid.protocol.ResponseStatus;
import de.lanbera.airiddriverandroid.c.ByteArrays;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardChannel;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.CardNotPresentException;
import de.lanbera.airiddriverandroid.smartcardio.CommandAPDU;
import de.lanbera.airiddriverandroid.smartcardio.ResponseAPDU;

import java.nio.ByteBuffer;

/**
 * This class implements the CardChannel abstraction for the reader.
 */
class ReaderCardChannel extends CardChannel {
    private final ReaderCard card;
    private boolean closed;

    /**
     * Constructs a new card channel.
     *
     * @param card the card the channel belongs to
     */
    protected ReaderCardChannel(ReaderCard card) {
        this.card = card;
    }

    /**
     * Returns the card this logical channel belongs to.
     *
     * @return the card this logical channel belongs to
     */
    @Override
    public Card getCard() {
        return card;
    }

    /**
     * Returns the channel number, always 0 (the basic channel).
     * @return the channel number
     */
    @Override
    public int getChannelNumber() {
        return 0;
    }

    /**
     * Transmits a command APDU through this logical channel.
     *
     * @param command the command APDU to send
     *
     * @return the response APDU
     *
     * @throws CardException If there is an error while communicating with the smart card or if
     * the command could not be transmitted to the card terminal for any reason.
     * @throws IllegalStateException if this channel has been closed or the card disconnected.
     */
    @Override
    public synchronized ResponseAPDU transmit(CommandAPDU command) throws CardException {
        // The checks run in order: channel closed, card disconnected, terminal released.
        if (closed) throw new IllegalStateException("Channel closed");
        if (card.isDisconnected()) throw new IllegalStateException("Card disconnected");
        if (card.getReader().getConnection().isReleased()) throw new CardException("Terminal released");
        Response response = card.getReader().getConnection().transmit(ReaderCommand.APDU, command.getBytes());
        // A null response is reported as CardNotPresentException only when the connection says no
        // card is present.
        if (response == null) {
            if (!card.getReader().getConnection().isCardPresent()) {
                throw new CardNotPresentException("No card");
            }
            throw new CardException("Transmit APDU failed");
        }
        if (response.status != ResponseStatus.Success) {
            throw new CardException("Transmit APDU failed with status " + response.status);
        }
        return new ResponseAPDU(response.data);
    }

    /**
     * Transmits a command APDU through this logical channel.
     *
     * @param command a ByteBuffer containing the command APDU to send. All remaining bytes
     *                in the buffer will be sent. Must not be the same buffer as response.
     * @param response a ByteBuffer to receive the response APDU.
     *                 Must have space for the complete response APDU from the card.
     *
     * @return the number of bytes in the response APDU
     *
     * @throws CardException If there is an error while communicating with the smart card or if
     * the command could not be transmitted to the card terminal for any reason.
     * @throws IllegalStateException if this channel has been closed or the card disconnected.
     * @throws IllegalArgumentException if both buffers are the same object or the response
     * buffer has too little space.
     */
    @Override
    public synchronized int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
        if (closed) throw new IllegalStateException("Channel closed");
        if (card.isDisconnected()) throw new IllegalStateException("Card disconnected");
        if (card.getReader().getConnection().isReleased()) throw new CardException("Terminal released");
        if (command == response) throw new IllegalArgumentException("Command and response can not be same object");
        // Consumes the remaining bytes of command even if the transmit fails later.
        CommandBuilder builder = ReaderCommand.APDU.buildCommand(ByteArrays.readRemaining(command));
        Response res = card.getReader().getConnection().transmit(builder);
        if (res == null) {
            if (!card.getReader().getConnection().isCardPresent()) {
                throw new CardNotPresentException("No card");
            }
            throw new CardException("Transmit APDU failed");
        }
        if (res.status != ResponseStatus.Success) {
            throw new CardException("Transmit APDU failed with status " + res.status);
        }
        // The space check happens after the APDU has already been sent. On failure the response
        // buffer is left untouched, but the command has already been executed.
        if (response.remaining() < res.data.length)
            throw new IllegalArgumentException("Insufficient space (" + response.remaining()
                    + " bytes) to receive the response APDU (" + res.data.length + " bytes)");
        response.put(res.data, 0, res.data.length);
        return res.data.length;
    }

    /**
     * Closes this channel. Once it has been closed, further transmit attempts
     * result in IllegalStateExceptions being thrown.
     */
    @Override
    public synchronized void close() throws CardException {
        // Only sets the flag. Nothing is sent to the card, and calling it again has no further
        // effect.
        closed = true;
    }

}
