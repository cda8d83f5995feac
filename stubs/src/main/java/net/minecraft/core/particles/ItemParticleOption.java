// Stand-in for Minecraft 1.20.1: net.minecraft.core.particles.ItemParticleOption, as the mod uses it. Not the real class.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack stack;
    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) { this.type = type; this.stack = stack; }
    public ParticleType<ItemParticleOption> m_6012_() { return type; }
}
