// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.fml.ModList, as the mod uses it. Not the real class.
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    /** The hosts and mods that have a stand-in in stubs/; the mod being loaded is added by the loader. */
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    private ModList() {
        loaded.addAll(Set.of("minecraft", "forge", "palladium", "geckolib", "playeranimator", "bendylib", "curios", "pehkui",
                "jei", "bettercombat", "bettermobcombat", "tails", "shimmer"));
    }
    public static ModList get() { return INSTANCE; }
    public boolean isLoaded(String modId) { return loaded.contains(modId); }
    public void add(String modId) { loaded.add(modId); }
}
