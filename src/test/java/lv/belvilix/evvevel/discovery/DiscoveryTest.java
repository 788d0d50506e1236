/*
 * Exercises discovery end to end: seeding from region files when a server starts, marking chunks
 * as players move, and reading the saved marks back. The first test runs a TestServer twice on the
 * same directory, so the second start sees only what the first left on disk. The other two tests
 * use DiscoveryStore directly: mark, drain dirty regions, save, load, and read an unreadable file.
 */
package lv.belvilix.evvevel.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.evvevel.mca.TestRegionFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import lv.belvilix.evvevel.TestServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The discovery job in the server stand-in: seeding on start, marks as players walk, persistence. */
class DiscoveryTest {

    /**
     * JUnit makes a fresh directory for each test, but the first test shares it across both of its
     * server starts.
     */
    @TempDir
    Path dir;

    @Test
    void worldIsSeededThenWalkedChunksAreRecordedAndSurviveARestart() throws IOException {
        // Chunk 0,0 was lived in, chunk 1,0 only generated.
        TestRegionFiles.write(dir.resolve("world/region/r.0.0.mca"), 0, 0,
                new TestRegionFiles.Chunk(0, 0).inhabited(500), new TestRegionFiles.Chunk(1, 0));
        // With a radius of 1, each mark covers a 3x3 square of chunks around the player's chunk.
        String config = "discovery:\n  radius-chunks: 1\n";
        // Eighteen is two disjoint 3x3 squares, chunks -1..1 and 5..7 along x; the one seeded
        // chunk, 0,0, already lies inside the first square.
        String status = "[console] World 'world' (null): 1 layer(s), 18 chunks discovered, 1 seeded";
        try (TestServer s = new TestServer(dir).config(config).start()) {
            // Only chunk 0,0 has inhabited time, so 1 of the 2 generated chunks is seeded; waiting
            // here keeps the seeding from racing the moves below.
            s.awaitOutput("Seeded 'world': 1 of 2 chunks in 1 region files");
            s.console("join alice");
            // Block x 100 floors to chunk 6 (100 / 16 = 6.25), which centres the second square on
            // chunk 6,0.
            s.console("move alice 100 0");
            // Two 3x3 squares, around chunk 0,0 and chunk 6,0.
            s.console("mapsync status");
            assertTrue(s.output().contains(status), s.output());
        }
        // This start has no config; the same status line proves the marks were read back from
        // disk.
        try (TestServer s = new TestServer(dir).start()) {
            s.console("mapsync status");
            assertTrue(s.output().contains(status), s.output());
            assertFalse(s.output().contains("Seeding discovery"), "a world with a discovery file is not seeded again");
        }
    }

    @Test
    void negativeRegionKeysRoundTripThroughTheFile() {
        DiscoveryStore store = new DiscoveryStore(dir);
        UUID alice = UUID.randomUUID();
        // The arguments are chunk coordinates: chunk -1 lies in region -1 and chunk 33 in region
        // 1.
        assertTrue(store.mark("w", alice, -1, 33, 100));
        // Re-marking a chunk the player already has returns false, even with a later stamp, and
        // keeps the stamp of 100.
        assertFalse(store.mark("w", alice, -1, 33, 200));
        // Draining returns the dirty region keys and clears them, so the second drain below is
        // empty.
        long region = store.drainDirtyRegions("w").iterator().next();
        // The packed long key must keep the negative region x through both unpacking calls.
        assertEquals(List.of(-1, 1), List.of(DiscoveryStore.regionX(region), DiscoveryStore.regionZ(region)));
        assertTrue(store.drainDirtyRegions("w").isEmpty());
        // Passing fail as the warning sink turns any save warning into a test failure; the earlier
        // drain does not stop this save, since the reloaded store below has the region.
        store.saveDirty(msg -> fail(msg));

        DiscoveryStore loaded = new DiscoveryStore(dir);
        loaded.load("w", msg -> fail(msg));
        RegionDiscovery d = loaded.regions("w").get(region);
        assertEquals(List.of(1, 100L), List.of(d.playerCount(alice), d.playerStamp(alice)));
        // Inside region (-1, 1), chunk -1 becomes local x 31 and chunk 33 becomes local z 1.
        assertTrue(d.playerMask(alice).includes(31, 1));
    }

    @Test
    void unreadableFileStartsTheWorldEmptyWithAWarning() throws IOException {
        // The store reads w.dat for world "w"; this text is not a discovery file.
        Files.writeString(dir.resolve("w.dat"), "not discovery");
        DiscoveryStore store = new DiscoveryStore(dir);
        StringBuilder warnings = new StringBuilder();
        store.load("w", warnings::append);
        assertTrue(warnings.toString().contains("Could not read discovery of 'w'"));
        // A failed load leaves the world with no data at all, not a partial set.
        assertFalse(store.hasData("w"));
    }
}
