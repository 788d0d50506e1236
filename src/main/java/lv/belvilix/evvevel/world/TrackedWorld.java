package lv.belvilix.evvevel.world;

import com.evvevel.mca.DimensionTypeInfo;
import com.evvevel.mca.LightMode;
import com.evvevel.mca.RegionConverterStandalone;
import com.evvevel.mca.convert.scan.RegionScanPass;
import com.evvevel.mca.convert.scan.ScanVerticalBounds;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.dimension.DimensionType;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftWorld;

/**
 * One tracked world: the Bukkit world, its Xaero dimension folder, where its
 * region files live on disk, its dimension type and the scan passes planned
 * for it.
 *
 * <p>Products are keyed under the dimension folder: {@code <dim>/<rx>_<rz>} for
 * the surface pass and {@code <dim>/caves/<layer>/<rx>_<rz>} for each cave
 * layer (one per 16-block vertical layer).</p>
 */
public final class TrackedWorld {

    /** Depth of the cave-mode light range below each layer's start. */
    private static final int CAVE_LAYER_DEPTH = 15;

    /** Which passes to plan for a world - see {@link #plan}. */
    public enum Layers {
        /** Decided by the dimension's shape: caves with a ceiling, surface otherwise. */
        AUTO,
        /** Surface pass only. */
        SURFACE,
        /** Per-layer cave passes only. */
        CAVES,
        /** Surface pass and cave passes both. */
        BOTH;
    }

    private final World world;
    private final String xaeroDim;
    private final Path regionDir;
    private final DimensionTypeInfo typeInfo;
    private final List<RegionScanPass> passes;

    private TrackedWorld(World world, String xaeroDim, Path regionDir, DimensionTypeInfo typeInfo, List<RegionScanPass> passes) {
        this.world = world;
        this.xaeroDim = xaeroDim;
        this.regionDir = regionDir;
        this.typeInfo = typeInfo;
        // The copy is unmodifiable, so passes() can hand out this list as is without callers
        // changing the plan.
        this.passes = List.copyOf(passes);
    }

    /**
     * Resolve {@code world} to a tracked world, or {@code null} - with a
     * warning - if there is no region directory to read.
     */
    public static TrackedWorld of(World world, Layers layers, Consumer<String> warn) {
        Path regionDir = findRegionDir(world);
        if (regionDir == null) {
            warn.accept("World '" + world.getName() + "': no region directory found, not tracking it.");
            return null;
        }
        // Height is the span from minimum to maximum, e.g. min -64 and max 320 give 384.
        DimensionTypeInfo info = new DimensionTypeInfo(
            world.hasSkyLight(),
            world.hasCeiling(),
            world.getMinHeight(),
            world.getMaxHeight() - world.getMinHeight(),
            world.getLogicalHeight()
        );
        List<RegionScanPass> passes = plan(layers, info);
        return new TrackedWorld(world, XaeroDimension.folderFor(world), regionDir, info, passes);
    }

    /**
     * Where the world's region files live:
     * <ol>
     *   <li>the world's own folder, if it has a {@code region/},</li>
     *   <li>else the server's own {@code DimensionType#getStorageFolder} under
     *       the level root, when that call is reachable and the folder exists,</li>
     *   <li>else {@code dimensions/<ns>/<id>/region} under the level root, or
     *       the legacy {@code DIM-1} / {@code DIM1} folders for the Nether and
     *       the End,</li>
     *   <li>else the storage-folder answer if there was one, otherwise the
     *       world's own {@code region/}.</li>
     * </ol>
     */
    static Path findRegionDir(World world) {
        Path own = world.getWorldFolder().toPath();
        // A region folder directly under the world's own folder wins over every other layout.
        if (Files.isDirectory(own.resolve("region"))) return own.resolve("region");

        // The level root, derived from the first (main) world's folder.
        List<World> worlds = Bukkit.getWorlds();
        // With no worlds loaded, this world's own folder stands in for the main one when deriving
        // the level root.
        Path mainFolder = worlds.isEmpty() ? own : worlds.get(0).getWorldFolder().toPath();
        Path root = levelRoot(mainFolder);

        // The server's own answer for the dimension's storage folder.
        Path nms = null;
        try {
            // A non-CraftBukkit world fails this cast with a ClassCastException, and a changed
            // server internal fails with a LinkageError; both leave nms null.
            ServerLevel level = ((CraftWorld) world).getHandle();
            nms = DimensionType.getStorageFolder(level.dimension(), root).resolve("region");
        } catch (RuntimeException | LinkageError ignored) {
            // NMS call unavailable - the layout rules below still apply.
        }
        // A storage-folder answer that does not exist yet is kept as the last fallback rather than
        // dropped.
        if (nms != null && Files.isDirectory(nms)) return nms;

        // The datapack layout: dimensions/<namespace>/<path>/region.
        List<Path> candidates = new ArrayList<>();
        String ns = world.getKey().getNamespace();
        String path = world.getKey().getKey();
        candidates.add(root.resolve("dimensions").resolve(ns).resolve(path).resolve("region"));

        // The legacy layout for the vanilla Nether and End.
        switch (world.getEnvironment()) {
            // Legacy folders sit under the world's own folder, not the level root.
            case NETHER -> candidates.add(own.resolve("DIM-1").resolve("region"));
            case THE_END -> candidates.add(own.resolve("DIM1").resolve("region"));
            default -> {}
        }
        for (Path c : candidates) {
            if (Files.isDirectory(c)) return c;
        }
        // Some path is always returned here even when none of the candidates exist.
        return nms != null ? nms : own.resolve("region");
    }

