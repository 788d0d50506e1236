package com.evvevel.mca;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;

/**
 * Reads Anvil region files: a table of 1024 chunk locations, a table of timestamps, then each
 * chunk as a length, a compression byte and compressed NBT.
 */
public final class RegionFileReader {

    private static final int SECTOR = 4096;
    private static final int HEADER = 2 * SECTOR;

    private RegionFileReader() {}

    /** Receives each chunk read from a region file. */
    @FunctionalInterface
    public interface ChunkVisitor {
        void chunk(int localX, int localZ, CompoundBinaryTag chunk) throws IOException;
    }

    /**
     * Reads each chunk present in the file that the mask includes, and hands its NBT to the
     * visitor, in table order ({@code localZ * 32 + localX}).
     */
    public static void readChunks(Path mca, ChunkMask mask, ChunkVisitor visitor) throws IOException {
        byte[] file = Files.readAllBytes(mca);
        // The game creates the file before it saves any chunk into it.
        if (file.length == 0) return;
        if (file.length < HEADER) throw new IOException(mca + ": shorter than the region header");
        ByteBuffer buf = ByteBuffer.wrap(file);
        for (int i = 0; i < 1024; i++) {
            int localX = i & 31;
            int localZ = i >> 5;
            int location = buf.getInt(i * 4);
            if (location == 0 || !mask.includes(localX, localZ)) continue;
            // long, so a huge sector offset cannot wrap around into the file.
            long start = (long) (location >>> 8) * SECTOR;
            if (start + 5 > file.length) throw new IOException(mca + ": chunk " + i + " lies outside the file");
            int length = buf.getInt((int) start);
            if (length < 1 || start + 4 + length > file.length) {
                throw new IOException(mca + ": chunk " + i + " has a bad length " + length);
            }
            BinaryTagIO.Compression compression = switch (file[(int) start + 4]) {
                case 1 -> BinaryTagIO.Compression.GZIP;
                case 2 -> BinaryTagIO.Compression.ZLIB;
                case 3 -> BinaryTagIO.Compression.NONE;
                default -> throw new IOException(mca + ": chunk " + i + " has unknown compression "
                        + file[(int) start + 4]);
            };
            // The length counts the compression byte, which is not part of the data.
            ByteArrayInputStream data = new ByteArrayInputStream(file, (int) start + 5, length - 1);
            // Chunk NBT can exceed the default reader's size limit.
            visitor.chunk(localX, localZ, BinaryTagIO.unlimitedReader().read(data, compression));
        }
    }
}
