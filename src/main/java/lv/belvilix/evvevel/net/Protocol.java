/*
 * Holds the channel names, status strings and shared constants, and turns records into payload
 * bytes and back. Outgoing payloads are written field by field with PacketWriter, and
 * decodeSyncRequest reads one with PacketReader in the matching order. The server cuts a region
 * ZIP into parts with split and passes them to encodeSyncResponse, which adds optional fields only
 * when a flag says so. Sync requests may end right after the metadata, and missing tail fields
 * fall back to defaults.
 */
package lv.belvilix.evvevel.net;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Wire protocol: channel ids, shared constants and packet encoding/decoding.
 */
public final class Protocol {

    public static final String SYNC_REQUEST = "evvevel:sync_request";     // C->S
    public static final String SYNC_RESPONSE = "evvevel:sync_response";   // S->C
    public static final String SYNC_PROGRESS = "evvevel:sync_progress";   // S->C
    public static final String SERVER_INSTALLED = "evvevel:server_installed"; // S->C

    /** Max ZIP bytes per chunk part. */
    public static final int MAX_PART_BYTES = 28_000;
    public static final int MAX_PACKET_DATA_BYTES = 1_000_000;

    /**
     * A caveLayer equal to this counts as no cave layer, so encodeSyncResponse writes false and
     * leaves out the layer int.
     */
    public static final int SURFACE_LAYER = Integer.MAX_VALUE;
    /**
     * isValidHash rejects this value, so it can stand in a slot where no real hash exists.
     */
    public static final String NO_HASH = "00000000";
    public static final String PLACEHOLDER_SUFFIX = "/_placeholder_";

    public static final String STATUS_OK = "ok";
    public static final String STATUS_PARTIAL = "partial";
    public static final String STATUS_UPTODATE = "uptodate";
    public static final String STATUS_NO_CACHE = "no_cache";
    public static final String STATUS_DIM_NOT_AVAILABLE = "dim_not_available";

    public enum UpdateMode { DISABLED, TICK, SCHEDULED }

    private Protocol() {}

    /** Per-region (timestamp-seconds, hash) pair sent by the client. */
    public record ClientMeta(long timestampSeconds, String hash) {}

    /**
     * Client's sync request. Wire order: meta, split, partIndex, totalParts, syncAll,
     * targetDimension, silent — the tail fields are optional and read with defaults.
     */
    public record SyncRequest(Map<String, ClientMeta> clientMeta, boolean split, int partIndex,
                              int totalParts, boolean syncAll, String targetDimension, boolean silent) {}

    /** One streamed chunk (or a part of a split chunk). */
    public record ChunkPart(int regionX, int regionZ, String dimension, byte[] data,
                            long timestampSeconds, int caveLayer, int partIndex, int totalParts) {
        public boolean isSplit() {
            return totalParts > 1;
        }
    }

    public static byte[] encodeServerInstalled(String version, long lastGenerationTimestamp,
                                               int autoSyncIntervalMinutes, UpdateMode mode,
                                               int incrementalUpdateIntervalTicks) {
        // The mode is sent as its ordinal byte, so reordering UpdateMode constants changes what
        // the receiver decodes.
        return new PacketWriter(64)
                .writeUtf(version)
                .writeLong(lastGenerationTimestamp)
                .writeInt(autoSyncIntervalMinutes)
                .writeByte(mode.ordinal())
                .writeInt(incrementalUpdateIntervalTicks)
                .toByteArray();
    }

    public static byte[] encodeSyncProgress(int processed, int total, String status) {
        return new PacketWriter(32).writeInt(processed).writeInt(total).writeUtf(status).toByteArray();
    }

