/*
 * Boots the client configuration once in a new temporary location, loads the serialization and
 * encoding repositories from it, and parses the built-in, container and test schema documents into
 * one resolved schema. Each test then writes a Java value inside a fixed root element through a
 * serialization context and usually reads the XML back through a deserialization context from the
 * same repository. Literal tests go through writeLiteral and readLiteral. SOAP-encoded tests wrap
 * the XmlWriter in the encoding token writer for the SOAP encoding URI and drive reference
 * collection and multiref output themselves. Every context is given the shared schema with
 * setSchema before use and is handed back to the repository with a release call when the test is
 * done with it.
 */
package com.garnetor.wasp.serialization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnetor.config.xml.XMLConfigurator;
import com.garnetor.soap.SOAP11ProtocolHandler;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.EncodingRepository;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wasp.server.adaptor.ServerMessageAttachment;
import com.garnetor.xml.Element2Tokenizer;
import com.garnetor.xml.ReaderTokenizer;
import com.garnetor.xml.XmlWriter;
import com.garnetor.xml.schema.SchemaParserImpl;
import com.garnetor.xml.schema.util.XMLSchemaUtil;
import com.ixretia.wasp.webservice.CurrentImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

import org.garnetor.config.Configurator;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.Wasp;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Reference;
import org.garnetor.wasp.serialization.ReferenceSerializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.xsdbuiltin.HexBinary;
import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.wasp.types.MtomMessageAttachment;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.Fault;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.ixretia.wasp.soap.bc.MessageConvertor;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Java values written as literal and SOAP-encoded XML through the serialization repository and
 * its contexts, and read back.
 */
public class SerializationRoundTripTest {

    /**
     * Classpath prefix of the test's own bean.xsd and bean-enc.xsd, which are parsed in boot after
     * the built-in and container schemas.
     */
    private static final String RES = "com/garnetor/wasp/serialization/";
    /**
     * The SOAP encoding URI is bound to a prefix by writer and is also passed as the encoding
     * style when encoded contexts, token writers and tokenizers are created.
     */
    private static final String SOAPENC = "http://schemas.xmlsoap.org/soap/encoding/";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /**
     * Set by boot and shared by every test; it creates each serialization and deserialization
     * context and takes them back when they are released.
     */
    private static SerializationRepositoryImpl repository;
    /**
     * Supplies the SOAP-encoding token writer and tokenizer that wrap the plain XML writer and
     * reader in the encoded tests.
     */
    private static EncodingRepository encodings;
    /**
     * All schema documents parsed and resolved together, so types and elements in the test
     * namespaces can refer to the built-in XML Schema and SOAP-encoding types.
     */
    private static Schema schema;

