/*
 * Starts the test server once, publishes a Calc at /dispatch/ and parses the WSDL the server
 * generates for it. call builds each SOAP 1.1 request from that WSDL, taking the SOAPAction from
 * the binding and writing one body element per input-message part, then posts it. Tests check
 * results for simple and bean arguments, faults from thrown exceptions, 404 and 503 statuses, a
 * service whose init throws, the WSDL generator endpoint and versioned raw services. /dispatch/
 * stays published for the whole class, and the other endpoints are unpublished at the end of their
 * tests.
 */
package com.ixretia.wasp.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import com.ixretia.wasp.client.BadValue;
import com.ixretia.wasp.client.TestServer;

import org.ixretia.wasp.webservice.Initializable;
import org.garnetor.transport.Connection;
import org.ixretia.wasp.webservice.RawService;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceInstance;
import org.ixretia.wasp.webservice.ServiceState;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Publishes a Java object through Registry.publish on the started server and calls it with
 * plain HTTP: SOAP 1.1 requests built from the WSDL the server generates for it.
 */
public class PublishAndDispatchTest {

    /**
     * Bean passed to and returned by move; its x and y properties are sent as the t:x and t:y
     * elements.
     */
    public static class Point {
        private int x, y;
        public int getX() { return x; }
        public void setX(int x) { this.x = x; }
        public int getY() { return y; }
        public void setY(int y) { this.y = y; }
    }

    public static class Calc {
        public int add(int a, int b) { return a + b; }
        /**
         * The given point is changed and returned, so (1,5) moved by 10 comes back as (11,15).
         */
        public Point move(Point p, int d) { p.setX(p.getX() + d); p.setY(p.getY() + d); return p; }
        /**
         * An unchecked exception, which the test expects as a 500 fault; check always throws the
         * declared BadValue.
         */
        public int fail(String why) { throw new IllegalArgumentException(why); }
        public int check(int value) throws BadValue { throw new BadValue("negative", value); }
    }

    public static class FailingInit extends Calc implements Initializable {
        /**
         * Throws on every call, so a service published with this class is expected to end in state
         * DISABLED.
         */
        public void init(ServiceInstance serviceInstance) { throw new IllegalStateException("no"); }
        public void destroy() {}
    }

    public static class Raw implements RawService {
        private final String text;
        public Raw(String text) { this.text = text; }
        /**
         * Writes the text straight to the connection as text/plain, with no SOAP, so a GET to the
         * path returns exactly the version string.
         */
        public void process(Connection con) throws Exception {
            con.getOutputMessage().setContentType("text/plain");
            con.getOutputMessage().write(text.getBytes("UTF-8"));
            con.getOutputMessage().close();
        }
    }

    private static String base;
    /**
     * Parsed once in setup and read by every call, so all requests are built from the /dispatch/
     * WSDL, even those sent to other paths.
     */
    private static Document wsdl;

    @BeforeClass
    public static void startAndPublish() throws Exception {
        base = TestServer.start();
        Registry.publish("/dispatch/", new Calc());

        HttpURLConnection c = (HttpURLConnection) new URL(base + "/dispatch/wsdl").openConnection();
        assertEquals(200, c.getResponseCode());
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        wsdl = f.newDocumentBuilder().parse(c.getInputStream());
    }

    private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";

    /**
     * POSTs a SOAP 1.1 request for the operation as its WSDL describes it: the SOAPAction of the
     * binding and one element per part of the input message. Bean values are written with the
     * prefix t, bound to the WSDL's target namespace.
     */
    private static HttpURLConnection call(String path, String operation, String[] values) throws Exception {
        // action stays empty when no SOAP operation carries a soapAction; message stays null when
        // no operation matches, and then no part is written and the body is empty.
        String action = "", message = null;
        NodeList ops = wsdl.getElementsByTagNameNS(WSDL_NS, "operation");
        for (int i = 0; i < ops.getLength(); i++) {
            Element op = (Element) ops.item(i);
            // Operations of the same name appear under both the port type and the binding; action
            // comes only from one with a soap:operation child, and message only from a non-empty
            // input message attribute.
            if (operation.equals(op.getAttribute("name"))) {
                NodeList soapOps = op.getElementsByTagNameNS("http://schemas.xmlsoap.org/wsdl/soap/", "operation");
                if (soapOps.getLength() > 0) {
                    action = ((Element) soapOps.item(0)).getAttribute("soapAction");
                }
                String m = ((Element) op.getElementsByTagNameNS(WSDL_NS, "input").item(0)).getAttribute("message");
                if (m.length() > 0) {
                    // Drops the prefix, so "tns:add" becomes "add"; a name without a colon stays
                    // whole because indexOf returns -1.
                    message = m.substring(m.indexOf(':') + 1);
                }
            }
        }
        String tns = wsdl.getDocumentElement().getAttribute("targetNamespace");
        StringBuffer body = new StringBuffer();
        NodeList messages = wsdl.getElementsByTagNameNS(WSDL_NS, "message");
        for (int i = 0; i < messages.getLength(); i++) {
            Element m = (Element) messages.item(i);
            if (m.getAttribute("name").equals(message)) {
                NodeList parts = m.getElementsByTagNameNS(WSDL_NS, "part");
                for (int j = 0; j < parts.getLength(); j++) {
                    Element part = (Element) parts.item(j);
                    String qname = part.getAttribute("element");
                    // Each part's element must be a prefixed QName; the prefix is resolved against
                    // the part's in-scope namespace declarations.
                    String ns = part.lookupNamespaceURI(qname.substring(0, qname.indexOf(':')));
                    String local = qname.substring(qname.indexOf(':') + 1);
                    // values[j] is inserted as raw markup, so bean values can be child elements in
                    // prefix t, and values needs at least one entry per part.
                    body.append("<p:" + local + " xmlns:p=\"" + ns + "\" xmlns:t=\"" + tns + "\">"
                        + values[j] + "</p:" + local + ">");
                }
            }
        }
        return TestServer.post(base + path, "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body>"
            + body + "</e:Body></e:Envelope>", action);
    }

