/*
 * Response APDU: response data followed by the status words SW1 and SW2.
 */
package de.lanbera.airiddriverandroid.smartcardio;

import java.util.Arrays;

public final class ResponseAPDU {
    private final byte[] apdu;

    /**
     * Needs at least SW1 and SW2; the array is cloned, so the caller may reuse it afterwards.
     */
    public ResponseAPDU(byte[] apdu) {
        if (apdu.length < 2) {
            throw new IllegalArgumentException("APDU must be at least 2 bytes long");
        }
        this.apdu = apdu.clone();
    }

    public byte[] getData() {
        // Drops the last two bytes, so a response of only 90 00 gives empty data.
        return Arrays.copyOf(apdu, apdu.length - 2);
    }

    public int getSW1() {
        return apdu[apdu.length - 2] & 0xFF;
    }

    public int getSW2() {
        return apdu[apdu.length - 1] & 0xFF;
    }

    public int getSW() {
        // SW1 is the high byte, so 90 00 gives 0x9000.
        return (getSW1() << 8) | getSW2();
    }

    public byte[] getBytes() {
        return apdu.clone();
    }

    @Override
    public String toString() {
        // The status is printed in lowercase hex, for example SW=6a82.
        return "ResponseAPDU: " + apdu.length + " bytes, SW=" + Integer.toHexString(getSW());
    }
}
