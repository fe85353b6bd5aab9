/*
 * Parses a global complexType into the parser's Type for its target-namespace name, and getName
 * supplies that name, failing when the name attribute is missing.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/** Parses a global &lt;complexType name=".."&gt; into the parser's type of that name. */
public class TopLevelComplexTypeParser
{

    public static Type parse(Element el, SchemaParserImpl parser, SchemaParserParams params)
        throws SchemaException
    {
        QName name = getName(el, params);
        // When the name is already defined, the existing Type is returned unparsed, so a name met
        // twice is filled only once; otherwise getSchemaType with true gives the Type that
        // ComplexTypeParser then fills in place.
        if (parser.isDefinedType(name))
            return parser.getSchemaType(name, false);
        Type ret = parser.getSchemaType(name, true);
        ComplexTypeParser.parse(ret, el, parser, params, true);
        return ret;
    }

    /** target namespace qualified name of a global definition */
    static QName getName(Element el, SchemaParserParams params) throws SchemaException
    {
        String name = ElementHelper.getAttributeNS(el, null, "name");
        if (name == null)
            throw new SchemaException("Attribute <name> must be present on " + ElementHelper.getFullPath(el));
        return new QName(params.targetNamespace, name);
    }
}
