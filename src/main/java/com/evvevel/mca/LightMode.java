package com.evvevel.mca;

/** Where a scan pass takes a pixel's light level from. */
public enum LightMode {
    /** Full light under an open sky, otherwise the block light above the drawn block. */
    SURFACE,
    /** The block light above the drawn block. */
    CAVE
}
