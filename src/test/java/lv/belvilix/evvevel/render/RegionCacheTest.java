/*
 * Checks that RegionCache's index survives a save and a reload. An entry is dropped when its zip
 * is missing on disk, while the rendered stamp kept under the same key is still read back.
 * Warnings pass through a callback and are collected as strings.
 */
package lv.belvilix.evvevel.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegionCacheTest {

    @Test
    void indexSurvivesASaveAndDropsEntriesWhoseZipIsGone(@TempDir Path dir) throws IOException {
        RegionCache cache = new RegionCache(dir);
        RegionCache.Entry kept = new RegionCache.Entry(10, "0badcafe", 5, 3);
        Files.createDirectories(dir.resolve("null"));
        // Only null/0_0 gets a zip file; its folder is created first because zipPath resolves
        // inside "null".
        Files.write(cache.zipPath("null/0_0"), new byte[3]);
        cache.put("null/0_0", kept);
        cache.put("null/1_0", new RegionCache.Entry(11, "deadbeef", 5, 3));
        // The rendered stamp is kept apart from the entry, so it outlives the entry being dropped
        // below.
        cache.setRenderedStamp("null/1_0", 5);
        // Passing fail as the warning sink turns any save warning into a test failure.
        cache.saveIfDirty(msg -> fail(msg));

        RegionCache loaded = new RegionCache(dir);
        List<String> warnings = new ArrayList<>();
        loaded.load(warnings::add);
        assertEquals(kept, loaded.get("null/0_0"));
        assertNull(loaded.get("null/1_0"));
        assertEquals(5, loaded.renderedStamp("null/1_0"));
        // The warning gives the number of dropped entries (here 1) and the cache directory.
        assertEquals(List.of("1 cache index entries in " + dir + " had no file and were dropped."), warnings);
    }
}
