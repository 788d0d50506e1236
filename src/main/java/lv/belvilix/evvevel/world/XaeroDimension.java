package lv.belvilix.evvevel.world;

import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.World;

/**
 * Dimension naming: maps a world's namespaced key ({@code minecraft:the_nether})
 * to the dimension folder name Xaero's maps use.
 */
public final class XaeroDimension {

    private XaeroDimension() {}

    /**
     * The Xaero dimension folder of a world: {@code minecraft:overworld} is
     * {@code "null"}, {@code minecraft:the_nether} is {@code "DIM-1"},
     * {@code minecraft:the_end} is {@code "DIM1"}; any other world is its
     * namespaced key with {@code "$"} in place of {@code ":"}.
     */
    public static String folderFor(World world) {
        NamespacedKey key = world.getKey();
        // Only the minecraft namespace gets the legacy names; minecraft:foo still becomes
        // minecraft$foo.
        if ("minecraft".equals(key.getNamespace())) {
            switch (key.getKey()) {
                case "overworld" -> {
                    return "null";
                }
                case "the_nether" -> {
                    return "DIM-1";
                }
                case "the_end" -> {
                    return "DIM1";
                }
                default -> { /* not a vanilla dimension: namespaced-path fall-through. */ }
            }
        }
        // For example, mymod:sky becomes mymod$sky.
        return key.getNamespace() + "$" + key.getKey();
    }

    /**
     * Does a requested dimension string name this world? Accepted spellings:
     * the Xaero folder ({@code null}, {@code DIM-1}); the namespaced key with
     * either separator ({@code minecraft:the_nether},
     * {@code minecraft$the_nether}); and, case-insensitively, the key's bare
     * path ({@code the_nether}) or the world's name.
     */
    public static boolean matches(String requested, World world) {
        // A null or empty request never matches any world.
        if (requested == null || requested.isEmpty()) return false;
        String folder = folderFor(world);
        // The folder comparison is case-sensitive, so "null" matches the overworld but "NULL" does
        // not.
        if (requested.equals(folder)) return true;
        NamespacedKey key = world.getKey();
        // Mapping ':' to '$' lets both spellings be compared against one form; this comparison is
        // case-sensitive.
        String r = requested.replace(':', '$');
        if (r.equals(key.getNamespace() + "$" + key.getKey())) return true;
        // Bare names are tried only when no separator was given, so x:the_nether never matches by
        // path alone.
        if (!r.contains("$")) {
            String lower = r.toLowerCase(Locale.ROOT);
            if (lower.equals(key.getKey().toLowerCase(Locale.ROOT))) return true;
            if (lower.equals(world.getName().toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /**
     * The root folder a product key lives under: the leading segment before
     * the first {@code '/'}, e.g. {@code minecraft$overworld} for
     * {@code minecraft$overworld/0_0}, or the whole key if it has none.
     */
    public static String prefixOf(String key) {
        // For example, DIM-1/caves/3/0_0 gives DIM-1.
        int slash = key.indexOf('/');
        return slash < 0 ? key : key.substring(0, slash);
    }
}
