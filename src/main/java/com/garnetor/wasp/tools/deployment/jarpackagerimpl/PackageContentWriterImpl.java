package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageContent;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageContentWriter;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is class for writing content of PackageContent to XML element.
**/
public class PackageContentWriterImpl implements PackageContentWriter
{
    /**
     * Constructor.
    **/
    public PackageContentWriterImpl()
    {
    }

    /**
     * Writes this package content to XML element..
     *
     * @param content package content to write.
     * @param doc xml document where generate elements.
     * @param element    where to write.
     **/
    public void write(PackageContent content,
                      Document doc,
                      Element element)
    {
        // All four section elements are always written, even when empty, in the order classes,
        // otherfiles, libs, wsdls. The reader looks these tags up by name.
        Element e = doc.createElement("classes");
        element.appendChild(e);
        processPart(content.getClasses(),e,doc);

        e = doc.createElement("otherfiles");
        element.appendChild(e);
        processPart(content.getOtherFiles(),e,doc);

        e = doc.createElement("libs");
        element.appendChild(e);
        processPart(content.getLibs(),e,doc);

        e = doc.createElement("wsdls");
        element.appendChild(e);
        processPart(content.getWSDLs(),e,doc);
    }

    /**
     * Private method for processing one part.
     *
     * @param part collection of content items in this part.
     * @param el element where create appendChilds.
    **/
    private void processPart(Vector part,
                             Element el,
                             Document doc)
    {
        // A null or empty part leaves its section element with no children.
        if ((part == null) || (part.size() == 0))
            return;

        Iterator iter = part.iterator();
        ContentItem item;
        Element el2;
        while (iter.hasNext())
        {
            item = (ContentItem)iter.next();
            el2 = item.writeToXML(doc);
            // Items that return null from writeToXML are omitted from the output.
            if (el2 != null)
            {
                el.appendChild(el2);
            }
        }
    }
}
