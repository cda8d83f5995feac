// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.NbtUtils, as the mod uses it. Not the real class.
package net.minecraft.nbt;

import java.util.UUID;

public final class NbtUtils {
    private NbtUtils() {}
    public static Tag m_129226_(UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        return new ArrayTag((byte) Tag.TAG_INT_ARRAY, new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }
    public static UUID m_129233_(Tag tag) {
        if (!(tag instanceof ArrayTag a) || !(a.array instanceof int[] i) || i.length != 4)
            throw new IllegalArgumentException("Could not convert " + tag + " to UUID");
        return new UUID((long) i[0] << 32 | i[1] & 0xFFFFFFFFL, (long) i[2] << 32 | i[3] & 0xFFFFFFFFL);
    }
    /** A block state as its block's id and its property values. */
    public static CompoundTag m_129202_(net.minecraft.world.level.block.state.BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.registry(net.minecraft.core.registries.Registries.f_256747_).m_7981_(state.m_60734_())));
        if (!state.m_61148_().isEmpty()) {
            CompoundTag props = new CompoundTag();
            state.m_61148_().forEach((p, v) -> props.m_128359_(p.m_61708_(), name(p, v)));
            tag.m_128365_("Properties", props);
        }
        return tag;
    }
    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(net.minecraft.world.level.block.state.properties.Property<T> p, Comparable<?> v) { return p.m_6940_((T) v); }
    /** The block state a tag names (air for an unknown block); property values it cannot read keep the default. */
    public static net.minecraft.world.level.block.state.BlockState m_247651_(net.minecraft.core.HolderGetter<net.minecraft.world.level.block.Block> blocks, CompoundTag tag) {
        if (!tag.m_128425_("Name", Tag.TAG_STRING)) return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        // A name that is not a valid resource location gives air in this stub; the game builds it
        // with the ResourceLocation constructor, which throws on such a name.
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(tag.m_128461_("Name"));
        java.util.Optional<? extends net.minecraft.core.Holder<net.minecraft.world.level.block.Block>> block = id == null ? java.util.Optional.empty()
            : blocks.m_254902_(net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256747_, id));
        if (block.isEmpty()) return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        net.minecraft.world.level.block.state.BlockState state = block.get().m_203334_().m_49966_();
        CompoundTag props = tag.m_128469_("Properties");
        for (String key : props.m_128431_()) {
            for (net.minecraft.world.level.block.state.properties.Property<?> p : state.m_61148_().keySet())
                if (p.m_61708_().equals(key)) state = with(state, p, props.m_128461_(key));
        }
        return state;
    }
    private static <T extends Comparable<T>> net.minecraft.world.level.block.state.BlockState with(net.minecraft.world.level.block.state.BlockState s, net.minecraft.world.level.block.state.properties.Property<T> p, String value) {
        return p.m_6215_(value).map(v -> s.m_61124_(p, v)).orElse(s);
    }
    /** Stamps the data version this save format belongs to (1.20.1). */
    public static CompoundTag m_264171_(CompoundTag tag) { tag.m_128405_("DataVersion", 3465); return tag; }
}
