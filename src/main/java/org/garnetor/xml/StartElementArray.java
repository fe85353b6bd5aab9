/*
 * Append-only list of StartElementHolder references over an array that starts at 16 slots and
 * doubles when full.
 */
package org.garnetor.xml;

/** Growable list of StartElementHolder. */
class StartElementArray {
    private StartElementHolder[] items = new StartElementHolder[16];
    private int length;

    void add(StartElementHolder el) {
        if (length == items.length) {
            // Only references are copied, so holders already added stay shared with callers.
            StartElementHolder[] tmp = new StartElementHolder[length * 2];
            System.arraycopy(items, 0, tmp, 0, length);
            items = tmp;
        }
        items[length++] = el;
    }

    StartElementHolder get(int i) {
        return items[i];
    }

    int getLength() {
        return length;
    }
}
