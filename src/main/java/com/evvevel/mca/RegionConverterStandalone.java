package com.evvevel.mca;

/** The value types passed between the region converter and its callers. */
public final class RegionConverterStandalone {

    private RegionConverterStandalone() {}

    /**
     * Where a cave pass looks: from {@code caveStart} down to {@code caveStart - depth}, both
     * inclusive.
     */
    public record CaveModeParams(int caveStart, int depth) {
        /** For surface passes, which never read it. */
        public static final CaveModeParams NONE = new CaveModeParams(0, 0);
    }

    /** One pass's output: the layout written by the pipeline, or null when it drew no pixel. */
    public record LayerConvertedRegion(byte[] xaeroData) {}

    /** One layer's output for the region {@code (rx, rz)}, ready to be zipped. */
    public record ConvertedRegion(int rx, int rz, byte[] xaeroData) {}
}
