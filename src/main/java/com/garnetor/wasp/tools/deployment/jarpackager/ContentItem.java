package com.garnetor.wasp.tools.deployment.jarpackager;

import java.io.IOException;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One source of package content; it can expand into files and store itself as XML.
 */
public interface ContentItem
{
    /**
    * Returns String path in package given relative to classDir path
    * @return path in package
    */

    public String getPathInPackage();

    /**
     * Returns String prefix in package given relative to classDir path
     * @return path prefix in package
     */

    public String getPathPrefixInPackage();

    /**
     * Changes where in the package this item's paths are placed.
     */
    public void setPathPrefixInPackage(String pathPrefix);

    /**
    * Method expands current source into set of fileSources
    * @param fileSources Vector of FileSources which will be
    *         filled with expanded sources
    */
    public void expand(Vector fileSources,Set forbiddenPaths)
        throws IOException;

    /**
    * Writes this item as an XML element of the given document.
    */
    public Element writeToXML(Document d);
}