    /**
     * The level root implied by a world folder: a trailing
     * {@code dimensions/<ns>/<id>} is stripped when it is there, otherwise the
     * folder is returned as it is.
     */
    static Path levelRoot(Path folder) {
        // Normalizing first keeps "." and ".." segments from shifting the name count.
        Path abs = folder.toAbsolutePath().normalize();
        int n = abs.getNameCount();
        // With n >= 4 there is a folder above "dimensions", e.g. /srv/world/dimensions/ns/id gives
        // /srv/world.
        if (n >= 4 && abs.getName(n - 3).toString().equals("dimensions")) {
            return abs.getParent().getParent().getParent();
        }
        return abs;
    }

    /**
     * The scan passes this world needs:
     * <ul>
     *   <li>a <b>surface pass</b> over the whole column (or, for
     *       {@code hasUpperZone}, only above the logical top), keyed as cave
     *       layer {@link Integer#MAX_VALUE};</li>
     *   <li>one <b>cave pass</b> per 16-block layer from the minimum height up
     *       to the logical top.</li>
     * </ul>
     *
     * @param layers what was asked for; {@link Layers#AUTO} plans cave passes
     *               for dimensions with a ceiling and a surface pass otherwise,
     *               the others force their kind of pass.
     */
    public static List<RegionScanPass> plan(Layers layers, DimensionTypeInfo info) {
        boolean surface;
        boolean caves;
        switch (layers) {
            case SURFACE -> { surface = true; caves = false; }
            case CAVES -> { surface = false; caves = true; }
            case BOTH -> { surface = true; caves = true; }
            default -> {
                // AUTO
                surface = !info.hasCeiling();
                caves = info.hasCeiling();
            }
        }

        List<RegionScanPass> passes = new ArrayList<>();
        if (surface) {
            // With an upper zone, the surface pass covers only the part above the logical top.
            ScanVerticalBounds bounds = info.hasUpperZone()
                ? ScanVerticalBounds.aboveY(info.logicalTopY(), info.maxY())
                : ScanVerticalBounds.fullColumn(info.minY(), info.maxY());
            // Integer.MAX_VALUE marks the surface pass and must match the check in key().
            passes.add(new RegionScanPass(Integer.MAX_VALUE, LightMode.SURFACE,
                RegionConverterStandalone.CaveModeParams.NONE, bounds));
        }
        if (caves) {
            // floorDiv rounds negative heights down, so -1 lands in layer -1, not 0; minY -64 and
            // logical top 319 give layers -4 to 19, which is 24 passes.
            int minLayer = Math.floorDiv(info.minY(), 16);
            int maxLayer = Math.floorDiv(info.logicalTopY(), 16);
            for (int layer = minLayer; layer <= maxLayer; layer++) {
                // The shift equals layer * 16 for negative layers too, so caveStart is the top
                // block of the layer, e.g. layer -4 gives -49.
                int caveStart = (layer << 4) + CAVE_LAYER_DEPTH;
                passes.add(new RegionScanPass(layer, LightMode.CAVE,
                    new RegionConverterStandalone.CaveModeParams(caveStart, CAVE_LAYER_DEPTH),
                    ScanVerticalBounds.unbounded()));
            }
        }
        // This can only happen when just caves were planned and the logical top lies below the
        // minimum height.
        if (passes.isEmpty()) {
            // No pass planned (no cave layer in range): fall back to a plain
            // full-column surface pass.
            passes.add(new RegionScanPass(Integer.MAX_VALUE, LightMode.SURFACE,
                RegionConverterStandalone.CaveModeParams.NONE, ScanVerticalBounds.fullColumn(info.minY(), info.maxY())));
        }
        return passes;
    }

    /** Parse a configuration value into {@link Layers}, or {@code fallback} if it is missing or unknown. */
    public static Layers parseLayers(String value, Layers fallback) {
        if (value == null) return fallback;
        try {
            // Locale.ROOT keeps the uppercasing the same in every default locale, and trim lets
            // values with surrounding spaces still parse.
            return Layers.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public World world() { return world; }
    public String name() { return world.getName(); }
    /** This world's Xaero dimension folder, resolved once at {@link #of}. */
    public String xaeroDim() { return xaeroDim; }
    public Path regionDir() { return regionDir; }
    public DimensionTypeInfo typeInfo() { return typeInfo; }
    public List<RegionScanPass> passes() { return passes; }

    /** The path of one region file's {@code .mca}. */
    public Path mcaPath(int regionX, int regionZ) {
        // Negative coordinates keep their minus sign, e.g. r.-1.0.mca.
        return regionDir.resolve("r." + regionX + "." + regionZ + ".mca");
    }

    /**
     * The storage key a product lands under:
     * {@code <dim>/<rx>_<rz>} for the surface pass,
     * {@code <dim>/caves/<layer>/<rx>_<rz>} for a cave layer. A
     * {@code caveLayer} of {@link Integer#MAX_VALUE} marks the surface pass.
     */
    public String key(int caveLayer, int regionX, int regionZ) {
        // A real cave layer is an int divided by 16, so it can never collide with the MAX_VALUE
        // marker.
        if (caveLayer == Integer.MAX_VALUE) return xaeroDim + '/' + regionX + '_' + regionZ;
        return xaeroDim + "/caves/" + caveLayer + '/' + regionX + '_' + regionZ;
    }

    @Override
    public String toString() {
        // The count includes the surface pass.
        return world.getName() + " (" + xaeroDim + ", " + passes.size() + " layer(s), " + regionDir + ")";
    }
}
