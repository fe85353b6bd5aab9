/*
 * Exercises the SOAP spy's call container and its HTTP proxy. One test draws keys from a single
 * HttpCallContainerImpl on four threads at once and expects every key to be different. The other
 * test starts a JDK HttpServer on a loopback port, which records the request body and answers with
 * a fixed envelope. It points the singleton SOAPSpy at a free port, sends a request through it and
 * waits for the spy's call list to grow. It then compares what the server received with what the
 * spy recorded. The spy and the server are stopped in finally.
 */
package com.garnetor.wasp.tools.soapspy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnetor.wasp.tools.httpproxyimpl.HttpCallContainerImpl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * A SOAP request sent through the spy's HTTP proxy reaches a local server, and the exchange is
 * recorded as a SOAP call.
 */
public class SOAPSpyTest {

    /**
     * Compared character for character with what the server receives and with the recorded
     * envelope, so the proxy must relay the body unchanged.
     */
    private static final String REQUEST = "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body><echo>hi</echo></e:Body></e:Envelope>";
    private static final String RESPONSE = "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body><echoResponse>hi</echoResponse></e:Body></e:Envelope>";

    @Test
    public void concurrentCallsGetDistinctKeys() throws Exception {
        final HttpCallContainerImpl container = new HttpCallContainerImpl();
        // A synchronized set is used because four threads add to it at once, and duplicate keys
        // collapse into one, so the set's size counts the distinct keys.
        final Set keys = Collections.synchronizedSet(new HashSet());
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread() {
                public void run() {
                    for (int i = 0; i < 100000; i++) {
                        keys.add(Long.valueOf(container.getUniqueKey()));
                    }
                }
            };
            threads[t].start();
        }
        for (int t = 0; t < threads.length; t++) {
            threads[t].join();
        }
        // 4 threads times 100000 keys gives 400000, and any repeated key leaves the set smaller
        // than that.
        assertEquals(threads.length * 100000, keys.size());
    }

    @Test
    public void soapCallThroughProxyIsRelayedAndRecorded() throws Exception {
        // A one-element array lets the anonymous handler, which runs on a server thread, hand back
        // the body it received.
        final String[] received = new String[1];
        // Port 0 lets the system pick a free port, which is read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                InputStream in = exchange.getRequestBody();
                received[0] = new String(in.readAllBytes(), "UTF-8");
                byte[] body = RESPONSE.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // Binding port 0 reveals a free port number, and closing the socket right away releases it
        // for the spy to bind.
        ServerSocket free = new ServerSocket(0);
        int proxyPort = free.getLocalPort();
        free.close();

        SOAPSpy spy = SOAPSpy.getInstance();
        spy.setProxyPort(proxyPort);
        HTTPCallList calls = spy.getCallList();
        // The spy is a shared singleton, so counting from its current size still works when
        // earlier calls are already in the list.
        int before = calls.getSize();
        spy.start();
        try {
            String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
            // While the proxy is not yet accepting connections, this retries every 100 ms and
            // rethrows on the 51st refusal, after about five seconds.
            for (int i = 0; ; i++) {
                try {
                    SOAPSpy.resendRequest(REQUEST, address, "\"urn:echo\"", proxyPort);
                    break;
                } catch (ConnectException notYetListening) {
                    if (i == 50) throw notYetListening;
                    Thread.sleep(100);
                }
            }
            // Polls for up to about ten seconds for the recorded call to appear.
            for (int i = 0; i < 100 && calls.getSize() == before; i++) {
                Thread.sleep(100);
            }
            // Waits a further 300 ms after the call appears, before the checks read its response.
            Thread.sleep(300);

            assertEquals(REQUEST, received[0]);
            assertEquals(before + 1, calls.getSize());
            // Index before is the first call added by this test.
            HTTPCall call = calls.getHTTPCall(before);
            assertTrue(call instanceof SOAPCall);
            assertEquals(address, call.getURL());
            assertEquals("\"urn:echo\"", ((SOAPCall) call).getSOAPRequest().getSOAPAction());
            assertEquals(REQUEST, ((SOAPCall) call).getSOAPRequest().getEnvelope());
            assertEquals(RESPONSE, ((SOAPCall) call).getSOAPResponse().getEnvelope());

            // sendSOAPRequest goes through the proxy port set above as well
            received[0] = null;
            spy.sendSOAPRequest(address, "\"urn:echo\"", REQUEST);
            assertEquals(REQUEST, received[0]);
        } finally {
            // The spy is stopped first, and then the server, even when an assertion fails.
            spy.stop();
            server.stop(0);
        }
    }
}
