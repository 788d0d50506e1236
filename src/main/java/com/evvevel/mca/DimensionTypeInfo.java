package com.evvevel.mca;

/**
 * The shape of a dimension: whether it has sky light and a ceiling, its lowest y, its total height
 * and its logical height (the part below the Nether's roof, for instance).
 */
public record DimensionTypeInfo(boolean hasSkyLight, boolean hasCeiling, int minY, int height, int logicalHeight) {

    /** The highest buildable y, e.g. 319 for min -64 and height 384. */
    public int maxY() {
        return minY + height - 1;
    }

    /** The highest y inside the logical height, e.g. 127 in the Nether. */
    public int logicalTopY() {
        return minY + logicalHeight - 1;
    }

    /** True when blocks exist above the logical top, like the space over the Nether's roof. */
    public boolean hasUpperZone() {
        return logicalTopY() < maxY();
    }
}
