/*
 * Publishes services on a test server and calls them through the client API in several ways:
 * generated proxies, dynamic calls, an XML-level helper and a plain wsdl4j reader. A BeforeClass
 * step starts the server, publishes CalcImpl at /calc and keeps its service and WSDL URLs in
 * static fields for all tests. Other tests publish their own paths only when the registry does not
 * hold them yet, so they can run in any order within one JVM. Two RawService classes answer with
 * hand-written envelopes, so that pairCall can build document-style calls with several out or
 * in-out parts from inline WSDL. Further tests cover declared and undeclared faults, unknown
 * operations, SOAP 1.2 and a wrong WSDL URL.
 */
package com.ixretia.wasp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceClientImpl;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.wsdl.Definition;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.Connection;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.client.XMLInvocationHelper;
import org.ixretia.wasp.rpc.WaspCall;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.RawService;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

/** A published Java service looked up by its WSDL and called as a client would. */
public class ClientLookupTest {

    /** Answers any request with the two out elements of the pair operation. */
    public static class PairAnswer implements RawService {
        /**
         * The request is never read, and the reply always puts a and b as two body children in
         * urn:pair, which the out message maps to its two parts.
         */
        public void process(Connection con) throws Exception {
            // The content type is set before the body is written, and closing the output message
            // ends the response.
            con.getOutputMessage().setContentType("text/xml; charset=utf-8");
            con.getOutputMessage().write(("<e:Envelope xmlns:e='http://schemas.xmlsoap.org/soap/envelope/'><e:Body>"
                + "<p:a xmlns:p='urn:pair'>one</p:a><p:b xmlns:p='urn:pair'>two</p:b></e:Body></e:Envelope>").getBytes("UTF-8"));
            con.getOutputMessage().close();
        }
    }

    /** Answers with the text of the request's b element as a, and with b when b is in-out. */
    public static class EchoAnswer implements RawService {
        /**
         * When true, the reply also carries b, for an out message that has a b part as well as a.
         */
        private final boolean inOut;

        public EchoAnswer(boolean inOut) {
            this.inOut = inOut;
        }

        public void process(Connection con) throws Exception {
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            // Copies the request one byte at a time until read returns -1 at the end of the
            // stream.
            for (int c = con.getInputMessage().read(); c != -1; c = con.getInputMessage().read()) {
                request.write(c);
            }
            // Matches the first element named b, with or without a prefix or attributes, and
            // captures its text up to the next '<'; for <p:b xmlns:p='urn:pair'>sent</p:b>, group
            // 3 is sent.
            Matcher b = Pattern.compile("<(\\w+:)?b(\\s[^>]*)?>([^<]*)<").matcher(request.toString("UTF-8"));
            // When no b element is found, the reply carries the text none instead.
            String value = b.find() ? b.group(3) : "none";
            con.getOutputMessage().setContentType("text/xml; charset=utf-8");
            con.getOutputMessage().write(("<e:Envelope xmlns:e='http://schemas.xmlsoap.org/soap/envelope/'><e:Body>"
                + "<p:a xmlns:p='urn:pair'>" + value + "</p:a>" + (inOut ? "<p:b xmlns:p='urn:pair'>two</p:b>" : "")
                + "</e:Body></e:Envelope>").getBytes("UTF-8"));
            con.getOutputMessage().close();
        }
    }

    /**
     * Static because the BeforeClass method fills them once for all tests.
     */
    private static String serviceURL;
    private static String wsdlURL;

    @BeforeClass
    public static void publish() throws Exception {
        String server = TestServer.start();
        Registry.publish("/calc", new CalcImpl());
        serviceURL = server + "/calc";
        wsdlURL = serviceURL + "/wsdl";
    }

    @Test
    public void proxyCallsWithSimpleAndBeanValues() throws Exception {
        // The proxy is built from the WSDL fetched over HTTP from the published service.
        Calc calc = (Calc) ServiceClient.create(wsdlURL).createProxy(Calc.class);
        assertEquals(5, calc.add(2, 3));
        assertEquals("echo:hi", calc.echo("hi"));
        Point p = new Point();
        p.x = 1;
        p.y = 7;
        // The bean goes out as XML and comes back moved: x goes from 1 to 11 by the offset 10, and
        // y stays 7.
        Point moved = calc.move(p, 10);
        assertEquals(11, moved.x);
        assertEquals(7, moved.y);
    }

    @Test
    public void stubConfigurationIsFoundForAProxy() throws Exception {
        Calc calc = (Calc) ServiceClient.create(wsdlURL).createProxy(Calc.class);
        // A new configuration object must find the stub configuration from only the proxy and its
        // interface.
        com.garnetor.wasp.WASPConfigurationImpl config = new com.garnetor.wasp.WASPConfigurationImpl();
        assertNotNull(config.getStubConfiguration(calc, Calc.class));
    }

