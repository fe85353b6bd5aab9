/*
 * Flattens a package's archive entries and content items into one entry list. A path set runs
 * beside the list so the same package path is not added twice. Ready-made archive entries go in
 * first, then each content item expands itself into the same list and set. One shared instance is
 * created lazily.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ArchiveEntry;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * This class expands the archive content into entries in a list.
 */

public class ArchiveContentToEntries {

    private static ArchiveContentToEntries instance = null;

    /**
     * Lazily creates the shared instance; later calls return the same object.
     */
    public static ArchiveContentToEntries instance() {
        if (instance == null) {
            instance = new ArchiveContentToEntries();
        }
        return instance;
    }

    public void expandContentToEntries(Iterator contentItems, Vector entries, Set entriesURIs) throws IOException {
        expandContentToEntries(contentItems, entries, entriesURIs, null);
    }

    /**
     * entries and entriesURIs are both mutated and must stay in step. Either iterator may be null
     * and is then skipped.
     */
    public void expandContentToEntries(Iterator contentItems, Vector entries, Set entriesURIs, Iterator archiveEntries) throws IOException {
        if (archiveEntries != null) {
            for (Iterator iter = archiveEntries; iter.hasNext();) {
                ArchiveEntry entry = (ArchiveEntry) iter.next();
                // The first entry with a given path wins, and later archive entries with that path
                // are dropped.
                if (!entriesURIs.contains(entry.getPathInPackage())) {
                    entries.add(entry);
                    entriesURIs.add(entry.getPathInPackage());
                }
            }
        }

        if (contentItems != null) {
            for (Iterator iter = contentItems; iter.hasNext();) {
                ContentItem item = (ContentItem) iter.next();
                // Each item adds its own entries, and skipping duplicate paths is up to the item's
                // expand.
                item.expand(entries, entriesURIs);
            }
        }

    }
}
