/*
 * Helpers over the XML Schema model used when mapping WSDL types. The two parseTypes overloads
 * register bundled copies of four well-known schemas and feed every schema block of a WSDL
 * definition to a SchemaParser. The type and element lookups load a missing namespace on demand.
 * The predicates recognise SOAP-encoded arrays, repeated types, wrapper types around one repeated
 * element, base64 types and anyType, and the array helpers derive item types and dimension counts
 * from them. getAllSubconstructs and flatGroupType rewrite group references in place and merge
 * inherited sequence content, and the array checks depend on that flattened view.
 */
package com.garnetor.xml.schema.util;

import com.garnetor.transport.util.URLDecoder;
import com.garnetor.wsdl.util.WSDLUtil;
import com.garnetor.xml.schema.parser.Constants;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.Context;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.Extension;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.RepeatableSchemaConstruct;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SchemaFactory;
import org.garnetor.xml.schema.SchemaHolder;
import org.garnetor.xml.schema.SchemaParser;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

public class XMLSchemaUtil {

    /**
     * Base type name that marks a SOAP-encoded array. getAllSubconstructs also refuses to merge
     * content inherited from a base with this name.
     */
    public static final QName SOAPENC_ARRAY =
        new QName("http://schemas.xmlsoap.org/soap/encoding/", "Array");
    public static final QName SOAPENC_ARRAYTYPE =
        new QName("http://schemas.xmlsoap.org/soap/encoding/", "arrayType");
    /**
     * Key under which the wsdl:arrayType value of a soapenc:arrayType attribute is read from the
     * attribute's facets, for example "xsd:string[]" or "xsd:int[,]".
     */
    public static final QName WSDL_ARRAYTYPE =
        new QName("http://schemas.xmlsoap.org/wsdl/", "arrayType");
    /**
     * Fallback member type for a SOAP-encoded array that declares no arrayType and does not have
     * exactly one subconstruct.
     */
    public static final QName ANYTYPE_2001 =
        new QName("http://www.w3.org/2001/XMLSchema", "anyType");

    /**
     * These three names are the full set matched by isBase64SchemaTypeName.
     */
    private static final QName BASE64_BINARY =
        new QName("http://www.w3.org/2001/XMLSchema", "base64Binary");
    private static final QName SOAPENC_BASE64_BINARY =
        new QName("http://schemas.xmlsoap.org/soap/encoding/", "base64Binary");
    private static final QName SOAPENC_BASE64 =
        new QName("http://schemas.xmlsoap.org/soap/encoding/", "base64");

    /**
     * Shared empty result returned instead of null when a type has no content; because one
     * instance is shared, callers must not write into it.
     */
    public static final SchemaConstruct[] EMPTY_SUBCONTRUCTS =
        new SchemaConstruct[0];

