/*
 * Compares two names with String.compareTo, so the order goes by UTF-16 code unit and uppercase
 * letters sort before lowercase ones. Non-String arguments throw a ClassCastException.
 */
package com.garnetor.wasp.tools.common.util;

import java.util.Comparator;

/**
 * Orders field (property) names alphabetically.
 */
public final class FieldComparator implements Comparator {

    private FieldComparator() {
    }

    public static Comparator newInstance() {
        return new FieldComparator();
    }

    public int compare(Object o1, Object o2) {
        return ((String) o1).compareTo((String) o2);
    }
}
