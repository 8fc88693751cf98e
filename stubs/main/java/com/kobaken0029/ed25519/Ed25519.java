/*
 * Stand-in for the small Ed25519 helper library that no registry serves: only the Verify call that
 * the firmware updater makes, handed on to BouncyCastle's Ed25519.
 */
package com.kobaken0029.ed25519;

import android.util.Base64;

public final class Ed25519 {
    private Ed25519() {
    }

    /**
     * True when signature (Base64) is a valid Ed25519 signature of data under publicKey (Base64).
     */
    public static boolean Verify(String signature, byte[] data, String publicKey) {
        try {
            byte[] sig = Base64.decode(signature, Base64.DEFAULT);
            byte[] key = Base64.decode(publicKey, Base64.DEFAULT);
            return sig.length == org.bouncycastle.math.ec.rfc8032.Ed25519.SIGNATURE_SIZE
                    && key.length == org.bouncycastle.math.ec.rfc8032.Ed25519.PUBLIC_KEY_SIZE
                    && org.bouncycastle.math.ec.rfc8032.Ed25519.verify(sig, 0, key, 0, data, 0, data.length);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