    /**
     *
     * @param def the WSDL definition.
     * @param schemaParser the parser to register the known schemas with and to parse into.
     * @return the given parser.
     */
    public static SchemaParser parseTypes(Definition def,
                                          SchemaParser schemaParser)
        throws SchemaException {

        List containedSchemas = null;

        try {
            // The four locations are put into the map the parser returns, and that map is never
            // passed back through setNamespaceLocationMap, so they only take effect if it is the
            // map the parser consults.
            Map schemaLocationMap = schemaParser.getNamespaceLocationMap();

            // Each known schema is located as a resource bundled on the classpath and turned into
            // an external URL string, so the namespaces mapped below resolve to local files.
            String SCHEMA_2001_URI =
                URLDecoder.decodeUrlWorkaround(
                    XMLSchemaUtil
                        .class
                        .getClassLoader()
                        .getResource("com/garnetor/xml/schema/known_schemas/2001.xsd"))
                        .toExternalForm();

            String SCHEMA_2001_XSD_URI =
                URLDecoder.decodeUrlWorkaround(
                    XMLSchemaUtil
                        .class
                        .getClassLoader()
                        .getResource("com/garnetor/xml/schema/known_schemas/2001-xml.xsd"))
                        .toExternalForm();

            String SOAPENC_URI =
                URLDecoder.decodeUrlWorkaround(
                    XMLSchemaUtil
                        .class
                        .getClassLoader()
                        .getResource("com/garnetor/xml/schema/known_schemas/soapenc.xsd"))
                        .toExternalForm();

            String SOAPENV_URI =
                URLDecoder.decodeUrlWorkaround(
                    XMLSchemaUtil
                        .class
                        .getClassLoader()
                        .getResource("com/garnetor/xml/schema/known_schemas/soap.xsd"))
                        .toExternalForm();


            // XML Schema, SOAP encoding, SOAP envelope and the xml: namespace are mapped here; put
            // replaces any location the caller had already set for them.
            schemaLocationMap.put(
                "http://www.w3.org/2001/XMLSchema",
                SCHEMA_2001_URI);
            schemaLocationMap.put(
                "http://schemas.xmlsoap.org/soap/encoding/",
                SOAPENC_URI);
            schemaLocationMap.put(
                "http://schemas.xmlsoap.org/soap/envelope/",
                SOAPENV_URI);
            schemaLocationMap.put(
                "http://www.w3.org/XML/1998/namespace",
                SCHEMA_2001_XSD_URI);

            // The list holds alternating pairs, a String location followed by an Element or null,
            // so the loop reads two items per iteration and the list must have even length.
            containedSchemas = WSDLUtil.flatGetSchemas(def);

            Iterator schemaIter = containedSchemas.iterator();

            while (schemaIter.hasNext()) {
                String schema_url = (String) schemaIter.next();
                Element el = (Element) schemaIter.next();

                // A null location is replaced so the Endpoint always receives a URI string.
                if (schema_url == null)
                    schema_url = "urn:unknown";

                // When the pair carries an element, that inline schema is parsed in place with its
                // location attached; a null element means only the location is known, so the
                // parser reads the schema from there.
                if (el != null)
                    schemaParser.parse(el, new Endpoint(schema_url));
                else {
                    schemaParser.parse(new Endpoint(schema_url));
                }
            }

            // No resolve is done here, unlike the other overload, so the caller must resolve the
            // parser before reading the schema.
            return schemaParser;

        } catch (MalformedURLException e) {
            // Wrapping the URL failure lets callers handle a single checked exception type.
            throw new SchemaException(e);
        }
    }

    /**
     *
     * @param def the WSDL definition.
     * @param namespaceURIToLocation mapping between namespaces and schema documents.
     * @param parseFacets whether the parser should parse facets.
     * @return the parsed schema.
     */
    public static Schema parseTypes(Definition def, Map namespaceURIToLocation, boolean parseFacets)
    throws SchemaException {

        // A fresh parser is built from the context-provided factory on each call, so no parse
        // state is shared between calls.
        SchemaFactory factory = (SchemaFactory)Context.getInstance("org.garnetor.xml.schema.SchemaFactory");
        SchemaParser parser = factory.newSchemaParser();
        List containedSchemas = null;

        try {
            Map schemaLocationMap = new HashMap();

            String SCHEMA_2001_URI =
                URLDecoder.decodeUrlWorkaround (
                    XMLSchemaUtil
                        .class
                        .getClassLoader()
                        .getResource("com/garnetor/xml/schema/known_schemas/2001.xsd"))
                        .toExternalForm();

            String SCHEMA_2001_XSD_URI =
                URLDecoder.decodeUrlWorkaround(
                    XMLSchemaUtil
                        .class
                        .getClassLoader()
                        .getResource("com/garnetor/xml/schema/known_schemas/2001-xml.xsd"))
                        .toExternalForm();

            String SOAPENC_URI =
                URLDecoder.decodeUrlWorkaround (
                    XMLSchemaUtil
                        .class
                        .getClassLoader()
                        .getResource("com/garnetor/xml/schema/known_schemas/soapenc.xsd"))
                        .toExternalForm();

            String SOAPENV_URI =
                URLDecoder.decodeUrlWorkaround (
                    XMLSchemaUtil
                        .class
                        .getClassLoader()
                        .getResource("com/garnetor/xml/schema/known_schemas/soap.xsd"))
                        .toExternalForm();


            schemaLocationMap.put(
                "http://www.w3.org/2001/XMLSchema",
                SCHEMA_2001_URI);
            schemaLocationMap.put(
                "http://schemas.xmlsoap.org/soap/encoding/",
                SOAPENC_URI);
            schemaLocationMap.put(
                "http://schemas.xmlsoap.org/soap/envelope/",
                SOAPENV_URI);
            schemaLocationMap.put(
                "http://www.w3.org/XML/1998/namespace",
                SCHEMA_2001_XSD_URI);

            // Since putAll runs after the four defaults, a caller mapping for one of those
            // namespaces replaces the bundled file, the reverse of the first overload.
            schemaLocationMap.putAll (namespaceURIToLocation); // add the provided list afterwards
            parser.setNamespaceLocationMap(schemaLocationMap);

            containedSchemas = WSDLUtil.flatGetSchemas(def);
            // The facet flag is set before the loop so that every schema block is parsed with it.
            parser.setParsingFacets(parseFacets);

            Iterator schemaIter = containedSchemas.iterator();

            // Same pairing as in the first overload: location, then an element or null.
            while (schemaIter.hasNext()) {
                String schema_url = (String) schemaIter.next();
                Element el = (Element) schemaIter.next();

                if (schema_url == null)
                    schema_url = "urn:unknown";

                if (el != null)
                    parser.parse(el, new Endpoint(schema_url));
                else {
                    parser.parse(new Endpoint(schema_url));
                }
            }

        } catch (MalformedURLException e) {
            throw new SchemaException(e);
        }

        // Resolution runs once, after all blocks are parsed, so references from one schema block
        // into another can be linked.
        parser.resolve();

        return parser.getSchema();
    }