    @Test
    public void answersOperationsWithSimpleAndBeanArguments() throws Exception {
        HttpURLConnection c = call("/dispatch/", "add", new String[] { "2", "40" });
        String response = TestServer.read(c);
        assertEquals(response, 200, c.getResponseCode());
        // 2 plus 40 gives 42; indexOf > 0 works because the value cannot start the response.
        assertTrue(response, response.indexOf(">42<") > 0);

        c = call("/dispatch/", "move", new String[] { "<t:x>1</t:x><t:y>5</t:y>", "10" });
        response = TestServer.read(c);
        assertEquals(response, 200, c.getResponseCode());
        assertTrue(response, response.indexOf(">11</x>") > 0 && response.indexOf(">15</y>") > 0);
    }

    @Test
    public void aThrowingMethodGivesASoapFault() throws Exception {
        HttpURLConnection c = call("/dispatch/", "fail", new String[] { "no" });
        assertEquals(500, c.getResponseCode());
        assertTrue(TestServer.read(c).indexOf("Fault>") > 0);
    }

    @Test
    public void aDeclaredExceptionGivesTheQualifiedServerFaultCode() throws Exception {
        String response = TestServer.read(call("/dispatch/", "check", new String[] { "-4" }));
        // The regex captures the prefix bound to the SOAP 1.1 envelope namespace, and the
        // backreference \1 requires the faultcode to use that same prefix.
        assertTrue(response, response.matches("(?s).*xmlns:(\\w+)=\"http://schemas.xmlsoap.org/soap/envelope/\".*<faultcode>\\1:Server</faultcode>.*"));
    }

    @Test
    public void aServiceWhoseInitFailsEndsDisabled() throws Exception {
        ServiceEndpoint failing = Registry.publish("/dispatch3/", new FailingInit());
        // The service must reach DISABLED within the given wait after its init throws.
        assertTrue(failing.getServiceInstance().waitForState(ServiceState.DISABLED, 10000));
        Registry.unpublish(failing);
    }

    @Test
    public void anUnknownPathGives404() throws Exception {
        // /nothing/ is not published; the add request is still built from the /dispatch/ WSDL.
        assertEquals(404, call("/nothing/", "add", new String[] { "1", "1" }).getResponseCode());
    }

    @Test
    public void theWsdlGeneratorWritesTheRequestedProtocol() throws Exception {
        // Asks the generator for a WSDL of a class at an unpublished URI with protocol=soap12; the
        // text must contain the SOAP 1.2 WSDL binding namespace.
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/internal/java/wsdlGenerator/?class="
            + "com.ixretia.wasp.client.Calc&serviceURI=" + base + "/unpublished&protocol=soap12").openConnection();
        String text = TestServer.read(c);
        assertEquals(text, 200, c.getResponseCode());
        assertTrue(text, text.indexOf("http://schemas.xmlsoap.org/wsdl/soap12/") > 0);
    }

    @Test
    public void aDisabledServiceGives503() throws Exception {
        ServiceEndpoint other = Registry.publish("/dispatch2/", new Calc());
        ServiceInstance instance = other.getServiceInstance();
        // Waiting for the running state before disable, and for DISABLED afterwards, makes the
        // request reach a service that is already disabled.
        instance.waitForState(ServiceState.ENABLED | ServiceState.ACTIVE, 10000);
        instance.disable();
        instance.waitForState(ServiceState.DISABLED, 10000);
        assertEquals(503, call("/dispatch2/", "add", new String[] { "1", "1" }).getResponseCode());
        Registry.unpublish(other);
    }

    @Test
    public void theOlderRawVersionAnswersGetOnceTheNewerIsUnpublished() throws Exception {
        ServiceEndpoint v1 = ServiceEndpoint.create("/raw/", new Raw("v1"));
        v1.setVersion("1.0");
        Registry.publish(v1);
        ServiceEndpoint v2 = ServiceEndpoint.create("/raw/", new Raw("v2"));
        v2.setVersion("2.0");
        // Two versions share /raw/; once the newer is unpublished, a plain GET must return "v1"
        // from the older.
        Registry.publish(v2);
        Registry.unpublish(v2);
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/raw/").openConnection();
        assertEquals(200, c.getResponseCode());
        assertEquals("v1", TestServer.read(c));
        Registry.unpublish(v1);
    }
}
