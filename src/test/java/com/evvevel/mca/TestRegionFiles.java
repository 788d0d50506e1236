/*
 * Builds real Anvil region files for tests and decodes converted layer bytes back into readable
 * strings. Chunk collects block states and block-light nibbles per 16-high section in sorted maps,
 * and nbt turns them into one chunk compound. blockStates packs each section into a palette plus a
 * long array. write compresses every chunk with zlib, lays the chunks out in 4096-byte sectors
 * after an 8192-byte header and writes the file. decode parses a converted layer into per-chunk,
 * per-column strings that tests can compare directly.
 */
package com.evvevel.mca;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

/** Builds real Anvil region files (1.18+ chunk layout) for tests. */
public final class TestRegionFiles {

    private TestRegionFiles() {}

    /** One chunk being built: blocks by chunk-local x, y, z; unset blocks are air. */
    public static final class Chunk {
        /**
         * Position of the chunk inside its region. It feeds both the absolute xPos/zPos in nbt and
         * the header slot localX + localZ * 32 in write, so each is expected in 0..31.
         */
        private final int localX;
        private final int localZ;
        /**
         * Written as InhabitedTime; stays 0 unless inhabited is called.
         */
        private long inhabited;
        /**
         * Keyed by section y (y >> 4), each array holding 4096 states in index order, with null
         * meaning air; the TreeMap makes nbt emit sections in ascending Y.
         */
        private final Map<Integer, String[]> blocks = new TreeMap<>();
        /**
         * Per section, 2048 bytes holding two 4-bit block-light levels each, keyed like blocks.
         */
        private final Map<Integer, byte[]> light = new TreeMap<>();

        public Chunk(int localX, int localZ) {
            this.localX = localX;
            this.localZ = localZ;
        }

        public Chunk inhabited(long ticks) {
            inhabited = ticks;
            return this;
        }

        /**
         * y >> 4 rounds toward minus infinity, so y = -1 lands in section -1 at in-section height
         * 15, and y = -64 in section -4; x and z must be 0..15 or the index lands in the wrong
         * cell or out of bounds.
         */
        public Chunk block(int x, int y, int z, String state) {
            blocks.computeIfAbsent(y >> 4, k -> new String[4096])[index(x, y, z)] = state;
            return this;
        }

        /**
         * Fills all 256 columns for every y from fromY to toY inclusive; i & 15 is x and i >> 4 is
         * z.
         */
        public Chunk fill(int fromY, int toY, String state) {
            for (int y = fromY; y <= toY; y++) {
                for (int i = 0; i < 256; i++) block(i & 15, y, i >> 4, state);
            }
            return this;
        }

        public Chunk light(int x, int y, int z, int level) {
            // A section with only light still needs block states (all air).
            blocks.computeIfAbsent(y >> 4, k -> new String[4096]);
            byte[] nibbles = light.computeIfAbsent(y >> 4, k -> new byte[2048]);
            // Even indices use the low nibble and odd ones the high nibble: index 1347 (x 3, y 5,
            // z 4) is byte 673, shift 4.
            int i = index(x, y, z);
            int shift = (i & 1) * 4;
            // The old nibble is cleared before the level is ORed in, so setting a cell twice keeps
            // only the last level; levels 0..15 fit the nibble.
            nibbles[i >> 1] = (byte) (nibbles[i >> 1] & ~(15 << shift) | level << shift);
            return this;
        }

        /**
         * rx and rz make the coordinates absolute: region -1 with localX 3 gives xPos -29.
         */
        private CompoundBinaryTag nbt(int rx, int rz) {
            ListBinaryTag.Builder<CompoundBinaryTag> sections = ListBinaryTag.builder(BinaryTagTypes.COMPOUND);
            // Every section with light also has a blocks entry, so iterating blocks covers all of
            // the light entries too.
            for (int sy : blocks.keySet()) {
                CompoundBinaryTag.Builder section = CompoundBinaryTag.builder()
                        .putByte("Y", (byte) sy)
                        .put("block_states", blockStates(blocks.get(sy)));
                if (light.containsKey(sy)) section.putByteArray("BlockLight", light.get(sy));
                sections.add(section.build());
            }
            return CompoundBinaryTag.builder()
                    .putInt("DataVersion", 3953)
                    .putInt("xPos", rx * 32 + localX)
                    .putInt("zPos", rz * 32 + localZ)
                    .putString("Status", "minecraft:full")
                    .putLong("InhabitedTime", inhabited)
                    .put("sections", sections.build())
                    .build();
        }
    }

    /**
     * Layout is y-major, then z, then x, giving 0..4095 within a section; (3, 5, 4) maps to 5 *
     * 256 + 4 * 16 + 3 = 1347.
     */
    private static int index(int x, int y, int z) {
        return (y & 15) * 256 + z * 16 + x;
    }