    public static Type getSchemaType(SchemaHolder schema, QName typeQName)
        throws SchemaException {

        // Fast path when the type is already loaded.
        Type ret = schema.getSchemaType(typeQName);
        if (ret != null)
            return ret;

        try {
            // If the namespace is already loaded, the type is simply absent and parsing again
            // would not help. The exception is thrown inside the try so that it is wrapped with
            // the type name.
            if (schema.getNamespaces().contains(typeQName.getNamespaceURI()))
                throw new SchemaException("Not found in the schema document");

            // Otherwise the whole namespace is loaded and resolved and the lookup is retried; for
            // {urn:a}Foo with urn:a not yet loaded, that means parse("urn:a"), resolve, then a
            // second getSchemaType. The retry may still return null.
            schema.getParser().parse(typeQName.getNamespaceURI());
            schema.getParser().resolve();
        } catch (SchemaException e) {
            throw new SchemaException(
                "Error while looking for type " + typeQName,
                e);
        }

        return schema.getSchemaType(typeQName);
    }

    public static Member getSchemaElement(SchemaHolder schema, QName elementQName)
        throws SchemaException {

        // Same lazy-loading pattern as getSchemaType, applied to global elements.
        Member ret = schema.getSchemaElement(elementQName);
        if (ret != null)
            return ret;

        try {
            if (schema.getNamespaces().contains(elementQName.getNamespaceURI()))
                throw new SchemaException("Not found in the schema document");

            schema.getParser().parse(elementQName.getNamespaceURI());
            schema.getParser().resolve();
        } catch (SchemaException e) {
            throw new SchemaException(
                "Error while looking for element " + elementQName,
                e);
        }

        return schema.getSchemaElement(elementQName);
    }

    /** Detects arrays declared as a type without attributes whose only
     * subconstruct is a repeated element.
     * Example:
     * <xsd:complexType name="ArrayOfAssignment">
     *   <xsd:sequence>
     *     <xsd:element name="Assignment" type="tns:Assignment" minOccurs="0" maxOccurs="unbounded" />
     *   </xsd:sequence>
     * </xsd:complexType>
     */
    public static boolean isMSArray(Type type) {

        // Any declared attribute disqualifies the type from this array style.
        if (type.getAttributes() != null && type.getAttributes().length != 0)
            return false;

        // getAllSubconstructs may flatten a group reference in place and prepend inherited
        // content; it returns null when the type and its base cannot be merged.
        SchemaConstruct[] subconstructs = getAllSubconstructs(type);
        if (subconstructs == null || subconstructs.length != 1)
            return false;

        if (!representsElement(subconstructs[0]))
            return false;

        // The cast relies on members and wildcard types being repeatable constructs. A value of -1
        // stands for unbounded, so maxOccurs="unbounded" or 5 gives true and 1 gives false.
        int mo = ((RepeatableSchemaConstruct) subconstructs[0]).getMaxOccurs();
        return mo > 1 || mo == -1;
    }

