/*
 * Runs the region conversion pipeline end to end on files built by TestRegionFiles and checks the
 * decoded output layers. The convert helper writes the chunks as region (0, 0) into the temp
 * folder and calls convertMulti with the given passes, resolver and mask. It then decodes each
 * returned layer, keeping null for layers without data. The cases cover surface and cave passes,
 * masking, a nether pass above its roof, byte-identical zips from XaeroWriter, and rejection of a
 * file that is not a region file.
 */
package com.evvevel.mca.convert;

import static org.junit.jupiter.api.Assertions.*;

import com.evvevel.XaeroWriter;
import com.evvevel.mca.ChunkMask;
import com.evvevel.mca.DimensionTypeInfo;
import com.evvevel.mca.LightMode;
import com.evvevel.mca.RegionConverterStandalone.CaveModeParams;
import com.evvevel.mca.RegionConverterStandalone.ConvertedRegion;
import com.evvevel.mca.TestRegionFiles;
import com.evvevel.mca.TestRegionFiles.Chunk;
import com.evvevel.mca.convert.scan.RegionScanPass;
import com.evvevel.mca.convert.scan.ScanVerticalBounds;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

import lv.belvilix.evvevel.render.BlockPropertyResolver;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegionConversionPipelineTest {

    private static final DimensionTypeInfo OVERWORLD = new DimensionTypeInfo(true, false, -64, 384, 384);
    /**
     * Scans the whole column from -64 to 319.
     */
    private static final RegionScanPass SURFACE = new RegionScanPass(Integer.MAX_VALUE, LightMode.SURFACE,
            CaveModeParams.NONE, ScanVerticalBounds.fullColumn(-64, 319));
    /** Cave layer 0: y 15 down to 0. */
    private static final RegionScanPass CAVE = new RegionScanPass(0, LightMode.CAVE,
            new CaveModeParams(15, 15), ScanVerticalBounds.unbounded());
    private static final String STONE = "minecraft:stone";
    private static final String GRASS = "minecraft:grass_block[snowy=false]";

    @TempDir
    Path dir;

    @Test
    void drawsSurfaceAndCaveFloorOfIncludedChunks() throws IOException {
        // The mask drops only chunk x 2. Chunk 0 is stone up to 63 with grass at 64 and a
        // two-block cave pocket at (3, 5..6, 4) that has light 14 at y 5. Chunk 1 has no sections,
        // and chunk 3 is never written.
        List<String[][]> layers = convert(OVERWORLD, List.of(SURFACE, CAVE), (x, z) -> x != 2,
                new Chunk(0, 0).fill(-64, 63, STONE).fill(64, 64, GRASS)
                        .block(3, 5, 4, "minecraft:cave_air").block(3, 6, 4, "minecraft:cave_air")
                        .light(3, 5, 4, 14),
                new Chunk(1, 0),
                new Chunk(2, 0).fill(0, 0, STONE));
        String[][] surface = layers.get(0);
        // Column index is z * 16 + x, so (3, 4) is 67; grass tops the column and is expected with
        // light 15.
        assertEquals(GRASS + "@64/15", surface[0][4 * 16 + 3]);
        // The cave layer finds the stone floor at y 4 under the pocket and records the light 14
        // stored in the air block above it.
        assertEquals(STONE + "@4/14", layers.get(1)[0][4 * 16 + 3]);
        // Chunk 1 is present in the file, so its array exists, but with no blocks every column is
        // null.
        assertNull(surface[1][0], "air-only column");
        assertNull(surface[2], "left out by the mask");
        assertNull(surface[3], "missing from the file");
    }

    @Test
    void layerDrawingNothingIsNull() throws IOException {
        // Solid rock through the whole cave range is all ceiling.
        List<String[][]> layers = convert(OVERWORLD, List.of(SURFACE, CAVE), ChunkMask.ALL,
                new Chunk(0, 0).fill(-64, 63, STONE));
        // The surface pass still draws the stone top at y 63, so only the cave layer, which finds
        // no open floor in 0..15, comes back null.
        assertNotNull(layers.get(0));
        assertNull(layers.get(1));
    }

    @Test
    void netherSurfaceScansAboveTheRoofWithBlockLight() throws IOException {
        DimensionTypeInfo nether = new DimensionTypeInfo(false, true, 0, 256, 128);
        // The scan starts above the logical top, so the netherrack filled up to 127 is never seen
        // as a surface.
        RegionScanPass pass = new RegionScanPass(Integer.MAX_VALUE, LightMode.SURFACE, CaveModeParams.NONE,
                ScanVerticalBounds.aboveY(nether.logicalTopY(), nether.maxY()));
        String[][] layer = convert(nether, List.of(pass), ChunkMask.ALL, new Chunk(0, 0)
                .fill(0, 127, "minecraft:netherrack").block(0, 130, 0, "minecraft:netherrack").light(0, 131, 0, 7))
                .get(0);
        // The block at y 130 in column 0 is drawn with the light 7 set in the cell above it.
        assertEquals("minecraft:netherrack@130/7", layer[0][0]);
        assertNull(layer[0][17], "the roof is below the scanned range");
    }

    @Test
    void writerZipsDeterministically() throws IOException {
        byte[] data = {1, 2};
        // Same region coordinates and bytes in two folders must give equal hashes. c reuses folder
        // a with one byte changed and must hash differently.
        var a = XaeroWriter.writeRegionFile(dir.resolve("a"), new ConvertedRegion(-1, 3, data));
        var b = XaeroWriter.writeRegionFile(dir.resolve("b"), new ConvertedRegion(-1, 3, data));
        var c = XaeroWriter.writeRegionFile(dir.resolve("a"), new ConvertedRegion(-1, 3, new byte[] {1, 3}));
        // The zip is named rx_rz.zip inside the given folder.
        assertEquals(dir.resolve("b/-1_3.zip"), b.path());
        assertEquals(a.crc32Hash(), b.crc32Hash());
        assertNotEquals(a.crc32Hash(), c.crc32Hash());
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(b.path()));
        // The hash is the CRC32 of the whole zip file as eight lowercase hex digits.
        assertEquals(String.format("%08x", crc.getValue()), b.crc32Hash());
        try (ZipFile zip = new ZipFile(b.path().toFile())) {
            assertArrayEquals(data, zip.getInputStream(zip.getEntry("region.xaero")).readAllBytes());
        }
    }

    @Test
    void rejectsAFileThatIsNotARegionFile() throws IOException {
        // A 12-byte text file stands where a region file should be; convertMulti must throw
        // IOException for it.
        Path mca = Files.write(dir.resolve("r.0.0.mca"), "not a region".getBytes());
        assertThrows(IOException.class, () -> RegionConversionPipeline.convertMulti(mca, 0, 0, OVERWORLD,
                List.of(SURFACE), BlockPropertyResolver.INSTANCE, ChunkMask.ALL));
    }

    /** Writes the chunks as region (0, 0) and decodes each layer, null where it is null. */
    private List<String[][]> convert(DimensionTypeInfo info, List<RegionScanPass> passes, ChunkMask mask,
                                Chunk... chunks) throws IOException {
        // Every call writes the same r.0.0.mca in the shared temp folder, so a later convert in
        // one test replaces the earlier file.
        Path mca = dir.resolve("r.0.0.mca");
        TestRegionFiles.write(mca, 0, 0, chunks);
        List<String[][]> layers = new ArrayList<>();
        for (var layer : RegionConversionPipeline.convertMulti(mca, 0, 0, info, passes,
                BlockPropertyResolver.INSTANCE, mask)) {
            // The tests rely on layers coming back in the order of the passes, so index 0 is
            // SURFACE.
            layers.add(layer.xaeroData() == null ? null : TestRegionFiles.decode(layer.xaeroData()));
        }
        return layers;
    }
}
