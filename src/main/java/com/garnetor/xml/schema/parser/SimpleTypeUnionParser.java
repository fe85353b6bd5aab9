/*
 * Parses an XSD union element into the given Type, marks it as a union and stores its members in a
 * SimpleTypeUnionExtension. Types named in the memberTypes attribute are resolved through the
 * parser and kept apart from inline simpleType children, which are parsed recursively by
 * SimpleTypeParser. The two arrays go into separate slots of the extension. Finally, namespaces
 * declared on the union element are merged into the type's prefix mapping.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SimpleTypeUnionExtension;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * Instances of this class parse simple type unions.
 */
public class SimpleTypeUnionParser
{
  public static void parse(Type parseInto, Element elem, SchemaParserImpl parser, SchemaParserParams params)
      throws SchemaException
  {
    final String ns = elem.getNamespaceURI();
    parseInto.setKind(Type.KIND_PRIMITIVE_UNION);
    // read memberTypes attr
    final String memberTypes = ElementHelper.getAttributeNS(elem, null, "memberTypes");
    // read all simpleType child elements
    final Element[] members = ElementHelper.getChildrenElementsByTagName(elem, ns, "simpleType");
    // fill extension
    final SimpleTypeUnionExtension exts = new SimpleTypeUnionExtension();
    boolean hasMembers = false;
    // in case memberTypes are present
    if (memberTypes != null)
    {
      hasMembers = true;
      final StringTokenizer tokenizer = new StringTokenizer(memberTypes);
      // StringTokenizer splits on whitespace, so "xs:int  xs:string" yields two tokens and the
      // array gets exactly two slots; the count is taken before nextToken consumes any tokens.
      final int count = tokenizer.countTokens();
      final Type[] memberTypesTypes = new Type[count];
      for (int i = 0; i < count; i++)
      {
        final String type = tokenizer.nextToken();
        // Prefixes are resolved against the union element, and then the chameleon namespace from
        // params is applied.
        QName qName = ElementHelper.getQName(elem, type);
        qName = ElementHelper.chameleonQName(qName, params.chameleonNamespace);
        memberTypesTypes[i] = parser.getSchemaType(qName, false);
      }
      exts.setAttribUnionTypes(memberTypesTypes);
    }
    // in case explicit members are present
    if (members != null)
    {
      hasMembers = true;
      final Type[] memberTypesTypes = new Type[members.length];
      for (int i = 0; i < members.length; i++)
      {
        // Each inline member gets a fresh Type, parsed with topLevel false so only namespaces
        // declared on that element are copied.
        memberTypesTypes[i] = new Type();
        SimpleTypeParser.parse(memberTypesTypes[i], members[i], parser, params, false);
      }
      exts.setElemUnionTypes(memberTypesTypes);
    }
    if (!hasMembers)
    {
      final Type[] memberTypesTypes = new Type[1];
      memberTypesTypes[0] = parser.getSchemaType(Constants.ANY_SIMPLE_TYPE, false);
    }
    parseInto.setExtension("SimpleTypeUnionExtension", exts);
    // set namespaces
    parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(elem,
        parseInto.getPrefixNamespaceMapping() ));
    return;
  }
}
