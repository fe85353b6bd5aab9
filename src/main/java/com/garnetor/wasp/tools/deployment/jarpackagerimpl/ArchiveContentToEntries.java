package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ArchiveEntry;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Main util class for expanding content to entries.
 *
 */
public class ArchiveContentToEntries {

    /**
     * Created lazily by instance() and kept for the life of the class; the class holds no state of
     * its own, so every caller can share it.
     */
    private static ArchiveContentToEntries instance = null;

    /**
     * Singleton factory method.
     *
     * @return ArchiveContentToEntries instance
     */
    public static ArchiveContentToEntries instance() {
        // The check and the assignment are not synchronized, so two threads arriving together may
        // each build an instance. That is harmless only because the object is stateless.
        if (instance == null) {
            instance = new ArchiveContentToEntries();
        }
        return instance;
    }

    /**
     * Expands content to entries.
     *
     * @param contentItems collection of ContentItem's
     * @param entries target vector for entries
     * @param entriesURIs newly added entry will be checked if already exists
     * @throws IOException if IO error occured
     */
    public void expandContentToEntries(Iterator contentItems, Vector entries, Set entriesURIs) throws IOException {
        // Passing null for the base entries skips straight to expanding the content items.
        expandContentToEntries(contentItems, entries, entriesURIs, null);
    }

    /**
     * Expands content to entries, adding the given base entries first.
     *
     * @param contentItems collection of ContentItems
     * @param entries target vector for entries
     * @param entriesURIs newly added entry will be checked if already exists
     * @param baseEntries base entries collection to count toward package if entry
     *        does not exist in expanded entries
     * @throws IOException if IO error occured.
     */
    public void expandContentToEntries(Iterator contentItems, Vector entries, Set entriesURIs, Iterator baseEntries) throws IOException {

        // add base entries first
        if (baseEntries != null) {
            // The base entries go in first, so on a path collision the base entry wins and a
            // content item with the same path is dropped by its own expand.
            for (Iterator iter = baseEntries; iter.hasNext(); ) {
                ArchiveEntry entry = (ArchiveEntry)iter.next();
                // entriesURIs must track exactly the paths already in entries. Skipping the set
                // update would let a duplicate path through, and a second JarEntry with the same
                // name fails in the jar stream.
                if (!entriesURIs.contains(entry.getPathInPackage())) {
                    entries.add(entry);
                    entriesURIs.add(entry.getPathInPackage());
                }
            }
        }

        // expand content items
        if (contentItems != null) {
            for (Iterator iter = contentItems; iter.hasNext(); ) {
                ContentItem item = (ContentItem)iter.next();
                // Each item appends its own entries and registers their paths. One item may add
                // several entries, as a class resource does for its inner classes.
                item.expand(entries, entriesURIs);
            }
        }
    }
}