    /** boots configuration, class spaces and the encoding and serialization repositories */
    @BeforeClass
    public static void boot() throws Exception {
        // createTempFile reserves a unique name and delete removes the file, so the name can
        // become a directory; mkdirs then creates it together with its conf subdirectory.
        File location = File.createTempFile("wasp", "");
        location.delete();
        new File(location, "conf").mkdirs();
        new File(location, "work").mkdirs();
        // the shipped client configuration holds the serialization entries
        InputStream in = SerializationRoundTripTest.class.getClassLoader().getResourceAsStream("conf/clientconf.xml");
        // getResourceAsStream returns null when the resource is missing, so a classpath without
        // clientconf.xml fails here with a NullPointerException rather than later.
        String config = new String(in.readAllBytes(), "UTF-8");
        FileOutputStream out = new FileOutputStream(new File(location, "conf/wasp.xml"));
        out.write(config.getBytes("UTF-8"));
        out.close();

        // The location is absolute, and the configuration path is given relative to it, which
        // points at the copy just written to conf/wasp.xml.
        Map args = new HashMap();
        args.put("wasp.location", location.getAbsolutePath());
        args.put("wasp.config.location", "conf/wasp.xml");
        XMLConfigurator xmlConfigurator = new XMLConfigurator();
        xmlConfigurator.init(args, false);
        Wasp.destroy(); // a runtime another test class left running, before its references are replaced
        // The context is destroyed and initialized again, and the configurator and current-object
        // references below are registered only after that, so lookups resolve to the objects built
        // here.
        Context.destroy();
        Context.doInitialization(false);
        InitialReferencesRegistrar.addInitialReference("org.garnetor.config.IConfigurator", xmlConfigurator);
        Configurator configurator = new Configurator();
        InitialReferencesRegistrar.addInitialReference("org.garnetor.config.Configurator", configurator);
        ClassLoader loader = SerializationRoundTripTest.class.getClassLoader();
        // The test's own class loader serves as both loaders, so types from the test classpath
        // resolve in every class space.
        ClassSpaceHelper.initializeClassSpaces(configurator, loader, loader);
        InitialReferencesRegistrar.addInitialReference("org.ixretia.wasp.webservice.ICurrent", new CurrentImpl());

        // Both repositories read their entries from the configuration loaded above, so they can be
        // built only after the configurator is registered.
        repository = new SerializationRepositoryImpl();
        repository.load(Configurator.getConfigurable("module", "SerializationRepository"));
        encodings = new EncodingRepository();
        encodings.load(Configurator.getConfigurable("module", "EncodingRepository"));

        // the schema documents are handed over parsed, so no transport is needed to load them
        SchemaParserImpl parser = new SchemaParserImpl();
        // The repository's namespace-to-location map lets imports between the listed documents
        // resolve to the documents parsed here.
        parser.setNamespaceLocationMap(repository.getNamespaceLocationMap(null, null));
        // Built-in schemas come first and the test schemas last, which use the built-in and
        // container types.
        String[] documents = {"com/garnetor/xml/schema/known_schemas/2001.xsd",
            "com/garnetor/xml/schema/known_schemas/soapenc.xsd", "com/garnetor/xml/schema/known_schemas/garnetor-containers.xsd",
            "com/garnetor/xml/schema/known_schemas/apache-containers.xsd", "com/garnetor/xml/schema/known_schemas/msnet-containers.xsd", RES + "bean.xsd", RES + "bean-enc.xsd"};
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        for (int i = 0; i < documents.length; i++) {
            // getResource returns null for a missing document, which fails here; each document's
            // URL also becomes its Endpoint so relative references resolve against it.
            String url = loader.getResource(documents[i]).toExternalForm();
            parser.parse(factory.newDocumentBuilder().parse(url).getDocumentElement(), new Endpoint(url));
        }
        // resolve runs once, after every document is parsed, so references that cross documents
        // can be linked.
        parser.resolve();
        schema = parser.getSchema();
    }

    /**
     * Builds a bean with one value of each kind the serializers handle: primitives, text with
     * markup characters that must be escaped, a GMT calendar, bytes, a decimal, an int array, a
     * mixed list, a map, and one Inner instance held by two fields so the encoded test has a
     * shared reference.
     */
    private static SampleBean sampleBean() {
        SampleBean bean = new SampleBean();
        bean.count = 42;
        bean.flag = true;
        bean.ratio = 2.5;
        bean.text = "a < b & c";
        bean.when = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // The time has a non-zero millisecond part (123), so a round trip that drops fractional
        // seconds fails the millisecond comparison in assertBeanEquals.
        bean.when.setTimeInMillis(1100000000123L);
        // (byte)255 is -1 as a signed byte, so the data covers both ends of the byte range.
        bean.data = new byte[] {0, 1, 2, (byte)255};
        // BigDecimal.equals also compares scale, so the value must come back as 1234.5678 with
        // four decimals, not as an equal number written differently.
        bean.amount = new BigDecimal("1234.5678");
        bean.numbers = new int[] {3, 1, 4};
        bean.list = new ArrayList();
        bean.list.add("one");
        bean.list.add(new Integer(2));
        bean.map = new HashMap();
        bean.map.put("k", new Integer(7));
        SampleBean.Inner shared = new SampleBean.Inner();
        shared.name = "shared";
        bean.inner = shared;
        bean.other = shared;
        return bean;
    }

    /**
     * Compares the calendar by milliseconds only, so a different time zone on read still passes;
     * the doubles must match exactly (delta 0); inner and other are compared by name, and identity
     * is checked only where the encoded test needs it.
     */
    private static void assertBeanEquals(SampleBean expected, SampleBean actual) {
        assertEquals(expected.count, actual.count);
        assertEquals(expected.flag, actual.flag);
        assertEquals(expected.ratio, actual.ratio, 0);
        assertEquals(expected.text, actual.text);
        assertEquals(expected.when.getTimeInMillis(), actual.when.getTimeInMillis());
        assertArrayEquals(expected.data, actual.data);
        assertEquals(expected.amount, actual.amount);
        assertArrayEquals(expected.numbers, actual.numbers);
        assertEquals(expected.list, actual.list);
        assertEquals(expected.map, actual.map);
        assertEquals(expected.inner.name, actual.inner.name);
        assertEquals(expected.other.name, actual.other.name);
    }