    @Test
    public void listAndMapPassAsDocumentLiteral() throws Exception {
        String server = TestServer.start();
        // Publishes /lists only once per JVM, because both list tests need it and either one may
        // run first.
        if (Registry.getServiceEndpoint("/lists") == null) {
            Registry.publish("/lists", new ListsImpl());
        }
        Lists lists = (Lists) ServiceClient.create(server + "/lists/wsdl").createProxy(Lists.class);
        List list = new ArrayList();
        list.add("one");
        // A String and an Integer in one list check that each item comes back with its own type,
        // since list equality compares elements pair by pair.
        list.add(new Integer(2));
        assertEquals(list, lists.echoList(list));
        Map map = new HashMap();
        map.put("k", new Integer(7));
        assertEquals(map, lists.echoMap(map));
        // a Hashtable maps to the literal Hashtable type the map serializer writes
        Hashtable table = new Hashtable(map);
        assertEquals(table, lists.echoHashtable(table));
    }

    @Test
    public void qnameContentKeepsItsPrefixAsDocumentLiteral() throws Exception {
        String server = TestServer.start();
        if (Registry.getServiceEndpoint("/lists") == null) {
            Registry.publish("/lists", new ListsImpl());
        }
        Lists lists = (Lists) ServiceClient.create(server + "/lists/wsdl").createProxy(Lists.class);
        // the prefix is declared on the element whose text it is in
        QName name = new QName("urn:x", "loc");
        assertEquals(name, lists.echoQName(name));
    }

    @Test
    public void jaxrpcCallInvokesTheOperation() throws Exception {
        ServiceClientImpl client = (ServiceClientImpl) ServiceClient.create(wsdlURL);
        // createCall looks the operation up by name in the WSDL, and invoke sends the arguments in
        // order and returns the result.
        WaspCall call = client.createCall("echo");
        assertEquals("echo:call", call.invoke(new Object[]{"call"}));
    }

    @Test
    public void callOfAnUnknownOperationGivesBackTheThreadsCallContext() throws Exception {
        ServiceClientImpl client = (ServiceClientImpl) ServiceClient.create(wsdlURL);
        // The thread's call context is captured before the call, to be compared by identity
        // afterwards.
        CurrentImpl.ThreadLocals threadLocals =
            ((CurrentImpl) Context.getInstance("org.ixretia.wasp.webservice.ICurrent")).getThreadLocals();
        Object before = threadLocals.callContext;
        try {
            // An operation missing from the WSDL must make invoke throw; fail raises an
            // AssertionError, which the catch of Exception does not swallow.
            client.createCall("nothing").invoke(new Object[0]);
            fail();
        } catch (Exception e) {
            // the operation is not in the WSDL
        }
        // The very same context object must be back in place after the failure.
        assertSame(before, threadLocals.callContext);
    }

    @Test
    public void beginOfAnUnknownOperationGivesBackTheThreadsCallContext() throws Exception {
        ServiceClientImpl client = (ServiceClientImpl) ServiceClient.create(wsdlURL);
        CurrentImpl.ThreadLocals threadLocals =
            ((CurrentImpl) Context.getInstance("org.ixretia.wasp.webservice.ICurrent")).getThreadLocals();
        Object before = threadLocals.callContext;
        try {
            // Same check as above, for the asynchronous start of a call.
            client.createCall("nothing").beginInvoke(new Object[0]);
            fail();
        } catch (Exception e) {
            // the operation is not in the WSDL
        }
        assertSame(before, threadLocals.callContext);
    }

    @Test
    public void documentCallWithTwoOutPartsReturnsTheFirstAndOutputsTheSecond() throws Exception {
        // No in parts and two out parts: the first out part a becomes the return value, and b goes
        // to the output parameters.
        WaspCall call = pairCall("/pair/", new PairAnswer(), "", "<part name='a' element='p:a'/><part name='b' element='p:b'/>");
        assertEquals("one", call.invoke(new Object[0]));
        assertEquals("two", call.getOutputParams().get("b"));
    }

