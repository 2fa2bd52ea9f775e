// Stand-in of the UI framework: a sparse array keyed by int, walked in index order.
package com.dalnorix.xul.Utils;

import java.util.TreeMap;

public class XulSparseArray<T> {
    private final TreeMap<Integer, T> items = new TreeMap<Integer, T>();

    public synchronized T get(int idx) {
        return items.get(idx);
    }

    public synchronized void put(int idx, T value) {
        items.put(idx, value);
    }

    /** Smallest occupied index above idx (nextIdx(-1) is the first), -1 when there is none. */
    public synchronized int nextIdx(int idx) {
        Integer next = items.higherKey(idx);
        return next == null ? -1 : next;
    }
}
