package org.garnetor.xml;

/**
 * Namespace declarations collected from start tags: prefix (null for the default namespace),
 * its value and the value it had before; used entries are 0..used-1.
 */
public class DeclaredPrefixesStack {
    public String[] prefixes = new String[16];
    public String[] prefixValues = new String[16];
    public String[] previousPrefixValues = new String[16];
    public int used;

    /** makes room for count more entries after used */
    public void enlarge(int count) {
        int need = used + count;
        if (need <= prefixes.length)
            return;
        // Grows to at least double. For example, used=15 and count=4 give need 19 and size 32.
        int size = Math.max(need, prefixes.length * 2);
        prefixes = copy(prefixes, size);
        prefixValues = copy(prefixValues, size);
        previousPrefixValues = copy(previousPrefixValues, size);
    }

    private String[] copy(String[] a, int size) {
        String[] n = new String[size];
        // Only used entries are carried over; slots from used onward start as null.
        System.arraycopy(a, 0, n, 0, used);
        return n;
    }
}
