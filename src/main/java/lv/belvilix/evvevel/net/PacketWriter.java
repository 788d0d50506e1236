package lv.belvilix.evvevel.net;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Big-endian writer of a packet byte array, the mirror of {@link PacketReader}. Writes chain. */
public final class PacketWriter {

    private byte[] buf;
    private int pos;

    /** @param capacity initial size of the buffer; it grows as needed */
    public PacketWriter(int capacity) {
        this.buf = new byte[Math.max(16, capacity)];
    }

    public PacketWriter writeByte(int value) {
        ensure(1);
        buf[pos++] = (byte) value;
        return this;
    }

    public PacketWriter writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public PacketWriter writeInt(int value) {
        ensure(4);
        buf[pos++] = (byte) (value >>> 24);
        buf[pos++] = (byte) (value >>> 16);
        buf[pos++] = (byte) (value >>> 8);
        buf[pos++] = (byte) value;
        return this;
    }

    public PacketWriter writeLong(long value) {
        return writeInt((int) (value >>> 32)).writeInt((int) value);
    }

    /** Seven bits per byte, lowest group first, the top bit set on every byte but the last. */
    private PacketWriter writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    /** A VarInt byte length, then the UTF-8 bytes. */
    public PacketWriter writeUtf(String value) {
        return writeByteArray(value.getBytes(StandardCharsets.UTF_8));
    }

    /** A VarInt length, then the bytes. */
    public PacketWriter writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        ensure(bytes.length);
        System.arraycopy(bytes, 0, buf, pos, bytes.length);
        pos += bytes.length;
        return this;
    }

    /** The bytes written so far, as an array of exactly that length. */
    public byte[] toByteArray() {
        return Arrays.copyOf(buf, pos);
    }

    private void ensure(int n) {
        if (pos + n > buf.length) {
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, pos + n));
        }
    }
}