    /** a writer positioned inside a root element that declares the prefixes used */
    private static XmlWriter writer(StringWriter out) throws Exception {
        // The root element is entered before any prefix is bound, so every declaration lands on
        // the root and the written value can use tns, xsd and the rest; assertions that look for
        // "<tns:text" depend on these bindings.
        XmlWriter w = new XmlWriter(out, false);
        w.enter("urn:test", "root");
        w.setPrefixForNamespace("xsd", XSD);
        w.setPrefixForNamespace("xsi", XSI);
        w.setPrefixForNamespace("soapenc", SOAPENC);
        w.setPrefixForNamespace("tns", "urn:test");
        w.setPrefixForNamespace("enc", "urn:test:enc");
        w.setPrefixForNamespace("msn", "http://ixretia.com/containers/literal/ms.net");
        w.setPrefixForNamespace("gc", "http://garnetor.com/containers");
        w.setPrefixForNamespace("apache", "http://xml.apache.org/xml-soap");
        return w;
    }

    /**
     * Writes one value inside the root, then leave closes the root and flush pushes everything
     * into the StringWriter before it is read.
     */
    private static String writeLiteral(Object value, Member member, SerializationContext ctx) throws Exception {
        StringWriter out = new StringWriter();
        XmlWriter w = writer(out);
        WaspSerializationHelper.writeObject(w, value, ctx, member, null, null);
        w.leave();
        w.flush();
        return out.toString();
    }

    /**
     * Tokens are read in order: the first next must be the root start and the second the value's
     * start tag, so the XML has to hold exactly one root with the value element inside it.
     */
    private static Object readLiteral(String xml, Class cls, Member member, DeserializationContext ctx) throws Exception {
        Tokenizer t = new ReaderTokenizer(new StringReader(xml));
        assertEquals(Tokenizer.START_TOKEN, t.next());
        assertEquals(Tokenizer.START_TOKEN, SerializationHelper.nextNonWhitespace(t));
        Object ret = WaspSerializationHelper.deserialize(t, cls, ctx, null, member);
        // Local references within the document are resolved only after the whole value is read, so
        // objects that refer to one another are linked before the result is returned.
        ctx.resolveLocalReferences();
        return ret;
    }

    @Test
    public void beanRoundTripsAsLiteralXml() throws Exception {
        SampleBean bean = sampleBean();
        // Uses the global element urn:test bean from bean.xsd, so the literal form follows that
        // declaration.
        Member member = XMLSchemaUtil.getSchemaElement(schema, new QName("urn:test", "bean"));

        SerializationContext sctx = repository.createSerializationContext(null, null);
        sctx.setSchema(schema, true);
        String xml = writeLiteral(bean, member, sctx);
        // The serialization context is released before the deserialization context is created; a
        // test never has both open for the same value.
        repository.releaseSerializationContext(sctx);

        DeserializationContext dctx = repository.createDeserializationContext(null, null);
        dctx.setSchema(schema, true);
        SampleBean read = (SampleBean)readLiteral(xml, SampleBean.class, member, dctx);
        repository.releaseDeserializationContext(dctx);
        assertBeanEquals(bean, read);
    }

    @Test
    public void intArrayRoundTripsAsListTypedElement() throws Exception {
        // Element ints is expected to have a list-typed content, so the array must be written as
        // the space-separated text 3 1 4 and parsed back from it.
        Member member = XMLSchemaUtil.getSchemaElement(schema, new QName("urn:test", "ints"));
        SerializationContext sctx = repository.createSerializationContext(null, null);
        sctx.setSchema(schema, true);
        String xml = writeLiteral(new int[] {3, 1, 4}, member, sctx);
        repository.releaseSerializationContext(sctx);
        assertTrue(xml, xml.indexOf(">3 1 4</") > 0);

        DeserializationContext dctx = repository.createDeserializationContext(null, null);
        dctx.setSchema(schema, true);
        assertArrayEquals(new int[] {3, 1, 4}, (int[]) readLiteral(xml, int[].class, member, dctx));
        repository.releaseDeserializationContext(dctx);
    }

