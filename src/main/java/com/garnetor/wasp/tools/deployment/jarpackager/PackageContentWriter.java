/*
 * Interface that writes a PackageContent into a DOM document under the given parent element.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface PackageContentWriter
{
    public void write(
        PackageContent pc,
        Document document,
        Element parent);
}
