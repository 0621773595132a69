/*
 * Lists eleven card states, covering setup, PIN and lock, personalisation, authentication results
 * and distinct failure kinds.
 */
package de.lanbera.airid.howto.pinlogin.ui;

/**
 * <p>The card states the login screen distinguishes.</p>
 */
public enum CardState {

    NOT_INITIALIZED,

    INCORRECT_PIN,

    CARD_LOCKED,

    NON_PERSONALIZED,

    PERSONALIZED_AUTH_FAILED,

    PERSONALIZED_AUTH_CORRECTLY,

    CARD_EXCEPTION,

    CSP_EXCEPTION,

    SECURITY_EXCEPTION,

    NO_PUBLIC_KEY_FOUND,

    WRONG_USER

}
