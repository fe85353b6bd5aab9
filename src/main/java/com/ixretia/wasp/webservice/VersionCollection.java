/*
 * Keeps objects keyed by Version in a TreeSet ordered by version, so the last record is the
 * newest, and lookups return the lowest stored version at or above the one asked for. Add and the
 * get and remove methods synchronize on the collection, and modCount rises on each add and each
 * removal through them.
 */
package com.ixretia.wasp.webservice;

import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

public class VersionCollection {

    TreeSet versions = new TreeSet();
    int modCount;

    public int getModCount() {
        return modCount;
    }

    /**
     * Pairs a stored object with its version. Ordering and equality depend only on the version, so
     * records with equal versions count as one set entry.
     */
    class VersionRecord implements Comparable {
        Version version;
        Object object;

        public VersionRecord(Object object, Version version) {
            this.object = object;
            this.version = version;
        }

        public int compareTo(Object o) {
            return version.compareTo(((VersionRecord) o).version);
        }

        public boolean equals(Object obj) {
            return version.equals(((VersionRecord) obj).version);
        }
    }

    /**
     * If an equal version is already stored, the TreeSet keeps the earlier object and drops this
     * one, yet modCount still increments.
     */
    public synchronized void add(Object object, Version version) {
        modCount++;
        versions.add(new VersionRecord(object, version));
    }

    public synchronized Object removeNewest() {
        if (versions.size() != 0) {
            VersionRecord newest;
            newest = (VersionRecord) versions.last();
            modCount++;
            versions.remove(newest);
            return newest.object;
        } else {
            return null;
        }
    }

    public synchronized Object getNewest() {
        if (versions.size() != 0) {
            VersionRecord newest;
            newest = (VersionRecord) versions.last();
            return newest.object;
        } else {
            return null;
        }
    }

    /**
     * The probe record has no object and only marks a position, and tailSet holds every record at
     * or above it. With 1.0, 1.2 and 2.0 stored, asking for 1.1 returns the 1.2 object, and asking
     * for 2.1 returns null.
     */
    public synchronized Object getSpecified(Version version) {
        VersionRecord versionRecord = new VersionRecord(null, version);
        SortedSet specified = versions.tailSet(versionRecord);
        if (specified.size() != 0) {
            VersionRecord ret;
            ret = (VersionRecord) specified.first();
            return ret.object;
        } else {
            return null;
        }
    }

    public synchronized Object removeSpecified(Version version) {
        VersionRecord versionRecord = new VersionRecord(null, version);
        SortedSet specified = versions.tailSet(versionRecord);
        if (specified.size() != 0) {
            // get the lowest version greater than or equal to the requested one
            VersionRecord ret;
            ret = (VersionRecord) specified.first();
            modCount++;
            versions.remove(ret);
            return ret.object;
        } else {
            return null;
        }
    }

    public int size() {
        return versions.size();
    }

    public Iterator iterator() {
        return new Iterator();
    }

    /**
     * Yields the stored objects rather than the records, in ascending version order, and remove
     * deletes from the backing set.
     */
    class Iterator implements java.util.Iterator {
        java.util.Iterator iterator;

        public Iterator() {
            iterator = versions.iterator();
        }

        public boolean hasNext() {
            return iterator.hasNext();
        }

        public Object next() {
            VersionRecord next;
            next = (VersionRecord) iterator.next();
            if (next != null) {
                return next.object;
            } else {
                throw new NoSuchElementException();
            }
        }

        public void remove() {
            iterator.remove();
        }
    }
}
