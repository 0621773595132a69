package de.lanbera.airiddriverandroid.smartcardio;

import java.util.Arrays;

/**
 * A response APDU: the data followed by the two status bytes SW1 SW2.
 */
public final class ResponseAPDU {
    private final byte[] apdu;

    public ResponseAPDU(byte[] apdu) {
        if (apdu.length < 2) throw new IllegalArgumentException("APDU must be at least 2 bytes long");
        this.apdu = apdu.clone();
    }

    public byte[] getData() {
        // Everything before the last two bytes; a 2-byte response gives an empty array.
        return Arrays.copyOf(apdu, apdu.length - 2);
    }

    public int getSW() {
        // For example, trailing bytes 90 00 give 0x9000.
        return (apdu[apdu.length - 2] & 0xff) << 8 | (apdu[apdu.length - 1] & 0xff);
    }
}