    public static boolean isArray(Type type) {

        // The type itself repeats, for example with maxOccurs above 1 or -1 for unbounded.
        if (type.getMaxOccurs() > 1 || type.getMaxOccurs() == -1) {
            return true;
        }

        // SOAP-encoded style: the direct base type is named soapenc:Array. The wrapper style is
        // not detected here; isMSArray covers it.
        if (type.getBaseType() != null
            && SOAPENC_ARRAY.equals(type.getBaseType().getName())) {
            return true;
        } else
            return false;
    }

    /** true for xsd:base64Binary and the SOAP encoding base64 types */
    public static boolean isBase64SchemaTypeName(QName name) {
        return BASE64_BINARY.equals(name)
            || SOAPENC_BASE64_BINARY.equals(name)
            || SOAPENC_BASE64.equals(name);
    }

    /** true if the type itself is a base64 type */
    public static boolean isBase64SchemaType(Type type) {
        return type != null && isBase64SchemaTypeName(type.getName());
    }

    /** true if the type or one of its base types is a base64 type */
    public static boolean isBase64OrExtension(Type type) {
        // Walks the base chain, so a type restricting xsd:base64Binary is matched on the second
        // step.
        for (; type != null; type = type.getBaseType()) {
            if (isBase64SchemaType(type))
                return true;
        }
        return false;
    }

    /** true if the type is xsd:anyType (of any XML Schema version) */
    public static boolean isAnyType(Type type) {
        QName name = type.getName();
        // Covers the anyType names of the 2001 schema version and of the two older versions.
        return ANYTYPE_2001.equals(name)
            || Constants.ANY_TYPE2000.equals(name)
            || Constants.ANY_TYPE1999.equals(name);
    }

    public static boolean representsElement(SchemaConstruct construct) {

        SchemaConstruct.ConstructType constructType = construct.getConstructType();
        
        // Members count as elements, and so do wildcard types (KIND_ANY), which stand for
        // arbitrary element content.
        if (constructType == SchemaConstruct.ConstructType.MEMBER)
            return true;

        if (constructType == SchemaConstruct.ConstructType.TYPE
            && ((Type) construct).getKind() == Type.KIND_ANY)
            return true;

        return false;
    }

    /**
     * Array style documented in isMSArray
     */
    public static Type getMSArrayMemberType(SchemaHolder schema, Type type)
        throws SchemaException {

        // Dereferencing first makes a reference to a named type be inspected through its target.
        type = dereferenceType(type);

        // The same checks as isMSArray, except that attributes are not checked and every failure
        // throws instead of returning false.
        SchemaConstruct[] subconstructs = getAllSubconstructs(type);
        if (subconstructs == null || subconstructs.length != 1)
            throw new SchemaException(
                "Don't know how to handle this type of array");

        if (!representsElement(subconstructs[0]))
            throw new SchemaException(
                "Don't know how to handle this type of array");

        int mo = ((RepeatableSchemaConstruct) subconstructs[0]).getMaxOccurs();
        if (mo <= 1 && mo != -1)
            throw new SchemaException(
                "Don't know how to handle this type of array");

        // An element reference is followed to its member, whose type is the item type; a wildcard
        // type is itself the item type.
        SchemaConstruct ref = dereferenceConstruct(subconstructs[0]);
        if (ref.getConstructType() == SchemaConstruct.ConstructType.MEMBER) {
            return ((Member) ref).getType();
        }

        if (ref.getConstructType() == SchemaConstruct.ConstructType.TYPE) {
            return (Type) ref;
        }

        throw new SchemaException("Don't know how to handle this type of array");
    }

    public static Type dereferenceType(Type type) {
        // Each dereference helper returns the referenced construct when one is set, else the
        // argument unchanged.
        Type refType = (Type) type.getReferencedConstruct();
        return (refType != null) ? refType : type;
    }

