/*
 * Stand-in for the reader hardware used under Robolectric: the smart card in the stand-in reader.
 * It speaks T=1 only, holds a few applications by AID and answers SELECT and GET CHALLENGE.
 */
package stubs.reader;

import java.security.SecureRandom;
import java.util.Arrays;

final class StandInCard {
    /** TS, T0 (TD1, 8 historical bytes), TD1 and TD2 name T=1, TA3 IFSC 254, TB3, "STANDIN", TCK. */
    static final byte[] ATR = atr(0x3B, 0x88, 0x81, 0x31, 0xFE, 0x45, 0x80, 'S', 'T', 'A', 'N', 'D', 'I', 'N');

    private final byte[][] aids;
    private final SecureRandom random = new SecureRandom();

    StandInCard(byte[][] aids) {
        this.aids = aids;
    }

    private static byte[] atr(int... bytes) {
        byte[] atr = new byte[bytes.length + 1];
        for (int i = 0; i < bytes.length; i++) {
            atr[i] = (byte) bytes[i];
            // TCK: the XOR of T0 up to TCK is zero
            if (i > 0) atr[bytes.length] ^= atr[i];
        }
        return atr;
    }

    /** Answers one command APDU with its data and status word. */
    byte[] transmit(byte[] apdu) {
        if (apdu.length < 4) return sw(0x6700);
        if (apdu[0] != 0) return sw(0x6E00);
        int lc = apdu.length > 4 ? apdu[4] & 0xFF : 0;
        switch (apdu[1]) {
            case (byte) 0xA4: // SELECT
                if (apdu[2] != 0x04) return sw(0x6A86);
                if (apdu.length < 5 + lc) return sw(0x6700);
                byte[] aid = Arrays.copyOfRange(apdu, 5, 5 + lc);
                for (byte[] held : aids) {
                    if (Arrays.equals(held, aid)) return sw(0x9000);
                }
                return sw(0x6A82);
            case (byte) 0x84: // GET CHALLENGE, Le 00 meaning 256
                if (apdu.length != 5) return sw(0x6700);
                byte[] answer = new byte[(lc == 0 ? 256 : lc) + 2];
                random.nextBytes(answer);
                answer[answer.length - 2] = (byte) 0x90;
                answer[answer.length - 1] = 0;
                return answer;
            default:
                return sw(0x6D00);
        }
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }
}
