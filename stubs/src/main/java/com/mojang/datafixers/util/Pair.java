// Stand-in for DataFixerUpper, as Minecraft 1.20.1 ships it: com.mojang.datafixers.util.Pair, as the mod uses it. Not the real class.
package com.mojang.datafixers.util;

import java.util.Objects;

public class Pair<F, S> {
    private final F first;
    private final S second;
    public Pair(F first, S second) { this.first = first; this.second = second; }
    public static <F, S> Pair<F, S> of(F first, S second) { return new Pair<>(first, second); }
    public F getFirst() { return first; }
    public S getSecond() { return second; }
    public Pair<S, F> swap() { return of(second, first); }
    @Override public boolean equals(Object o) { return o instanceof Pair<?, ?> p && Objects.equals(p.first, first) && Objects.equals(p.second, second); }
    @Override public int hashCode() { return Objects.hash(first, second); }
    @Override public String toString() { return "(" + first + ", " + second + ")"; }
}
