/*
 * Interface that builds a ClientPackageContent from a DOM element.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

import org.w3c.dom.Element;

public interface ClientPackageContentReader
{
    public ClientPackageContent read(Element element);
}
