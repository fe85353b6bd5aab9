/*
 * Tests that request bytes become navigable SAAJ messages when passed through a
 * MultipartInputMessage and a MessageSource to the SOAP 1.1, SOAP 1.2 and HTTP GET protocol
 * handlers. They also check that writing a message out and reading the bytes back keeps its
 * header, body, SOAPAction and attachments. Class setup resets the runtime context once and loads
 * a CurrentImpl, and each test then gets a fresh call context. Context data such as the
 * "wasp.xml.protocol" key, which read clears and the GET test sets, therefore does not leak
 * between tests. Round trips go through Output, whose captured Content-Type is fed back into
 * input.
 */
package com.ixretia.wasp.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnetor.soap.GETProtocolHandler;
import com.garnetor.soap.RootNotEnvelopeException;
import com.garnetor.soap.SOAP11ProtocolHandler;
import com.garnetor.soap.SOAP12ProtocolHandler;
import com.garnetor.transport.mime.MultipartInputMessage;
import com.garnetor.transport.mime.MultipartOutputMessage;
import com.ixretia.wasp.webservice.CallContextImpl;
import com.ixretia.wasp.webservice.CurrentImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPHeaderElement;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.RawOutputMessage;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.Wasp;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerWrapper;
import org.ixretia.wasp.soap.MessageSource;
import org.ixretia.wasp.soap.MessageSourceFactory;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.soap.WaspMessageFactory;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.Current;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests read from transport input messages into SAAJ messages and written back.
 */
public class SOAPMessageLayerTest {

    /**
     * A mustUnderstand header holding 42 and an echo operation with arg "hello"; the first test
     * checks both values after reading and again after the round trip.
     */
    private static final String SOAP11 =
        "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'>"
        + "<soapenv:Header><h:id xmlns:h='urn:h' soapenv:mustUnderstand='1'>42</h:id></soapenv:Header>"
        + "<soapenv:Body><m:echo xmlns:m='urn:m'><arg>hello</arg></m:echo></soapenv:Body></soapenv:Envelope>";

    /**
     * The file element refers to cid:att1, which matches the Content-Id of the text part in the
     * multipart test.
     */
    private static final String SOAP12 =
        "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'>"
        + "<env:Body><m:put xmlns:m='urn:m'><file href='cid:att1'/></m:put></env:Body></env:Envelope>";

    /**
     * Shared by every test; setUp gives it a new call context before each one.
     */
    private static CurrentImpl current;

    /** Transport output that keeps its headers. */
    static class Output extends RawOutputMessage {
        /**
         * Collects each header set while writing; setting the same name again replaces the earlier
         * value.
         */
        Map headers = new HashMap();

        Output(OutputStream out) {
            super(out);
        }

        /**
         * Ignored because the tests look only at headers and body bytes.
         */
        public void setStatusCode(int code) {
        }

        public void setStringHeader(String name, String value) {
            headers.put(name, value);
        }
    }

    @BeforeClass
    public static void registerCurrent() {
        Wasp.destroy(); // a runtime another test class left running, before its references are replaced
        // The context is destroyed and initialized again before CurrentImpl is created, so this
        // class does not run on state another class set up.
        Context.destroy();
        Context.doInitialization(false);
        current = new CurrentImpl();
        current.load(null);
    }

    @Before
    public void setUp() {
        // An empty context data map per test, so keys put by one test are gone in the next.
        current.setCallContext(new CallContextImpl(new HashMap()));
    }

    private static Map contextData() {
        return Current.getCallContext().getContextData();
    }

    /**
     * The SOAPAction header is added only when soapAction is not null; round-trip reads pass null
     * and do not check the action.
     */
    private static InputMessage input(String contentType, String soapAction, byte[] data) {
        MimeHeaders headers = new MimeHeaders();
        headers.addHeader("Content-Type", contentType);
        if (soapAction != null) {
            headers.addHeader("SOAPAction", soapAction);
        }
        return new MultipartInputMessage(new MessageSourceInputMessage(headers, new ByteArrayInputStream(data)));
    }

    private WaspSOAPMessage read(WaspMessageFactory factory, InputMessage in) throws Exception {
        // Removing the protocol key first keeps a value left in the call context from affecting
        // this read.
        contextData().remove("wasp.xml.protocol");
        MessageSource source = MessageSourceFactory.newInstance().getMessageSource(in, null);
        return factory.createMessage(source);
    }

    @Test
    public void soap11RequestIsNavigableAndWrittenBack() throws Exception {
        WaspMessageFactory factory = new SOAP11ProtocolHandler();
        // The action is sent in quotes; getSOAPAction is expected to give "urn:echo" without them,
        // while the written header keeps the quotes.
        WaspSOAPMessage m = read(factory, input("text/xml; charset=utf-8", "\"urn:echo\"", SOAP11.getBytes("UTF-8")));

        SOAPHeaderElement h = (SOAPHeaderElement) m.getSOAPHeader().examineAllHeaderElements().next();
        assertTrue(h.getMustUnderstand());
        assertEquals("42", h.getValue());
        assertEquals("echo", ((SOAPElement) m.getSOAPBody().getChildElements().next()).getElementName().getLocalName());
        assertEquals("urn:echo", m.getSOAPAction());

        // The internal tokenizer starts on the Body element; nextElement moves it to the first
        // child, echo, whose namespace is urn:m.
        Tokenizer body = ((WaspInternalSOAPMessage) m).getBodyTokenzier();
        assertEquals("Body", body.getLocalName());
        TokenizerWrapper.nextElement(body);
        assertEquals("urn:m", body.getNamespace());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Output out = new Output(bytes);
        m.writeTo(out);
        assertEquals("\"urn:echo\"", out.headers.get("SOAPAction"));
        // The Content-Type the message wrote is reused to read its own bytes back, so a mismatch
        // between the written header and body would fail here.
        WaspSOAPMessage back = read(factory, input((String) out.headers.get("Content-Type"), null, bytes.toByteArray()));
        assertEquals("42", ((SOAPElement) back.getSOAPHeader().getChildElements().next()).getValue());
        assertEquals("hello", ((SOAPElement) ((SOAPElement) back.getSOAPBody().getChildElements().next()).getChildElements().next()).getValue());
    }

