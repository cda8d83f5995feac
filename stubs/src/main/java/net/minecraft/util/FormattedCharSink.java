// Stand-in for Minecraft 1.20.1: net.minecraft.util.FormattedCharSink, as the mod uses it. Not the real class.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSink {
    boolean m_6411_(int position, net.minecraft.network.chat.Style style, int codePoint);
}
