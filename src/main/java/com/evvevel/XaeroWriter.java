package com.evvevel;

import com.evvevel.mca.RegionConverterStandalone.ConvertedRegion;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes converted regions as zips of one {@code region.xaero} entry. */
public final class XaeroWriter {

    /** A fixed entry time, so that the same data always zips to the same bytes. */
    private static final LocalDateTime ENTRY_TIME = LocalDateTime.of(2020, 1, 1, 0, 0);

    private XaeroWriter() {}

    /** Where a region's zip was written, and the CRC-32 of the zip's bytes as 8 lowercase hex digits. */
    public record RegionWriteResult(Path path, String crc32Hash) {}

    /**
     * Writes {@code outDir/<rx>_<rz>.zip}, replacing any earlier one atomically, with one entry
     * {@code region.xaero} holding the region's data. That data is big-endian:
     * <ul>
     *   <li>int version (1);</li>
     *   <li>int palette size, then each block state ({@code writeUTF}: {@code namespace:id} with
     *       {@code [k=v,...]} properties, keys sorted), in first-use order;</li>
     *   <li>for each of the 1024 chunks in the order {@code localZ * 32 + localX}: a byte, 1 when the
     *       chunk was included and present, else 0; after a 1, its 256 columns in the order
     *       {@code z * 16 + x}, each an int palette index (-1 where nothing is drawn), a short y
     *       and a byte light level 0-15 (0 and 0 where nothing is drawn).</li>
     * </ul>
     */
    public static RegionWriteResult writeRegionFile(Path outDir, ConvertedRegion region) throws IOException {
        Files.createDirectories(outDir);
        String name = region.rx() + "_" + region.rz() + ".zip";
        Path target = outDir.resolve(name);
        // Readers of the target see the old zip or the new one, never a half-written one.
        Path temp = Files.createTempFile(outDir, name, ".tmp");
        try {
            CRC32 crc = new CRC32();
            try (ZipOutputStream zip = new ZipOutputStream(new CheckedOutputStream(Files.newOutputStream(temp), crc))) {
                ZipEntry entry = new ZipEntry("region.xaero");
                entry.setTimeLocal(ENTRY_TIME);
                zip.putNextEntry(entry);
                zip.write(region.xaeroData());
                zip.closeEntry();
            }
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return new RegionWriteResult(target, String.format("%08x", crc.getValue()));
        } catch (IOException e) {
            Files.deleteIfExists(temp);
            throw e;
        }
    }
}
