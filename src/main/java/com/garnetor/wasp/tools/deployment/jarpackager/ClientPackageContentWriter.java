/*
 * Interface that writes a ClientPackageContent into a DOM document under the given parent element.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface ClientPackageContentWriter
{
    public void write(
        ClientPackageContent cpc,
        Document document,
        Element parent);
}
