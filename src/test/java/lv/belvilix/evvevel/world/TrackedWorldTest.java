/*
 * Checks TrackedWorld.plan, which turns a choice of layers and a dimension's shape into an ordered
 * list of scan passes, and levelRoot, which maps a dimension folder back to its level folder. Cave
 * layer n is 16 blocks with its top at 16 × n + 15.
 */
package lv.belvilix.evvevel.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evvevel.mca.DimensionTypeInfo;
import com.evvevel.mca.LightMode;
import com.evvevel.mca.RegionConverterStandalone.CaveModeParams;
import com.evvevel.mca.convert.scan.RegionScanPass;
import com.evvevel.mca.convert.scan.ScanVerticalBounds;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class TrackedWorldTest {

    /**
     * The fields are sky light, ceiling, minimum y, height and logical height, so the overworld's
     * top block is -64 + 384 - 1 = 319.
     */
    private static final DimensionTypeInfo OVERWORLD = new DimensionTypeInfo(true, false, -64, 384, 384);
    private static final DimensionTypeInfo NETHER = new DimensionTypeInfo(false, true, 0, 256, 128);

    @Test
    void passesFollowTheLayersAskedForAndTheDimensionsShape() {
        // AUTO without a ceiling gives one surface pass, marked with Integer.MAX_VALUE, over the
        // full column -64..319.
        assertEquals(List.of(new RegionScanPass(Integer.MAX_VALUE, LightMode.SURFACE, CaveModeParams.NONE,
                ScanVerticalBounds.fullColumn(-64, 319))), TrackedWorld.plan(TrackedWorld.Layers.AUTO, OVERWORLD));

        // A ceiling means cave layers 0..7, each looking down from its top block.
        List<RegionScanPass> nether = TrackedWorld.plan(TrackedWorld.Layers.AUTO, NETHER);
        // The ceiling selects cave layers 0..7, which reach up to the logical height of 128.
        assertEquals(8, nether.size());
        // Layer 7 starts at 7 × 16 + 15 = 127, the last block under the logical height.
        assertEquals(new RegionScanPass(7, LightMode.CAVE, new CaveModeParams(127, 15), ScanVerticalBounds.unbounded()),
                nether.get(7));

        // Over the Nether's roof the surface pass scans only the upper zone.
        assertEquals(ScanVerticalBounds.aboveY(127, 255),
                TrackedWorld.plan(TrackedWorld.Layers.SURFACE, NETHER).get(0).verticalBounds());

        // Layers -4..19 below the overworld's surface, after its surface pass; -4 starts at -49.
        List<RegionScanPass> both = TrackedWorld.plan(TrackedWorld.Layers.BOTH, OVERWORLD);
        // One surface pass plus layers -4..19, which is 24 layers, makes 25.
        assertEquals(25, both.size());
        // Layer -4 starts at -4 × 16 + 15 = -49.
        assertEquals(-49, both.get(1).caveParams().caveStart());
    }

    @Test
    void levelRootStripsATrailingDimensionsFolder() {
        // All three parts, "dimensions/mymod/sky", are stripped.
        assertEquals(Path.of("/srv/world"), TrackedWorld.levelRoot(Path.of("/srv/world/dimensions/mymod/sky")));
        // A path with no dimensions folder is returned unchanged.
        assertEquals(Path.of("/srv/world_nether"), TrackedWorld.levelRoot(Path.of("/srv/world_nether")));
    }
}
