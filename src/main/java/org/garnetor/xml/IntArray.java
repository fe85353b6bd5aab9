/*
 * Append-only list of ints over an array that doubles when full.
 */
package org.garnetor.xml;

/** Growable list of ints. */
class IntArray {
    private int[] items = new int[32];
    private int length;

    void add(int v) {
        if (length == items.length) {
            // Capacity doubles, 32 to 64 to 128, so appends stay cheap on average.
            int[] tmp = new int[length * 2];
            System.arraycopy(items, 0, tmp, 0, length);
            items = tmp;
        }
        items[length++] = v;
    }

    int get(int i) {
        return items[i];
    }

    int getLength() {
        return length;
    }
}
