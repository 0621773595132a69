/*
 * Checked exception for card and crypto failures, built from a message, a cause, or both.
 */
package de.lanbera.airidcspandroid;

public class CSPException extends Exception {
    public CSPException(String detailMessage) {
        super(detailMessage);
    }
    public CSPException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
    public CSPException(Throwable throwable) {
        super(throwable);
    }
}
