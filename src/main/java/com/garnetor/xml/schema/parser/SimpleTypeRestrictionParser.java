package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.FacetFactory;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SimpleTypeEnumExtension;
import org.garnetor.xml.schema.SimpleTypeFacetsExtension;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Instances of this class take care of parsing simple type restrictions.
 * They fill the facet value in appropritate Type.
 */
public class SimpleTypeRestrictionParser
{
  /** Set of tags within xsd:simpleType>xsd:restriction that are ignored during parsing */
  private final static Set IGNORED_TAGS = new HashSet()
  {
    {
      this.add("annotation");
      this.add("simpleType");
    }
  };
  /** Set of facets within xsd:simpleType>xsd:restriction that are ignored during parsing */
  private final static Set IGNORED_FACETS = new HashSet()
  {
    {
      this.add("encoding");
    }
  };

  /**
   * Parses restriction elem for simpleType and constructs Java representation into
   * parseInto.
   * @param parseInto Fills this Type structure with data from XML document according to the schema spec
   * @param elem The respective subtree (XML element) to be read
   * @param params Parser options and parameters (see SchemaParserParams doc)
   * @throws SchemaException if unrecoverable problem arises during parsing
   */
  public static void parse(Type parseInto, Element elem, SchemaParserImpl parser, SchemaParserParams params)
      throws SchemaException
  {
    final String ns = elem.getNamespaceURI();
    String baseTypeAttr = ElementHelper.getAttributeNS(elem, null, "base");
    Element simpleTypeElem = ElementHelper.getChildElementByTagName(elem, ns, "simpleType");
    // The base type must be given exactly one way; when both are given it is an error, and when
    // neither is given it defaults to anySimpleType below.
    if ( (baseTypeAttr != null) && (simpleTypeElem != null))
      throw new SchemaException(
          "Restriction should be defined using attribute <base> or element <simpleType>, not both. Context : "
          + ElementHelper.getFullPath(elem));
    Type baseTypeType = null;
    if (baseTypeAttr != null)
    {
      QName baseQName = ElementHelper.getQName(elem, baseTypeAttr);
      // This adjusts the base QName for a chameleon include before looking it up.
      baseQName = ElementHelper.chameleonQName(baseQName, params.chameleonNamespace);
      baseTypeType = parser.getSchemaType(baseQName, false);
    }
    else if (simpleTypeElem != null)
    {
      baseTypeType = new Type();
      SimpleTypeParser.parse(baseTypeType, simpleTypeElem, parser, params, false);
    }
    else
      // not specified, so it's anySimpleType
      baseTypeType = parser.getSchemaType(Constants.ANY_SIMPLE_TYPE, false);
    parseInto.setBaseType(baseTypeType);
    parseInto.setKind(Type.KIND_PRIMITIVE);
    parseInto.setInheritedByRestriction(true);
    // attributes
    Helper.fillFacets(elem, parseInto, parser.isParsingFacets());
    // parse also namespaces
    parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(elem,
        parseInto.getPrefixNamespaceMapping() ));
    // check for enums - after basetype so that it can be overwriten
    final SimpleTypeEnumExtension ext = parseEnumerations(elem);
    if (ext != null)
    {
      parseInto.setKind(Type.KIND_PRIMITIVE_ENUMERATION);
      parseInto.setExtension("SimpleTypeEnumExtension", ext);
    }
    // Enumeration elements are also passed through here, so they end up both in the enum extension
    // and as facets.
    final SimpleTypeFacetsExtension facetsExt = getRestrictionFacets(parseInto, elem, IGNORED_TAGS);
    if (facetsExt != null) parseInto.setExtension("SimpleTypeFacetsExtension", facetsExt);
    return;
  }

  /**
   * ignoredElems will be ignored
   */
  public static SimpleTypeFacetsExtension getRestrictionFacets(Type forType, Element restrictionElem, Set ignoredElems)
      throws SchemaException
  {
    final String ns = restrictionElem.getNamespaceURI();
    final Element[] elems = getAllChildElements(restrictionElem, ns);
    // The set is null when there are no children, so a restriction with no children gets no facets
    // extension at all.
    final Set facets = (elems.length > 0) ? (new HashSet()) : null;
    for (int i = 0; i < elems.length; i++)
    {
      final Element elem = elems[i];
      final String tagName = elem.getLocalName();
      // first - check for right namespace
      final String elemNamespace = elem.getNamespaceURI().intern();
      // An element in any other namespace, or an unsupported and unignored schema element, falls
      // through to the exception.
      if (elemNamespace ==
          "http://www.w3.org/2001/XMLSchema" ||
          elemNamespace == "http://www.w3.org/2000/10/XMLSchema" ||
          elemNamespace == "http://www.w3.org/1999/XMLSchema")
      {
        // check if it is facet
        if (FacetFactory.isFacetSupported(tagName))
        {
          facets.add(FacetFactory.getFacetFor(forType, elem));
          continue;
        }
        else
        {
          // we know what to be ignored
          if (IGNORED_FACETS.contains(tagName)) continue;
          // last check -
          if (ignoredElems != null)
            if (ignoredElems.contains(tagName))
              continue;
        }
      }
      throw new SchemaException("prohibited element in XML schema found: " + tagName + ", path: " + ElementHelper.getFullPath(
          elem));
    }
    return (facets != null) ? new SimpleTypeFacetsExtension(facets) : null;
  }

  /**
   * Look for all enumeration elements and return an extension holding them
   */
  public static SimpleTypeEnumExtension parseEnumerations(Element restrictionElem)
  {
    SimpleTypeEnumExtension retVal = null;
    final String ns = restrictionElem.getNamespaceURI();
    final Element[] enumerations = ElementHelper.getChildrenElementsByTagName(restrictionElem,
        ns,
        "enumeration");
    if ( (enumerations != null) && (enumerations.length > 0))
    {
      retVal = new SimpleTypeEnumExtension();
      for (int i = 0; i < enumerations.length; i++)
      {
        final String value = ElementHelper.getAttribute(enumerations[i], "value");
        String javaName = ElementHelper.getAttributeNS(enumerations[i],
            "http://ixretia.com/mapping/",
            "java-field");
        // if no java name, default to value
        if (javaName == null) javaName = value;
        retVal.addValue(value, javaName);
      }
    }
    return retVal;
  }

  /**
   * Returns array of all child elementes of nsURI namespace from parent. If nsURI is null,
   * only elements from no namespace (empty namespace, actually) are returned.
   */
  public static Element[] getAllChildElements(Element parent, String namespace)
  {
    final ArrayList els = new ArrayList();
    Node node = parent.getFirstChild();
    while (node != null)
    {
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        final Element e = (Element) node;
        final String nsURI = e.getNamespaceURI();
        if (namespace == null)
        {
          // A null nsURI and an empty nsURI are both treated as no namespace.
          if ( (nsURI == null) || (nsURI.length() == 0))
          {
            els.add(e);
          }
        }
        else if (namespace.equals(nsURI))
          els.add(e);
      }
      node = node.getNextSibling();
    }
    final Element[] result = new Element[els.size()];
    return (Element[]) els.toArray(result);
  }
}
