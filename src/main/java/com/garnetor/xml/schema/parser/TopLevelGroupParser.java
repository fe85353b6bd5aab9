package com.garnetor.xml.schema.parser;

import com.garnetor.xml.schema.SchemaParserImpl;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/** Parses a global &lt;group name=".."&gt; into the parser's group of that name. */
public class TopLevelGroupParser
{

    public static Type parse(Element el, SchemaParserImpl parser, SchemaParserParams params)
        throws SchemaException
    {
        // There is no isDefinedType check here, so a repeated group name is parsed again into the
        // group that getSchemaGroup returns.
        Type ret = parser.getSchemaGroup(TopLevelComplexTypeParser.getName(el, params), true);
        GroupParser.parse(ret, el, parser, params);
        return ret;
    }
}
