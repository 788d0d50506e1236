package com.evvevel.mca.convert.scan;

/** The y range, inclusive at both ends, that a surface pass scans. */
public record ScanVerticalBounds(int minY, int maxY) {

    /** The whole column, {@code minY..maxY}. */
    public static ScanVerticalBounds fullColumn(int minY, int maxY) {
        return new ScanVerticalBounds(minY, maxY);
    }

    /** Only the blocks above {@code y}, up to {@code maxY}. */
    public static ScanVerticalBounds aboveY(int y, int maxY) {
        return new ScanVerticalBounds(y + 1, maxY);
    }

    /** Any y: the chunk's own sections bound the scan. */
    public static ScanVerticalBounds unbounded() {
        return new ScanVerticalBounds(Integer.MIN_VALUE, Integer.MAX_VALUE);
    }
}
