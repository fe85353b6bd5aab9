package org.garnetor.xml;

/** One attribute of a start tag. */
public class Attribute {
    public String uri;
    public String localName;
    public String value;
    public String prefix;
    public String qName;

    /** copies all fields into a */
    public void writeTo(Attribute a) {
        // Only references are copied, so a shares these strings with this attribute.
        a.uri = uri;
        a.localName = localName;
        a.value = value;
        a.prefix = prefix;
        a.qName = qName;
    }
}
