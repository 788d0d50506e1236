package lv.belvilix.evvevel.render;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Per-scope region bookkeeping: what was rendered for which content stamp, plus the bytes on disk.
 *
 * <p>Zips live at {@code <root>/<key>.zip}; {@code <root>/index.tsv} maps each key to
 * {timestamp, crc32, contentStamp, size} and each region key to the stamp it was last rendered for.
 *
 * <p>The index is rewritten to disk only when {@link #dirty} is set, i.e. when an entry or a
 * rendered stamp changed since the last save.
 */
public final class RegionCache {

    /**
     * The header line written by saveIfDirty starts with "#", so load skips it and never parses it
     * as an entry.
     */
    private static final String INDEX_NAME = "index.tsv";

    /** One zip's index entry. {@code contentStamp} is the stamp this zip was rendered for. */
    public record Entry(long timestampSeconds, String crc32, long contentStamp, long sizeBytes) {
    }

    private final Path root;
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    /** contentStamp each region key was last rendered for — persisted in the index. */
    private final Map<String, Long> rendered = new ConcurrentHashMap<>();
    private final AtomicBoolean dirty = new AtomicBoolean();

    public RegionCache(Path root) {
        this.root = root;
    }

    public Path root() {
        return root;
    }

    public Path zipPath(String key) {
        return root.resolve(key + ".zip");
    }

    public Entry get(String key) {
        return entries.get(key);
    }

    public void put(String key, Entry entry) {
        entries.put(key, entry);
        dirty.set(true);
    }

    public void remove(String key) {
        // Dirty is set only when an entry really existed. The zip is deleted either way, and a
        // failed delete is ignored.
        if (entries.remove(key) != null) dirty.set(true);
        try {
            Files.deleteIfExists(zipPath(key));
        } catch (IOException ignored) {
        }
    }

    public long renderedStamp(String regionKey) {
        Long s = rendered.get(regionKey);
        // A region that was never rendered reads as -1, so it is older than any real content
        // stamp.
        return s == null ? -1L : s;
    }

    public void setRenderedStamp(String regionKey, long stamp) {
        rendered.put(regionKey, stamp);
        dirty.set(true);
    }

    public void forgetRendered(String regionKey) {
        if (rendered.remove(regionKey) != null) dirty.set(true);
    }

    /** Drop every zip entry and rendered-stamp this scope tracks. */
    public void clear() {
        // Each key goes through remove() so its zip file is deleted too. The loop runs over a copy
        // of the keys because remove() changes the map.
        for (String key : new ArrayList<>(entries.keySet())) remove(key);
        rendered.clear();
        // Dirty is set even if the cache was already empty, so an empty index is still written.
        dirty.set(true);
    }

    public Map<String, Entry> entries(Predicate<String> keyFilter) {
        Map<String, Entry> out = new ConcurrentHashMap<>();
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            if (keyFilter.test(e.getKey())) out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    public int size() {
        return entries.size();
    }

    public long totalBytes() {
        long n = 0;
        for (Entry e : entries.values()) n += e.sizeBytes();
        return n;
    }

    public long maxTimestamp(Predicate<String> keyFilter) {
        long max = 0;
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            if (keyFilter.test(e.getKey())) max = Math.max(max, e.getValue().timestampSeconds());
        }
        return max;
    }

    /** Read the index. Entries whose zip is missing on disk are dropped (and the index marked dirty). */
    public void load(Consumer<String> warn) {
        Path index = root.resolve(INDEX_NAME);
        if (!Files.exists(index)) return;
        int dropped = 0;
        try (BufferedReader in = Files.newBufferedReader(index, StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\t");
                try {
                    // A line with too few fields, or with an unknown tag, is skipped and not
                    // counted. A field that fails to parse is counted as dropped below.
                    if (f[0].equals("L") && f.length >= 6) {
                        String key = f[1];
                        Entry e = new Entry(Long.parseLong(f[2]), f[3], Long.parseLong(f[4]), Long.parseLong(f[5]));
                        // Only "L" entries are checked against disk. "R" stamps are kept even when
                        // no zip exists for them.
                        if (Files.exists(zipPath(key))) entries.put(key, e);
                        else dropped++;
                    } else if (f[0].equals("R") && f.length >= 3) {
                        rendered.put(f[1], Long.parseLong(f[2]));
                    }
                } catch (RuntimeException ex) {
                    dropped++;
                }
            }
        } catch (IOException e) {
            warn.accept("Could not read " + index + ": " + e.getMessage() + " — cache will be rebuilt.");
            // Anything loaded before the read error is discarded. Dirty is not set, so the old
            // file stays until something changes.
            entries.clear();
            rendered.clear();
        }
        if (dropped > 0) {
            warn.accept(dropped + " cache index entries in " + root + " had no file and were dropped.");
            dirty.set(true);
        }
    }

    /** Persist the index iff something changed. Cheap no-op otherwise. Atomic replace via a temp file. */
    public void saveIfDirty(Consumer<String> warn) {
        // The flag is cleared before writing. A change made while the file is being written sets
        // it again, and the next call saves once more.
        if (!dirty.compareAndSet(true, false)) return;
        try {
            Files.createDirectories(root);
            Path tmp = root.resolve(INDEX_NAME + ".tmp");
            List<String> lines = new ArrayList<>(entries.size() + rendered.size() + 1);
            lines.add("# L\tkey\ttimestamp\tcrc32\tcontentStamp\tsize | R\tregionKey\tcontentStamp");
            for (Map.Entry<String, Entry> e : entries.entrySet()) {
                Entry v = e.getValue();
                lines.add("L\t" + e.getKey() + "\t" + v.timestampSeconds() + "\t" + v.crc32()
                        + "\t" + v.contentStamp() + "\t" + v.sizeBytes());
            }
            for (Map.Entry<String, Long> e : rendered.entrySet()) {
                lines.add("R\t" + e.getKey() + "\t" + e.getValue());
            }
            try (BufferedWriter out = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                for (String l : lines) {
                    out.write(l);
                    out.newLine();
                }
            }
            // Readers see either the old index or the complete new one. If the file system refuses
            // an atomic move, the IOException lands below.
            Files.move(tmp, root.resolve(INDEX_NAME), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // The flag is set again so the next save retries the write.
            dirty.set(true);
            warn.accept("Could not write cache index under " + root + ": " + e.getMessage());
        }
    }
}
