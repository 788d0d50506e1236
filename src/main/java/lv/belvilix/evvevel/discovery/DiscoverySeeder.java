package lv.belvilix.evvevel.discovery;

import com.evvevel.mca.ChunkMask;
import com.evvevel.mca.RegionFileReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lv.belvilix.evvevel.world.TrackedWorld;

/**
 * One-off scan of a world's region files that marks seeded every chunk whose
 * {@code InhabitedTime} reaches a minimum, so a server that ran before the plugin starts with a
 * map of the places players have been.
 */
public final class DiscoverySeeder {

    /** What a seed pass did; {@code cancelled} when {@link #cancel()} stopped it early. */
    public record Result(int chunksSeeded, int chunksSeen, int files, boolean cancelled) {}

    private static final Pattern REGION_FILE = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");
    /** Progress lines come at most this often, so a large world does not flood the log. */
    private static final long REPORT_EVERY_MS = 10_000L;

    private final DiscoveryStore store;
    private volatile boolean cancelled;

    public DiscoverySeeder(DiscoveryStore store) {
        this.store = store;
    }

    /** Stops a running {@link #seed} after the file it is reading. */
    public void cancel() {
        cancelled = true;
    }

    /** Scans every {@code r.<x>.<z>.mca} in the world's region folder. Runs off the main thread. */
    public Result seed(TrackedWorld world, long minTicks, Consumer<String> progress) {
        List<Path> files;
        try (Stream<Path> list = Files.list(world.regionDir())) {
            files = list.filter(p -> REGION_FILE.matcher(p.getFileName().toString()).matches()).sorted().toList();
        } catch (IOException e) {
            progress.accept("Could not list " + world.regionDir() + ": " + e);
            return new Result(0, 0, 0, false);
        }
        long now = System.currentTimeMillis() / 1000L;
        // [0] chunks seen, [1] chunks seeded: the reader's callback adds to them.
        int[] counts = new int[2];
        int read = 0;
        long lastReport = System.currentTimeMillis();
        for (Path file : files) {
            if (cancelled) return new Result(counts[1], counts[0], read, true);
            Matcher m = REGION_FILE.matcher(file.getFileName().toString());
            // Always true, since the listing kept only such names; it fills the groups.
            m.matches();
            int rx = Integer.parseInt(m.group(1));
            int rz = Integer.parseInt(m.group(2));
            try {
                RegionFileReader.readChunks(file, ChunkMask.ALL, (localX, localZ, chunk) -> {
                    counts[0]++;
                    if (chunk.getLong("InhabitedTime") >= minTicks) {
                        store.markSeeded(world.name(), (rx << 5) + localX, (rz << 5) + localZ, now);
                        counts[1]++;
                    }
                });
                read++;
            } catch (IOException e) {
                progress.accept("Seeding '" + world.name() + "': skipped " + file.getFileName() + ": " + e.getMessage());
            }
            if (System.currentTimeMillis() - lastReport >= REPORT_EVERY_MS) {
                lastReport = System.currentTimeMillis();
                progress.accept("Seeding '" + world.name() + "': " + read + " of " + files.size()
                        + " region files, " + counts[1] + " chunks seeded so far.");
            }
        }
        return new Result(counts[1], counts[0], read, false);
    }
}
