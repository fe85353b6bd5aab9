/*
 * Checks that SchemaParserImpl builds a type model from schema documents, and that the parser
 * classes write constructs back as XML. Each parsing test first loads the bundled built-in schema,
 * mapped from the XSD namespace to its resource. It then parses the test schemas as
 * namespace-aware DOM elements. The first test walks the resulting model: complex kinds,
 * inheritance by extension and restriction, attributes, facets, enumerations, lists, unions, all
 * groups, wildcards and the base64 helpers. The other tests check that a substitution member
 * declared before its head joins the head once resolve runs. They also check that an element with
 * an inline type writes substitutionGroup on its own start tag.
 */
package com.garnetor.xml.schema;

import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SimpleTypeEnumExtension;
import org.garnetor.xml.schema.SimpleTypeListExtension;
import org.garnetor.xml.schema.Type;
import org.junit.Test;

import static org.junit.Assert.*;

public class SchemaParserImplTest {

    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    private static String resource(String name) {
        // getResource returns null for a name not on the classpath, and the call on that null then
        // throws.
        return SchemaParserImplTest.class.getClassLoader().getResource(name).toExternalForm();
    }

    private static QName tns(String local) {
        return new QName("urn:test", local);
    }

    /** parses a schema document given as DOM, as inline WSDL schemas are, marking it as read */
    private static void parse(SchemaParserImpl parser, String location) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness the DOM would not carry the XSD namespace on elements and
        // prefixed names.
        f.setNamespaceAware(true);
        // The same endpoint object, built from the location, is passed to needsToBeParsed and to
        // parse.
        Endpoint endpoint = new Endpoint(location);
        parser.needsToBeParsed(endpoint);
        parser.parse(f.newDocumentBuilder().parse(location).getDocumentElement(), endpoint);
    }

    private static SchemaParserImpl parserWithBuiltins() throws Exception {
        SchemaParserImpl parser = new SchemaParserImpl();
        Map locations = new HashMap();
        // The XSD namespace is mapped to the bundled schema, and that schema is parsed first, so
        // later documents can find xsd types such as string and decimal.
        String builtins = resource("com/garnetor/xml/schema/known_schemas/2001.xsd");
        locations.put(XSD, builtins);
        parser.setNamespaceLocationMap(locations);
        parse(parser, builtins);
        return parser;
    }

    @Test
    public void testParsesSchemaIntoModel() throws Exception {
        SchemaParserImpl parser = parserWithBuiltins();
        // imported.xsd is parsed before order.xsd, whose Bag type uses Ext from the urn:imp
        // namespace.
        parse(parser, resource("com/garnetor/xml/schema/imported.xsd"));
        parse(parser, resource("com/garnetor/xml/schema/order.xsd"));
        Schema schema = parser.getSchema();

        Type base = schema.getSchemaType(tns("Base"));
        assertTrue(base.isAbstract());
        assertEquals(Type.KIND_SEQUENCE, base.getKind());
        SchemaConstruct[] members = base.getSubconstructs();
        assertEquals(2, members.length);
        Member tag = (Member) members[1];
        assertEquals(tns("tag"), tag.getName());
        assertEquals(0, tag.getMinOccurs());
        assertEquals(-1, tag.getMaxOccurs());
        assertEquals(new QName(XSD, "string"), tag.getType().getName());
        assertNotNull(XMLSchemaUtil.getAttribute(base, new QName("id")));

        Type derived = schema.getSchemaType(tns("Derived"));
        // assertSame requires the derived type's base to be the very object stored for Base.
        assertSame(base, derived.getBaseType());
        assertTrue(derived.isInheritedByExtension());
        assertEquals(Type.KIND_CHOICE, derived.getKind());
        assertEquals(2, derived.getSubconstructs().length);
        assertNotNull(XMLSchemaUtil.getAttribute(derived, new QName("version")));
        // The order element must point at the same Type object as Derived, not at a second copy.
        assertSame(derived, schema.getSchemaElement(tns("order")).getType());

        Type restricted = schema.getSchemaType(tns("Restricted"));
        assertSame(base, restricted.getBaseType());
        assertTrue(restricted.isInheritedByRestriction());

        Type money = schema.getSchemaType(tns("Money"));
        assertEquals(Type.KIND_PRIMITIVE_COMPLEX, money.getKind());
        assertEquals(new QName(XSD, "decimal"), money.getBaseType().getName());
        assertNotNull(XMLSchemaUtil.getAttribute(money, new QName("currency")));
        Type smallMoney = schema.getSchemaType(tns("SmallMoney"));
        // SmallMoney derives from Money, and its facets come back as an extension looked up by
        // name.
        assertSame(money, smallMoney.getBaseType());
        assertNotNull(smallMoney.getExtension("SimpleTypeFacetsExtension"));

        Type code = schema.getSchemaType(tns("Code"));
        assertEquals(new QName(XSD, "string"), code.getBaseType().getName());
        assertEquals(2, ((SimpleTypeEnumExtension) code.getExtension("SimpleTypeEnumExtension")).getXMLValues().size());
        Type codes = schema.getSchemaType(tns("Codes"));
        // The list's item type must be the Code object itself.
        assertSame(code, ((SimpleTypeListExtension) codes.getExtension("SimpleTypeListExtension")).getItemType());
        // written back (as into the .xmap files of wsdl2java) under the attribute the parser reads
        java.io.StringWriter out = new java.io.StringWriter();
        com.garnetor.xml.XmlWriter writer = new com.garnetor.xml.XmlWriter(out, false);
        writer.enter(XSD, "simpleType");
        writer.setPrefixForNamespace("tns", "urn:test");
        com.garnetor.xml.schema.parser.SimpleTypeListParser.write(writer, codes, new java.util.HashSet());
        writer.leave();
        writer.flush();
        assertTrue(out.toString(), out.toString().indexOf("itemType=\"tns:Code\"") > 0);
        assertEquals(Type.KIND_PRIMITIVE_UNION, schema.getSchemaType(tns("IntOrCode")).getKind());

        Type bag = schema.getSchemaType(tns("Bag"));
        assertEquals(Type.KIND_ALL, bag.getKind());
        Type ext = ((Member) bag.getSubconstructs()[1]).getType();
        assertEquals(new QName("urn:imp", "Ext"), ext.getName());
        assertEquals(Type.KIND_ANY, ((Type) ext.getSubconstructs()[0]).getKind());

        assertTrue(XMLSchemaUtil.isAnyType(schema.getSchemaElement(tns("anything")).getType()));
        assertFalse(XMLSchemaUtil.isAnyType(base));
        Type blob = schema.getSchemaType(tns("Blob"));
        // Blob only derives from base64, so only its base type passes isBase64SchemaType, while
        // isBase64OrExtension also accepts Blob itself.
        assertTrue(XMLSchemaUtil.isBase64SchemaType(blob.getBaseType()));
        assertFalse(XMLSchemaUtil.isBase64SchemaType(blob));
        assertTrue(XMLSchemaUtil.isBase64OrExtension(blob));
    }

    @Test
    public void testSubstitutionMemberDeclaredBeforeItsHeadJoinsTheGroup() throws Exception {
        SchemaParserImpl parser = parserWithBuiltins();
        parse(parser, resource("com/garnetor/xml/schema/substitution.xsd"));
        // resolve runs after parsing, and only then is the member expected in the head's
        // substitution map, keyed by the member's QName.
        parser.resolve();
        Member head = parser.getSchema().getSchemaElement(tns("head"));
        assertTrue(head.getSubstitutionElements().containsKey(tns("member")));
    }

    @Test
    public void elementWithInlineTypeWritesItsSubstitutionGroupOnItself() throws Exception {
        // The member's type has no name, so the writer has to nest it inline; the head is a Member
        // given only its name.
        Type inline = new Type();
        inline.setKind(Type.KIND_SEQUENCE);
        Member member = new Member(tns("member"), inline);
        member.setSubstitutionGroup(new Member(tns("head")));
        java.io.StringWriter out = new java.io.StringWriter();
        com.garnetor.xml.XmlWriter writer = new com.garnetor.xml.XmlWriter(out, false);
        // Entering a schema element first gives the written element a parent and a namespace scope
        // for the tns prefix.
        writer.enter(XSD, "schema");
        writer.setPrefixForNamespace("tns", "urn:test");
        com.garnetor.xml.schema.parser.ElementParser.write(writer, member, new java.util.HashSet());
        writer.leave();
        writer.flush();
        String written = out.toString();
        // Cuts from the first occurrence of element up to the next '>', which is the element's
        // start tag, so the attribute has to sit on the element and not on the nested type.
        int element = written.indexOf("element");
        assertTrue(written, element > 0);
        int end = written.indexOf(">", element);
        assertTrue(written, written.substring(element, end).indexOf("substitutionGroup=\"tns:head\"") > 0);
    }
}
