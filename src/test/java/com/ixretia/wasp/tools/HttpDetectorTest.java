/*
 * Runs HttpDetector in a new JVM, using the current java executable and class path, with a URL and
 * a timeout, and checks its exit code. The expected code is 0 against a local HttpServer that
 * answers 200 and 1 against a port where nothing listens.
 */
package com.ixretia.wasp.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Runs the HttpDetector command as a user does and checks its exit code. */
public class HttpDetectorTest {

    private static int run(String url, String timeout) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // inheritIO shows the child's output in the test log; waitFor returns its exit code.
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "com.ixretia.wasp.tools.HttpDetector", url, timeout).inheritIO().start();
        return p.waitFor();
    }

    @Test
    public void exitsWithZeroWhenTheServerAnswers() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // A length of -1 sends status 200 with no body.
                ex.sendResponseHeaders(200, -1);
                ex.close();
            }
        });
        server.start();
        try {
            assertEquals(0, run("http://127.0.0.1:" + server.getAddress().getPort() + "/", "10"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void exitsWithOneWhenNothingListens() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        // The port was free a moment ago and is now closed, so the connection is expected to be
        // refused; the timeout here is 1.
        s.close();
        assertEquals(1, run("http://127.0.0.1:" + port + "/", "1"));
    }
}
