// Stand-in for Minecraft 1.20.1: net.minecraft.Util, as the mod uses it. Not the real class.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class Util {
    /** A function that computes each result once per argument and then returns the kept result. */
    public static <T, R> Function<T, R> m_143827_(Function<T, R> f) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return t -> cache.computeIfAbsent(t, f);
    }
}
