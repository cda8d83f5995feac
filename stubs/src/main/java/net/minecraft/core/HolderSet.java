// Stand-in for Minecraft 1.20.1: net.minecraft.core.HolderSet, as the mod uses it. Not the real class.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();
    default Stream<Holder<T>> m_203614_() { return contents().stream(); }
    default boolean m_203333_(Holder<T> h) { return contents().contains(h); }
    default Iterator<Holder<T>> iterator() { return contents().iterator(); }
    static <T> HolderSet<T> m_205800_(List<? extends Holder<T>> holders) { List<Holder<T>> l = List.copyOf(holders); return () -> l; }
}
