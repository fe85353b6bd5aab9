/*
 * Append-only list of strings over an array that starts at 16 slots and doubles when full.
 */
package org.garnetor.xml;

/** Growable list of strings. */
class StringArray {
    private String[] items = new String[16];
    private int length;

    void add(String s) {
        if (length == items.length) {
            String[] tmp = new String[length * 2];
            System.arraycopy(items, 0, tmp, 0, length);
            items = tmp;
        }
        // Nulls may be added and count like any other entry.
        items[length++] = s;
    }

    String get(int i) {
        return items[i];
    }

    int getLength() {
        return length;
    }
}
