// Stand-in for Forge's LazyOptional: a lazily resolved optional capability value.
package net.minecraftforge.common.util;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);
    private final Supplier<? extends T> supplier;
    private T value;
    private boolean resolved;

    private LazyOptional(Supplier<? extends T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(Supplier<? extends T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    /**
     * A supplier returning null reads as empty here; Forge throws IllegalStateException instead.
     */
    private T get() {
        if (!resolved && supplier != null) {
            value = supplier.get();
            resolved = true;
        }
        return value;
    }

    public boolean isPresent() {
        return get() != null;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        T v = get();
        if (v != null) {
            consumer.accept(v);
        }
    }

    public T orElse(T other) {
        T v = get();
        return v != null ? v : other;
    }
}
