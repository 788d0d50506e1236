/*
 * Checks that Settings replaces each out-of-range or unknown config value with a fallback and
 * prints a warning saying so. The config uses padded mixed-case visibility, 32 threads, a negative
 * speed limit and an unknown layer name, and the test compares the parsed values with the expected
 * fallbacks and messages.
 */
package lv.belvilix.evvevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lv.belvilix.evvevel.world.TrackedWorld;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    @Test
    void valuesOutOfRangeOrUnknownFallBackWithAWarning(@TempDir Path dir) throws IOException {
        // The world folder with a region directory lets the server start with a world it can
        // track.
        Files.createDirectories(dir.resolve("world/region"));
        try (TestServer s = new TestServer(dir).config("""
                visibility: " Own "
                render:
                  threads: 32
                sync:
                  speed-limit-kbps: -5
                worlds:
                  world:
                    layers: both
                  default:
                    layers: roof
                """).start()) {
            Settings settings = s.plugin().settings();
            // " Own " is read as OWN, 32 threads becomes 16, -5 becomes 0, and "elsewhere" takes
            // the default entry, whose 'roof' became AUTO.
            assertEquals(List.of(Settings.Visibility.OWN, 16, 0, TrackedWorld.Layers.BOTH, TrackedWorld.Layers.AUTO),
                    List.of(settings.visibility, settings.renderThreads, settings.speedLimitKbps,
                            settings.world("world").layers(), settings.world("elsewhere").layers()));
            String out = s.output();
            assertTrue(out.contains("render.threads=32 is outside 1..16; using 16"), out);
            assertTrue(out.contains("worlds.default.layers 'roof' is not auto|surface|caves|both; using auto"), out);
            // The surface pass and the cave layers -4..19.
            assertTrue(out.contains("Tracking world (null, 25 layer(s)"), out);
        }
    }
}