    @Test
    public void stringForASubstitutableElementIsWrittenAsItsSubstitute() throws Exception {
        // Builds a head element of anyType in code and registers text, of type string, as its
        // substitute, so a String written for head should appear as a tns:text element.
        Member head = new Member(new QName("urn:test", "head"), schema.getSchemaType(new QName(XSD, "anyType")), true);
        Member text = new Member(new QName("urn:test", "text"), schema.getSchemaType(new QName(XSD, "string")), true);
        head.getSubstitutionElements().put(text.getName(), text);
        SerializationContext sctx = repository.createSerializationContext(null, null);
        sctx.setSchema(schema, true);
        String xml = writeLiteral("hello", head, sctx);
        repository.releaseSerializationContext(sctx);
        assertTrue(xml, xml.indexOf("<tns:text") > 0 && xml.indexOf(">hello</") > 0);
    }

    @Test
    public void hexBinaryOver32767BytesRoundTrips() throws Exception {
        // 40000 bytes is more than 32767, and casting i to byte repeats all 256 values; in hex the
        // content becomes 80000 characters.
        byte[] data = new byte[40000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // The element name has no namespace, so the member is written and read as the unqualified
        // hex element.
        Member member = new Member(new QName(null, "hex"), schema.getSchemaType(new QName(XSD, "hexBinary")), true);
        SerializationContext sctx = repository.createSerializationContext(null, null);
        sctx.setSchema(schema, true);
        String xml = writeLiteral(new HexBinary(data), member, sctx);
        repository.releaseSerializationContext(sctx);
        DeserializationContext dctx = repository.createDeserializationContext(null, null);
        dctx.setSchema(schema, true);
        assertArrayEquals(data, ((HexBinary) readLiteral(xml, HexBinary.class, member, dctx)).toByteArray());
        repository.releaseDeserializationContext(dctx);
    }

    @Test
    public void beanGraphRoundTripsAsSoapEncodingWithMultirefs() throws Exception {
        SampleBean bean = sampleBean();
        // The SampleBean type in urn:test:enc is the encoded counterpart of the literal bean type
        // and is used as the member type.
        Type beanType = XMLSchemaUtil.getSchemaType(schema, new QName("urn:test:enc", "SampleBean"));
        Member member = new Member(new QName(null, "bean"), beanType, true);

        StringWriter out = new StringWriter();
        XmlWriter w = writer(out);
        EncodingTokenWriter ew = encodings.getEncodingTokenWriter(null, SOAPENC);
        ew.setTokenWriter(w);
        SerializationContext sctx = repository.createSerializationContext(null, SOAPENC);
        sctx.setSchema(schema, true);
        // grabReferences runs over the graph before anything is written, so the context knows
        // which objects are reached more than once and gives them ids instead of writing them
        // inline.
        WaspSerializationHelper.grabReferences(bean, sctx, member, null, null);
        WaspSerializationHelper.writeObject(ew, bean, sctx, member, null, null);
        // After the bean, each holder that received an id is written once as its own reference
        // element, in multiref mode and under a member built from the holder's schema type;
        // holders without an id were already written inline.
        for (Iterator i = ((MultirefHandler)sctx).getReferencesIterator(); i.hasNext();) {
            MultirefHandler.MultirefHolder holder = (MultirefHandler.MultirefHolder)i.next();
            if (holder.id != null) {
                sctx.setSerializingMultirefs(true);
                SchemaContext.State state = sctx.putSchemaConstruct(new Member(new QName(null, "reference"), holder.schemaType, true));
                SerializationHelper.serialize(ew, holder.value, null, sctx);
                sctx.leave(state);
            }
        }
        repository.releaseSerializationContext(sctx);
        w.leave();
        w.flush();
        String xml = out.toString();
        // the shared Inner is written once, with an id, and referred to twice
        assertEquals(2, xml.split("href=\"#").length - 1);
        // Splitting on the marker and subtracting one counts occurrences: two href attributes and
        // one id attribute.
        assertEquals(1, xml.split(" id=\"").length - 1);

        Tokenizer t = new ReaderTokenizer(new StringReader(xml));
        assertEquals(Tokenizer.START_TOKEN, t.next());
        EncodingTokenizer et = encodings.getEncodingTokenizer(null, SOAPENC);
        // The encoding tokenizer wraps the plain tokenizer, which already stands on the root; the
        // two calls that follow move it onto the bean element before deserialize.
        et.setInput(t, null);
        et.next();
        et.nextToken();
        DeserializationContext dctx = repository.createDeserializationContext(null, SOAPENC);
        dctx.setSchema(schema, true);
        SampleBean read = (SampleBean)WaspSerializationHelper.deserialize(et, SampleBean.class, dctx, null, member);
        // Each element after the bean is a multiref; it is read with the class and schema type the
        // context recorded for its id and named after the element's own namespace and local name.
        for (int tok = et.next(); tok != 0 && tok != 2; tok = et.next()) {
            String id = et.getID();
            Type type = dctx.getReferencedSchemaType(id);
            WaspSerializationHelper.deserialize(et, dctx.getReferencedClass(id), dctx, type,
                new Member(new QName(et.getTokenNamespaceURI(), et.getTokenName()), type));
        }
        // Hrefs are joined to the multirefs only here, after all of them are read; assertSame then
        // confirms both fields hold one object again.
        dctx.resolveLocalReferences();
        repository.releaseDeserializationContext(dctx);

        assertBeanEquals(bean, read);
        assertSame(read.inner, read.other);
    }

    @Test
    public void threeDimensionalSoapArrayWithANullRowIsWrittenWithNils() throws Exception {
        // Clones the array type so the shared schema is not changed, then makes it
        // three-dimensional with int items.
        Type cube = (Type) XMLSchemaUtil.getSchemaType(schema, new QName("urn:test:enc", "ArrayOfInt")).clone();
        cube.setKind((short) 34);
        cube.setDimensions(3);
        cube.setSubconstructs(new Member[] {new Member(new QName(null, "item"), schema.getSchemaType(new QName(XSD, "int")), true)});
        Member member = new Member(new QName(null, "cube"), cube, true);

        StringWriter out = new StringWriter();
        XmlWriter w = writer(out);
        EncodingTokenWriter ew = encodings.getEncodingTokenWriter(null, SOAPENC);
        ew.setTokenWriter(w);
        SerializationContext sctx = repository.createSerializationContext(null, SOAPENC);
        sctx.setSchema(schema, true);
        // The outer array has two rows, the second of them null; the test expects exactly two nil
        // attributes in the output.
        WaspSerializationHelper.writeObject(ew, new int[][][] {{{1, 2}}, null}, sctx, member, null, null);
        repository.releaseSerializationContext(sctx);
        w.leave();
        w.flush();
        String xml = out.toString();
        assertEquals(xml, 2, xml.split("nil=\"").length - 1);
    }

    @Test
    public void domElementAndAttachmentPassUnchanged() throws Exception {
        // The any element from bean.xsd takes a DOM element; the element has one attribute and a
        // child in another namespace, and both are checked after the read.
        Member anyMember = XMLSchemaUtil.getSchemaElement(schema, new QName("urn:test", "any"));
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element element = doc.createElementNS("urn:test", "tns:any");
        element.setAttribute("a", "1");
        element.appendChild(doc.createElementNS("urn:other", "child")).appendChild(doc.createTextNode("text"));

        // This serialization context is reused below for the attachment and released only after
        // the attachment check; dctx is likewise reused before its release.
        SerializationContext sctx = repository.createSerializationContext(null, null);
        sctx.setSchema(schema, true);
        String xml = writeLiteral(element, anyMember, sctx);
        DeserializationContext dctx = repository.createDeserializationContext(null, null);
        dctx.setSchema(schema, true);
        Element read = (Element)readLiteral(xml, Element.class, anyMember, dctx);
        assertEquals("1", read.getAttribute("a"));
        assertEquals("text", read.getElementsByTagNameNS("urn:other", "child").item(0).getTextContent());

        // an attachment argument: an href in the body, the content in a MIME part
        MessageAttachment attachment = new MessageAttachment();
        attachment.setContentId("part1@test");
        attachment.setContentType("text/plain");
        attachment.setData(new ByteArrayInputStream("hello".getBytes("UTF-8")));
        Member dataMember = new Member(new QName(null, "file"), schema.getSchemaType(new QName(XSD, "base64Binary")), true);
        // Writing the attachment records it in the context's list of attachments; the body keeps
        // only a reference to its content id.
        xml = writeLiteral(attachment, dataMember, sctx);
        List registered = sctx.getAttachmentsWithType();
        assertEquals(1, registered.size());
        assertSame(attachment, ((ReferenceSerializationContext.AttachmentWithType)registered.get(0)).getMessageAttachment());
        repository.releaseSerializationContext(sctx);

        // A SAAJ message holding a part with the same content id plays the MIME part the body
        // refers to.
        SOAPMessage message = MessageFactory.newInstance().createMessage();
        AttachmentPart part = message.createAttachmentPart(attachment.getData(), "text/plain");
        part.setContentId("part1@test");
        message.addAttachmentPart(part);

        // The read attachment is a placeholder until the remote reference is filled; the cid: key
        // is the written content id, and setObjectValue with the server attachment supplies the
        // content type and data checked below.
        MessageAttachment readAttachment = (MessageAttachment)readLiteral(xml, MessageAttachment.class, dataMember, dctx);
        Iterator remote = dctx.getRemoteReferences();
        Map.Entry entry = (Map.Entry)remote.next();
        assertEquals("cid:part1@test", entry.getKey());
        ((Reference)entry.getValue()).setObjectValue(new ServerMessageAttachment(message, (String)entry.getKey(), null));
        repository.releaseDeserializationContext(dctx);
        assertEquals("text/plain", readAttachment.getContentType());
        assertEquals("hello", new String(readAttachment.getData().readAllBytes(), "UTF-8"));
    }

    @Test
    public void domElementAsSoapEncodedAnyTypeIsWrappedInItsAccessor() throws Exception {
        // the DOM implementation's element class declares no interface itself; Element comes from a superclass
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element element = doc.createElementNS("urn:other", "o:thing");
        element.setAttribute("a", "1");
        // p0 of anyType holds the DOM element, written in SOAP encoding with references gathered
        // first, as in the bean test.
        Member member = new Member(new QName(null, "p0"), schema.getSchemaType(new QName(XSD, "anyType")), true);

        StringWriter out = new StringWriter();
        XmlWriter w = writer(out);
        EncodingTokenWriter ew = encodings.getEncodingTokenWriter(null, SOAPENC);
        ew.setTokenWriter(w);
        SerializationContext sctx = repository.createSerializationContext(null, SOAPENC);
        sctx.setSchema(schema, true);
        WaspSerializationHelper.grabReferences(element, sctx, member, null, null);
        WaspSerializationHelper.writeObject(ew, element, sctx, member, null, null);
        repository.releaseSerializationContext(sctx);
        w.leave();
        w.flush();
        String xml = out.toString();
        // The p0 accessor must open before the element's own name appears, so the DOM element is
        // written inside it, not in its place.
        assertTrue(xml, xml.indexOf("<p0") > 0 && xml.indexOf("<p0") < xml.indexOf("thing"));
    }

    @Test
    public void inlineMtomAttachmentSplitIntoTextAndCdataIsReadWhole() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // The content is split into a text node and a CDATA section; the expected ABCDEF shows the
        // reader joins both before decoding the base64.
        Element file = doc.createElementNS(null, "file");
        file.appendChild(doc.createTextNode("QUJD"));
        file.appendChild(doc.createCDATASection("REVG"));
        Member member = new Member(new QName(null, "file"), schema.getSchemaType(new QName(XSD, "base64Binary")), true);
        DeserializationContext dctx = repository.createDeserializationContext(null, null);
        dctx.setSchema(schema, true);
        // Element2Tokenizer reads the DOM element directly; the final check that it stands on
        // END_TOKEN shows the reader consumed the element to its end tag.
        Tokenizer t = new Element2Tokenizer(file);
        MtomMessageAttachment read = (MtomMessageAttachment) WaspSerializationHelper.deserialize(t, MtomMessageAttachment.class, dctx, null, member);
        repository.releaseDeserializationContext(dctx);
        assertEquals("ABCDEF", new String(read.getData().readAllBytes(), "UTF-8"));
        assertEquals(Tokenizer.END_TOKEN, t.currentState());
    }

