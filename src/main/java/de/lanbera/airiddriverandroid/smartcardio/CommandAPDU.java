package de.lanbera.airiddriverandroid.smartcardio;

import java.io.ByteArrayOutputStream;

/**
 * A command APDU (ISO 7816-4) in its short form: CLA INS P1 P2 [Lc data] [Le].
 */
public final class CommandAPDU {
    private final byte[] apdu;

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
     * ne of 256 is sent as Le 00; a negative ne sends no Le.
     */
    public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data, int ne) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cla);
        out.write(ins);
        out.write(p1);
        out.write(p2);
        // Null or empty data sends no Lc byte, leaving just CLA INS P1 P2 and an optional Le.
        if (data != null && data.length > 0) {
            // Lc is a single byte holding the low 8 bits of the length, so this short form fits 1
            // to 255 data bytes.
            out.write(data.length);
            out.write(data, 0, data.length);
        }
        if (ne >= 0) {
            // write keeps only the low 8 bits of ne.
            out.write(ne);
        }
        this.apdu = out.toByteArray();
    }

    public byte[] getBytes() {
        // A copy is returned, so callers cannot change the stored bytes.
        return apdu.clone();
    }
}
