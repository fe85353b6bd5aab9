/*
 * Rebuilds a ContentItem from a DOM element, the reverse direction of ContentItem.writeToXML.
 */
package com.garnetor.wasp.tools.deployment.jarpackager;

import org.w3c.dom.Element;

public interface ContentItemFactory
{
    public ContentItem readXML(Element element);
}
