package lv.belvilix.evvevel.render;

import com.evvevel.mca.BlockResolver;

/** Draws every block except the three kinds of air. */
public final class BlockPropertyResolver implements BlockResolver {

    /** The shared instance; it holds no state. */
    public static final BlockPropertyResolver INSTANCE = new BlockPropertyResolver();

    private BlockPropertyResolver() {}

    @Override
    public boolean isDrawn(String blockId) {
        return switch (blockId) {
            case "minecraft:air", "minecraft:cave_air", "minecraft:void_air" -> false;
            default -> true;
        };
    }
}
