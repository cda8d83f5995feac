// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.common.TierSortingRegistry, as the mod uses it. Not the real class.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;

/**
 * Tool tiers in order: vanilla's in its order, each registered tier placed after the tiers it names as below
 * it and before those it names as above it.
 */
public class TierSortingRegistry {
    private static final Map<ResourceLocation, Tier> TIERS = new HashMap<>();
    private static final List<Tier> SORTED = new ArrayList<>(List.of(Tiers.WOOD, Tiers.GOLD, Tiers.STONE, Tiers.IRON, Tiers.DIAMOND, Tiers.NETHERITE));

    public static synchronized Tier registerTier(Tier tier, ResourceLocation name, List<Object> after, List<Object> before) {
        if (TIERS.containsKey(name)) throw new IllegalStateException("Duplicate tier name " + name);
        TIERS.put(name, tier);
        int lo = 0, hi = SORTED.size();
        for (Object a : after) { int i = SORTED.indexOf(resolve(a)); if (i >= 0) lo = Math.max(lo, i + 1); }
        for (Object b : before) { int i = SORTED.indexOf(resolve(b)); if (i >= 0) hi = Math.min(hi, i); }
        if (lo > hi) throw new IllegalStateException("Tier " + name + " cannot be both after and before the tiers it names");
        SORTED.add(lo, tier);
        return tier;
    }
    private static Tier resolve(Object o) { return o instanceof Tier t ? t : TIERS.get(o instanceof ResourceLocation r ? r : new ResourceLocation(o.toString())); }
    public static synchronized List<Tier> getSortedTiers() { return List.copyOf(SORTED); }
}
