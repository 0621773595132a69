/*
 * Wraps an Answer-To-Reset byte sequence and finds its historical bytes by walking the
 * interface-byte chain. Arrays are copied on the way in and out, so callers can't change the
 * stored bytes. The historical offset and length are transient and parsed again after
 * deserialization. Equality and hashing use the byte contents.
 */
package de.lanbera.airiddriverandroid.smartcardio;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;

public final class ATR implements Serializable {
    private byte[] bytes;
    private transient int historicalOffset;
    private transient int historicalLength;

    public ATR(byte[] bytes) {
        this.bytes = bytes.clone();
        parseHistorical();
    }

    private void parseHistorical() {
        // Only a first byte of 0x3B or 0x3F is parsed; otherwise offset and length stay 0 and the
        // historical bytes are empty.
        if (bytes.length < 2 || !(bytes[0] == (byte) 0x3b || bytes[0] == (byte) 0x3f)) {
            return;
        }

        // T0's high nibble flags which of TA1..TD1 follow, and its low nibble K counts the
        // historical bytes.
        int TDi = (bytes[1] & 0xf0) >> 4;
        int K = bytes[1] & 0x0f;
        int index = 2;
        // Each set flag bit skips one interface byte, and only a TDi byte supplies the next flags.
        // Example: 3B 81 80 01 41 gives K=1. TD1 = 0x80 moves index to 3, and TD2 = 0x01 has no
        // flags, so index ends at 4.
        while (TDi != 0 && index < bytes.length) {
            if ((TDi & 1) != 0) {
                index++;    // TAi
            }
            if ((TDi & 2) != 0) {
                index++;    // TBi
            }
            if ((TDi & 4) != 0) {
                index++;    // TCi
            }
            if ((TDi & 8) != 0) {
                if (index >= bytes.length) {
                    return;   // invalid
                }

                TDi = (bytes[index] & 0xf0) >> 4;

                index++;    // TDi
            } else {
                TDi = 0;
            }
        }

        // historical bytes may be followed by one check byte
        if (index + K == bytes.length || index + K == bytes.length - 1) {
            // In the example, 4+1 equals the length 5, so the historical bytes are [0x41]. A sixth
            // check byte would match too, but any other length mismatch leaves them empty.
            this.historicalOffset = index;
            this.historicalLength = K;
        }
    }

    /**
     * The historical bytes' offset and length are not serialized, so they are parsed again.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        parseHistorical();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    /**
     * Returns an empty array when parsing found no valid layout.
     */
    public byte[] getHistoricalBytes() {
        byte[] historical = new byte[historicalLength];
        System.arraycopy(bytes, historicalOffset, historical, 0, historicalLength);
        return historical;
    }

    public String toString() {
        return "ATR: " + bytes.length + " bytes";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof ATR)) {
            return false;
        }

        return Arrays.equals(bytes, ((ATR) obj).bytes);
    }

    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
