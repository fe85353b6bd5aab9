/*
 * Holds a WSDL definition together with a path prefix and a name for where it goes in the package.
 * expand joins the prefix and name into one package path and wraps the definition in a
 * DefinitionArchiveEntryImpl. The entry is added to the shared entry list only if that path is not
 * already taken, and the path is recorded in the shared set so that later items see it. The
 * definition is held by reference, so setDefinition can replace it until expand runs.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.DefinitionContentItem;

import java.util.Set;
import java.util.Vector;

import javax.wsdl.Definition;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DefinitionContentItemImpl implements DefinitionContentItem, ContentItem {

    private Definition definition;
    private String path;
    private String pathPrefix;

    public String getType() {
        return "DefinitionContentItem";
    }

    /**
     * Leaves the path and prefix null, so a non-null prefix must be set with
     * setPathPrefixInPackage before expand, because addPath calls endsWith on the prefix.
     */
    public DefinitionContentItemImpl() {
    }

    public DefinitionContentItemImpl(String pathPrefix, String pathInPackage, Definition def) {
        if (pathPrefix == null) {
            pathPrefix = "";
        }
        if (pathInPackage == null) {
            pathInPackage = "";
        }
        // Nulls were replaced above, so this constructor never stores a null prefix or name.
        this.path = pathInPackage;
        this.pathPrefix = pathPrefix;
        this.definition = def;
    }

    /**
     * @see com.garnetor.wasp.tools.deployment.jarpackager.DefinitionContentItem#setDefinition(javax.wsdl.Definition)
     */
    public void setDefinition(Definition def) {
        this.definition = def;
    }

    /* (non-Javadoc)
     * @see com.garnetor.wasp.tools.deployment.jarpackager.DefinitionContentItem#getDefinition()
     */
    public Definition getDefinition() {
        return definition;
    }

    /**
     * @see com.garnetor.wasp.tools.deployment.jarpackager.DefinitionContentItem#getPathInPackage()
     */
    public String getPathInPackage() {
        return path;
    }

    /**
     * @see com.garnetor.wasp.tools.deployment.jarpackager.ContentItem#expand(java.util.Vector, java.util.Set)
     */
    public void expand(Vector entries, Set entriesPaths) {
        DefinitionArchiveEntryImpl entry = new DefinitionArchiveEntryImpl(addPath(pathPrefix, path), definition);
        // The first item to claim a path wins; a later item with the same path adds nothing. The
        // list and the set stay in step because both are updated together below.
        if (entriesPaths.contains(entry.getPathInPackage())) {
            return;
        }
        entries.add(entry);
        entriesPaths.add(entry.getPathInPackage());
    }

    /**
     * @see com.garnetor.wasp.tools.deployment.jarpackager.ContentItem#writeToXML(org.w3c.dom.Document)
     */
    public Element writeToXML(Document doc) {
        return null;
    }

    /**
     * @see com.garnetor.wasp.tools.deployment.jarpackager.ContentItem#setPathPrefixInPackage(java.lang.String)
     */
    public void setPathPrefixInPackage(String prefix) {
        this.pathPrefix = prefix;
    }

    /**
     * @see com.garnetor.wasp.tools.deployment.jarpackager.ContentItem#getPathPrefixInPackage()
     */
    public String getPathPrefixInPackage() {
        return pathPrefix;
    }


    /**
     * Joins the parts with one slash unless the prefix already ends in one, then drops a leading
     * slash. For example, prefix "" and name "a.wsdl" give "/a.wsdl", which becomes "a.wsdl";
     * prefix "wsdl/" gives "wsdl/a.wsdl".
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
    
    
}
