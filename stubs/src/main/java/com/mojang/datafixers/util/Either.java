// Stand-in for DataFixerUpper, as Minecraft 1.20.1 ships it: com.mojang.datafixers.util.Either, as the mod uses it. Not the real class.
package com.mojang.datafixers.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class Either<L, R> {
    private Either() {}
    public abstract Optional<L> left();
    public abstract Optional<R> right();
    public <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r) { return left().isPresent() ? l.apply(left().get()) : r.apply(right().get()); }
    public Either<L, R> ifLeft(Consumer<? super L> c) { left().ifPresent(c); return this; }
    public Either<L, R> ifRight(Consumer<? super R> c) { right().ifPresent(c); return this; }
    /**
     * These anonymous classes keep identity equality, so two Eithers with equal contents are
     * unequal, unlike DataFixerUpper, whose Left and Right compare their values.
     */
    public static <L, R> Either<L, R> left(L value) {
        return new Either<>() { public Optional<L> left() { return Optional.of(value); } public Optional<R> right() { return Optional.empty(); } public String toString() { return "Left[" + value + "]"; } };
    }
    public static <L, R> Either<L, R> right(R value) {
        return new Either<>() { public Optional<L> left() { return Optional.empty(); } public Optional<R> right() { return Optional.of(value); } public String toString() { return "Right[" + value + "]"; } };
    }
}
