/*
 * Turns a global simpleType element into the parser's type of that name, parsing it only once: if
 * the name is already defined, the existing type is returned as is. Otherwise the type is created
 * and then filled in by SimpleTypeParser.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.xml.schema.SchemaParserImpl;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/** Parses a global &lt;simpleType name=".."&gt; into the parser's type of that name. */
public class TopLevelSimpleTypeParser
{

    public static Type parse(Element el, SchemaParserImpl parser, SchemaParserParams params)
        throws SchemaException
    {
        QName name = TopLevelComplexTypeParser.getName(el, params);
        if (parser.isDefinedType(name))
            return parser.getSchemaType(name, false);
        Type ret = parser.getSchemaType(name, true);
        SimpleTypeParser.parse(ret, el, parser, params, true);
        return ret;
    }
}
