/*
 * Small byte-array helpers: draining a ByteBuffer, joining two arrays and copying a slice.
 */
package de.lanbera.airiddriverandroid.c;

import java.nio.ByteBuffer;

public class ByteArrays {

    public static byte[] readRemaining(
            ByteBuffer buffer)
    {
        // Consumes the buffer from its position to its limit, so nothing remains afterwards; an
        // empty buffer yields a zero-length array.
        byte[] ret = new byte[ buffer.remaining() ];
        if ( buffer.remaining() > 0 ) {
            buffer.get( ret );
        }
        return ret;
    }


    public static byte[] concat(byte[] left, byte[] right) {
        int leftLength = left.length;
        int rightLength = right.length;
        // For example, lengths 2 and 3 give a 5-byte array with right starting at index 2.
        byte[] resultBuf = new byte[leftLength + rightLength];

        System.arraycopy(left, 0, resultBuf, 0, leftLength);
        System.arraycopy(right, 0, resultBuf, leftLength, rightLength);

        return resultBuf;
    }

    public static byte[] copyRange(byte[] data, int offset, int length) {
        byte[] result = new byte[length];
        // Throws IndexOutOfBoundsException when offset plus length runs past the end of data.
        System.arraycopy(data, offset, result, 0, length);
        return result;
    }

}
