package com.valtarex.taf.plugin.discovery.util;

import java.util.function.Supplier;

/**
 * Wraps a supplier whose value is only computed when hashCode, equals or
 * toString is called.
 */
public class LazyObject<T> {
    /**
     * The supplier runs again on every call and no value is kept, so each hashCode, equals or
     * toString pays its full cost.
     */
    private Supplier<T> supplier;

    private LazyObject(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyObject<T> createLazyObject(Supplier<T> supplier) {
        return new LazyObject<T>(supplier);
    }

    @Override
    public int hashCode() {
        return supplier.get().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return supplier.get().equals(obj);
    }

    @Override
    public String toString() {
        return supplier.get().toString();
    }
}
