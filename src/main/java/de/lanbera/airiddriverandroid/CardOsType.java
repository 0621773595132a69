/*
 * Maps numeric card operating system codes to named types that carry display labels. fromCode
 * checks every constant in turn and falls back to Unknown, whose null code never matches.
 */
package de.lanbera.airiddriverandroid;

import android.util.Log;

public enum CardOsType {
    Unknown(null, "Unknown"),
    Unsupported(0, "Unsupported"),
    CardOS_M3_0(1, "S. CardOS M3.0"),
    CardOS_M4_0(2, "S. CardOS M4.0"),
    CardOS_M4_01(3, "S. CardOS M4.01"),
    CardOS_M4_01A(4, "S. CardOS M4.01A"),
    CardOS_M4_2(5, "S. CardOS M4.2"),
    CardOS_M4_2B(6, "S. CardOS M4.2B"),
    CardOS_M4_2C(7, "S. CardOS M4.2C"),
    CardOS_M4_3(8, "S. CardOS M4.3"),
    CardOS_M4_3B(9, "S. CardOS M4.3B"),
    CardOS_M4_4(10, "S. CardOS M4.4"),
    Sparkasse(11, "Sparkasse"),
    Cyberflex_64K(12, "A. Cyberflex 64K"),
    Starcos_3_0(13, "Starcos 3.0"),
    Starcos_3_2(14, "Starcos 3.2");

    private final Short code;
    private final String label;

    private CardOsType(Integer code, String label) {
        this.code = code != null ? code.shortValue() : null;
        this.label = label;
    }

    /**
     * For example, code 5 returns CardOS_M4_2, while code 15 logs a warning and returns Unknown.
     */
    public static CardOsType fromCode(short code) {
        for (CardOsType status : CardOsType.values()){
            if (status.code != null && status.code == code) return status;
        }
        Log.w(CardStatus.class.getSimpleName(), "unknown value: " + code);
        return Unknown;
    }

    @Override
    public String toString() {
        return label;
    }
}
