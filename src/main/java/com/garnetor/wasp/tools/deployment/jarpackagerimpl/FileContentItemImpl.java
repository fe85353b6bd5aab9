/*
 * Describes a file or directory to copy into the package, with include and exclude patterns, a
 * package prefix, an optional fixed name and a recursion flag. expand hands the item to the shared
 * FileExpander, which reads these public fields directly. writeToXML records the fields as
 * attributes of a fileContentItem element, which FileContentItemFactoryImpl.readXML parses back.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.FileContentItem;

import java.io.IOException;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FileContentItemImpl implements ContentItem, FileContentItem {

    public FileContentItemImpl(String path, String prefixPath, String absolutePathinPackage, String excludes, String includes, boolean deep) {
        this.path = path;
        this.prefixPath = prefixPath;
        this.excludes = excludes;
        this.includes = includes;
        this.absolutePath = absolutePathinPackage;
        this.deep = deep;
    }

    public String prefixPath = null;

    public String path;

    /**
     * A list of filter strings separated by commas or spaces, split by FileExpander.
     */
    public String excludes;

    public String includes;

    /**
     * Returned by getPathInPackage. For a single file it replaces the file's own name; for a
     * directory it is appended under the prefix before the scan.
     */
    public String absolutePath;

    public boolean deep;

    /* (non-Javadoc)
     * @see com.garnetor.wasp.tools.deployment.jarpackager.FileContentItem#getPath()
     */
    public String getPath() {
        return path;
    }

    /* (non-Javadoc)
     * @see com.garnetor.wasp.tools.deployment.jarpackager.ContentItem#getType()
     */
    public String getType() {
        return "FileContentItem";
    }

    public String getPathPrefixInPackage() {
        return prefixPath;
    }

    public void setPathPrefixInPackage(String prefix) {
        this.prefixPath = prefix;
    }

    public String getPathInPackage() {
        return absolutePath;
    }

    /* (non-Javadoc)
     * @see com.garnetor.wasp.tools.deployment.jarpackager.FileContentItem#getExcludes()
     */
    public String getExcludes() {
        return excludes;
    }

    /* (non-Javadoc)
     * @see com.garnetor.wasp.tools.deployment.jarpackager.FileContentItem#getIncludes()
     */
    public String getIncludes() {
        return includes;
    }

    public boolean getRecursive() {
        return deep;
    }

    /* (non-Javadoc)
     * @see com.garnetor.wasp.tools.deployment.jarpackager.ContentItem#expand()
     */
    public void expand(Vector entries, Set entriesPaths) throws IOException {
        // FileExpander keeps per-call state in fields, so each call sets its recursion flag from
        // this item and, for a directory, rebuilds its filters from this item.
        FileExpander.instance().expand(this, entries, entriesPaths);
    }

    /* (non-Javadoc)
     * @see com.garnetor.wasp.tools.deployment.jarpackager.ContentItem#writeToXML()
     */
    public Element writeToXML(Document doc) {
        
        Element elem = doc.createElement("fileContentItem");
        elem.setAttribute("path", path);
        elem.setAttribute("prefixPath", prefixPath);
        elem.setAttribute("excludes", excludes);
        elem.setAttribute("includes", includes);
        elem.setAttribute("absolutePath", absolutePath);
        // Written as "true" or "false" so that readXML's exact match on "true" recovers the flag.
        if (deep) {
            elem.setAttribute("deep", "true");
        } else {
            elem.setAttribute("deep", "false");
        }
        return elem;
        }


}
