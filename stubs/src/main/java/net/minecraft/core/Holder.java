// Stand-in for Minecraft 1.20.1: net.minecraft.core.Holder, as the mod uses it. Not the real class.
package net.minecraft.core;

public interface Holder<T> {
    public static class Reference<T> implements net.minecraft.core.Holder<T> {
    }
}
