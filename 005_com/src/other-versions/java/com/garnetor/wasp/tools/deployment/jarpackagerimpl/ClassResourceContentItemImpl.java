/*
 * Turns one class, and every class nested inside it, into archive entries loaded through a class
 * loader and placed under a path prefix. expand starts processClass with the configured class
 * name. For each class, processClass adds its .class resource, adds a .xmap resource beside it
 * when one exists, then recurses into each declared class. The shared entriesPaths set keeps paths
 * unique across all items, so a path already listed is skipped. writeToXML returns null, so this
 * item has no XML form.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ClassResourceContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClassResourceContentItemImpl implements ClassResourceContentItem, ContentItem {

    private ClassLoader classLoader;
    private String pathPrefix;

    private String className;


    /**
     * Leaves every field null; pathPrefix, className and classLoader must all be non-null before
     * expand, since processClass and addPath use them directly.
     */
    public ClassResourceContentItemImpl() {
    }

    public ClassResourceContentItemImpl(String className, String pathPrefix, ClassLoader loader) {
        this.className = className;
        this.pathPrefix = pathPrefix;
        this.classLoader = loader;
    }

    /**
     * Example: class "a.b.C" with prefix "lib" adds "a/b/C.class" at "lib/a/b/C.class" and, if
     * found, "a/b/C.xmap" at "lib/a/b/C.xmap"; a nested class "a.b.C$D" then gives
     * "lib/a/b/C$D.class".
     */
    void processClass(String className, Vector entries, Set entriesPaths) throws IOException {

        String resourceName = className;

        resourceName = resourceName.replace('.', '/');

        String mappingFile = resourceName + "." + "xmap";

        resourceName = resourceName + ".class";

        {
            String completePath = addPath(pathPrefix, resourceName);
            // An already-listed path adds no entry, but the class's nested classes below are still
            // visited.
            if (!entriesPaths.contains(completePath)) {
                try {
                    // Any exception while building the entry is rethrown as an IOException
                    // carrying its message.
                    InputStreamArchiveEntryImpl entry = new InputStreamArchiveEntryImpl(classLoader.getResourceAsStream(resourceName), completePath);
                    entries.add(entry);
                    entriesPaths.add(entry.getPathInPackage());
                } catch (Exception e) {
                    throw new IOException("Cannot load class resource.\n" + e.getMessage());
                }
            }
        }

        {
            String completePath = addPath(pathPrefix, mappingFile);

            // The mapping file is optional: a null stream adds nothing, and any exception here is
            // ignored.
            if (!entriesPaths.contains(completePath)) {
                try {
                    InputStream is = classLoader.getResourceAsStream(mappingFile);

                    if (is != null) {
                        InputStreamArchiveEntryImpl entry = new InputStreamArchiveEntryImpl(is, completePath);
                        entries.add(entry);
                        entriesPaths.add(entry.getPathInPackage());
                    }
                } catch (Exception e) {
                }
            }
        }

        Class[] classes;
        try {
            // The class is loaded through the same loader; recursing into each declared class
            // packs every level of nesting.
            classes = classLoader.loadClass(className).getDeclaredClasses();
        } catch (Exception e) {
            throw new IOException("Cannot load class. \n" + e.getMessage());
        }

        for (int i = 0; i < classes.length; i++) {
            processClass(classes[i].getName(), entries, entriesPaths);
        }
    }


    /* (non-Javadoc)
	 * @see ContentItem#expand(Vector, Set)
	 */
    public void expand(Vector entries, Set entriesPaths) throws IOException {

        this.processClass(this.className, entries, entriesPaths);

    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Path without the prefix or the .class suffix, e.g. "a.b.C" gives "a/b/C".
     */
    public String getPathInPackage() {
        return className.replace('.', '/');
    }

    public String getPathPrefixInPackage() {
        return pathPrefix;
    }

    public String getType() {
        return "ClassResourceConentItem";
    }

    public void setPathPrefixInPackage(String prefix) {
        this.pathPrefix = prefix;
    }

    /**
     * Joins with one slash, then strips a single leading slash so archive paths are relative: ("",
     * "x") gives "/x", then "x"; ("lib/", "x") gives "lib/x".
     */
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

    /* (non-Javadoc)
	 * @see com.garnetor.wasp.tools.deployment.jarpackager.ContentItem#writeToXML(org.w3c.dom.Document)
	 */
    public Element writeToXML(Document doc) {
        // not applicable

        return null;
    }
}
