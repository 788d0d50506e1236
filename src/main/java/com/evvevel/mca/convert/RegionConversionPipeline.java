package com.evvevel.mca.convert;

import com.evvevel.mca.BlockResolver;
import com.evvevel.mca.ChunkMask;
import com.evvevel.mca.DimensionTypeInfo;
import com.evvevel.mca.LightMode;
import com.evvevel.mca.RegionConverterStandalone.CaveModeParams;
import com.evvevel.mca.RegionConverterStandalone.LayerConvertedRegion;
import com.evvevel.mca.RegionFileReader;
import com.evvevel.mca.convert.scan.RegionScanPass;
import com.evvevel.mca.convert.scan.ScanVerticalBounds;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeSet;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

/** Converts one region file into one map layer per scan pass; the layout is described on {@code XaeroWriter}. */
public final class RegionConversionPipeline {

    private static final int VERSION = 1;
    /** Marks a column where a pass draws nothing. */
    private static final int NONE = Integer.MIN_VALUE;

    private RegionConversionPipeline() {}

    /**
     * Reads the region file once and returns one layer per pass, in the passes' order. Chunks the
     * mask leaves out, or missing from the file, are written as absent.
     */
    public static List<LayerConvertedRegion> convertMulti(Path mca, int rx, int rz, DimensionTypeInfo info,
                                                          List<RegionScanPass> passes, BlockResolver resolver,
                                                          ChunkMask mask) throws IOException {
        List<Layer> layers = new ArrayList<>();
        for (RegionScanPass pass : passes) layers.add(new Layer(pass, info));
        // The reader visits chunks in table order, which is the order the layout lists them in.
        RegionFileReader.readChunks(mca, mask, (localX, localZ, nbt) -> {
            ChunkBlocks blocks = new ChunkBlocks(nbt, resolver);
            for (Layer layer : layers) layer.chunk(localZ * 32 + localX, blocks);
        });
        List<LayerConvertedRegion> out = new ArrayList<>();
        for (Layer layer : layers) out.add(new LayerConvertedRegion(layer.finish()));
        return out;
    }

    /** One pass's output being built: its palette, and the chunk records written so far. */
    private static final class Layer {
        private final RegionScanPass pass;
        private final DimensionTypeInfo info;
        private final Map<String, Integer> palette = new LinkedHashMap<>();
        private final ByteArrayOutputStream chunkBytes = new ByteArrayOutputStream();
        private final DataOutputStream chunks = new DataOutputStream(chunkBytes);
        private int nextChunk;
        private boolean drewAny;

        Layer(RegionScanPass pass, DimensionTypeInfo info) {
            this.pass = pass;
            this.info = info;
        }

