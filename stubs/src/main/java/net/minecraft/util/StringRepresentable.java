// Stand-in for Minecraft 1.20.1: net.minecraft.util.StringRepresentable, as the mod uses it. Not the real class.
package net.minecraft.util;

public interface StringRepresentable {
    String m_7912_();
}
