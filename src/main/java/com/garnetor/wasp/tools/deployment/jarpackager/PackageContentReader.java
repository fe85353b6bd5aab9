/*
 * Interface that builds a PackageContent from a DOM element.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

import org.w3c.dom.Element;

public interface PackageContentReader
{
    public PackageContent read(Element element);
}
