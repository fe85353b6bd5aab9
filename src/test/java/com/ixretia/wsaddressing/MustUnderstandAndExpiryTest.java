/*
 * Starts the test server and publishes three Ping endpoints: /mu/ with a handler that declares it
 * understands {urn:h}known, and /expired/ and /valid/. A policy added afterwards gives /expired/
 * an expiry time in the past and /valid/ one far in the future. post wraps header markup in an
 * envelope of a chosen namespace and sends it with ping's SOAPAction. It returns the status code
 * and reply as one string, so each test checks both with startsWith or a regex.
 */
package com.ixretia.wsaddressing;

import static org.junit.Assert.assertTrue;

import com.ixretia.wasp.client.TestServer;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.MessageContext;

import org.garnetor.wasp.Context;
import org.ixretia.wasp.policy.IPolicyManager;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * mustUnderstand and envelope version checks of the server, and the expiry of an endpoint's policy.
 */
public class MustUnderstandAndExpiryTest {

    public interface Ping {
        String ping();
    }

    public static class PingImpl implements Ping {
        public String ping() {
            return "pong";
        }
    }

    /** a handler that understands the header {urn:h}known */
    public static class KnownHeaderHandler extends GenericHandler {
        /**
         * Declaring {urn:h}known here is what counts as understanding it; handleRequest lets every
         * request continue.
         */
        public QName[] getHeaders() {
            return new QName[] {new QName("urn:h", "known")};
        }

        public boolean handleRequest(MessageContext context) {
            return true;
        }
    }

    private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";

    private static String base;
    private static String action;

    @BeforeClass
    public static void start() throws Exception {
        base = TestServer.start();
        ServiceEndpoint se = ServiceEndpoint.create("/mu/", new PingImpl(), Ping.class);
        se.getHandlers().insert(new KnownHeaderHandler());
        Registry.publish(se);
        // The policy for these paths is added after publishing, and the expiry test expects it to
        // apply anyway.
        Registry.publish(ServiceEndpoint.create("/expired/", new PingImpl(), Ping.class));
        Registry.publish(ServiceEndpoint.create("/valid/", new PingImpl(), Ping.class));
        // the SOAPAction of ping in the WSDL the server generates
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // Read from /mu/ but used for all three paths, since they all publish the same Ping
        // interface.
        action = ((Element) f.newDocumentBuilder().parse(new URL(base + "/mu/wsdl").openStream())
                .getElementsByTagNameNS("http://schemas.xmlsoap.org/wsdl/soap/", "operation").item(0)).getAttribute("soapAction");
        String policy = "<wsp:Policies xmlns:wsp='http://schemas.xmlsoap.org/ws/2002/12/policy'"
                + " xmlns:wsu='http://schemas.xmlsoap.org/ws/2002/07/utility' xmlns:wasp='http://ixretia.com/wasp/policy/1.0'>"
                + attachment("/expired/", "2001-01-01T00:00:00Z") + attachment("/valid/", "2999-01-01T00:00:00Z") + "</wsp:Policies>";
        IPolicyManager pm = (IPolicyManager) Context.getInstance("org.ixretia.wasp.policy.PolicyManager");
        pm.addPolicy("test:expiry-policy", new ByteArrayInputStream(policy.getBytes("UTF-8")));
    }

    private static String attachment(String path, String expires) {
        // The Path element selects the endpoint the policy applies to, and Expires gives the time
        // after which calls are refused.
        return "<wsp:PolicyAttachment><wsp:AppliesTo><wasp:ServiceEndpointReference><wasp:Path>" + path
                + "</wasp:Path></wasp:ServiceEndpointReference></wsp:AppliesTo>"
                + "<wsp:Policy><wsu:Expires>" + expires + "</wsu:Expires></wsp:Policy></wsp:PolicyAttachment>";
    }

    /** posts a ping request (document style: empty body) and returns the status and the reply */
    private static String post(String path, String envNs, String headers) throws Exception {
        HttpURLConnection c = TestServer.post(base + path,
            "<e:Envelope xmlns:e='" + envNs + "'><e:Header>" + headers + "</e:Header><e:Body/></e:Envelope>", action);
        // For example "500 " followed by the fault envelope, or "200 " followed by the reply.
        return c.getResponseCode() + " " + TestServer.read(c);
    }

    @Test
    public void aMustUnderstandHeaderNoHandlerUnderstandsGivesTheMustUnderstandFault() throws Exception {
        // mustUnderstand is set and no actor is given, so the header targets this server and no
        // handler declares it.
        String reply = post("/mu/", SOAP11, "<h:unknown xmlns:h='urn:h' e:mustUnderstand='1'/>");
        assertTrue(reply, reply.startsWith("500 "));
        // The fault code may use any prefix, and the fault text must name the header as
        // {urn:h}unknown.
        assertTrue(reply, reply.matches("(?s).*<faultcode>\\w+:MustUnderstand</faultcode>.*\\{urn:h\\}unknown.*"));
        // understood by a handler, or aimed at another actor: the call goes through
        reply = post("/mu/", SOAP11, "<h:known xmlns:h='urn:h' e:mustUnderstand='1'/>"
                + "<h:unknown xmlns:h='urn:h' e:mustUnderstand='1' e:actor='urn:elsewhere'/>");
        assertTrue(reply, reply.startsWith("200 ") && reply.indexOf("pong") > 0);
    }

    @Test
    public void anEnvelopeOfAnotherNamespaceGivesVersionMismatch() throws Exception {
        String reply = post("/mu/", "urn:not-soap", "");
        // (?s) lets .* cross line breaks; the string must start with "500 " and carry a
        // VersionMismatch fault code.
        assertTrue(reply, reply.matches("(?s)500 .*<faultcode>\\w+:VersionMismatch</faultcode>.*"));
    }

    @Test
    public void anExpiredPolicyRefusesTheCallAndAValidOneLetsItThrough() throws Exception {
        String reply = post("/expired/", SOAP11, "");
        // A call to /expired/ must fail with a message containing "expired at", while /valid/
        // answers pong.
        assertTrue(reply, reply.startsWith("500 ") && reply.indexOf("expired at") > 0);
        reply = post("/valid/", SOAP11, "");
        assertTrue(reply, reply.startsWith("200 ") && reply.indexOf("pong") > 0);
    }
}