    @Test
    public void everyItemOfARepeatedSequenceIsWritten() throws Exception {
        // a type whose sequence repeats: the items of an array are written one sequence each
        Type pairs = (Type) XMLSchemaUtil.getSchemaType(schema, new QName("urn:test", "Inner")).clone();
        pairs.setMaxOccurs(-1);
        Member member = new Member(new QName(null, "names"), pairs, true);
        SampleBean.Inner first = new SampleBean.Inner();
        first.name = "first";
        SampleBean.Inner second = new SampleBean.Inner();
        second.name = "second";
        SerializationContext sctx = repository.createSerializationContext(null, null);
        sctx.setSchema(schema, true);
        String xml = writeLiteral(new SampleBean.Inner[] {first, second}, member, sctx);
        repository.releaseSerializationContext(sctx);
        assertTrue(xml, xml.indexOf(">first</") > 0 && xml.indexOf(">second</") > 0);
    }

    /** needs --add-opens java.base/java.lang=ALL-UNNAMED, as the fault deserializer rebuilds the stack trace */
    @Test
    public void exceptionBecomesFaultAndIsReadBackAsSameType() throws Exception {
        // The SAAJ response is converted into a message for writing; initFault must come before
        // createFault, and send writes the fault back into the SAAJ message so its detail can be
        // checked.
        SOAPMessage response = new SOAP11ProtocolHandler().createMessage();
        Message out = MessageConvertor.convertSOAPMessage(response, false, false);
        out.initFault();
        Fault fault = out.createFault();
        FaultSerializationHelper.serializeFault(null, new IllegalStateException("no such order"), fault);
        out.send();
        assertTrue(response.getSOAPBody().getFault().hasDetail());

        // Converting again with the first flag true yields a message to read the fault from, and
        // deserializeFault rebuilds an exception of the written class with its message.
        Fault in = MessageConvertor.convertSOAPMessage(response, true, false).getFault();
        Exception read = FaultSerializationHelper.deserializeFault(null, in);
        assertEquals(IllegalStateException.class, read.getClass());
        assertEquals("no such order", read.getMessage());
    }

