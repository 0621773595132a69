/*
 * CardException subtype for when no card is present, with the same three constructor forms as its
 * parent.
 */
package de.lanbera.airiddriverandroid.smartcardio;

public class CardNotPresentException extends CardException {

    public CardNotPresentException(String msg) {
        super(msg);
    }

    public CardNotPresentException(Throwable cause) {
        super(cause);
    }
    
    public CardNotPresentException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
