package org.garnetor.util;

import java.util.Arrays;

/**
 * A set of long values kept in a sorted array.
 */
public class LongSet implements java.io.Serializable {

    /**
     * Holds the values ascending and without duplicates in [0, size); slots past size are unused.
     */
    private long[] values;
    private int size;

    public LongSet() {
        values = new long[8];
    }

    public LongSet(LongSet other) {
        values = other.values.clone();
        size = other.size;
    }

    /** Adds the value; returns false when it was already there. */
    public synchronized boolean add(long value) {
        int i = Arrays.binarySearch(values, 0, size, value);
        if (i >= 0) {
            return false;
        }
        // binarySearch returned -(insertion point) - 1, so this recovers the slot that keeps the
        // order.
        i = -i - 1;
        if (size == values.length) {
            // Doubling never starts from zero, because the array begins with 8 slots.
            long[] n = new long[size * 2];
            System.arraycopy(values, 0, n, 0, size);
            values = n;
        }
        System.arraycopy(values, i, values, i + 1, size - i);
        values[i] = value;
        size++;
        return true;
    }

    public synchronized boolean contains(long value) {
        return Arrays.binarySearch(values, 0, size, value) >= 0;
    }
}
