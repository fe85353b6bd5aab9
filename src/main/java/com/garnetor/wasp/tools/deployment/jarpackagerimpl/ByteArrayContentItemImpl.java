package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ByteArrayContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;

import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Content item implementation containing bytes.
 *
 */
public class ByteArrayContentItemImpl
    implements ContentItem, ByteArrayContentItem
{
    /**
     * pathPrefix
     */
    private String pathPrefix;

    /**
     * array
     */
    private byte[] array;

    /**
     * path
     */
    private String path;

    /**
     * No-argument constructor; it leaves every field null, so expand throws a NullPointerException
     * until a prefix has been set.
     */
    public ByteArrayContentItemImpl()
    {
    }

    public String getType()
    {
        return "ByteArrayContentItem";
    }

    /**
     * Creates instance of ByteArrayContentItemImpl.
     *
     * @param pathPrefix_ path prefix
     * @param path_  path
     * @param array_ content byte array
     */
    public ByteArrayContentItemImpl(String pathPrefix_, String path_, byte[] array_) {

        // The array is held by reference, not copied.
        array = array_;

        if (path_ == null)
        {
            // A null name becomes empty, so the entry path is just the prefix followed by a slash.
            // The leading slash is then stripped when the prefix is empty.
            path = "";
        }
        else
        {
            path = path_;
        }
        pathPrefix = pathPrefix_;
    }

    /**
     * Expands to ArchiveEntry.
     *
     * @param entries entries vector to expand to
     * @param entriesPaths expanded entries paths
     */
    public void expand(Vector entries, Set entriesPaths) {
        ByteArrayArchiveEntryImpl entry = new ByteArrayArchiveEntryImpl(addPath(pathPrefix, path), array);
        // An entry whose path is already taken is skipped silently, so the first item with a given
        // path wins.
        if (entriesPaths.contains(entry.getPathInPackage())) return;

        entries.add(entry);
        entriesPaths.add(entry.getPathInPackage());
    }

    /**
     * Sets path prefix in package.
     *
     * @param prefix package path prefix
     */
    public void setPathPrefixInPackage(String prefix) {
          pathPrefix = prefix;
    }

    /**
     * @see com.garnetor.wasp.tools.deployment.jarpackager.ByteArrayContentItem#getPathPrefixInPackage()
     */
    public String getPathPrefixInPackage() {
        return pathPrefix;
    }

    /**
     * @see com.garnetor.wasp.tools.deployment.jarpackager.ByteArrayContentItem#getArray()
     */
    public byte[] getArray() {
        return array;
    }

    /**
     * Gets pathName property.
     *
     * @return value of path name
     */
    public String getPathInPackage() {
        // Returns only the name without the prefix. It is not the full entry path that expand
        // builds.
        return path;
    }

    /**
     * Concats path.
     *
     * @param path_ path to prepend
     * @param name name to append
     * @return concatenated path string.
     */
    private String addPath(String path_, String name) {
        String fullPath;
        // Joins the two parts with exactly one slash between them. For example, "a" with "b" gives
        // "a/b", and "a/" with "b" gives "a/b". The prefix must not be null.
        if (path_.endsWith("/")) {
            fullPath = path_ + name;
        } else {
            fullPath = path_ + "/" + name;
        }
        // A single leading slash is dropped because jar entry names are relative. For example, ""
        // with "x" gives "x", and "/" with "x" gives "x".
        if (fullPath.startsWith("/")) {
            fullPath = fullPath.substring(1);
        }
        return fullPath;
    }

    public Element writeToXML(Document doc)
    {
        // Returns null, so ClientPackageContentWriterImpl leaves this item out of the written XML.
        return null;
    }
}