        void chunk(int index, ChunkBlocks blocks) throws IOException {
            skipTo(index);
            chunks.writeByte(1);
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int y = pass.isSurfaceLayer() ? surfaceY(blocks, x, z) : caveY(blocks, x, z);
                    if (y == NONE) {
                        chunks.writeInt(-1);
                        chunks.writeShort(0);
                        chunks.writeByte(0);
                        continue;
                    }
                    boolean sky = pass.lightMode() == LightMode.SURFACE && info.hasSkyLight();
                    chunks.writeInt(palette.computeIfAbsent(blocks.state(x, y, z), s -> palette.size()));
                    chunks.writeShort(y);
                    chunks.writeByte(sky ? 15 : blocks.blockLight(x, y + 1, z));
                    drewAny = true;
                }
            }
            nextChunk = index + 1;
        }

        /** The highest drawn block within the pass's bounds, clamped to the chunk's sections. */
        private int surfaceY(ChunkBlocks blocks, int x, int z) {
            ScanVerticalBounds bounds = pass.verticalBounds();
            int bottom = Math.max(bounds.minY(), blocks.bottomY());
            for (int y = Math.min(bounds.maxY(), blocks.topY()); y >= bottom; y--) {
                if (blocks.drawn(x, y, z)) return y;
            }
            return NONE;
        }

        /** Below the ceiling and the air under it, the first drawn block: the cave's floor. */
        private int caveY(ChunkBlocks blocks, int x, int z) {
            CaveModeParams cave = pass.caveParams();
            int bottom = cave.caveStart() - cave.depth();
            int y = cave.caveStart();
            while (y >= bottom && blocks.drawn(x, y, z)) y--;
            while (y >= bottom && !blocks.drawn(x, y, z)) y--;
            return y >= bottom ? y : NONE;
        }

        /** Writes the absent marker for every chunk before {@code index} not yet written. */
        private void skipTo(int index) throws IOException {
            while (nextChunk < index) {
                chunks.writeByte(0);
                nextChunk++;
            }
        }

        byte[] finish() throws IOException {
            if (!drewAny) return null;
            skipTo(1024);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(VERSION);
            out.writeInt(palette.size());
            // LinkedHashMap iterates in insertion order, which is the index order.
            for (String state : palette.keySet()) out.writeUTF(state);
            chunkBytes.writeTo(out);
            return bytes.toByteArray();
        }
    }

    /** A chunk's sections, indexed by section y from the lowest one; gaps are null (air). */
    private static final class ChunkBlocks {
        private final int baseSection;
        private final Section[] sections;

        ChunkBlocks(CompoundBinaryTag chunk, BlockResolver resolver) {
            ListBinaryTag list = chunk.getList("sections");
            int min = 0;
            int max = -1;
            for (int i = 0; i < list.size(); i++) {
                int sy = list.getCompound(i).getByte("Y");
                min = i == 0 ? sy : Math.min(min, sy);
                max = i == 0 ? sy : Math.max(max, sy);
            }
            baseSection = min;
            sections = new Section[max - min + 1];
            for (BinaryTag tag : list) {
                CompoundBinaryTag section = (CompoundBinaryTag) tag;
                sections[section.getByte("Y") - min] = new Section(section, resolver);
            }
        }

        int bottomY() {
            return baseSection * 16;
        }

        int topY() {
            return (baseSection + sections.length) * 16 - 1;
        }

        boolean drawn(int x, int y, int z) {
            Section s = section(y);
            return s != null && s.drawn(x, y & 15, z);
        }

        String state(int x, int y, int z) {
            return section(y).state(x, y & 15, z);
        }

        int blockLight(int x, int y, int z) {
            Section s = section(y);
            return s == null ? 0 : s.blockLight(x, y & 15, z);
        }

        private Section section(int y) {
            int i = (y >> 4) - baseSection;
            return i >= 0 && i < sections.length ? sections[i] : null;
        }
    }

    /** One 16x16x16 section: its palette, packed block indexes and block light. */
    private static final class Section {
        private final String[] states;
        private final boolean[] drawn;
        private final long[] data;
        private final int bits;
        private final byte[] light;

        Section(CompoundBinaryTag section, BlockResolver resolver) {
            CompoundBinaryTag blockStates = section.getCompound("block_states");
            ListBinaryTag palette = blockStates.getList("palette");
            states = new String[palette.size()];
            drawn = new boolean[palette.size()];
            for (int i = 0; i < states.length; i++) {
                CompoundBinaryTag entry = palette.getCompound(i);
                String name = entry.getString("Name");
                drawn[i] = resolver.isDrawn(name);
                states[i] = name + properties(entry.getCompound("Properties"));
            }
            // A single-entry palette stores no data: every block is that entry.
            data = states.length > 1 ? blockStates.getLongArray("data") : null;
            bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(states.length - 1));
            byte[] blockLight = section.getByteArray("BlockLight");
            light = blockLight.length == 2048 ? blockLight : null;
        }

        /** {@code [k=v,...]} with sorted keys, or nothing when there are no properties. */
        private static String properties(CompoundBinaryTag props) {
            if (props.size() == 0) return "";
            StringJoiner joined = new StringJoiner(",", "[", "]");
            for (String key : new TreeSet<>(props.keySet())) joined.add(key + "=" + props.getString(key));
            return joined.toString();
        }

        boolean drawn(int x, int y, int z) {
            // A section without a palette (only light saved) holds air.
            return states.length > 0 && drawn[paletteIndex(x, y, z)];
        }

        String state(int x, int y, int z) {
            return states[paletteIndex(x, y, z)];
        }

        int blockLight(int x, int y, int z) {
            if (light == null) return 0;
            int i = y * 256 + z * 16 + x;
            // Two blocks share a byte, the even index in the low nibble.
            return (i & 1) == 0 ? light[i >> 1] & 15 : (light[i >> 1] >> 4) & 15;
        }

        private int paletteIndex(int x, int y, int z) {
            if (data == null) return 0;
            int i = y * 256 + z * 16 + x;
            // Entries do not span longs, so some high bits of each long stay unused.
            int perLong = 64 / bits;
            return (int) (data[i / perLong] >>> ((i % perLong) * bits)) & ((1 << bits) - 1);
        }
    }
}
