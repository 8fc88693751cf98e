/*
 * Answer to reset of a card, kept as a copy of its bytes.
 */
package de.lanbera.airiddriverandroid.smartcardio;

import java.util.Arrays;

public final class ATR {
    private final byte[] atr;

    public ATR(byte[] atr) {
        this.atr = atr.clone();
    }

    public byte[] getBytes() {
        return atr.clone();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ATR && Arrays.equals(atr, ((ATR) obj).atr);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(atr);
    }
}