    /** Encodes a SYNC_RESPONSE carrying zero or more whole-region chunk parts. */
    public static byte[] encodeSyncResponse(int worldId, List<ChunkPart> parts, boolean complete, String status) {
        int expected = 32;
        // Sizing estimate: 32 bytes for the header and trailer, and 48 per part for the fixed
        // fields and dimension name on top of the data.
        for (ChunkPart p : parts) expected += p.data().length + 48;
        PacketWriter w = new PacketWriter(expected);
        w.writeInt(worldId);
        w.writeInt(parts.size());
        for (ChunkPart p : parts) {
            w.writeInt(p.regionX());
            w.writeInt(p.regionZ());
            w.writeUtf(p.dimension());
            w.writeByteArray(p.data());
            w.writeLong(p.timestampSeconds());
            // The cave-layer int is present only when this flag is true, and the reader must check
            // the flag before reading it.
            boolean hasCave = p.caveLayer() != SURFACE_LAYER;
            w.writeBoolean(hasCave);
            if (hasCave) w.writeInt(p.caveLayer());
            // Parts from a one-part split have totalParts 0, so isSplit is false and no index or
            // total is written.
            w.writeBoolean(p.isSplit());
            if (p.isSplit()) {
                w.writeInt(p.partIndex());
                w.writeInt(p.totalParts());
            }
        }
        w.writeBoolean(complete);
        w.writeUtf(status);
        return w.toByteArray();
    }

    /** Splits a region ZIP into {@link #MAX_PART_BYTES} chunks (one part when it already fits). */
    public static List<ChunkPart> split(int regionX, int regionZ, String dimension, byte[] zip,
                                        long timestampSeconds, int caveLayer) {
        // Ceiling division: a 60,000-byte ZIP gives (60000 + 27999) / 28000 = 3 parts of 28,000,
        // 28,000 and 4,000 bytes. An empty ZIP gives 0, and the max raises it to one part.
        int total = Math.max(1, (zip.length + MAX_PART_BYTES - 1) / MAX_PART_BYTES);
        List<ChunkPart> parts = new ArrayList<>(total);
        if (total == 1) {
            // Keeps the caller's array rather than a copy, and uses index 0 and total 0 so isSplit
            // reports false.
            parts.add(new ChunkPart(regionX, regionZ, dimension, zip, timestampSeconds, caveLayer, 0, 0));
            return parts;
        }
        for (int i = 0; i < total; i++) {
            int from = i * MAX_PART_BYTES;
            int to = Math.min(zip.length, from + MAX_PART_BYTES);
            byte[] slice = new byte[to - from];
            System.arraycopy(zip, from, slice, 0, slice.length);
            parts.add(new ChunkPart(regionX, regionZ, dimension, slice, timestampSeconds, caveLayer, i, total));
        }
        return parts;
    }

    public static SyncRequest decodeSyncRequest(byte[] payload) {
        PacketReader r = new PacketReader(payload);
        int count = r.readInt();
        // The count is checked before any allocation, and the map's initial capacity is capped at
        // 4096 * 2, so a large but legal count does not reserve a huge table up front.
        if (count < 0 || count > 100_000) {
            throw new PacketReader.MalformedPacketException("Unreasonable meta count: " + count);
        }
        Map<String, ClientMeta> meta = new LinkedHashMap<>(Math.min(count, 4096) * 2);
        for (int i = 0; i < count; i++) {
            String key = r.readUtf();
            long ts = r.readLong();
            String hash = r.readUtf();
            meta.put(key, new ClientMeta(ts, hash));
        }
        boolean split = false;
        int partIndex = 0;
        int totalParts = 0;
        boolean syncAll = false;
        String target = "";
        boolean silent = false;
        if (r.readableBytes() > 0) {
            // partIndex and totalParts are on the wire only when split is true; otherwise they
            // stay 0.
            split = r.readBoolean();
            if (split) {
                partIndex = r.readInt();
                totalParts = r.readInt();
            }
        }
        // Optional tail fields; absent ones keep their defaults.
        if (r.readableBytes() > 0) {
            // If syncAll is false, a target dimension follows when bytes remain. A payload holding
            // only a zero count reaches the else branch and becomes syncAll with an empty target.
            syncAll = r.readBoolean();
            if (!syncAll && r.readableBytes() > 0) target = r.readUtf();
        } else if (meta.isEmpty()) {
            // No tail and no client metadata: sync every dimension.
            syncAll = true;
        }
        // Optional trailing silent flag.
        if (r.readableBytes() > 0) silent = r.readBoolean();
        // The silent flag is read only after the other tail fields, so it can't be sent without
        // them.
        return new SyncRequest(meta, split, partIndex, totalParts, syncAll, target, silent);
    }

    public static boolean isValidHash(String hash) {
        // Checks only that the hash is 8 characters and is not NO_HASH; the characters themselves
        // are not validated.
        return hash != null && hash.length() == 8 && !NO_HASH.equals(hash);
    }
}
