package com.ixretia.wasp.webservice;

/**
 * Versions compare numerically element by element after trailing ".0" groups are dropped, so
 * "1.0", "1" and "1.0.0" are equal and share a hash code.
 */
public class Version implements Comparable {

    public static final Version VERSION_1_0 = new Version("1.0");

    String version;
    int elements[];
    int hash;

    /**
     *
     * @param version String in format \d+(\.\d+)*; elements that are not numbers are taken as 0
     */
    public Version(String version) throws NumberFormatException {

        // A null version is treated as "1.0", which parses to an empty element array.
        if (version == null) {
            version = "1.0";
        }
        this.version = version;

        // Scanning from the end drops trailing ".0" groups, so "1.0.0" keeps only "1" and
        // "0" or "" leaves start at 0.
        int start = version.length();

        while (--start >= 0) {
            char chr = version.charAt(start);

            // skip trailing zeros - (.0)*
            if (chr == '0' || chr == '.') {
                continue;
            }
            // quit when other character found
            break;
        }

        // start now points just past the last significant character
        start++;
        // the last significant element keeps its own zeros, so "10" stays "10"
        while (start > 0 && start < version.length() && version.charAt(start) != '.') {
            start++;
        }

        int end = start;
        int index;
        // compute size 1 + number of '.' in version number
        int size = 0;
        // When nothing significant remains the array stays empty, matching any other all-zero
        // version.
        if (start > 0) {
            size++;
            for (index = start; --index >= 0;) {
                if (version.charAt(index) == '.') {
                    size++;
                }
            }
        }

        elements = new int[size];
        end = start;
        int rank = size;

        // parse the elements from right to left
        for (index = start; rank > 0 && index >= 0; index--) {
            if (index == 0 || version.charAt(index - 1) == '.') {
                try {
                    // Elements fill from the right; for "2.10" the first parse gives 10 into slot
                    // 1, then 2 into slot 0.
                    elements[--rank] = Integer.parseInt(version.substring(index, end));
                } catch (NumberFormatException nfe) {
                    elements[rank] = 0;
                }
                end = index - 1;
            }
        }
    }

    public String toString() {
        return version;
    }

    public int hashCode() {
        // A computed hash of 0 is not cached and is recomputed on every call; the result is the
        // same either way.
        if (hash == 0) {
            synchronized (elements) {
                int tmp = 0;
                for (int i = 0; i < elements.length; i++) {
                    // For "2.10" this gives 2 * 29 + 10 = 68.
                    tmp = tmp * 29 + elements[i];
                }
                hash = tmp;
            }
        }
        return hash;
    }

    /**
     * Two versions are equal if {@link #compareTo(Object)} returns 0 for them.
     * 
     * @param obj other version
     * @return true if version are equal, otherwise false
     */
    public boolean equals(Object obj) {
        return compareTo(obj) == 0;
    }

    public int compareTo(Object o) {
        Version version = (Version) o;
        int len = Math.min(elements.length, version.elements.length); // min length
        int s = 0;
        int me, other;
        while (s < len) { // compare each version number level by level
            if ((me = elements[s]) > (other = version.elements[s++])) {
                return 1;
            }
            if (me < other) {
                return -1;
            }
        }
        // When all shared elements match, the longer version is the greater one.
        if (elements.length > len) {
            return 1; // longer version is considered greater e.g. "1.2" > "1"
        }
        if (version.elements.length > len) {
            return -1;
        }
        return 0;
    }
}
