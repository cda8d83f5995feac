// Stand-in for Minecraft 1.20.1: net.minecraft.core.HolderLookup, as the mod uses it. Not the real class.
package net.minecraft.core;

import java.util.stream.Stream;

public interface HolderLookup<T> extends HolderGetter<T> {
    Stream<Holder.Reference<T>> m_214062_();
}
