package de.lanbera.airiddriverandroid;

import android.util.Log;

import de.lanbera.airiddriverandroid.protocol.CommandBuilder;
import de.lanbera.airiddriverandroid.protocol.Response;
import de.lanbera.airiddriverandroid.protocol.ResponseStatus;
import de.lanbera.airiddriverandroid.smartcardio.ATR;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardChannel;
import de.lanbera.airiddriverandroid.smartcardio.CardException;

/**
 * This class implements the Card abstraction for the reader.
 */
class ReaderCard extends Card {
    private static final String TAG = ReaderCard.class.getSimpleName();
    private final AirIdTerminal reader;
    private final String protocol;
    private CardChannel channel;
    private ATR atr;
    private boolean disconnected;

    /**
     * constructs a Card and acquires its ATR
     *
     * @param reader the terminal the card is inserted into
     * @param protocol the protocol (T=0, T=1) the card and reader are using
     * @throws CardException if a issue during ATR acquisition arises
     */
    protected ReaderCard(AirIdTerminal reader, String protocol) throws CardException {
        // Construction issues a reset. An empty or failed response aborts with a CardException.
        this.reader = reader;
        this.protocol = protocol;
        this.atr = fetchAtr();
        if (atr == null) throw new CardException("Get ATR failed");
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    /**
     * returns the terminal the card is associated with
     */
    public AirIdTerminal getReader() {
        return reader;
    }

    /**
     * overrides Card::getATR()
     *
     * returns the ATR acquired during construction of the Card object (see constructor)
     * @return the ATR as determined during Card construction
     */
    @Override
    public ATR getATR() {
        return atr;
    }

    /**
     * overrides Card::getProtocol()
     *
     * returns the protocol (T=0, T=1) the card and reader are using
     * @return the protocol the card and reader are using
     */
    @Override
    public String getProtocol() {
        return protocol;
    }

    /**
     * overrides Card::getBasicChannel()
     *
     * returns the basic logical channel with the card. creates the channel only once
     * @return the basic logical channel
     * @throws IllegalStateException if the card has been disconnected
     */
    @Override
    public synchronized CardChannel getBasicChannel() throws IllegalStateException {
        checkConnected();
        if(channel == null) {
            channel = new ReaderCardChannel(this);
        }
        return channel;
    }

    /**
     * @throws IllegalStateException if the card has been disconnected
     */
    private void checkConnected() throws IllegalStateException {
        if (disconnected) {
            throw new IllegalStateException("Card disconnected");
        }
    }

    /**
     * overrides Card::openLogicalChannel()
     *
     * opens a new logic channel with the card (not supported, will throw an exception)
     *
     * @return the new logical channel
     * @throws CardException if the terminal has been released
     * @throws IllegalStateException if the card is disconnected
     * @throws UnsupportedOperationException if the card does not support the Operation
     */
    @Override
    public synchronized CardChannel openLogicalChannel() throws CardException, IllegalStateException, UnsupportedOperationException {
        checkConnected();
        if (reader.getConnection().isReleased()) throw new CardException("Terminal released");
        throw new UnsupportedOperationException("Logical channel not supported");
    }

    /**
     * overrides Card::beginExclusive()
     *
     * (not supported, will throw an exception)
     *
     * @throws IllegalStateException if the card is disconnected
     * @throws UnsupportedOperationException if the card does not support the Operation
     */
    @Override
    public synchronized void beginExclusive() throws CardException {
        checkConnected();
        throw new UnsupportedOperationException("Exclusive access not supported");
    }

    /**
     * overrides Card::endExclusive()
     *
     * (not supported, will throw an exception)
     *
     * @throws IllegalStateException if the card is disconnected
     * @throws UnsupportedOperationException if the card does not support the Operation
     */
    @Override
    public synchronized void endExclusive() throws CardException {
        checkConnected();
        throw new UnsupportedOperationException("Exclusive access not supported");
    }

    /**
     * overrides Card::transmitControlCommand()
     *
     * enables the user to send commands specific to the terminal (not supported, will throw an exception)
     *
     * @throws CardException if the terminal has been released
     * @throws UnsupportedOperationException if the card does not support the Operation
     */
    @Override
    public synchronized byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
        checkConnected();
        if (reader.getConnection().isReleased()) throw new CardException("Terminal released");
        throw new UnsupportedOperationException("Transmit control command not supported");
    }

    /**
     * overrides Card::disconnect()
     *
     * With reset the ATR is acquired again, otherwise the card is shut down and marked disconnected.
     */
    @Override
    public synchronized void disconnect(boolean reset) throws CardException {
        // Repeated calls do nothing. A reset keeps the card connected but replaces the ATR and
        // closes the current channel; a failed reset throws and keeps the ATR.
        if (disconnected) return;
        if (reset) {
            ATR atr = fetchAtr();
            if (atr == null) throw new CardException("Get ATR failed");
            this.atr = atr;
        } else {
            // The shutdown result is ignored, so the card is marked disconnected even if the
            // shutdown command failed.
            shutdownCard();
            reader.cardDisconnected(this, false);
            disconnected = true;
        }
    }

    /**
     * Sets only the flag. It sends nothing and does not notify the reader.
     */
    synchronized void markDisconnected() {
        disconnected = true;
    }

    /**
     * Returns null rather than throwing on failure. On success, any existing channel is closed, so
     * callers must call getBasicChannel again.
     */
    private ATR fetchAtr() throws CardException {
        Response response = reader.getConnection().transmit(ReaderCommand.Reset, new byte[0]);
        if (response == null) {
            Log.e(TAG, "Get ATR failed");
            return null;
        }
        if (response.status != ResponseStatus.Success) {
            Log.e(TAG, "Get ATR failed with status " + response.status);
            return null;
        }
        if (response.data == null || response.data.length == 0) {
            Log.e(TAG, "Empty ATR");
            return null;
        }

        if(channel != null) {
            channel.close();
            channel = null;
        }
        return new ATR(response.data);
    }

    private boolean shutdownCard() throws CardException {
        CommandBuilder command = ReaderCommand.Shutdown.buildCommand(new byte[0]);
        Response response = reader.getConnection().transmit(command);
        if (response == null) {
            Log.e(TAG, "Shutdown card failed");
            return false;
        }
        if (response.status != ResponseStatus.Success) {
            Log.e(TAG, "Shutdown card failed with status " + response.status);
            return false;
        }

        // The channel is closed only after a successful shutdown.
        if(channel != null) {
            channel.close();
            channel = null;
        }
        return true;
    }

}
