package de.lanbera.airiddriverandroid.protocol;

import org.bouncycastle.math.ec.rfc7748.X25519;

/**
 * Curve25519 (X25519) maths for the key exchange with the reader.
 */
public class CryptoUtil {

    /**
     * Clamps a 32-byte secret in place: clears the low three bits and the top bit, sets bit 254.
     */
    public static void clampKey(byte[] key) {
        // Needs at least 32 bytes; bytes 0 and 31 change in place, so pass a copy to keep the
        // original.
        key[0] &= (byte) 0xF8;
        key[31] &= (byte) 0x7F;
        key[31] |= (byte) 0x40;
    }

    /**
     * Writes the scalar multiplication of the point (its u coordinate) by the secret into out.
     */
    public static void deriveKey(byte[] out, byte[] secret, byte[] point) {
        // All three arrays are used from offset 0 and must each hold 32 bytes.
        X25519.scalarMult(secret, 0, point, 0, out, 0);
    }
}
