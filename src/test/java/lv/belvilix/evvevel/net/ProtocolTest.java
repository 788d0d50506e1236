/*
 * Checks Protocol's wire formats by building bytes with PacketWriter and reading them back with
 * PacketReader. It covers how a sync request's optional tail fields are decoded, how malformed
 * requests are rejected, and how a large zip is cut into parts and written into a sync response.
 */
package lv.belvilix.evvevel.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProtocolTest {

    @Test
    void requestTailFieldsAreOptional() {
        // The payload holds only a meta count of 0; every tail field is absent.
        Protocol.SyncRequest bare = Protocol.decodeSyncRequest(new PacketWriter(4).writeInt(0).toByteArray());
        assertTrue(bare.syncAll(), "no meta and no tail syncs every dimension");

        // The layout is the meta count, then for each entry a key, a long and a hash, then the
        // tail fields split, syncAll, target dimension and silent.
        byte[] withMeta = new PacketWriter(32).writeInt(1).writeUtf("DIM-1/0_0").writeLong(7).writeUtf("0badcafe")
                .writeBoolean(false).writeBoolean(false).writeUtf("the_nether").writeBoolean(true).toByteArray();
        Protocol.SyncRequest r = Protocol.decodeSyncRequest(withMeta);
        assertEquals(Map.of("DIM-1/0_0", new Protocol.ClientMeta(7, "0badcafe")), r.clientMeta());
        assertEquals(List.of(false, false, "the_nether", true),
                List.of(r.split(), r.syncAll(), r.targetDimension(), r.silent()));
    }

    @Test
    void malformedRequestsAreRejected() {
        // A negative meta count is refused.
        assertThrows(PacketReader.MalformedPacketException.class,
                () -> Protocol.decodeSyncRequest(new PacketWriter(4).writeInt(-1).toByteArray()));
        // A count of 1 followed by a single byte leaves the entry unreadable.
        assertThrows(PacketReader.MalformedPacketException.class,
                () -> Protocol.decodeSyncRequest(new PacketWriter(4).writeInt(1).writeByte(0x7F).toByteArray()));
    }

    @Test
    void largeZipsAreSplitAndCaveLayersCarryTheirLayer() {
        // The last byte is set so that the third part's data is not all zeros when it is compared
        // below.
        byte[] zip = new byte[60_000];
        zip[59_999] = 9;
        // The two ints are the region's x and z, "null" is the dimension folder, 5 is the long
        // written with each part and 3 is the cave layer.
        List<Protocol.ChunkPart> parts = Protocol.split(1, -2, "null", zip, 5, 3);
        // Cutting 60,000 bytes into 28,000-byte parts leaves 4,000 for the third part.
        assertEquals(List.of(28_000, 28_000, 4_000), parts.stream().map(p -> p.data().length).toList());
        assertTrue(parts.get(2).isSplit());
        // Ten bytes fit in a single part, so that part is not flagged as split.
        assertFalse(Protocol.split(1, -2, "null", new byte[10], 5, 3).get(0).isSplit());

        PacketReader r = new PacketReader(Protocol.encodeSyncResponse(0, List.of(parts.get(2)), true, "ok"));
        // The fields are a leading int (0), the part count, region x and z, the dimension, and the
        // data length as a varint.
        assertEquals(List.of(0, 1, 1, -2, "null", 4_000), List.of(r.readInt(), r.readInt(), r.readInt(), r.readInt(),
                r.readUtf(), r.readVarInt()));
        byte[] data = new byte[4_000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) r.readByte();
        assertArrayEquals(parts.get(2).data(), data);
        // The trailer is the long, a layer flag with layer 3, a split flag with part index 2 of 3,
        // the complete flag and the status.
        assertEquals(List.of(5L, true, 3, true, 2, 3, true, "ok"), List.of(r.readLong(), r.readBoolean(), r.readInt(),
                r.readBoolean(), r.readInt(), r.readInt(), r.readBoolean(), r.readUtf()));
    }
}
