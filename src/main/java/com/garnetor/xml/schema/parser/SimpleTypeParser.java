package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.io.IOException;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Facet;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SimpleTypeFacetsExtension;
import org.garnetor.xml.schema.SimpleTypeUnionExtension;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * Instances of this class take care of parsing of simple types.
 * They understand global level, local level and anonymous simple
 * types and parse all possible kinds of variety - list, restriction
 * and union.
 *
 * @see com.garnetor.xml.schema.parser.SimpleTypeListParser
 * @see com.garnetor.xml.schema.parser.SimpleTypeRestrictionParser
 * @see com.garnetor.xml.schema.parser.SimpleTypeUnionParser
 */
public class SimpleTypeParser
{
  /**
   * Parses simple type from defined elem.
   * @param parseInto Fills this with parsed simple type.
   * @param elem Element with content of simple type
   * @param params SchemaParserParams params
   * @param topLevel true if calling function is toplevel simple type parsing. When true, namespaces
   * visible from that elements are copied to result Type.
   */
  public static void parse(Type parseInto, Element elem, SchemaParserImpl parser, SchemaParserParams params, boolean topLevel)
      throws SchemaException
  {
    String ns = elem.getNamespaceURI();
    // The kind is set to 16 before any variety parser runs, so a child that is neither
    // restriction, list nor union leaves the type at kind 16 with no base type.
    parseInto.setKind(Type.KIND_PRIMITIVE);
    // now which variety is this?
    // firstly, check for presence of restriction elem
    Element restriction = ElementHelper.getChildElementByTagName(elem, ns, "restriction");
    // also check for list
    Element list = ElementHelper.getChildElementByTagName(elem, ns, "list");
    // finally, union
    Element union = ElementHelper.getChildElementByTagName(elem, ns, "union");
    // if only one of the three elements is found, respective variety is present;
    // more than one is an error
    if ( (((restriction != null) ? 1 : 0) + (((list != null) ? 1 : 0)) + ((union != null) ? 1 : 0)) > 1)
      throw new SchemaException("Only one of (restriction|list|union) allowed in " + ElementHelper.getFullPath(elem));
    // At most one of these three branches runs, because the check above rejects more than one
    // variety; each parser may overwrite the kind set above.
    if (restriction != null)
      SimpleTypeRestrictionParser.parse(parseInto, restriction, parser, params);
    if (list != null)
      SimpleTypeListParser.parse(parseInto, list, parser, params);
    if (union != null)
      SimpleTypeUnionParser.parse(parseInto, union, parser, params);
    // facets
    Helper.fillFacets(elem, parseInto, parser.isParsingFacets());
    // Java name info store
    Helper.fillJavaType(elem, parseInto, parser);
    // app info stored
    Helper.setAppInfo(elem, parseInto);
    // set prefix mapping
    if (topLevel)
      parseInto.setPrefixNamespaceMapping(ElementHelper.getAllNamespaces(elem, parseInto.getPrefixNamespaceMapping() ));
    else
      parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(elem, parseInto.getPrefixNamespaceMapping() ));
    return;
  }

  /**
   * Writes given type to additional <b>&lt;simpleType&gt;[...]&lt;/simpleType&gt;</b>.
   * @param w Writer targetWriter to write to
   * @param type Simple type definition to be written
   * @param importedNamespaces Set of namespaces encountered during processing
   */
  public static void write(TokenWriter w, Type type, Set importedNamespaces) throws IOException, SchemaException
  {
    final QName name = type.getName();
    final Type refedType = (Type)type.getReferencedConstruct();
    // The namespace of every named type written here is recorded, so the caller can emit the
    // imports it needs.
    if (name != null) importedNamespaces.add(name.getNamespaceURI());
    // A type that references another construct is written only as a ref to it; its own kind, base
    // and facets are not written.
    if (refedType != null)
    {
      w.enter("http://www.w3.org/2001/XMLSchema", "simpleType");
      Helper.writeNamespacesAndFacets(w, type, importedNamespaces);
      Helper.writeQNameAttribute(w, null, "ref", refedType.getName());
      // This assumes the referenced type is named; an anonymous referenced type fails here on its
      // null name.
      importedNamespaces.add(refedType.getName().getNamespaceURI());
      w.leave();
    }
    else
      switch (type.getKind())
      {
        // Kinds 16 and 20 share this branch; 20 is the kind a restriction with enumeration
        // children gets, and the enumeration values reach the output only as part of the facets
        // written below.
        case Type.KIND_PRIMITIVE :
        case Type.KIND_PRIMITIVE_ENUMERATION :
          w.enter("http://www.w3.org/2001/XMLSchema", "simpleType");
          Helper.writeNamespacesAndFacets(w, type, importedNamespaces);
          if (name != null) w.writeAttribute(null, "name", name.getLocalPart());
          writeJavaMapping(w, type);
          // Without a base type, an empty simpleType holding only the name and the annotation is
          // written.
          if (type.getBaseType() != null)
          {
            w.enter("http://www.w3.org/2001/XMLSchema", "restriction");
            final QName baseTypeName = type.getBaseType().getName();
            // A named base is written as a base attribute; an anonymous base is written as a
            // nested simpleType through a recursive call.
            if (baseTypeName != null)
              Helper.writeQNameAttribute(w, null, "base", baseTypeName);
            else
              write(w, type.getBaseType(), importedNamespaces);
            // write facets, also in the case of enums
            if ( type.getExtension("SimpleTypeFacetsExtension") != null)
            {
              final Facet[] facets = (Facet[]) ( (SimpleTypeFacetsExtension) type.getExtension(
                  "SimpleTypeFacetsExtension")).getFacets().toArray(new Facet[0]);
              Helper.writeFacets(w, facets);
            }
            w.leave();
          }
          w.leave();
          break;

        // Kind 17 is written by SimpleTypeListParser, which emits the list child inside this
        // simpleType.
        case Type.KIND_PRIMITIVE_LIST :
          w.enter("http://www.w3.org/2001/XMLSchema", "simpleType");
          Helper.writeNamespacesAndFacets(w, type, importedNamespaces);
          if (name != null) w.writeAttribute(null, "name", name.getLocalPart());
          writeJavaMapping(w, type);
          SimpleTypeListParser.write(w, type, importedNamespaces);
          w.leave();
          break;

        case Type.KIND_PRIMITIVE_UNION :
        {
          w.enter("http://www.w3.org/2001/XMLSchema", "simpleType");
          Helper.writeNamespacesAndFacets(w, type, importedNamespaces);
          if (name != null) w.writeAttribute(null, "name", name.getLocalPart());
          writeJavaMapping(w, type);
          w.enter("http://www.w3.org/2001/XMLSchema", "union");
          // A kind 18 type is expected to carry a SimpleTypeUnionExtension; without one this
          // throws NullPointerException.
          SimpleTypeUnionExtension exts = (SimpleTypeUnionExtension) type.getExtension(
              "SimpleTypeUnionExtension");
          Type[] attribTypes = exts.getAttribUnionTypes();
          Type[] elemTypes = exts.getElemUnionTypes();
          // written member types first
          if (attribTypes != null)
          {
            // Named members go into one space-separated memberTypes attribute, for example
            // "xsd:int xsd:string". Each name's prefix comes from the writer, so its namespace
            // must already be bound there.
            final StringBuffer sb = new StringBuffer();
            for (int i = 0; i < attribTypes.length; i++)
            {
              final QName qname = attribTypes[i].getName();
              final String prefix = w.getPrefixForNamespace(qname.getNamespaceURI());
              // An empty prefix means the default namespace, so the local part is written without
              // a colon.
              if (prefix.length() > 0) sb.append(prefix).append(':');
              sb.append(qname.getLocalPart());
              sb.append(' ');
            }
            // This drops the trailing space. An empty attribTypes array makes the length -1 here
            // and throws.
            sb.setLength(sb.length() - 1);
            w.writeAttribute(null, "memberTypes", sb.toString());
          }
          // Anonymous members are written as nested types after the attribute, because attributes
          // must come before child elements.
          if (elemTypes != null)
          {
            // write the elem types
            for (int i = 0; i < elemTypes.length; i++)
              TypeParser.write(w, elemTypes[i], importedNamespaces, false);
          }
          w.leave();
          w.leave();
          break;
        }

        // Kind 19 is simple content, so it is written as a complexType with simpleContent.
        case Type.KIND_PRIMITIVE_COMPLEX :
        {
          // simple content is written as a complex type
          w.enter("http://www.w3.org/2001/XMLSchema", "complexType");
          Helper.writeNamespacesAndFacets(w, type, importedNamespaces);
          if (name != null) w.writeAttribute(null, "name", name.getLocalPart());
          writeJavaMapping(w, type);
          w.enter("http://www.w3.org/2001/XMLSchema", "simpleContent");
          final Type baseType = type.getBaseType();
          boolean isExtension = false;
          if (baseType != null)
          {
            // A restriction is written unless the type is marked as inherited by extension.
            if (type.isInheritedByRestriction())
              w.enter("http://www.w3.org/2001/XMLSchema", "restriction");
            else
            {
              isExtension = true;
              w.enter("http://www.w3.org/2001/XMLSchema", "extension");
            }
            Helper.writeQNameAttribute(w, null, "base", baseType.getName());
            importedNamespaces.add(baseType.getName().getNamespaceURI());
            // facets only for restrictions
            if (type.getKind() == Type.KIND_PRIMITIVE_COMPLEX && !isExtension
                && type.getExtension("SimpleTypeFacetsExtension") != null)
            {
              final Facet[] facets = (Facet[]) ( (SimpleTypeFacetsExtension) type.getExtension(
                  "SimpleTypeFacetsExtension")).getFacets().toArray(new Facet[0]);
              Helper.writeFacets(w, facets);
            }
            // Attributes and attribute groups are written only when there is a base type; without
            // one the simpleContent element is left empty.
            AttributeParser.write(w, type.getAttributes(), importedNamespaces);
            AttributeGroupParser.write(w, type.getAttributeGroups(), importedNamespaces);
            w.leave();
          }
          w.leave();
          w.leave();
          break;
        }
        default:
          throw new SchemaException("Unsupported writing of " + type.toIndentedString());

      }
    return;
  }

  /**
   * The annotation element is always written, even when there is no Java type name, in which case
   * it is empty.
   */
  private static void writeJavaMapping(TokenWriter w, Type type) throws IllegalStateException, IOException
  {
    w.enter("http://www.w3.org/2001/XMLSchema", "annotation");
    final String javaTypeName = type.getJavaTypeName();
    if (javaTypeName != null)
    {
      w.enter("http://www.w3.org/2001/XMLSchema", "appinfo");
      w.enter("http://ixretia.com/mapping/", "java-type");
      w.writeAttribute(null, "name", javaTypeName);
      w.leave();
      w.leave();
    }
    w.leave();
  }
}
