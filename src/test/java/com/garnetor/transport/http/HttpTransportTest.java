/*
 * Runs HTTP transport tests against one embedded server that is started once for the class.
 * startServer picks a free port and writes a configuration with a server transport 'http' on that
 * port under context path /ws/, and a client transport 'httpClient' with requestChunking off and a
 * chunk size of 8. The server is loaded from this configuration and sends every POST to
 * EchoHandler. The tests call it through HttpURLConnection, JdkClient and HttpClient, and check
 * status codes, headers and the echoed text. Other tests start a second server on the busy port
 * and expect TransportStartException. The port, the configurator and the last echo are static
 * state shared by the setup, the handler and the tests.
 */
package com.garnetor.transport.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnetor.config.xml.XMLConfigurator;
import com.garnetor.transport.http.client.HttpClient;
import com.garnetor.transport.http.server.Jetty;
import com.garnetor.transport.jdk.client.JdkClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.TransportStartException;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ConnectionHandler;
import org.garnetor.transport.server.ServerConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpTransportTest {

    /**
     * Kept for the tests that load further servers and clients from the same entries.
     */
    static XMLConfigurator configurator;
    static Jetty server;
    /**
     * Also read by the handler to build the redirect Location.
     */
    static int port;
    /**
     * Written by the handler on the server's thread, holding the last echoed text.
     */
    static String seen;

    /** Echoes what it got as "path|param|header|body" with status 201. */
    static class EchoHandler implements ConnectionHandler {
        public void handlePost(ServerConnection c) {
            try {
                if (c.getURI().getPath().equals("/loop")) {
                    // always sends the client back to the same address
                    c.getOutputMessage().setStatusCode(302);
                    c.getOutputMessage().setStringHeader("Location", "http://localhost:" + port + "/ws/loop");
                    c.getOutputMessage().close();
                    return;
                }
                InputMessage in = c.getInputMessage();
                seen = c.getURI().getPath() + "|" + c.getURI().getParameter("a") + "|"
                        + in.getStringHeader("X-Test") + "|" + read(in) + "|" + c.getMethod();
                OutputMessage out = c.getOutputMessage();
                out.setStatusCode(201);
                out.setStringHeader("X-Reply", "yes");
                out.setContentType("text/plain");
                out.write(("got " + seen).getBytes("UTF-8"));
                out.close();
            } catch (IOException e) {
                // handlePost cannot throw checked exceptions, so I/O failures are wrapped.
                throw new RuntimeException(e);
            }
        }
        public void handleGet(ServerConnection c) {
        }
        public void handlePut(ServerConnection c) {
        }
        public void handleDelete(ServerConnection c) {
        }
    }

    /**
     * Reads one byte at a time until end of stream and decodes all of it as UTF-8, so the stream
     * is always read to its end.
     */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1;) {
            b.write(c);
        }
        return b.toString("UTF-8");
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Binding to port 0 lets the system pick a free port; the socket is closed again so that
        // Jetty can bind that port.
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        File location = File.createTempFile("wasp", "");
        location.delete();
        new File(location, "conf").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(location, "conf/wasp.xml"));
        out.write(("<config name='main'>"
                + "<transport name='http' scheme='http' port='" + port + "' hostName='localhost' contextPath='/ws/'/>"
                + "<transport name='httpClient' scheme='http' requestChunking='false' chunkSize='8'/>"
                + "</config>").getBytes("UTF-8"));
        out.close();
        Map args = new HashMap();
        args.put("wasp.location", location.getAbsolutePath());
        args.put("wasp.config.location", "conf/wasp.xml");
        configurator = new XMLConfigurator();
        configurator.init(args);

        server = new Jetty();
        server.load(configurator.getConfigurable("transport", "http"));
        server.setHandler(new EchoHandler());
        // With a null endpoint the server runs on the port and context path from the 'http' entry,
        // as the requests to port show.
        server.start(null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void serverPassesRequestToHandlerAndReturnsReply() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://localhost:" + port + "/ws/echo?a=x%20y&b=2").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Test", "42");
        c.getOutputStream().write("hello".getBytes("UTF-8"));
        assertEquals(201, c.getResponseCode());
        assertEquals("yes", c.getHeaderField("X-Reply"));
        assertEquals("text/plain", c.getContentType());
        assertEquals("got /echo|x y|42|hello|POST", read(c.getInputStream()));
    }

    @Test
    public void unknownPathAnswers404() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://localhost:" + port + "/other").openConnection();
        // /other lies outside the /ws/ context path, and the expected answer is 404.
        assertEquals(404, c.getResponseCode());
    }

    @Test
    public void jdkClientReturnsErrorStatus() throws Exception {
        ClientConnection c = new JdkClient().newConnection(
                new Endpoint("http://localhost:" + port + "/other"), TransportMethod.GET, null);
        // JdkClient reports the error status as a status code rather than throwing.
        assertEquals(404, c.getInputMessage().getStatusCode());
        c.getInputMessage().close();
    }

    @Test
    public void secondStartOnBusyPortFails() throws Exception {
        Jetty second = new Jetty();
        second.load(configurator.getConfigurable("transport", "http"));
        try {
            // The same entry names the port the shared server already holds, so start must throw.
            // The stop only runs if the start wrongly succeeds, and it frees the port before fail.
            second.start(null);
            second.stop();
            fail("started twice on port " + port);
        } catch (TransportStartException e) {
            // expected
        }
    }

    @Test
    public void startAfterFailedStartServesRequests() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int free = s.getLocalPort();
        s.close();
        Jetty other = new Jetty();
        other.load(configurator.getConfigurable("transport", "http"));
        other.setHandler(new EchoHandler());
        try {
            try {
                // The first start fails on the busy port. A second start on the same instance with
                // an explicit free endpoint must then serve requests, so a failed start leaves the
                // instance usable.
                other.start(null);
                fail("started twice on port " + port);
            } catch (TransportStartException e) {
                // expected
            }
            other.start(new Endpoint("http://localhost:" + free + "/ws/"));
            assertTrue(other.isStarted());
            HttpURLConnection c = (HttpURLConnection) new URL(
                    "http://localhost:" + free + "/ws/echo").openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.getOutputStream().write("again".getBytes("UTF-8"));
            assertEquals(201, c.getResponseCode());
        } finally {
            // Destroy sits in finally so that the second port is released even when an assertion
            // fails.
            other.destroy();
        }
    }

    @Test
    public void clientPostsWithAndWithoutChunking() throws Exception {
        HttpClient client = new HttpClient();
        client.load(configurator.getConfigurable("transport", "httpClient"));
        // The body is 28 bytes, which is longer than the configured chunkSize of 8.
        String body = "a body longer than one chunk";
        String[] chunking = {"true", "false"};
        for (int i = 0; i < chunking.length; i++) {
            Map props = new HashMap();
            // Chunking is set per connection: 'true' on the first pass, although the entry says
            // requestChunking='false'. The echoed X-Test header shows which pass the server saw.
            props.put("http.request.chunking", chunking[i]);
            ClientConnection c = client.newConnection(
                    new Endpoint("http://localhost:" + port + "/ws/svc?a=" + i), TransportMethod.POST, props);
            c.getOutputMessage().setStringHeader("X-Test", chunking[i]);
            c.getOutputMessage().write(body.getBytes("UTF-8"));
            // Closing the output ends the request before the reply is read.
            c.getOutputMessage().close();
            InputMessage reply = c.getInputMessage();
            assertEquals(201, reply.getStatusCode());
            assertEquals("yes", reply.getStringHeader("X-Reply"));
            assertEquals("got /svc|" + i + "|" + chunking[i] + "|" + body + "|POST", read(reply));
            reply.close();
        }
        client.destroy();
    }

    /**
     * The timeout makes a client that keeps following redirects fail instead of hanging the build.
     */
    @Test(timeout = 10000)
    public void clientStopsFollowingARedirectLoop() throws Exception {
        HttpClient client = new HttpClient();
        client.load(configurator.getConfigurable("transport", "httpClient"));
        ClientConnection c = client.newConnection(
                new Endpoint("http://localhost:" + port + "/ws/loop"), TransportMethod.POST, null);
        c.getOutputMessage().write("x".getBytes("UTF-8"));
        c.getOutputMessage().close();
        // The client stops following and returns the last 302 itself.
        assertEquals(302, c.getInputMessage().getStatusCode());
        c.getInputMessage().close();
        client.destroy();
    }
}
