/*
 * Starts the test server, loads conf/policy.xml into the policy manager and publishes a Ping
 * service at /wsa/ with a WSAddressingHandler. Requests are hand-built envelopes posted with the
 * SOAPAction from the WSDL generated for each path. PingImpl records the message ID from the
 * "addressing.input" context entry so tests can see what the server parsed. Other tests send
 * through a client with the handler, send a wrong envelope namespace, and add interceptors to the
 * server transport chain only around a publish, expecting endpoints published then to keep them.
 */
package com.ixretia.wsaddressing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnetor.wasp.interceptor.DebugInterceptor;
import com.garnetor.wasp.interceptor.IPFilterInterceptor;
import com.garnetor.wasp.interceptor.InterceptorRepository;
import com.ixretia.wasp.client.TestServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.addressing.Constants;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.policy.IPolicyManager;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * WS-Addressing, SOAP version and transport interceptor behaviour of a running server.
 */
public class HandlersAndHeadersTest {

    public interface Ping {
        String ping();
    }

    public static class PingImpl implements Ping {
        /**
         * volatile so the value written while a request is served is visible to the test thread
         * that reads it.
         */
        static volatile String lastMessageID;

        public String ping() {
            AddressingHeaders in = (AddressingHeaders) Current.getCallContext().getContextData().get("addressing.input");
            // Null when the call context has no addressing headers for the request.
            lastMessageID = in == null ? null : in.messageID;
            return "pong";
        }
    }

    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        base = TestServer.start();
        // the default policy: each supported WS-Addressing version for every endpoint
        IPolicyManager pm = (IPolicyManager) Context.getInstance("org.ixretia.wasp.policy.PolicyManager");
        InputStream policy = HandlersAndHeadersTest.class.getClassLoader().getResourceAsStream("conf/policy.xml");
        pm.addPolicy("test:default-policy", policy);
        policy.close();
        // Ping.class is the service interface, so the generated WSDL has only the ping operation.
        ServiceEndpoint se = ServiceEndpoint.create("/wsa/", new PingImpl(), Ping.class);
        // The handler is inserted before publishing, so the endpoint is published with it.
        se.getHandlers().insert(new WSAddressingHandler());
        Registry.publish(se);
    }

    /** the SOAPAction of ping in the WSDL the server generates for the path */
    private static String action(String path) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // Takes the first SOAP operation in the WSDL, which is ping for these endpoints.
        return ((Element) f.newDocumentBuilder().parse(new URL(base + path + "wsdl").openStream())
                .getElementsByTagNameNS("http://schemas.xmlsoap.org/wsdl/soap/", "operation").item(0)).getAttribute("soapAction");
    }

    /** a request for ping: the document style input message has no parts, so the body is empty */
    private static String envelope(String envNs, String headers) {
        // headers is inserted as raw markup, and an empty string gives an empty Header.
        return "<e:Envelope xmlns:e='" + envNs + "'><e:Header>" + headers + "</e:Header><e:Body/></e:Envelope>";
    }

    @Test
    public void addressedRequestsGetRelatedRepliesInEverySupportedVersion() throws Exception {
        String action = action("/wsa/");
        // Each round uses a different id, "uuid:request-0", "uuid:request-1" and so on, so a
        // RelatesTo from an earlier round cannot satisfy the check.
        for (int i = 0; i < Constants.SUPPORTED_WSA.length; i++) {
            String wsa = Constants.SUPPORTED_WSA[i];
            String id = "uuid:request-" + i;
            String headers = "<a:MessageID xmlns:a='" + wsa + "'>" + id + "</a:MessageID>"
                    + "<a:To xmlns:a='" + wsa + "'>" + base + "/wsa/</a:To>"
                    + "<a:Action xmlns:a='" + wsa + "'>ping</a:Action>"
                    + "<a:ReplyTo xmlns:a='" + wsa + "'><a:Address>" + wsa + "/role/anonymous</a:Address></a:ReplyTo>";
            HttpURLConnection c = TestServer.post(base + "/wsa/", envelope("http://schemas.xmlsoap.org/soap/envelope/", headers), action);
            String reply = TestServer.read(c);
            assertEquals(reply, 200, c.getResponseCode());
            assertEquals(id, PingImpl.lastMessageID);
            assertTrue(reply, reply.matches("(?s).*RelatesTo[^>]*>" + id + "<.*"));
            // The reply must be sent to an anonymous role address; the regex accepts any dated
            // addressing namespace under schemas.xmlsoap.org/ws.
            assertTrue(reply, reply.matches("(?s).*To[^>]*>http://schemas.xmlsoap.org/ws/[0-9/]+/addressing/role/anonymous<.*"));
        }
    }

    @Test
    public void aClientWithAddressingSendsItsHeaders() throws Exception {
        ServiceClient client = ServiceClient.create(base + "/wsa/wsdl", Ping.class);
        client.getHandlers().insert(new WSAddressingHandler());
        // To is the service address and the message ID is fixed, so the server side can be
        // checked; replyTo is an empty EndpointReference.
        AddressingHeaders out = new AddressingHeaders(new EndpointReference(base + "/wsa/"), "uuid:from-client");
        out.replyTo = new EndpointReference();
        // Put in the client's call context under "addressing.output", where the client-side
        // handler is expected to find the headers to send.
        client.getCallContext().getContextData().put("addressing.output", out);
        assertEquals("pong", ((Ping) Registry.lookup(client)).ping());
        assertEquals("uuid:from-client", PingImpl.lastMessageID);
    }

    @Test
    public void aWrongEnvelopeNamespaceGivesVersionMismatch() throws Exception {
        // The envelope namespace is not a SOAP one, so a VersionMismatch fault with status 500 is
        // expected.
        HttpURLConnection c = TestServer.post(base + "/wsa/", envelope("urn:not-soap", ""), action("/wsa/"));
        assertEquals(500, c.getResponseCode());
        assertTrue(TestServer.read(c).indexOf("VersionMismatch") > 0);
    }

    @Test
    public void theIPFilterRefusesAnAddressItDoesNotAllowAndTheDebugInterceptorLogs() throws Exception {
        InterceptorRepository repo = (InterceptorRepository) Context.getInstance("com.garnetor.wasp.interceptor.InterceptorRepository");
        File dir = Files.createTempDirectory("wasp-debug").toFile();
        repo.addInterceptor("test.ipfilter", new IPFilterInterceptor(false,
                new IPFilterInterceptor.Rule[] {new IPFilterInterceptor.Rule("10.0.0.0", "255.0.0.0", true)}));
        repo.addInterceptor("test.debug", new DebugInterceptor(dir.getAbsolutePath()));
        InterceptorChain chain = repo.getChain("serverTransportInterceptors");
        // Each interceptor is in the chain only while its own endpoint is published and is taken
        // out right afterwards, so /filtered/ and /debugged/ are published with different chains.
        chain.add("test.ipfilter", 1);
        ServiceEndpoint filtered = Registry.publish("/filtered/", new PingImpl());
        chain.remove(chain.size() - 1);
        chain.add("test.debug", 3);
        ServiceEndpoint debugged = Registry.publish("/debugged/", new PingImpl());
        chain.remove(chain.size() - 1);

        // The action comes from the /debugged/ WSDL; both endpoints serve PingImpl, so the same
        // ping action applies.
        assertEquals(500, TestServer.post(base + "/filtered/", envelope("http://schemas.xmlsoap.org/soap/envelope/", ""), action("/debugged/")).getResponseCode());
        assertEquals(200, TestServer.post(base + "/debugged/", envelope("http://schemas.xmlsoap.org/soap/envelope/", ""), action("/debugged/")).getResponseCode());
        // The debug interceptor is expected to write a file into dir named after the endpoint
        // path, holding both the request (ping) and the reply (pong).
        FileInputStream log = new FileInputStream(new File(dir, "debug_debugged_.txt"));
        String logged = new String(log.readAllBytes(), "UTF-8");
        log.close();
        assertTrue(logged, logged.indexOf("ping") > 0 && logged.indexOf("pong") > 0);
        Registry.unpublish(filtered);
        Registry.unpublish(debugged);
    }

    @Test
    public void theIPFilterOfTheConfigurationLoadsWhenAnEndpointIsPublishedWithIt() throws Exception {
        // conf/server.xml: "IPFilter" allows 127.0.0.1; it is loaded from its entry at publish time
        InterceptorRepository repo = (InterceptorRepository) Context.getInstance("com.garnetor.wasp.interceptor.InterceptorRepository");
        InterceptorChain chain = repo.getChain("serverTransportInterceptors");
        chain.add("IPFilter", 1);
        ServiceEndpoint filtered;
        try {
            filtered = Registry.publish("/configured-filter/", new PingImpl());
        } finally {
            // Runs even if publish throws, so IPFilter does not stay in the chain for later
            // publishes.
            chain.remove(chain.size() - 1);
        }
        assertEquals(200, TestServer.post(base + "/configured-filter/", envelope("http://schemas.xmlsoap.org/soap/envelope/", ""), action("/configured-filter/")).getResponseCode());
        Registry.unpublish(filtered);
    }
}