    /** A call of the document operation pair at path, answered by answer, whose messages have inParts and outParts. */
    private static WaspCall pairCall(String path, RawService answer, String inParts, String outParts) throws Exception {
        // The answer is published at its own path the first time only, so later calls with the
        // same path reuse the first answer.
        String server = TestServer.start();
        if (Registry.getServiceEndpoint(path) == null) {
            Registry.publish(path, answer);
        }
        // Inline WSDL with one document-literal operation named pair, whose in and out messages
        // take the caller's parts, with its SOAP address at server plus path.
        String wsdl = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
            + " xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:p='urn:pair' targetNamespace='urn:pair'>"
            + "<types><xsd:schema targetNamespace='urn:pair' elementFormDefault='qualified'>"
            + "<xsd:element name='a' type='xsd:string'/><xsd:element name='b' type='xsd:string'/></xsd:schema></types>"
            + "<message name='in'>" + inParts + "</message><message name='out'>" + outParts + "</message>"
            + "<portType name='Pair'><operation name='pair' parameterOrder='a b'><input message='p:in'/><output message='p:out'/></operation></portType>"
            + "<binding name='PairBinding' type='p:Pair'><soap:binding style='document' transport='http://schemas.xmlsoap.org/soap/http'/>"
            + "<operation name='pair'><soap:operation soapAction='urn:pair'/><input><soap:body use='literal'/></input>"
            + "<output><soap:body use='literal'/></output></operation></binding>"
            + "<service name='PairService'><port name='Pair' binding='p:PairBinding'><soap:address location='" + server + path + "'/></port></service>"
            + "</definitions>";
        // wsdl4j's reader, with verbose turned off so it prints no progress messages while
        // reading.
        WSDLReader reader = WSDLFactory.newInstance("com.ibm.wsdl.factory.WSDLFactoryImpl").newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        ServiceClientImpl client = (ServiceClientImpl) ServiceClient.create();
        // With a null context URI, the definition is read straight from the string, and the client
        // gets it without fetching any URL.
        client.setWSDL(reader.readWSDL(null, new InputSource(new StringReader(wsdl))));
        WaspCall call = client.createCall("pair");
        // Maps the return to xsd:string and String, so the first out element comes back as text.
        call.setReturnType(new QName("http://www.w3.org/2001/XMLSchema", "string"), String.class);
        return call;
    }

    @Test
    public void documentCallWithAnOutAndAnInOutPartSendsAndOutputsTheInOutValue() throws Exception {
        // b is both an in part and an out part: the sent value is echoed back as a, which becomes
        // the return value, while the answer's own b, two, becomes an output parameter.
        WaspCall call = pairCall("/pairInOut/", new EchoAnswer(true), "<part name='b' element='p:b'/>", "<part name='a' element='p:a'/><part name='b' element='p:b'/>");
        assertEquals("sent", call.invoke(new Object[]{"sent"}));
        assertEquals("two", call.getOutputParams().get("b"));
    }

    @Test
    public void asyncDocumentCallWithAnOutAndAnInPartSendsTheInValue() throws Exception {
        WaspCall call = pairCall("/pairIn/", new EchoAnswer(false), "<part name='b' element='p:b'/>", "<part name='a' element='p:a'/>");
        // beginInvoke starts the call, and endInvoke waits for it and returns the result; here
        // only a comes back, carrying the value sent as b.
        assertEquals("sent", call.endInvoke(call.beginInvoke(new Object[]{"sent"})));
    }

    @Test
    public void xmlInvocationHelperCallsTheOperation() throws Exception {
        ServiceClient client = ServiceClient.create(wsdlURL);
        // Takes the first port type and the first part of echo's input message, looking the
        // operation up by name only.
        PortType portType = (PortType) client.getWSDL().getPortTypes().values().iterator().next();
        Part part = (Part) portType.getOperation("echo", null, null).getInput().getMessage()
                .getParts().values().iterator().next();
        SOAPMessage request = MessageFactory.newInstance().createMessage();
        // Either branch puts the text xml where echo expects its argument, so the response should
        // contain echo:xml.
        if (part.getElementName() != null) {
            // document style: the part's element
            QName element = part.getElementName();
            request.getSOAPBody().addChildElement(new QName(element.getNamespaceURI(), element.getLocalPart(), "ns0"))
                    .addTextNode("xml");
        } else {
            // rpc style: operation wrapper with the part
            String ns = client.getWSDLServiceName().getNamespaceURI();
            SOAPElement op = request.getSOAPBody().addChildElement(new QName(ns, "echo", "ns0"));
            op.addChildElement(part.getName()).addTextNode("xml");
        }
        SOAPMessage response = XMLInvocationHelper.call(request, client, true);
        // getTextContent joins all the text in the body, so the check passes wherever the result
        // element sits.
        String text = response.getSOAPBody().getTextContent();
        assertTrue(text, text.indexOf("echo:xml") >= 0);
    }

    @Test
    public void wsdlFromGetIsReadByWsdl4j() throws Exception {
        WSDLReader reader = WSDLFactory.newInstance("com.ibm.wsdl.factory.WSDLFactoryImpl").newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        // The WSDL served under the service path is read by plain wsdl4j, straight from the URL.
        Definition def = reader.readWSDL(wsdlURL);
        PortType portType = (PortType) def.getPortTypes().values().iterator().next();
        assertEquals(4, portType.getOperations().size());
        assertTrue(def.getMessages().size() >= 6);
        assertTrue(def.getTypes() != null);
        Service service = (Service) def.getServices().values().iterator().next();
        Port port = (Port) service.getPorts().values().iterator().next();
        Iterator i = port.getExtensibilityElements().iterator();
        // The port's first extensibility element must be its SOAP address, pointing at the
        // published URL.
        assertEquals(serviceURL, ((SOAPAddress) i.next()).getLocationURI());
        // a client can be made from that Definition
        ServiceClient client = ServiceClient.create();
        client.setWSDL(def);
        // A client given a Definition object instead of a URL must still build a working proxy.
        assertEquals(5, ((Calc) client.createProxy(Calc.class)).add(2, 3));
    }

