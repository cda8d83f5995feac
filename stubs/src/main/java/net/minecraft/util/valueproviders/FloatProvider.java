// Stand-in for Minecraft 1.20.1: net.minecraft.util.valueproviders.FloatProvider, as the mod uses it. Not the real class.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public abstract class FloatProvider {
    public abstract float m_214084_(RandomSource random);
}
