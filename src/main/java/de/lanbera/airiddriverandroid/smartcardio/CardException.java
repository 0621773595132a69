/*
 * Checked exception thrown by the card abstractions, carrying a message, a cause or both.
 */
package de.lanbera.airiddriverandroid.smartcardio;

public class CardException extends Exception {

    public CardException(String msg) {
        super(msg);
    }

    public CardException(Throwable cause) {
        super(cause);
    }
    
    public CardException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
