/*
 * Parses a global element through ElementParser with topLevel true. When the element names a
 * substitutionGroup, the head's QName is resolved with the prefixes in scope and
 * chameleonNamespace, and the new member is passed to the parser for that group.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaException;
import org.w3c.dom.Element;

/** Parses a global &lt;element&gt; and joins it to its substitution group. */
public class TopLevelElementParser
{

    public static Member parse(Element el, SchemaParserImpl parser, SchemaParserParams params)
        throws SchemaException
    {
        Member ret = ElementParser.parse(el, parser, params, true);
        String head = ElementHelper.getAttributeNS(el, null, "substitutionGroup");
        if (head != null)
        {
            QName headName = ElementHelper.chameleonQName(ElementHelper.getQName(el, head), params.chameleonNamespace);
            Member headElement = parser.getSubstitutionGroup(headName, ret);
            // When the parser returns no head, the member is left without a substitution group and
            // no error is raised.
            if (headElement != null)
                ret.setSubstitutionGroup(headElement);
        }
        return ret;
    }
}
