/*
 * Drives each /mapsync subcommand through the console in order against one running server. The
 * sequence runs through usage errors, seeding, a render cycle, status, invalidate, reload with a
 * broken and then a valid config, and tab completion. Later steps depend on earlier ones: status
 * must report the size of the zip the render wrote, invalidate must delete it, and the second
 * render runs under the reloaded settings.
 */
package lv.belvilix.evvevel.cmd;

import static lv.belvilix.evvevel.TestServer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvevel.mca.TestRegionFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lv.belvilix.evvevel.TestServer;

import org.bukkit.command.PluginCommand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each /mapsync subcommand, run from the stand-in's console. */
class MapSyncCommandTest {

    @TempDir
    Path dir;

    @Test
    void subcommandsDoWhatTheySay() throws IOException {
        TestRegionFiles.write(dir.resolve("world/region/r.0.0.mca"), 0, 0,
                new TestRegionFiles.Chunk(0, 0).inhabited(500).fill(0, 0, "minecraft:stone"));
        // Only the seed setting is given, so every other key keeps its default.
        try (TestServer s = new TestServer(dir).config("seed:\n  from-inhabited-time: false\n").start()) {
            s.console("mapsync");
            s.console("mapsync seed");
            s.console("mapsync seed nowhere");
            // The two bare calls each print usage, and the three lines must appear together in
            // this order.
            assertTrue(s.output().contains("[console] Usage: /mapsync <status|render|seed <world>|reload|invalidate>\n"
                    + "[console] Usage: /mapsync <status|render|seed <world>|reload|invalidate>\n"
                    + "[console] World 'nowhere' is not tracked."), s.output());

            s.console("mapsync seed world");
            s.awaitOutput("[console] Seeded 'world': 1 of 1 chunks in 1 region files");

            s.console("mapsync render");
            s.awaitOutput("[console] Render cycle started for 1 scope(s).");
            Path zip = dir.resolve("plugins/EvveVel/cache/shared/null/0_0.zip");
            // Waiting for the cycle to end as well as the zip keeps status from reading the size
            // of a file still being written.
            await(() -> Files.exists(zip) && !s.plugin().isCycleRunning(), "the render cycle");
            s.console("mapsync status");
            s.awaitOutput("[console] Caches: 1 scope(s) loaded, 1 zip(s), " + Files.size(zip) + " bytes");

            s.console("mapsync invalidate");
            assertTrue(Files.notExists(zip));

            Path config = dir.resolve("plugins/EvveVel/config.yml");
            // An unclosed flow sequence is invalid YAML, so the reload must keep the old settings.
            Files.writeString(config, "visibility: [own");
            s.console("mapsync reload");
            s.awaitOutput("[console] config.yml could not be loaded; the old settings stay.");
            Files.writeString(config, "visibility: own\n");
            s.console("mapsync reload");
            s.awaitOutput("[console] Reloaded config.yml: visibility=own, 1 world(s) tracked.");
            s.console("mapsync render");
            s.awaitOutput("[console] Nobody to render for: no mod user is online.");

            PluginCommand command = s.plugin().getCommand("mapsync");
            // The first argument completes subcommands by prefix, so "s" gives status and seed;
            // after seed, "w" completes tracked world names.
            assertEquals(List.of("status", "seed"), command.getTabCompleter().onTabComplete(null, command, "mapsync",
                    new String[] {"s"}));
            assertEquals(List.of("world"), command.getTabCompleter().onTabComplete(null, command, "mapsync",
                    new String[] {"seed", "w"}));
        }
    }
}
