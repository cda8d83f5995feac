// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.npc.VillagerProfession, as the mod uses it. Not the real class.
package net.minecraft.world.entity.npc;

import com.google.common.collect.ImmutableSet;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public record VillagerProfession(String name, Predicate<Holder<PoiType>> heldJobSite, Predicate<Holder<PoiType>> acquirableJobSite,
                                 ImmutableSet<Item> requestedItems, ImmutableSet<Block> secondaryPoi, SoundEvent workSound) {
    /**
     * The game has a constant for every vanilla profession; this stub defines only none.
     */
    public static final VillagerProfession f_35585_ = new VillagerProfession("none", h -> false, h -> false, ImmutableSet.of(), ImmutableSet.of(), null);
    public static final VillagerProfession NONE = f_35585_;
    @Override public String toString() { return name; }
}
