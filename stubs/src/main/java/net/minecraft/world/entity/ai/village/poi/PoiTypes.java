// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.village.poi.PoiTypes, as the mod uses it. Not the real class.
// The home point of interest (a bed, one ticket), registered as the game's bootstrap does, and the type a block state is.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class PoiTypes {
    public static final ResourceKey<PoiType> f_218060_ = ResourceKey.m_135785_(Registries.f_256805_, new ResourceLocation("home"));
    public static final ResourceKey<PoiType> HOME = f_218060_;
    static {
        Registry.m_122965_(BuiltInRegistries.registry(Registries.f_256805_), f_218060_.m_135782_(), new PoiType(Set.copyOf(Blocks.f_50028_.m_49965_().m_61056_()), 1, 1));
    }

    /** The registered point of interest type whose blocks include this state, if any (what a level looks up when a block changes). */
    public static Optional<Holder<PoiType>> forState(BlockState state) {
        Registry<PoiType> types = BuiltInRegistries.registry(Registries.f_256805_);
        for (Map.Entry<ResourceKey<PoiType>, PoiType> type : types.m_6579_())
            if (type.getValue().m_148692_(state)) return types.m_203636_(type.getKey()).map(holder -> holder);
        return Optional.empty();
    }
}
