/*
 * Curve25519 key arithmetic for the long-term key exchange: clampKey turns 32 random bytes into
 * an X25519 private scalar, multiply computes the X25519 product of a scalar and a point.
 */
package app.protocol;

import org.bouncycastle.math.ec.rfc7748.X25519;

public final class KeyMath {
    private KeyMath() {
    }

    public static void clampKey(byte[] key) {
        key[0] &= (byte) 0xF8;
        key[31] &= 0x7F;
        key[31] |= 0x40;
    }

    /**
     * Writes scalar * point (both 32 bytes, little endian) to out.
     */
    public static void multiply(byte[] out, byte[] scalar, byte[] point) {
        X25519.scalarMult(scalar, 0, point, 0, out, 0);
    }
}
