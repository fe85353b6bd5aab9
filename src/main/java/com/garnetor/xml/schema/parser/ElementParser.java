/*
 * Turns an xsd:element DOM element into a Member and writes a Member back out as an xsd:element.
 * The parse method handles both the named form and the ref form. For a named element it builds a
 * namespace-qualified name and hands type resolution to parseDefinition. It then applies the
 * attributes the two forms share: occurrence bounds, facets, namespace mappings, nillable, a
 * java-field name and app info. The write method does the reverse through a TokenWriter and adds
 * every namespace it uses to the caller's importedNamespaces set.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.debug.Category;
import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 *  <code>ElementParser</code> represents &lt;xsd:element&gt;
 *  element from XML Schema
 */
public class ElementParser {

    // Category
    private final static Category cat =
            Category.getCategory("com.garnetor.cml.schema.parser.TopLevelElementParser");


    /**
     * parse gives this type to any element that ends with neither a type nor a referenced
     * construct.
     */
    private final static QName ANYTYPE_QNAME = new QName("http://www.w3.org/2001/XMLSchema", "anyType");

    /**
     * Element (definition or reference)
     *
     * @param el Element containing DOM representation of <xsd:element> element
     * @param parser Schema library
     * @return Schema representation using schema memebr model objects
     */

    public static Member parse
            (Element el, SchemaParserImpl parser, SchemaParserParams params, boolean topLevel) throws SchemaException {
        String name = ElementHelper.getAttributeNS(el, null, "name");
        String ref = ElementHelper.getAttributeNS(el, null, "ref");
        String javaName = ElementHelper.getAttributeNS(el, "http://ixretia.com/mapping/", "java-field");

        Member ret;

        if (name != null) {
            if (ref != null) throw new SchemaException("Expecting one of <name> or <ref> attributes, not both. Context : " +
                    ElementHelper.getFullPath(el));

            // tn stays null unless the element is qualified. With no form attribute, it is
            // qualified when elementFormDefault is set or the element is top-level. Any form value
            // other than "qualified" leaves it unqualified. QName turns a null namespace into the
            // empty string, which write later reads back as form="unqualified".
            String tn = null;
            String form = ElementHelper.getAttribute(el, "form");
            if (form == null) {

                if (params.elementFormDefault||topLevel) tn = params.targetNamespace;
            } else {
                if ("qualified".equals(form)) tn = params.targetNamespace;

            }
            QName typeName = new QName(tn, name);


            // A top-level element that is already defined is returned as it is, so the occurrence,
            // facet, nillable and app-info steps below are skipped for it.
            if (topLevel && parser.isDefinedElement(typeName)) {
                // you are already there.
                return parser.getSchemaElement(typeName, false);
            } else {
                ret = parseDefinition(typeName, el, parser, params, topLevel);
            }
        } else if (ref != null) {
            // A reference member carries no name or type of its own. Only the referenced element,
            // looked up after the chameleon namespace is applied, is stored.
            ret = new Member();
            QName refName = ElementHelper.getQName(el, ref);
            refName = ElementHelper.chameleonQName(refName, params.chameleonNamespace);
            ret.setReferencedConstruct(parser.getSchemaElement(refName, false));
        } else {
            throw new SchemaException("Attribute <name> or <ref> must be present on " +
                    ElementHelper.getFullPath(el));
        }

        // Both bounds default to 1. "unbounded" is stored as -1, and any other non-numeric value
        // makes Integer.parseInt throw NumberFormatException.
        Helper.setMinMaxOccurs(el, ret, 1, 1);

        Helper.fillFacets(el, ret, parser.isParsingFacets());

        // Top-level elements take their mapping from getAllNamespaces, and local ones only from
        // getDeclaredNamespaces.
        if (topLevel) ret.setPrefixNamespaceMapping(ElementHelper.getAllNamespaces(el, ret.getPrefixNamespaceMapping()));
        else
            ret.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, ret.getPrefixNamespaceMapping()));

        String nillable = ElementHelper.getAttribute(el, "nillable");
        // Only "1" or "true" sets the flag. Any other value leaves nillable as it already was.
        if (nillable != null && ("1".equals(nillable) || "true".equals(nillable))) ret.setNillable(true);

        // This runs after parseDefinition, so a java-field attribute replaces a name that was set
        // from an appinfo java-field element.
        if (javaName != null) ret.setJavaName(javaName);


        // Reference members are left without a type.
        if (ret.getType() == null && ret.getReferencedConstruct() == null) ret.setType(parser.getSchemaType(ANYTYPE_QNAME, false));


        // Helper.setAppInfo keeps only the first appinfo of the first annotation.
        Helper.setAppInfo(el, ret);

        return ret;
    }

    /**
     * Parse Element definition
     *
     * @param name Name of the definition
     * @param el Element containing DOM representation of <xsd:element> element
     * @param parser Schema library
     *
     * @return Member object
     */
    private static Member parseDefinition
            (QName name, Element el, SchemaParserImpl parser, SchemaParserParams params, boolean topLevel) throws SchemaException {

        String ns = el.getNamespaceURI();
        Member field;
        // At top level the Member comes from the parser's element registry, so the same object is
        // shared with other lookups of this name. A local element gets a fresh Member.
        if (topLevel) field = parser.getSchemaElement(name, true); else field = new Member(name);

        String type = ElementHelper.getAttributeNS(el, null, "type");

        // Inline type children are looked up in the same namespace as the xsd:element itself.
        Element simpleType = ElementHelper.getChildElementByTagName(el, ns, "simpleType");
        Element complexType = ElementHelper.getChildElementByTagName(el, ns, "complexType");

        Type typeObject;
        // Only a type attribute combined with an inline type is rejected. If both simpleType and
        // complexType are present, simpleType wins because it is tested first below.
        if ((type != null && (simpleType != null || complexType != null)))
            throw new SchemaException(
                    "Element's type should be defined using attribute <type> or element <simpleType> or <complexType>, not both. Context : " +
                    ElementHelper.getFullPath(el));

        Element annotation = ElementHelper.getChildElementByTagName(el, ns, "annotation");

        if (annotation != null) {


            Element[] appinfos = ElementHelper.getChildrenElementsByTagName(annotation, ns, "appinfo");

            for (int i = 0; i < appinfos.length; i++) {


                Element javaField = ElementHelper.getChildElementByTagName(appinfos[i], "http://ixretia.com/mapping/", "java-field");

                if (javaField != null) {
                    String javaName = ElementHelper.getAttribute(javaField, "name");
                    if (javaName == null)
                        throw new SchemaException("Missing attribute <name> in element <java-field>. Context: " +
                                ElementHelper.getFullPath(javaField));
                    // Within one annotation only a single java-field is accepted. A registry
                    // Member that already has a name also triggers the exception.
                    if (field.getJavaName() != null)
                        throw new SchemaException("Duplicated <java-field name=''> declaration. Context: " +
                                ElementHelper.getFullPath(javaField));

                    field.setJavaName(javaName);
                }
            }


        }

        if (type != null) {
            QName typeName = ElementHelper.getQName(el, type);
            typeName = ElementHelper.chameleonQName(typeName, params.chameleonNamespace);
            typeObject = parser.getSchemaType(typeName, false);

        } else if (simpleType != null) {
            typeObject = new Type();

            SimpleTypeParser.parse(typeObject, simpleType, parser, params, false);
            // setParent links an anonymous type to the element that owns it.
            typeObject.setParent(field);
        } else if (complexType != null) {
            typeObject = new Type();
            ComplexTypeParser.parse(typeObject, complexType, parser, params, false);
            typeObject.setParent(field);
        } else {
            // With no type given, the parser tries the anyType constants in order: ANY_TYPE, then
            // ANY_TYPE2000, then ANY_TYPE1999. typeObject can still be null if none of them is
            // registered.
            typeObject = parser.getSchemaType(Constants.ANY_TYPE, false);

            if (typeObject == null) {
                typeObject =  parser.getSchemaType(Constants.ANY_TYPE2000, false);
            }

            if (typeObject == null) {
                typeObject =  parser.getSchemaType(Constants.ANY_TYPE1999, false);
            }
        }

        field.setType(typeObject);
        return field;

    }

    public static void write(TokenWriter writer, Member m, Set importedNamespaces) throws IOException, SchemaException {
        QName name = m.getName();
        Type type = m.getType();
        Member referencedConstruct = (Member) m.getReferencedConstruct();

        // importedNamespaces collects every namespace the written output depends on.
        if (name != null) importedNamespaces.add(name.getNamespaceURI());

        writer.enter("http://www.w3.org/2001/XMLSchema", "element");

        Helper.writeExtension(writer, m);

        if (referencedConstruct == null) {
            // For a non-reference member the form facet is forced into the member's own facet map,
            // so writing changes the member. An empty namespace gives "unqualified"; any other
            // namespace, or a null name, gives "qualified".
            if (m.getFacets() == null) m.setFacets(new HashMap(7));
             if (name!=null&&name.getNamespaceURI().equals("")) {
                 m.getFacets().put(new QName(null, "form"), "unqualified");
             }
                else m.getFacets().put(new QName(null, "form"), "qualified");

        }

        // Writes namespace declarations and facets (except base, type and ref) and then minOccurs
        // or maxOccurs whenever they differ from 1.
        Helper.writeNamespacesAndFacets(writer, m, importedNamespaces);

        if (referencedConstruct != null) {
            Helper.writeQNameAttribute(writer, null, "ref", referencedConstruct.getName());
            importedNamespaces.add(referencedConstruct.getName().getNamespaceURI());
        } else {
            // A non-reference member must have a name here.
            writer.writeAttribute(null, "name", name.getLocalPart());
            // nillable is always written, even when it is false.
            writer.writeAttribute(null, "nillable", m.isNillable() ? "true" : "false");
            if (m.getSubstitutionGroup() != null) {
                Helper.writeQNameAttribute(writer, null, "substitutionGroup", m.getSubstitutionGroup().getName());

            }


            if (type != null) {


                // A named type is written as a type attribute. An anonymous type is written inline
                // as a child element.
                if (type.getName() != null) {
                    importedNamespaces.add(type.getName().getNamespaceURI());
                    Helper.writeQNameAttribute(writer, null, "type", type.getName());
                } else {
                    TypeParser.write(writer, type, importedNamespaces, true);
                }
            }

        }

        writer.leave();
    }

}
