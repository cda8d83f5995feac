// Stand-in for Minecraft 1.20.1: net.minecraft.core.HolderSet, as the mod uses it. Not the real class.
package net.minecraft.core;

public interface HolderSet<T> extends java.lang.Iterable<net.minecraft.core.Holder<T>> {
}
