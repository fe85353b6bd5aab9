package org.garnetor.security.pstore;

import java.util.Iterator;

/**
 * Iterates over user entries.
 */
public class UserIterator {

    private Iterator entries;

    /** @param entries iterator of UserEntry objects */
    public UserIterator(Iterator entries) {
        this.entries = entries;
    }

    public boolean hasNext() {
        return entries.hasNext();
    }

    /**
     * Throws ClassCastException if the wrapped iterator yields anything other than UserEntry
     * objects.
     */
    public UserEntry next() {
        return (UserEntry) entries.next();
    }
}
