/*
 * Command APDU: CLA INS P1 P2, optional command data with its Lc and optional Le, in short
 * (one-byte) encoding.
 */
package de.lanbera.airiddriverandroid.smartcardio;

import java.io.ByteArrayOutputStream;

public final class CommandAPDU {
    private final byte[] apdu;

    /**
     * Keeps the encoded bytes as given and checks only that the four header bytes are there; the
     * clone keeps later changes to the caller's array out of this object.
     */
    public CommandAPDU(byte[] apdu) {
        if (apdu.length < 4) {
            throw new IllegalArgumentException("APDU must be at least 4 bytes long");
        }
        this.apdu = apdu.clone();
    }

    public CommandAPDU(int cla, int ins, int p1, int p2) {
        this(cla, ins, p1, p2, null, -1);
    }

    public CommandAPDU(int cla, int ins, int p1, int p2, int ne) {
        this(cla, ins, p1, p2, null, ne);
    }

    public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data) {
        this(cla, ins, p1, p2, data, -1);
    }

    /**
     * ne of -1 leaves Le out; 256 is written as Le 00.
     */
    public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data, int ne) {
        // Lc and Le each take a single byte here, so more than 255 data bytes or an ne above 256
        // is refused.
        if (data != null && data.length > 255 || ne > 256) {
            throw new IllegalArgumentException("Only short APDUs are supported");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cla);
        out.write(ins);
        out.write(p1);
        out.write(p2);
        // An empty data array is treated like null, so no Lc byte is written.
        if (data != null && data.length > 0) {
            out.write(data.length);
            out.write(data, 0, data.length);
        }
        if (ne >= 0) {
            // write keeps only the low eight bits, so ne 256 becomes 00; for example, header 00 84
            // 00 00 with ne 8 encodes as 00 84 00 00 08.
            out.write(ne);
        }
        this.apdu = out.toByteArray();
    }

    public int getCLA() {
        // Masked so that bytes above 0x7F come back as 128..255 and not as negative ints.
        return apdu[0] & 0xFF;
    }

    public int getINS() {
        return apdu[1] & 0xFF;
    }

    public int getP1() {
        return apdu[2] & 0xFF;
    }

    public int getP2() {
        return apdu[3] & 0xFF;
    }

    public byte[] getBytes() {
        return apdu.clone();
    }
}