    /**
     * Palette entries keep first-seen order, so a section with stone below and air above gets
     * palette [stone, air] with ids 0 and 1.
     */
    private static CompoundBinaryTag blockStates(String[] states) {
        List<String> palette = new ArrayList<>();
        int[] ids = new int[4096];
        for (int i = 0; i < 4096; i++) {
            String state = states[i] == null ? "minecraft:air" : states[i];
            if (!palette.contains(state)) palette.add(state);
            ids[i] = palette.indexOf(state);
        }
        ListBinaryTag.Builder<CompoundBinaryTag> entries = ListBinaryTag.builder(BinaryTagTypes.COMPOUND);
        for (String state : palette) {
            // "ns:id[k=v,k=v]" splits into the name, then keys and values in turn.
            String[] parts = state.split("[\\[\\],=]");
            CompoundBinaryTag.Builder props = CompoundBinaryTag.builder();
            for (int i = 1; i + 1 < parts.length; i += 2) props.putString(parts[i], parts[i + 1]);
            CompoundBinaryTag.Builder entry = CompoundBinaryTag.builder().putString("Name", parts[0]);
            if (parts.length > 1) entry.put("Properties", props.build());
            entries.add(entry.build());
        }
        CompoundBinaryTag.Builder out = CompoundBinaryTag.builder().put("palette", entries.build());
        // A one-entry palette writes no data, so an all-air section is just palette [air].
        // Otherwise bits is at least 4: 3 entries give 4 bits, 17 give 5.
        if (palette.size() > 1) {
            int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
            // Entries never straddle two longs; with 5 bits a long holds 12 entries and leaves 4
            // bits unused, giving 342 longs.
            int perLong = 64 / bits;
            long[] data = new long[(4096 + perLong - 1) / perLong];
            // The multiplication binds before the shift, so entry i sits at bit (i % perLong) *
            // bits of long i / perLong.
            for (int i = 0; i < 4096; i++) data[i / perLong] |= (long) ids[i] << (i % perLong) * bits;
            out.putLongArray("data", data);
        }
        return out.build();
    }

    /** Writes a region file holding these chunks (zlib), for region (rx, rz). */
    public static void write(Path mca, int rx, int rz, Chunk... chunks) throws IOException {
        // The first 4096 bytes hold one location int per chunk, and the second 4096 bytes are left
        // zero.
        ByteBuffer header = ByteBuffer.allocate(8192);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Chunk chunk : chunks) {
            ByteArrayOutputStream nbt = new ByteArrayOutputStream();
            BinaryTagIO.writer().write(chunk.nbt(rx, rz), nbt, BinaryTagIO.Compression.ZLIB);
            // The header fills sectors 0 and 1, and the body is always padded to whole sectors, so
            // this is the exact sector where the chunk starts.
            int sector = 2 + body.size() / 4096;
            DataOutputStream out = new DataOutputStream(body);
            // The length counts the compression-type byte, where 2 marks zlib, plus the compressed
            // bytes.
            out.writeInt(nbt.size() + 1);
            out.writeByte(2);
            nbt.writeTo(out);
            // -size & 4095 is the number of bytes up to the next multiple of 4096; a 5000-byte
            // body gets 3192 bytes of padding.
            out.write(new byte[-body.size() & 4095]);
            // The offset goes in the upper 24 bits and the sector count in the low byte. A first
            // chunk padded to 8192 bytes gives offset 2 and count 2. A repeated chunk position
            // overwrites the slot but leaves the earlier bytes in the body.
            header.putInt((chunk.localX + chunk.localZ * 32) * 4, sector << 8 | (2 + body.size() / 4096 - sector));
        }
        Files.createDirectories(mca.getParent());
        // The header is written first and the body appended, matching the sector offsets computed
        // above.
        Files.write(mca, header.array());
        Files.write(mca, body.toByteArray(), StandardOpenOption.APPEND);
    }

    /** Per chunk index (null if absent), per column {@code z * 16 + x}: "state@y/light", or null. */
    public static String[][] decode(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // Layout: version int 1, palette size and UTF strings, then for each of 1024 chunks a
        // presence byte followed by 256 columns of palette index int, y short and light byte.
        if (in.readInt() != 1) throw new IOException("not layout version 1");
        String[] palette = new String[in.readInt()];
        for (int i = 0; i < palette.length; i++) palette[i] = in.readUTF();
        String[][] chunks = new String[1024][];
        for (int i = 0; i < 1024; i++) {
            if (in.readByte() == 0) continue;
            chunks[i] = new String[256];
            for (int column = 0; column < 256; column++) {
                int index = in.readInt();
                // y and light are read even when the index is negative, which keeps the stream
                // aligned for the next column.
                String pixel = "@" + in.readShort() + "/" + in.readByte();
                chunks[i][column] = index < 0 ? null : palette[index] + pixel;
            }
        }
        // Leftover bytes after the last chunk fail the decode rather than being ignored.
        if (in.read() != -1) throw new IOException("trailing bytes");
        return chunks;
    }
}
