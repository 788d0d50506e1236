package com.evvevel.mca;

/** Tells the converter which blocks show on the map. */
public interface BlockResolver {

    /** Whether the block {@code namespace:id} (without properties) is drawn. */
    boolean isDrawn(String blockId);
}
