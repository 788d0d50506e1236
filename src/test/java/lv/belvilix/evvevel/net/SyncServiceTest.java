/*
 * Plays a mod client against a TestServer. A player joins with the mod and gets a hello; requests
 * are written to temp files and handed over with the console command "request". Replies are read
 * from the packets recorded for each channel. The request helper reads SYNC_RESPONSE packets in
 * order and joins each region's parts until one packet is flagged complete, then returns its
 * status. The tests cover cached regions, detecting a client that is up to date from a CRC32 hash,
 * two-part and timed-out requests, an unavailable dimension, malformed bytes, and per-player
 * caches.
 */
package lv.belvilix.evvevel.net;

import static lv.belvilix.evvevel.TestServer.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.evvevel.mca.TestRegionFiles;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import lv.belvilix.evvevel.TestServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sync job in the server stand-in: hello, requests, responses, as a mod client sees them. */
class SyncServiceTest {

    /**
     * Seeding is off, a radius of 0 marks only the player's own chunk, and the hello comes one
     * tick after the join.
     */
    private static final String CONFIG = """
            seed:
              from-inhabited-time: false
            discovery:
              radius-chunks: 0
            sync:
              hello-delay-ticks: 1
            """;

    @TempDir
    Path dir;

    /**
     * The status comes from the packet flagged complete; region keys look like "null/0_0", with
     * "/caves/<layer>/" after the dimension for cave layers.
     */
    private record Response(String status, Map<String, byte[]> regions) {}

    @Test
    void modUserGetsHelloThenCachedRegionsThenUpToDate() throws IOException {
        TestRegionFiles.write(dir.resolve("world/region/r.0.0.mca"), 0, 0,
                new TestRegionFiles.Chunk(0, 0).fill(-64, 60, "minecraft:stone").fill(61, 61, "minecraft:grass_block"));
        try (TestServer s = new TestServer(dir).config(CONFIG).start()) {
            s.console("join alice mod");
            await(() -> s.sent("alice", Protocol.SERVER_INSTALLED).size() == 1, "the hello");
            // The hello's first field is the plugin's name and version as one string.
            assertEquals("evvevel-paper/1.0.0",
                    new PacketReader(Files.readAllBytes(s.sent("alice", Protocol.SERVER_INSTALLED).get(0))).readUtf());

            s.console("mapsync render");
            Path zip = dir.resolve("plugins/EvveVel/cache/shared/null/0_0.zip");
            // Waiting until the zip exists and no cycle is running makes the request see the
            // finished render.
            await(() -> Files.exists(zip) && !s.plugin().isCycleRunning(), "the render cycle");

            // With no meta and no tail, the request asks for every dimension.
            Response all = request(s, new PacketWriter(4).writeInt(0).toByteArray());
            assertEquals("ok", all.status());
            assertArrayEquals(Files.readAllBytes(zip), all.regions().get("null/0_0"));
            List<Path> progress = s.sent("alice", Protocol.SYNC_PROGRESS);
            PacketReader last = new PacketReader(Files.readAllBytes(progress.get(progress.size() - 1)));
            // The last progress packet reads 1, 1 and the status "completed".
            assertEquals(List.of(1, 1, "completed"), List.of(last.readInt(), last.readInt(), last.readUtf()));
            s.awaitOutput("[chat alice] [EvveVel] Map sync complete: sent 1 updated regions");

            // The client sends back what it holds: nothing to send.
            CRC32 crc = new CRC32();
            crc.update(Files.readAllBytes(zip));
            // The hash is the zip's CRC32 written as 8 lowercase hex digits, zero-padded, which
            // the server accepts as matching its copy.
            byte[] known = metaRequest(String.format("%08x", crc.getValue())).toByteArray();
            assertEquals("uptodate", request(s, known).status());

            // A request in two parts is answered once both have arrived.
            int before = s.sent("alice", Protocol.SYNC_PROGRESS).size();
            // The split flag is set and followed by part index 0 of a count of 2.
            send(s, metaRequest("00000000").writeBoolean(true).writeInt(0).writeInt(2).toByteArray());
            sleep(500);
            // Half a second passes with no new progress packet, so one part alone is not answered.
            assertEquals(before, s.sent("alice", Protocol.SYNC_PROGRESS).size());
            // Part 1 completes the request; the hash 00000000 matches nothing, so the region is
            // sent.
            assertEquals("ok", request(s, metaRequest("00000000").writeBoolean(true).writeInt(1).writeInt(2)
                    .toByteArray()).status());

            // Meta count 0, split false, syncAll false, then a target dimension that the server
            // reports as unavailable.
            byte[] nether = new PacketWriter(16).writeInt(0).writeBoolean(false).writeBoolean(false)
                    .writeUtf("DIM-1").toByteArray();
            assertEquals("dim_not_available", request(s, nether).status());

            // A meta count of 5 with no entries after it is logged and ignored, not answered.
            send(s, new byte[] {0, 0, 0, 5});
            s.awaitOutput("Ignoring malformed sync request from alice");

            // One part of three, and the rest never comes.
            send(s, metaRequest("00000000").writeBoolean(true).writeInt(0).writeInt(3).toByteArray());
            // Part 0 of 3 is never completed; the server ends it with a progress status, not a
            // response.
            await(() -> lastProgressStatus(s).equals("request_partial_timeout"), "the partial-request timeout");
        }
    }

