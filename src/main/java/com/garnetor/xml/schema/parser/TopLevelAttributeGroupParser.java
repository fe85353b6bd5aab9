/*
 * Parses a global attributeGroup by delegating with topLevel true, so a named group is obtained
 * from the parser under its target-namespace name and takes every namespace in scope.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.xml.schema.SchemaParserImpl;

import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.SchemaException;
import org.w3c.dom.Element;

/** Parses a global &lt;attributeGroup name=".."&gt;. */
public class TopLevelAttributeGroupParser
{

    public static AttributeGroup parse(Element el, SchemaParserImpl parser, SchemaParserParams params)
        throws SchemaException
    {
        return AttributeGroupParser.parse(el, parser, params, true);
    }
}
