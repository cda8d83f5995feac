// Stand-in for Minecraft 1.20.1: net.minecraft.util.valueproviders.ConstantFloat. Not the real class.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public class ConstantFloat extends FloatProvider {
    private final float value;
    private ConstantFloat(float value) { this.value = value; }
    public static ConstantFloat m_146458_(float value) { return new ConstantFloat(value); }
    public float m_214084_(RandomSource random) { return value; }
    public float m_142735_() { return value; }
    public float m_142734_() { return value; }
}