    public static Member dereferenceMember(Member member) {
        Member refMember = (Member) member.getReferencedConstruct();
        return (refMember != null) ? refMember : member;
    }

    public static SchemaConstruct dereferenceConstruct(SchemaConstruct construct) {
        // The referenced construct is read as a Member, so the result is either that member or the
        // construct unchanged.
        Member refMember = (Member) construct.getReferencedConstruct();
        return (refMember != null) ? refMember : construct;
    }

    public static Attribute dereferenceAttribute(Attribute attribute) {
        Attribute refAttribute = (Attribute) attribute.getReferencedConstruct();
        return (refAttribute != null) ? refAttribute : attribute;
    }

    public static Type getArrayMemberType(SchemaHolder schema, Type type)
        throws SchemaException {

        // A type that does not repeat itself is accepted only as a SOAP-encoded array; anything
        // else throws.
        if (type.getMaxOccurs() <= 1 && type.getMaxOccurs() != -1) {

            if (type.getBaseType() != null
                && SOAPENC_ARRAY.equals(type.getBaseType().getName())) {
                // Good.  This is an array.

                Attribute soapencArrayType =
                    getAttribute(type, SOAPENC_ARRAYTYPE);
                // Without a soapenc:arrayType attribute, a single subconstruct supplies the item
                // type; otherwise anyType is used.
                if (soapencArrayType == null) {
                    SchemaConstruct[] subconstructs = getAllSubconstructs(type);
                    if (subconstructs != null && subconstructs.length == 1) {
                        return getConstructType(subconstructs[0]);
                    }
                    return getSchemaType(schema, ANYTYPE_2001);
                }

                // The declared array type comes from the attribute's wsdl:arrayType facet.
                String arrayTypeValue =
                    (String) soapencArrayType.getFacets().get(WSDL_ARRAYTYPE);
                if (arrayTypeValue == null) {
                    // If no array type is specified, assume ur-type
                    SchemaConstruct[] subconstructs = getAllSubconstructs(type);
                    if (subconstructs != null && subconstructs.length == 1) {
                        return getConstructType(subconstructs[0]);
                    }
                    return getSchemaType(schema, ANYTYPE_2001);
                }
                
                // For "xsd:string[]" the first '[' is at index 10, so the member name is
                // "xsd:string".
                int p = arrayTypeValue.indexOf("[");
                if (p < 0) {
                    throw new SchemaException(
                        "wsdl:arrayType must be an array, but is "
                            + arrayTypeValue);
                }

                String memberQNameString = arrayTypeValue.substring(0, p);

                // The prefix is resolved through the attribute's own namespace bindings, and the
                // lookup may load that namespace.
                QName memberTypeName = soapencArrayType.parseQName(memberQNameString);
                
                return getSchemaType(schema, memberTypeName);

            } else {
                // Member auto-detection is not implemented for arrays being non soap-enc
                throw new SchemaException(
                    "Don't know how to handle this type of array");
            }
        }

        // For a repeated type, the item type is the dereferenced type with its repetition removed.
        Type ret = dereferenceType(type);
        // The cached item is stored on the original type, not on the dereferenced one, so each
        // repeated use of a shared type gets its own cached item.
        ItemTypeExtension extension =
            (ItemTypeExtension) type.getExtension(ItemTypeExtension.TYPE);
        if (extension != null) {
            return extension.getItemType();
        }

        // Cloning leaves the original's maxOccurs intact; for maxOccurs -1 the clone gets 1 while
        // the array type stays unbounded.
        ret = (Type) ret.clone();
        ret.setMaxOccurs(1);

        // Later calls return this same instance from the extension.
        type.setExtension(ItemTypeExtension.TYPE, new ItemTypeExtension(ret));

        return ret;
    }

