/*
 * Drives RegionRenderer.renderCycle over discovery marks made directly in the store, with the
 * SHARED scope only. It then opens the zips in the shared cache to check the surface, an
 * undiscovered chunk, the index line and the cave layer folders. Thirty further cycles check that
 * only the region that failed is tried again.
 */
package lv.belvilix.evvevel.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvevel.mca.TestRegionFiles;
import com.evvevel.mca.TestRegionFiles.Chunk;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import lv.belvilix.evvevel.EvveVelPlugin;
import lv.belvilix.evvevel.TestServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The render job: discovered regions of every tracked world into the shared cache. */
class RegionRendererTest {

    @TempDir
    Path dir;

    @Test
    void cycleRendersDiscoveredChunksOnceAndRetriesAnUnreadableRegion() throws IOException {
        String grass = "minecraft:grass_block[snowy=false]";
        TestRegionFiles.write(dir.resolve("world/region/r.0.0.mca"), 0, 0,
                new Chunk(0, 0).fill(-64, 60, "minecraft:stone").fill(61, 61, grass),
                new Chunk(1, 0).fill(0, 0, "minecraft:stone"));
        // Region 1,0 of the overworld is a file that cannot be read as a region.
        Files.writeString(dir.resolve("world/region/r.1.0.mca"), "not a region file");
        // Only cave layer 2 (y 47 down to 32) has a floor under air: the netherrack top at 40.
        TestRegionFiles.write(dir.resolve("world_nether/DIM-1/region/r.0.0.mca"), 0, 0,
                new Chunk(0, 0).fill(0, 40, "minecraft:netherrack").fill(100, 127, "minecraft:netherrack"));
        // With seeding off, only the marks below count as discovered.
        try (TestServer s = new TestServer(dir).config("seed:\n  from-inhabited-time: false\n").start()) {
            EvveVelPlugin plugin = s.plugin();
            UUID alice = UUID.randomUUID();
            plugin.discovery().mark("world", alice, 0, 0, 1);
            // Chunk 32 lies in region 1,0, the unreadable file.
            plugin.discovery().mark("world", alice, 32, 0, 1);
            plugin.discovery().mark("world_nether", alice, 0, 0, 1);
            RegionRenderer renderer = plugin.renderer();
            // Three regions have marks: the overworld's 0_0 and 1_0 and the nether's 0_0.
            assertEquals(3, renderer.renderCycle(plugin.trackedWorlds(), List.of(Scope.SHARED), msg -> {}));

            Path cache = dir.resolve("plugins/EvveVel/cache/shared");
            String[][] surface;
            try (ZipFile zip = new ZipFile(cache.resolve("null/0_0.zip").toFile())) {
                surface = TestRegionFiles.decode(zip.getInputStream(zip.getEntry("region.xaero")).readAllBytes());
            }
            // The top block of chunk 0,0 is the grass at y 61.
            assertEquals(grass + "@61/15", surface[0][0]);
            assertNull(surface[1], "chunk 1,0 was not discovered");
            // The index is a tab-separated file, and the region has a line beginning with "L".
            assertTrue(Files.readString(cache.resolve("index.tsv")).contains("L\tnull/0_0\t"));
            // The unreadable region's failure is reported in the server output, not as a thrown
            // error.
            s.awaitOutput("Render failed for null/1_0 (shared)");
            try (Stream<Path> layers = Files.list(cache.resolve("DIM-1/caves"))) {
                assertEquals(List.of("2"), layers.map(p -> p.getFileName().toString()).toList());
            }

            // Nothing changed: only the region that failed is tried again, on every cycle, however
            // fast its render ends, and nothing stays in flight.
            for (int cycle = 2; cycle <= 30; cycle++) {
                // Nothing new is marked, so each later cycle starts only the failed region.
                assertEquals(1, renderer.renderCycle(plugin.trackedWorlds(), List.of(Scope.SHARED), msg -> {}));
                // Splitting with a limit of -1 keeps trailing pieces, so pieces minus one counts
                // the failures: cycle n has logged n.
                assertEquals(cycle, s.output().split("Render failed for null/1_0 ", -1).length - 1);
                // Waiting for nothing in flight makes the next cycle start from a settled state.
                TestServer.await(() -> renderer.inFlightCount() == 0, "no render in flight");
            }
        }
    }
}
