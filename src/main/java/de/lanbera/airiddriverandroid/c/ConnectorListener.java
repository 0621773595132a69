/*
 * Callbacks through which ReaderConnector reports each stage of its connect loop; they run on the
 * loop's background thread, and onStopped gets true when the loop ended without a stop request.
 */
package de.lanbera.airiddriverandroid.c;

import de.lanbera.airiddriverandroid.AirIdTerminal;
import de.lanbera.airiddriverandroid.smartcardio.Card;

public interface ConnectorListener {
    void onStarted();

    void onLost(AirIdTerminal terminal);

    void onCardConnected(AirIdTerminal terminal, Card card);

    void onScanning(String terminalName);

    void onStopped(boolean completed);

    void onDisposed();

    void onFound(AirIdTerminal reader);

    void onError(String message);

    void onConnected(AirIdTerminal reader);

    void onCardRemoved(AirIdTerminal terminal);

    void onDisconnected(AirIdTerminal reader);
}
