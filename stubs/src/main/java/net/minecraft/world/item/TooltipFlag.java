// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.TooltipFlag, as the mod uses it. Not the real class.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag f_256752_ = () -> false; // NORMAL
    TooltipFlag f_256730_ = () -> true; // ADVANCED

    boolean m_7050_(); // isAdvanced
}