    @Test
    public void soap12MultipartRequestKeepsItsAttachment() throws Exception {
        // Boundary B separates the SOAP 1.2 root part from the text part; the Content-Id <att1>
        // comes back from getContentId as "att1" without brackets.
        String mime = "--B\r\nContent-Type: application/soap+xml\r\nContent-Id: <root>\r\n\r\n" + SOAP12
            + "\r\n--B\r\nContent-Type: text/plain\r\nContent-Id: <att1>\r\n\r\nDATA\r\n--B--\r\n";
        WaspMessageFactory factory = new SOAP12ProtocolHandler();
        WaspSOAPMessage m = read(factory, input("multipart/related; type=\"application/soap+xml\"; boundary=B", null, mime.getBytes("UTF-8")));
        assertEquals("soap12", m.getXMLProtocol());
        assertEquals(1, m.countAttachments());
        assertEquals("DATA", ((AttachmentPart) m.getAttachments().next()).getContent());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Output out = new Output(bytes);
        MultipartOutputMessage multipart = new MultipartOutputMessage(out);
        m.writeTo(multipart);
        // The multipart writer is closed before its bytes are read back, which ends the message it
        // built.
        multipart.close();
        WaspSOAPMessage back = read(factory, input((String) out.headers.get("Content-Type"), null, bytes.toByteArray()));
        AttachmentPart att = (AttachmentPart) back.getAttachments().next();
        assertEquals("att1", att.getContentId());
        assertEquals("DATA", att.getContent());
        assertEquals("put", ((SOAPElement) back.getSOAPBody().getChildElements().next()).getElementName().getLocalName());
    }

    @Test
    public void rootOtherThanEnvelopeIsRejected() throws Exception {
        try {
            // The root is Body, not Envelope, so read must throw RootNotEnvelopeException; fail
            // runs only if nothing is thrown, and any other exception also fails the test.
            read(new SOAP11ProtocolHandler(), input("text/xml", null, "<s:Body xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'/>".getBytes("UTF-8")));
            fail();
        } catch (RootNotEnvelopeException e) {
        }
    }

    @Test
    public void httpGetResponseBecomesMessage() throws Exception {
        // Set before getMessageSource so the source is made for HTTP GET; the response is a bare
        // element without an envelope, yet it appears as the first body child with value 7.
        contextData().put("wasp.xml.protocol", "httpget");
        MessageSource source = MessageSourceFactory.newInstance().getMessageSource(
            new GETInputMessageWrapper(input("text/plain", null, "<r:sum xmlns:r='urn:r'>7</r:sum>".getBytes("UTF-8"))), null);
        WaspInternalSOAPMessage m = (WaspInternalSOAPMessage) new GETProtocolHandler().createMessage(source);
        assertEquals("httpget", m.getXMLProtocol());
        assertFalse(m.hasFault());
        assertEquals("7", ((SOAPElement) m.getSOAPBody().getChildElements().next()).getValue());
    }

    @Test
    public void getRequestWritesReplacedLocation() throws Exception {
        WaspInternalSOAPMessage m = (WaspInternalSOAPMessage) new GETProtocolHandler().createMessage();
        // Location template add/(a) with URL replacement: (a) takes the text of child a, "1 2",
        // whose space is written as + to give add/1+2.
        m.getAttributes().put(WaspInternalSOAPMessage.GET_OPERATION_LOCATION, "add/(a)");
        m.getAttributes().put(WaspInternalSOAPMessage.GET_OPERATION_ENCODING, WaspInternalSOAPMessage.URL_REPLACEMENT);
        SOAPElement op = m.getSOAPBody().addChildElement("add", "m", "urn:m");
        op.addChildElement("a").addTextNode("1 2");
        ByteArrayOutputStream uri = new ByteArrayOutputStream();
        // A GET request is written to a plain stream, which receives only the resulting URI.
        m.writeTo(uri);
        assertEquals("add/1+2", uri.toString("UTF-8"));
    }

    @Test
    public void emptyEnvelopePrefixKeepsUnqualifiedContentUnqualified() throws Exception {
        WaspInternalSOAPMessage m = (WaspInternalSOAPMessage) new SOAP11ProtocolHandler().createMessage();
        SOAPElement op = m.getSOAPBody().addChildElement("op", "m", "urn:m");
        op.addChildElement("arg").addTextNode("1");
        // The prefix is cleared after the body is built; the read-back arg, created with no
        // namespace, must still have an empty URI.
        m.setEnvelopePrefix("");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Output out = new Output(bytes);
        m.writeTo(out);
        WaspSOAPMessage back = read(new SOAP11ProtocolHandler(), input("text/xml", null, bytes.toByteArray()));
        SOAPElement arg = (SOAPElement) ((SOAPElement) back.getSOAPBody().getChildElements().next()).getChildElements().next();
        assertEquals("", arg.getElementName().getURI());
    }
}
