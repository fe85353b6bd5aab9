/*
 * Turns a file content item into file archive entries, appending each to the caller's list and
 * recording its package path in the caller's set so that a path is added only once. expand checks
 * that the source exists, then either adds the single file or builds filters from the item and
 * walks the directory. It descends into subdirectories only when the item is recursive. The list,
 * set, flag and filters live in fields of one shared instance, so expansions must not overlap.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class FileExpander {

    /**
     * Each filter pairs with the pattern at the same index in incFStrings, which is passed back to
     * it in accepts; null means there is no include list.
     */
    protected FileFilter[] incFilters = null;

    protected FileFilter[] excFilters = null;

    protected String[] incFStrings = null;

    protected String[] excFStrings = null;

    private Vector entries;

    private Set entriesURIs;

    boolean deep;

    /**
     * Splits on commas and spaces, so "a, b" gives "a" and "b". A null or empty string, or one
     * made only of separators, clears the matching list. A token that no registered factory
     * handles throws an unchecked exception.
     */
    protected void convertFStringsToFilters(String fstrings, boolean inc) {

        if (fstrings == null || fstrings.length() == 0) {
            if (inc) {
                incFilters = null;
                incFStrings = null;
            } else {
                excFilters = null;
                excFStrings = null;
            }
            return;
        }

        StringTokenizer tok = new StringTokenizer(fstrings, ", ");
        int j = tok.countTokens();
        if (j == 0) {
            if (inc) {
                incFilters = null;
                incFStrings = null;
            } else {
                excFilters = null;
                excFStrings = null;
            }
            return;
        }
        FileFilter[] filters = new FileFilter[j];
        String[] Fstrings = new String[j];
        for (int i = 0; i < j; i++) {
            String fstring = tok.nextToken();
            filters[i] = FileFilterBuilder.getFileFilter(fstring);
            Fstrings[i] = fstring;
            if (filters[i] == null) {
                throw new RuntimeException("Cannot find filtering implementation for " + fstring);
            }
        }

        if (inc) {
            incFilters = filters;
            incFStrings = Fstrings;
        } else {
            excFilters = filters;
            excFStrings = Fstrings;
        }
    }

    protected void convertFStringsToFilters(FileContentItemImpl item) {
        convertFStringsToFilters(item.includes, true);
        convertFStringsToFilters(item.excludes, false);
    }

    /**
     * Without includes, a name passes unless some exclude accepts it. With includes, the name must
     * be accepted by an include and by no exclude, so a name matched by both an include and an
     * exclude is rejected.
     */
    protected boolean canAdd(String fname) {
        if (incFilters == null) {
            if (excFilters == null) {
                return true;
            } else {
                for (int i = 0; i < excFilters.length; i++) {
                    if (excFilters[i].accepts(fname, excFStrings[i])) {
                        return false;
                    }
                }
                return true;
            }
        } else {
            for (int i = 0; i < incFilters.length; i++) {
                if (incFilters[i].accepts(fname, incFStrings[i])) {
                    if (excFilters == null) {
                        return true;
                    }
                    for (int j = 0; j < excFilters.length; j++) {
                        if (excFilters[j].accepts(fname, excFStrings[j])) {
                            return false;
                        }
                    }
                    return true;
                }
            }
            return false;
        }
    }

    private static FileExpander instance = null;

    public static FileExpander instance() {
        if (instance == null) {
            instance = new FileExpander();
        }
        return instance;
    }

    public void expand(FileContentItemImpl item,
            Vector entries, Set entriesURIs) throws IOException {
        String s = item.getPath();
        String path = item.getPathPrefixInPackage();
        String absolutePath = item.getPathInPackage();
        this.deep = item.deep;
        if (path == null) {
            path = "";
        }
        if (absolutePath == null) {
            absolutePath = "";
        }

        File f = new File(s);
        // A missing source raises IOException; a path that exists but is neither a file nor a
        // directory adds nothing.
        if (!f.exists()) {
            throw new IOException("Cannot find file " + s);
        }

        this.entries = entries;
        this.entriesURIs = entriesURIs;
        if (f.isFile()) {
            processFile(path, f, absolutePath);
        } else if (f.isDirectory()) {
            // Filters are rebuilt only for directories, so a single file is added without any
            // filter check.
            convertFStringsToFilters(item);
            // The fixed name becomes a subfolder under the prefix: prefix "lib" with an empty
            // fixed name gives "lib/", so a child "a.jar" lands at "lib/a.jar".
            path = addPath(path, absolutePath);
            processDirectory(path, f, deep);
        }
    }

    private void processFile(String path, File f, String absolutePath) {
        String pip;
        // With no fixed name the file keeps its own name under the prefix; otherwise the fixed
        // name replaces it.
        if (absolutePath.length() == 0) {
         pip = addPath(path, f.getName());
        } else {
            pip = addPath(path, absolutePath);
        }
        FileArchiveEntryImpl fe = new FileArchiveEntryImpl(pip, f);
        if (!entriesURIs.contains(pip)) {
            entries.add(fe);
            entriesURIs.add(pip);
        }
    }

    private void processDirectory(String path, File dir, boolean deep) {
        File[] children = dir.listFiles();
        // listFiles returns null on an I/O error, which is handled here like an empty directory.
        if (children == null || children.length == 0) {
            return;
        }
        int j = children.length;
        for (int i = 0; i < j; i++) {
            if (children[i].isFile()) {
                // Filters see only the bare file name, never its path within the tree.
                if (canAdd(children[i].getName())) {
                    processFile(path, children[i], "");
                }
            } else if (children[i].isDirectory() && deep) {
                processDirectory(addPath(path, children[i].getName()), children[i], deep);
            }
        }
    }

    private String addPath(String path, String name) {
        String fullPath;

        if (path.endsWith("/")) {
            fullPath = path + name;
        } else {
            fullPath = path + "/" + name;
        }

        if (fullPath.startsWith("/")) {
            fullPath = fullPath.substring(1);
        }

        return fullPath;
    }
}
