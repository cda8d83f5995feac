// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.attributes.RangedAttribute, as the mod uses it. Not the real class.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double min, max;
    public RangedAttribute(String descriptionId, double defaultValue, double min, double max) { super(descriptionId, defaultValue); this.min = min; this.max = max; }
    public double m_147362_() { return min; }
    public double m_147363_() { return max; }
    @Override public double m_6740_(double value) { return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value)); }
}