    @Test
    public void unexpectedElementIsRejected() throws Exception {
        Type beanType = XMLSchemaUtil.getSchemaType(schema, new QName("urn:test", "SampleBean"));
        Member member = new Member(new QName("urn:test", "bean"), beanType, true);
        DeserializationContext dctx = repository.createDeserializationContext(null, null);
        dctx.setSchema(schema, true);
        try {
            // The bogus child is not part of SampleBean, so reading must throw a
            // MessageProcessingException whose message names the element; the finally block
            // releases the context on every path.
            readLiteral("<r><tns:bean xmlns:tns='urn:test'><count>1</count><bogus/></tns:bean></r>", SampleBean.class, member, dctx);
            fail("unexpected element accepted");
        } catch (MessageProcessingException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("bogus") >= 0);
        } finally {
            repository.releaseDeserializationContext(dctx);
        }
    }

    /** a bean whose code is written as an xsd:QName attribute */
    public static class Tagged {
        public QName code;
    }

    @Test
    public void qnameAttributeKeepsItsNamespace() throws Exception {
        // The type is built in code rather than taken from a schema document, and its Java type
        // name points the serializer at the Tagged class.
        Type tagged = new Type(new QName("urn:test", "Tagged"), Type.KIND_SEQUENCE);
        tagged.setJavaTypeName(Tagged.class.getName());
        Attribute code = new Attribute(new QName(null, "code"));
        code.setType(schema.getSchemaType(new QName(XSD, "QName")));
        tagged.addAttribute(code);
        Member member = new Member(new QName("urn:test", "tagged"), tagged, true);
        Tagged value = new Tagged();
        // urn:other is not among the prefixes the root declares, so the writer must declare it for
        // the attribute value; QName.equals compares namespace and local part, which catches a
        // lost namespace.
        value.code = new QName("urn:other", "red");
        SerializationContext sctx = repository.createSerializationContext(null, null);
        sctx.setSchema(schema, true);
        String xml = writeLiteral(value, member, sctx);
        repository.releaseSerializationContext(sctx);
        DeserializationContext dctx = repository.createDeserializationContext(null, null);
        dctx.setSchema(schema, true);
        assertEquals(value.code, ((Tagged) readLiteral(xml, Tagged.class, member, dctx)).code);
        repository.releaseDeserializationContext(dctx);
    }
}
