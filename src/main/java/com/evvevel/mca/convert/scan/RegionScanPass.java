package com.evvevel.mca.convert.scan;

import com.evvevel.mca.LightMode;
import com.evvevel.mca.RegionConverterStandalone;

/**
 * One scan pass over a region: the layer to scan, its light mode, cave parameters and vertical bounds.
 */
public record RegionScanPass(
        int caveLayer,
        LightMode lightMode,
        RegionConverterStandalone.CaveModeParams caveParams,
        ScanVerticalBounds verticalBounds) {

    /** Whether this pass scans the surface layer (layer id sentinel used by the converter). */
    public boolean isSurfaceLayer() {
        // Integer.MAX_VALUE marks the surface layer; every other caveLayer value counts as a cave
        // layer.
        return caveLayer == Integer.MAX_VALUE;
    }
}
