/*
 * Checks that a world loaded from the console while the server runs is tracked and seeded, and is
 * no longer tracked after unload. Its region holds one chunk with inhabited time 500, which the
 * expected message counts as 1 of 1 chunks in 1 file.
 */
package lv.belvilix.evvevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.evvevel.mca.TestRegionFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Worlds the server loads and unloads while it runs. */
class WorldLoadTest {

    @Test
    void worldLoadedWhileRunningIsTrackedAndSeededUntilUnloaded(@TempDir Path dir) throws IOException {
        // The default world needs a folder of its own next to mining.
        Files.createDirectories(dir.resolve("world/region"));
        TestRegionFiles.write(dir.resolve("mining/region/r.0.0.mca"), 0, 0,
                new TestRegionFiles.Chunk(0, 0).inhabited(500));
        try (TestServer s = new TestServer(dir).start()) {
            s.console("load mining");
            s.awaitOutput("Seeded 'mining': 1 of 1 chunks in 1 region files");
            // The tracked dimension name is expected as "minecraft$mining".
            assertEquals("minecraft$mining", s.plugin().tracked("mining").xaeroDim());
            s.console("unload mining");
            assertFalse(s.plugin().isTracked("mining"));
        }
    }
}