    @Test
    public void declaredExceptionReachesTheProxyAsItsType() throws Exception {
        Calc calc = (Calc) ServiceClient.create(wsdlURL).createProxy(Calc.class);
        try {
            // A negative value makes check raise BadValue, and the proxy must rebuild that
            // exception with its message and code.
            calc.check(-4);
            fail();
        } catch (BadValue e) {
            assertEquals("negative", e.getMessage());
            assertEquals(-4, e.getCode());
        }
    }

    @Test
    public void soap12ServiceServesWsdlAndAnswersProxy() throws Exception {
        String server = TestServer.start();
        if (Registry.getServiceEndpoint("/calc12") == null) {
            ServiceEndpoint endpoint = ServiceEndpoint.create("/calc12", new CalcImpl());
            // The protocol is switched before publishing, and since later runs skip this block, it
            // is set only once.
            endpoint.setXMLProtocol("soap12");
            Registry.publish(endpoint);
        }
        WSDLReader reader = WSDLFactory.newInstance("com.ibm.wsdl.factory.WSDLFactoryImpl").newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        Definition def = reader.readWSDL(server + "/calc12/wsdl");
        Port port = (Port) ((Service) def.getServices().values().iterator().next()).getPorts().values().iterator().next();
        // A SOAP 1.2 endpoint must show 1.2 address and binding elements in its WSDL.
        assertEquals(server + "/calc12", ((javax.wsdl.extensions.soap12.SOAP12Address) port.getExtensibilityElements().get(0)).getLocationURI());
        assertTrue(port.getBinding().getExtensibilityElements().get(0) instanceof javax.wsdl.extensions.soap12.SOAP12Binding);
        Calc calc = (Calc) ServiceClient.create(server + "/calc12/wsdl").createProxy(Calc.class);
        assertEquals("echo:hi", calc.echo("hi"));
        try {
            calc.check(-4);
            fail();
        } catch (BadValue e) {
            assertEquals("negative", e.getMessage());
            assertEquals(-4, e.getCode());
        }
        try {
            calc.move(null, 1);
            fail();
        } catch (NullPointerException e) {
            // an undeclared exception comes back by the Java mapping of the SOAP 1.2 fault
            assertTrue(e.getMessage(), e.getMessage().indexOf("point") >= 0);
        }
        // the raw SOAP 1.2 fault keeps Code and Reason in the envelope namespace
        Object op = port.getBinding().getBindingOperation("check", null, null).getExtensibilityElements().get(1);
        // A raw HTTP POST that goes around the client, so the fault envelope can be read exactly
        // as the server sent it.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server + "/calc12").openConnection();
        c.setDoOutput(true);
        // SOAP 1.2 carries the action as a parameter of the application/soap+xml content type,
        // taken here from the binding's check operation.
        c.setRequestProperty("Content-Type", "application/soap+xml; action=\""
                + ((javax.wsdl.extensions.soap12.SOAP12Operation) op).getSoapActionURI() + "\"");
        // The body element holds -4, the argument that makes check fail.
        c.getOutputStream().write(("<e:Envelope xmlns:e='http://www.w3.org/2003/05/soap-envelope'><e:Body>"
                + "<p0 xmlns='http://ixretia.com/xsd/SchemaTypes/'>-4</p0></e:Body></e:Envelope>").getBytes("UTF-8"));
        // Parsing with a SOAP 1.2 message factory reads the fault code as a QName in the 1.2
        // envelope namespace.
        SOAPMessage fault = MessageFactory.newInstance(javax.xml.soap.SOAPConstants.SOAP_1_2_PROTOCOL)
                .createMessage(null, new java.io.ByteArrayInputStream(TestServer.read(c).getBytes("UTF-8")));
        // The expected fault code is Receiver, not Sender.
        assertEquals(javax.xml.soap.SOAPConstants.SOAP_RECEIVER_FAULT, fault.getSOAPBody().getFault().getFaultCodeAsQName());
    }

    @Test
    public void wrongWsdlUrlGivesLookupException() throws Exception {
        try {
            // A WSDL URL that names nothing must fail during lookup with a LookupException, before
            // any proxy call is made.
            ServiceClient.create(serviceURL + "/nothing/wsdl").createProxy(Calc.class);
            fail();
        } catch (LookupException e) {
            // expected
        }
    }
}
