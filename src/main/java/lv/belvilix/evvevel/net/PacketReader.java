/*
 * Reads a packet front to back with one cursor shared by every method, so fields must be read in
 * exactly the order the sender wrote them. Integers are big-endian, VarInts carry seven bits per
 * byte, and strings are VarInt-length-prefixed UTF-8. Every read goes through need (directly or
 * via readByte or readInt) before touching the array.
 */
package lv.belvilix.evvevel.net;

import java.nio.charset.StandardCharsets;

/** Big-endian reader over a packet byte array. All reads throw on truncated input. */
public final class PacketReader {
    // Upper bound on the byte length of a string read by readUtf.
    private static final int MAX_STRING_BYTES = 98301;

    private final byte[] buf;
    /**
     * Only ever moves forward and never passes buf.length, because need is checked before each
     * advance.
     */
    private int pos;

    public PacketReader(byte[] buf) {
        this.buf = buf;
    }

    public int readableBytes() {
        return buf.length - pos;
    }

    public int readByte() {
        need(1);
        return buf[pos++] & 0xFF;
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public int readInt() {
        need(4);
        int v = ((buf[pos] & 0xFF) << 24)
                | ((buf[pos + 1] & 0xFF) << 16)
                | ((buf[pos + 2] & 0xFF) << 8)
                | (buf[pos + 3] & 0xFF);
        pos += 4;
        return v;
    }

    public long readLong() {
        // Masking stops sign extension: a low half of 0x80000000 read as int would otherwise set
        // all upper 32 bits.
        long hi = readInt() & 0xFFFFFFFFL;
        long lo = readInt() & 0xFFFFFFFFL;
        return (hi << 32) | lo;
    }

    /**
     * Low seven-bit group first; a set high bit means more follow. Example: 0xAC 0x02 gives 0x2C |
     * (2 << 7) = 300. A continuation bit on the fifth byte throws.
     */
    public int readVarInt() {
        int value = 0;
        int shift = 0;
        do {
            int b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
            shift += 7;
        } while (shift < 35);
        throw new MalformedPacketException("VarInt too long");
    }

    public String readUtf() {
        int len = readVarInt();
        if (len < 0 || len > MAX_STRING_BYTES) {
            throw new MalformedPacketException("String length out of range: " + len);
        }
        // len counts bytes, not characters, so the cursor advances by the encoded length.
        need(len);
        String s = new String(buf, pos, len, StandardCharsets.UTF_8);
        pos += len;
        return s;
    }

    private void need(int n) {
        if (n < 0 || pos + n > buf.length) {
            throw new MalformedPacketException(
                    "Truncated payload: need " + n + " bytes at " + pos + " of " + buf.length);
        }
    }

    public static final class MalformedPacketException extends RuntimeException {
        public MalformedPacketException(String message) {
            super(message);
        }
    }
}
