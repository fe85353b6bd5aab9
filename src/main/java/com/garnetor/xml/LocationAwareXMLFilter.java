package com.garnetor.xml;

import com.garnetor.debug.Category;
import com.ixretia.wasp.errors.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Class that does XML file preprocessing before parsing.
 */

public class LocationAwareXMLFilter extends XMLFilterImpl
{
    private final static Category log = Category.getCategory("com.garnetor.xml.LocationAwareXMLFilter");

    private Locator locator;
    private Map locations;

    /**
     * Creates the filter.
     *
     * @param parent the underlying XML reader
     * @param locations map collecting element locations, may be null
     */
    public LocationAwareXMLFilter(XMLReader parent, Map locations)
    {
        super(parent);

        this.locations = locations;
    }

    /**
     * Set the document locator.
     *
     * @param locator The locator.
     */
    public void setDocumentLocator(Locator locator)
    {
        this.locator = locator;
        super.setDocumentLocator(locator);
    }

    /**
     * Filter a start element event.
     *
     * @param uri       The element's Namespace URI.
     * @param localName The element's local name.
     * @param qName     The element's qualified (prefixed) name.
     * @param atts      The element's attributes.
     * @throws org.xml.sax.SAXException The client may throw
     *                                  an exception during processing.
     * @see org.xml.sax.ContentHandler#startElement
     */
    public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException
    {
        // Locations are recorded only when a locator was set and a map was given; otherwise the
        // event is still forwarded unchanged.
        if (locator != null && locations != null)
        {
            List locationsList = null;

            // Each key maps to a list of locations in document order, so repeated elements with
            // the same name append to one shared list.
            if ((locationsList = (List) locations.get(getKey(uri, localName, qName))) != null)
            {
                locationsList.add(new Location(locator.getLineNumber(), locator.getColumnNumber()));
            }
            else
            {
                locationsList = new ArrayList();
                locationsList.add(new Location(locator.getLineNumber(), locator.getColumnNumber()));
                locations.put(getKey(uri, localName, qName), locationsList);
            }
        }

        int nAtts = atts.getLength();
        AttributesImpl newAtts = null;

        if (nAtts != 0)
        {
            // The copy lets the namespace URI be changed without touching the attributes passed in
            // by the parser.
            newAtts = new AttributesImpl(atts);
            for (int i = 0; i < newAtts.getLength(); i++)
            {

                String attrQName = newAtts.getQName(i);
                // Every attribute whose qualified name starts with "xmlns" is put in the xmlns
                // namespace before the event is passed on.
                if (attrQName.startsWith("xmlns"))
                {
                    newAtts.setURI(i, "http://www.w3.org/2000/xmlns/");
                }
            }
        }
        super.startElement(uri, localName, qName, (newAtts != null) ? newAtts : atts);
    }

    /**
     * Key is a QName only when both uri and localName are non-null, otherwise the raw qName
     * string; lookups into the map must build keys the same way.
     */
    public static Object getKey(String uri, String localName, String qName)
    {
        if (uri != null && localName != null)
        {
            return new QName(uri, localName);
        }
        else
        {
            return qName;
        }
    }
}
