/*
 * Delegates with topLevel true, so the declaration comes from the parser by name, is qualified
 * when no form is given, and takes all namespaces in scope.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.xml.schema.SchemaParserImpl;

import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.SchemaException;
import org.w3c.dom.Element;

/** Parses a global &lt;attribute&gt;. */
public class TopLevelAttributeParser
{

    public static Attribute parse(Element el, SchemaParserImpl parser, SchemaParserParams params)
        throws SchemaException
    {
        return AttributeParser.parse(el, parser, params, true);
    }
}
