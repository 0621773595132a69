/*
 * Decodes a card presence byte into Out (1), UnknownIn (2) or KnownIn (6). Any other byte,
 * including 0, logs an error and yields Unknown.
 */
package de.lanbera.airiddriverandroid;

import android.util.Log;

public enum CardStatus {
    Unknown(null),
    Out(1),
    UnknownIn(2),
    KnownIn(6);

    private final Byte code;

    CardStatus(Integer code) {
        this.code = code != null ? code.byteValue() : null;
    }

    public static CardStatus fromCode(byte code) {
        for (CardStatus status : CardStatus.values()){
            if (status.code != null && status.code == code) return status;
        }
        Log.e(CardStatus.class.getSimpleName(), "unknown value: " + code);
        return Unknown;
    }

    public boolean isKnownIn(){
        return this == KnownIn;
    }
}
