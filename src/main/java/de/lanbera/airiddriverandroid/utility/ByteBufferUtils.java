/*
 * Static byte-array helpers: draining a ByteBuffer, joining two arrays and copying a slice. The
 * private constructor prevents instances.
 */
package de.lanbera.airiddriverandroid.utility;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public class ByteBufferUtils {

    private ByteBufferUtils() {}

    @NonNull
    public static byte[] getBytes (ByteBuffer buffer) {
        // The buffer's position moves to its limit. A buffer with nothing remaining yields an
        // empty array.
        byte[] bytes = new byte[buffer.remaining()];
        if (buffer.remaining() > 0) {
            buffer.get(bytes);
        }
        return bytes;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    public static byte[] subArray(byte[] a, int posStart, int length) {
        byte[] c = new byte[length];
        System.arraycopy(a, posStart, c, 0, length);
        return c;
    }

}