    @Test
    void ownVisibilityRendersEachModUserHisOwnCache() throws IOException {
        TestRegionFiles.write(dir.resolve("world/region/r.0.0.mca"), 0, 0,
                new TestRegionFiles.Chunk(0, 0).fill(0, 0, "minecraft:stone"));
        try (TestServer s = new TestServer(dir).config(CONFIG + "visibility: own\n").start()) {
            s.console("join bob mod");
            // This is the id for bob, derived from his name the way offline-mode player ids are.
            UUID bob = UUID.nameUUIDFromBytes("OfflinePlayer:bob".getBytes());
            Path cache = dir.resolve("plugins/EvveVel/cache");
            // The new mod user's own scope is rendered as soon as he is detected.
            await(() -> Files.exists(cache.resolve(bob + "/null/0_0.zip")), "bob's own cache");
            // Under own visibility no shared cache folder is created.
            assertFalse(Files.exists(cache.resolve("shared")));
        }
    }

    /** A request with one meta entry for the overworld's region 0,0, before any tail field. */
    private static PacketWriter metaRequest(String hash) {
        return new PacketWriter(64).writeInt(1).writeUtf("null/0_0").writeLong(Long.MAX_VALUE / 2).writeUtf(hash);
    }

    private void send(TestServer s, byte[] payload) {
        try {
            // The console command takes a file path, so the payload goes through a temp file in
            // the test directory.
            Path file = Files.createTempFile(dir, "request", ".bin");
            Files.write(file, payload);
            s.console("request alice " + file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sends a request and decodes the sync_response packets up to the one marked complete. */
    private Response request(TestServer s, byte[] payload) throws IOException {
        // Counting the earlier responses first means only packets sent after this request are
        // read.
        int before = s.sent("alice", Protocol.SYNC_RESPONSE).size();
        send(s, payload);
        Map<String, ByteArrayOutputStream> parts = new HashMap<>();
        // Each pass waits for the next packet by index, so parts are read in the order they were
        // sent.
        for (int i = before; ; i++) {
            int index = i;
            await(() -> s.sent("alice", Protocol.SYNC_RESPONSE).size() > index, "a sync response");
            PacketReader r = new PacketReader(Files.readAllBytes(s.sent("alice", Protocol.SYNC_RESPONSE).get(i)));
            // This skips the leading int, which ProtocolTest shows as 0.
            r.readInt();
            for (int n = r.readInt(); n > 0; n--) {
                // The key starts as "<x>_<z>" and the next line puts the dimension in front, e.g.
                // "null/0_0".
                String key = r.readInt() + "_" + r.readInt();
                key = r.readUtf() + "/" + key;
                byte[] data = new byte[r.readVarInt()];
                for (int b = 0; b < data.length; b++) data[b] = (byte) r.readByte();
                r.readLong();
                // A cave-layer flag inserts the layer after the dimension, e.g.
                // "DIM-1/caves/2/0_0".
                if (r.readBoolean()) key = key.replace("/", "/caves/" + r.readInt() + "/");
                // The split index and count are skipped; parts of one key are joined in arrival
                // order.
                if (r.readBoolean()) {
                    r.readInt();
                    r.readInt();
                }
                parts.computeIfAbsent(key, k -> new ByteArrayOutputStream()).write(data);
            }
            // Only the packet flagged complete carries the status string.
            if (r.readBoolean()) {
                Map<String, byte[]> regions = new HashMap<>();
                parts.forEach((k, v) -> regions.put(k, v.toByteArray()));
                return new Response(r.readUtf(), regions);
            }
        }
    }

    private static String lastProgressStatus(TestServer s) {
        List<Path> progress = s.sent("alice", Protocol.SYNC_PROGRESS);
        try {
            PacketReader r = new PacketReader(Files.readAllBytes(progress.get(progress.size() - 1)));
            // The two leading ints are skipped to reach the status.
            r.readInt();
            r.readInt();
            return r.readUtf();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure rather than being swallowed.
            throw new AssertionError(e);
        }
    }
}
