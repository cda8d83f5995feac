// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.common.util.LazyOptional. Not the real class.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** A value made on first use, which its owner can invalidate (then it is empty). */
public final class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);
    private Supplier<T> supplier;
    private T value;
    private boolean resolved, valid = true;

    private LazyOptional(Supplier<T> supplier) { this.supplier = supplier; }
    public static <T> LazyOptional<T> of(Supplier<T> supplier) { return supplier == null ? empty() : new LazyOptional<>(supplier); }
    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() { return (LazyOptional<T>) EMPTY; }
    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() { return (LazyOptional<X>) this; }

    private synchronized T get() {
        if (!valid || supplier == null) return null;
        if (!resolved) { value = supplier.get(); resolved = true; }
        return value;
    }
    public boolean isPresent() { return get() != null; }
    public void ifPresent(Consumer<? super T> consumer) { T v = get(); if (v != null) consumer.accept(v); }
    public <U> LazyOptional<U> lazyMap(Function<? super T, ? extends U> mapper) { return isPresent() ? of(() -> mapper.apply(get())) : empty(); }
    public <U> Optional<U> map(Function<? super T, ? extends U> mapper) { return resolve().map(mapper); }
    public Optional<T> filter(Predicate<? super T> predicate) { return resolve().filter(predicate); }
    public Optional<T> resolve() { return Optional.ofNullable(get()); }
    public T orElse(T other) { T v = get(); return v != null ? v : other; }
    public T orElseGet(Supplier<? extends T> other) { T v = get(); return v != null ? v : other.get(); }
    public <X extends Throwable> T orElseThrow(Supplier<? extends X> exceptionSupplier) throws X {
        T v = get();
        if (v == null) throw exceptionSupplier.get();
        return v;
    }
    public T orElseThrow() { return orElseThrow(() -> new java.util.NoSuchElementException("No value present")); }
    /**
     * Only the flag is cleared here; Forge's invalidate also notifies listeners added through
     * addListener, which this class does not offer.
     */
    public synchronized void invalidate() { if (this != EMPTY) valid = false; }
}
