/*
 * Collects archive entries for one file or directory content item, each a FileArchiveEntryImpl
 * keyed by its path inside the package. expand resolves the item's source path: a plain file gives
 * one entry, while a directory is walked, recursively only when the item's deep flag is set, with
 * each file name screened by canAdd against include and exclude filters built from the item's
 * filter strings. The target list, path set, deep flag and filters sit in fields of one shared
 * instance that each expand call overwrites.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class FileExpander {

    /**
     * Parallel arrays: incFilters[i] was built from incFStrings[i], and the two are passed
     * together to accepts; null means no filter of that kind.
     */
    protected FileFilter[] incFilters = null;
    protected FileFilter[] excFilters = null;
    protected String[] incFStrings = null;
    protected String[] excFStrings = null;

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
        // Commas and spaces both split, and runs of them collapse, so "a, b" gives the two tokens
        // "a" and "b".
        StringTokenizer tok = new StringTokenizer(fstrings, ", ");
        int j = tok.countTokens();
        if (j == 0) if (inc) {
            incFilters = null;
            incFStrings = null;
        } else {
            excFilters = null;
            excFStrings = null;
        }
        FileFilter[] filters = new FileFilter[j];
        String[] Fstrings = new String[j];
        for (int i = 0; i < j; i++) {
            String fstring = tok.nextToken();
            filters[i] = FileFilterBuilder.getFileFilter(fstring);
            Fstrings[i] = fstring;
            // The fields are assigned only after every token resolves, so on this exception the
            // previous filters of this kind stay in place.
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
     * Judges the bare file name, not its path. With no include filters a name passes unless some
     * exclude filter accepts it; otherwise it must be accepted by at least one include filter and
     * by no exclude filter.
     */
    protected boolean canAdd(String fname) {
        // без фильтров включения берём всё, кроме исключённого
        if (incFilters == null) {
            if (excFilters == null) return true;
            for (int i = 0; i < excFilters.length; i++) {
                if (excFilters[i].accepts(fname, excFStrings[i])) return false;
            }
            return true;
        }
        for (int i = 0; i < incFilters.length; i++) {
            if (incFilters[i].accepts(fname, incFStrings[i])) {
                // мы хотим - это главное
                // но не обидим ли мы кого?
                if (excFilters == null) return true;
                for (int j = 0; j < excFilters.length; j++) {
                    if (excFilters[j].accepts(fname, excFStrings[j]))
                        return false; // хоть кого-то обидели!!!
                }
                return true;
            }
        }
        // ну не берём мы таких.
        return false;
    }

    private static FileExpander instance = null;

    public static FileExpander instance() {
        if (instance == null) {
            instance = new FileExpander();
        }
        return instance;
    }

    private Vector entries;

    private Set entriesURIs;

    boolean deep;

    public void expand(FileContentItemImpl item, Vector entries, Set entriesURIs) throws IOException {
        String s = item.getPath();
        String path = item.getPathPrefixInPackage();
        String absolutePath = item.getPathInPackage();
        deep = item.deep;
        if (path == null) path = "";
        if (absolutePath == null) absolutePath = "";

        File f = new File(s);
        if (!f.exists()) throw new IOException("Cannot find file " + s);
        this.entries = entries;
        this.entriesURIs = entriesURIs;
        if (f.isFile()) {
            processFile(path, f, absolutePath);
        } else if (f.isDirectory()) {
            // Filters are rebuilt only for directories, so a single-file item is never filtered.
            convertFStringsToFilters(item);
            // The directory's own package path: prefix "WASP-INF/classes" with an empty
            // absolutePath gives "WASP-INF/classes/", and its children then become e.g.
            // "WASP-INF/classes/A.class".
            path = addPath(path, absolutePath);
            processDirectory(path, f, deep);
        }
    }

    private void processFile(String path, File f, String absolutePath) {
        String pip;
        // An empty absolutePath keeps the file's own name under the prefix; otherwise absolutePath
        // replaces the name, e.g. prefix "p" and absolutePath "q/r.txt" give "p/q/r.txt".
        if (absolutePath.length() == 0) {
            pip = addPath(path, f.getName());
        } else {
            pip = addPath(path, absolutePath);
        }
        FileArchiveEntryImpl fe = new FileArchiveEntryImpl(pip, f);
        // The first entry for a path wins; a later file mapping to the same path is dropped.
        if (!entriesURIs.contains(pip)) {
            entries.add(fe);
            entriesURIs.add(pip);
        }
    }

    private void processDirectory(String path, File dir, boolean deep) {
        File[] children = dir.listFiles();
        // listFiles returns null on an I/O error or for a non-directory; either way, as with an
        // empty directory, nothing is added.
        if (children == null || children.length == 0) return;
        for (int i = 0, j = children.length; i < j; i++) {
            if (children[i].isFile()) {
                if (canAdd(children[i].getName()))
                    processFile(path, children[i], "");
            } else if (children[i].isDirectory()) {
                // Subdirectories are not filtered, only their files; without deep they are skipped
                // entirely.
                if (deep)
                    processDirectory(addPath(path, children[i].getName()),
                            children[i],
                            deep);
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
        // A leading slash is dropped so archive paths stay relative: addPath("", "a.txt") gives
        // "a.txt", and addPath("", "") gives "".
        if (fullPath.startsWith("/"))
            fullPath = fullPath.substring(1);
        return fullPath;
    }

}
