package de.lanbera.airid.howto.pinlogin.ui;

/**
 * <p>Actions the login screen can be asked to perform.</p>
 */
public enum LoginAction {
    FORGET_AIRID,
    DELETE_CERTIFICATE,
    NORMAL
}
