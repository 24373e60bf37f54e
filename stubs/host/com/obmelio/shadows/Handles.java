package com.obmelio.shadows;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the native engine's object handles: each handle is one reference to a Java object
 * kept by the stand-in. A Java wrapper owns its handle and drops it on dispose.
 */
public final class Handles {
    private static final AtomicLong sNext = new AtomicLong(1);
    private static final Map<Long, Object> sObjects = new ConcurrentHashMap<>();

    private Handles() {
    }

    public static long put(Object o) {
        if (o == null) return 0;
        long h = sNext.getAndIncrement();
        sObjects.put(h, o);
        return h;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(long h) {
        return (T) sObjects.get(h);
    }

    public static void drop(long h) {
        sObjects.remove(h);
    }
}
