// Stand-in for Minecraft 1.20.1: net.minecraft.util.valueproviders.UniformFloat. Not the real class.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public class UniformFloat extends FloatProvider {
    private final float min, maxExclusive;
    private UniformFloat(float min, float maxExclusive) { this.min = min; this.maxExclusive = maxExclusive; }
    public static UniformFloat m_146605_(float min, float maxExclusive) {
        if (maxExclusive <= min) throw new IllegalArgumentException("Max must exceed min");
        return new UniformFloat(min, maxExclusive);
    }
    public float m_214084_(RandomSource random) { return min + random.m_188501_() * (maxExclusive - min); }
    public float m_142735_() { return min; }
    public float m_142734_() { return maxExclusive; }
}
