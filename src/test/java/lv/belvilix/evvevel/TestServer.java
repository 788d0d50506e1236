/*
 * Starts a CraftServer on a test folder with the plugin loaded and captures everything it prints
 * into an in-memory buffer. Tests call config before start, then use plugin, console, output,
 * awaitOutput and sent, and close stops the server through try-with-resources. await polls a
 * condition every 50 ms and fails the test after 40 seconds.
 */
package lv.belvilix.evvevel;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.bukkit.craftbukkit.CraftServer;

/** Runs the plugin in the server stand-in on a test folder, as the start command does. */
public final class TestServer implements AutoCloseable {

    public final Path dir;
    /**
     * Written by the server's PrintStream, possibly from other threads; output locks the same
     * object that ByteArrayOutputStream's own writes lock.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Null until start, which is why close checks it.
     */
    private CraftServer server;

    public TestServer(Path dir) {
        this.dir = dir;
    }

    /** Writes the plugin's config.yml before the start; keys it leaves out keep their defaults. */
    public TestServer config(String yaml) throws IOException {
        Path file = dir.resolve("plugins/EvveVel/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, yaml);
        return this;
    }

    public TestServer start() throws IOException {
        // Autoflush is on, so each printed line reaches the buffer right away for awaitOutput to
        // see.
        server = CraftServer.start(dir, TestServer.class.getClassLoader(),
                new PrintStream(out, true, StandardCharsets.UTF_8));
        return this;
    }

    public EvveVelPlugin plugin() {
        // Needs start to have run first, since server is null before that.
        return (EvveVelPlugin) server.plugin();
    }

    public void console(String line) {
        server.console(line);
    }

    /** Everything the server and the plugin printed so far. */
    public String output() {
        synchronized (out) {
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    public void awaitOutput(String text) {
        await(() -> output().contains(text), "output containing: " + text);
    }

    /** The messages sent to a player on a channel, oldest first. */
    public List<Path> sent(String player, String channel) {
        // A player with no folder gets an empty list; otherwise the files ending in "-channel.bin"
        // are returned sorted by file name.
        Path folder = dir.resolve("sent").resolve(player);
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(f -> f.getFileName().toString().endsWith("-" + channel + ".bin")).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void await(BooleanSupplier condition, String what) {
        // The condition is always checked at least once, and the deadline is tested only after a
        // failed check.
        long deadline = System.currentTimeMillis() + 40_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt becomes an AssertionError so the test fails instead of waiting on.
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void close() {
        if (server != null) server.stop();
    }
}