    public static int getArrayDimensions(SchemaHolder schema, Type type)
        throws SchemaException {

        // A repeated type is always one-dimensional.
        if (type.getMaxOccurs() > 1 || type.getMaxOccurs() == -1)
            return 1;

        if (type.getBaseType() != null
            && SOAPENC_ARRAY.equals(type.getBaseType().getName())) { // SOAP-ENC array

            Attribute soapencArrayType =
                getAttribute(type, SOAPENC_ARRAYTYPE);
            // A missing attribute or facet is treated as a one-dimensional array.
            if (soapencArrayType == null)
                return 1;

            String arrayTypeValue =
                (String) soapencArrayType.getFacets().get(WSDL_ARRAYTYPE);
            if (arrayTypeValue == null)
                return 1;

            // Dimensions are the comma count plus one: "xsd:int[,]" has one comma, giving 2, and
            // "xsd:int[,,]" gives 3.
            int cnt = 1;
            int p = 0;

            while ((p = arrayTypeValue.indexOf(",", p)) >= 0) {
                p++;
                cnt++;
            }

            return cnt;

        } else { // Check for the alternative style
            // Wrapper style: validated as in getMSArrayMemberType and always one-dimensional if
            // valid.
            SchemaConstruct[] subconstructs = getAllSubconstructs(type);
            if (subconstructs == null || subconstructs.length != 1)
                throw new SchemaException(
                    "Don't know how to handle this type of array");

            if (!representsElement(subconstructs[0]))
                throw new SchemaException(
                    "Don't know how to handle this type of array");

            int mo =
                ((RepeatableSchemaConstruct) subconstructs[0]).getMaxOccurs();
            if (mo <= 1 && mo != -1)
                throw new SchemaException(
                    "Don't know how to handle this type of array");

            return 1;
        }
    }

    public static Attribute getAttribute(Type type, QName attrName) {
        Attribute[] attrs = type.getAttributes();
        // Direct attributes are searched first, then the attribute groups depth-first in
        // declaration order.
        Attribute ret = findAttribute(attrs, attrName);

        if (ret != null)
            return ret;

        AttributeGroup[] attrg = type.getAttributeGroups();
        if (attrg != null) {
            // One visited set serves all groups of this type, so a group reachable along several
            // paths, or through a cycle, is searched once. The 11 is only an initial capacity.
            HashSet processedAttributeGroups = new HashSet(11);
            for (int i = 0; i < attrg.length; i++) {
                ret = getAttribute(attrg[i], attrName, processedAttributeGroups);
                if (ret != null)
                    return ret;
            }
            return null;
        } else {
            return null;
        }
    }

    private static Attribute findAttribute(Attribute[] attrs, QName attrName) {
        if (attrs != null) {
            for (int i = 0; i < attrs.length; i++) {
                QName an = attrs[i].getName();
                // Named attributes compare by their own name. An unnamed entry is taken as a
                // reference, compared by the referenced attribute's name, and the reference itself
                // is returned.
                if (an != null) {
                    if (an.equals(attrName))
                        return attrs[i];

                } else {
                    Attribute a = (Attribute)attrs[i].getReferencedConstruct();
                    if (a.getName().equals(attrName))
                        return attrs[i];
                }
            }

            return null;

        } else {
            return null;
        }
    }

