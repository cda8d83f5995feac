// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.material.Fluids, as the mod uses it. Not the real class.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;

public class Fluids {
    public static final Fluid f_76191_ = new Fluid() {}; // EMPTY
    public static final FlowingFluid f_76192_ = new FlowingFluid() {}; // FLOWING_WATER
    public static final FlowingFluid f_76193_ = new FlowingFluid() {}; // WATER
    public static final FlowingFluid f_76194_ = new FlowingFluid() {}; // FLOWING_LAVA
    public static final FlowingFluid f_76195_ = new FlowingFluid() {}; // LAVA

    static {
        pair(f_76193_, f_76192_); pair(f_76195_, f_76194_);
        f_76193_.legacyBlock = () -> Blocks.f_49990_.m_49966_();
        f_76195_.legacyBlock = () -> Blocks.f_49991_.m_49966_();
        // the vanilla fluid tags: minecraft:water and minecraft:lava
        f_76193_.tags().add(FluidTags.f_13131_); f_76192_.tags().add(FluidTags.f_13131_);
        f_76195_.tags().add(FluidTags.f_13132_); f_76194_.tags().add(FluidTags.f_13132_);
    }
    private static void pair(FlowingFluid source, FlowingFluid flowing) { source.source = flowing.source = source; source.flowing = flowing.flowing = flowing; }
}