    private static Attribute getAttribute(
        AttributeGroup group,
        QName attrName,
        HashSet processedAttributeGroups) {

        // Marking the group as visited before searching it stops recursion through groups that
        // refer back to each other.
        if (processedAttributeGroups.contains(group))
            return null;

        processedAttributeGroups.add(group);

        Attribute[] attrs = group.getAttributes();
        Attribute ret = findAttribute(attrs, attrName);
        if (ret != null)
            return ret;

        AttributeGroup[] attrg = group.getAttributeGroups();
        if (attrg != null) {
            for (int i = 0; i < attrg.length; i++) {
                ret = getAttribute(attrg[i], attrName, processedAttributeGroups);
                if (ret != null)
                    return ret;
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Maps a member, an attribute or a type to its schema type, following references first. Any
     * other construct kind raises an unchecked exception.
     */
    public static Type getConstructType(SchemaConstruct construct) {

        Type constructSchemaType ;

        SchemaConstruct.ConstructType constructType = construct.getConstructType();
        if (constructType == SchemaConstruct.ConstructType.MEMBER) {
            constructSchemaType =
                dereferenceMember((Member) construct).getType();

        } else if (constructType == SchemaConstruct.ConstructType.ATTRIBUTE) {
            constructSchemaType =
                dereferenceAttribute((Attribute) construct).getType();

        } else if (constructType == SchemaConstruct.ConstructType.TYPE) {
            constructSchemaType = dereferenceType((Type) construct);

        } else {
            throw new RuntimeException(
                    "Don't know how to handle " + construct);
        }

        return constructSchemaType;
    }

    public static void flatGroupType(Type type) {

        // Replaces a group reference in place with the referenced group's kind and particles.
        // Clearing the reference makes a second call a no-op.
        if (type.getKind() == Type.KIND_GROUP) {

            Type ref = (Type) type.getReferencedConstruct();
            if (ref == null) {
                throw new IllegalArgumentException("Group has no reference: " + type);
            }
            type.setKind(ref.getKind());
            type.setReferencedConstruct(null);

            // An occurrence of 1 on the reference is treated as unset, so the group's own bound
            // applies: a reference with default maxOccurs and a group with -1 ends up -1, while an
            // explicit 3 is kept. An explicit 1 cannot be told apart from the default.
            if (type.getMinOccurs() == 1)
                type.setMinOccurs(ref.getMinOccurs());

            if (type.getMaxOccurs() == 1)
                type.setMaxOccurs(ref.getMaxOccurs());

            SchemaConstruct[] refSubconstructs = ref.getSubconstructs();

            if (refSubconstructs != null) {
                // The array is copied, so later replacement of this type's slots does not alter
                // the group; the constructs themselves are shared.
                SchemaConstruct[] constructs = new SchemaConstruct[refSubconstructs.length];
                System.arraycopy(refSubconstructs, 0, constructs, 0, refSubconstructs.length);
                type.setSubconstructs(constructs);

            } else {
                type.setSubconstructs(null);
            }
        }
    }

    public static SchemaConstruct[] getAllSubconstructs(Type type) {
        // This call mutates the type when it is a group reference.
        flatGroupType(type);

        SchemaConstruct[] subconstructs = type.getSubconstructs();
        Type baseType = type.getBaseType();

        // A soapenc:Array base contributes no content, so such types, and types without a base,
        // return their own subconstructs or the shared empty array.
        if (baseType != null && !SOAPENC_ARRAY.equals(baseType.getName())) {

            flatGroupType(baseType);

            boolean typeSequence =
                type.getKind() == Type.KIND_SEQUENCE || type.getKind() == Type.KIND_STRUCTURE;

            boolean baseTypeSequence =
                baseType.getKind() == Type.KIND_SEQUENCE
                    || baseType.getKind() == Type.KIND_STRUCTURE;

            // Inherited content merges only when both the type and its base are sequences or
            // structures; any other pairing returns null, which the array checks treat as not an
            // array.
            if (typeSequence && baseTypeSequence) {

                // The recursion walks the whole base chain, so a base with [a, b] and a derived
                // type with [c] give [a, b, c], base content first.
                SchemaConstruct[] bases = getAllSubconstructs(baseType);

                // When the base chain cannot be merged, only the type's own content is returned.
                if (bases == null)
                    return subconstructs != null ? subconstructs : EMPTY_SUBCONTRUCTS;

                if (subconstructs == null)
                    return bases;

                SchemaConstruct[] ret =
                    new SchemaConstruct[bases.length + subconstructs.length];
                System.arraycopy(bases, 0, ret, 0, bases.length);
                System.arraycopy(
                    subconstructs,
                    0,
                    ret,
                    bases.length,
                    subconstructs.length);
                return ret;

            } else {
                return null;
            }

        } else {
            return subconstructs != null ? subconstructs : EMPTY_SUBCONTRUCTS;
        }
    }

    /**
     * Extension that caches the item type computed by getArrayMemberType, stored under the TYPE
     * key; the no-argument constructor leaves the item type null.
     */
    static class ItemTypeExtension extends Extension {
        public static final String TYPE = "ItemTypeExtension";

        private Type itemType;

        public ItemTypeExtension() {}

        public ItemTypeExtension(Type itemType) {
            this.itemType = itemType;
        }

        public Type getItemType() {
            return itemType;
        }

        public void setItemType(Type itemType) {
            this.itemType = itemType;
        }
    }
}
