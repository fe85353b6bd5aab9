package com.ixretia.wasp.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.wasp.Context;
import org.ixretia.wasp.Wasp;

/**
 * Starts the server with the shipped configuration in a fresh install location and
 * an HTTP server on a free port, once for all tests (again when another test class has
 * stopped it or booted its own runtime in the same JVM).
 */
public final class TestServer {

    private static String url;
    private static Object configurator;

    private TestServer() {
    }

    private static void copy(String resource, File home) throws Exception {
        InputStream in = Wasp.class.getResourceAsStream("/" + resource);
        File file = new File(home, resource);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), in.readAllBytes());
        in.close();
    }

    public static synchronized String start() throws Exception {
        // Boots again when never started, when no IConfigurator is registered, or when the
        // registered one isn't the one stored here.
        if (url == null || !Context.isRegistered("org.garnetor.config.IConfigurator")
                || Context.getInstance("org.garnetor.config.IConfigurator") != configurator) {
            File home = Files.createTempDirectory("wasp-client").toFile();
            copy("conf/server.xml", home);
            copy("conf/log4j.config", home);
            url = boot(home);
            configurator = Context.getInstance("org.garnetor.config.IConfigurator");
        }
        return url;
    }

    /**
     * Replaces the runtime by one configured from the install location home, with an HTTP
     * server on a free port; returns the server's URL.
     */
    public static String boot(File home) throws Exception {
        // Both are torn down so the new init starts from nothing an earlier runtime left behind.
        Wasp.destroy();
        Context.destroy();
        // Port 0 lets the system pick a free port. The socket is closed so the server can bind
        // that port.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        Map args = new HashMap();
        args.put("wasp.location", home.getAbsolutePath());
        // Resolved under wasp.location, the same path copy writes to.
        args.put("wasp.config.location", "conf/server.xml");
        Wasp.init(args);
        String url = "http://localhost:" + port;
        // The server is started with a trailing slash. The returned URL has none, so callers
        // append "/path".
        Wasp.startServer(url + "/");
        return url;
    }

    /**
     * Posts the SOAP envelope with the SOAPAction to the URL.
     */
    public static HttpURLConnection post(String url, String envelope, String action) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        // The action is quoted, as SOAP 1.1 over HTTP expects. An empty action is sent as "".
        c.setRequestProperty("SOAPAction", "\"" + action + "\"");
        OutputStream out = c.getOutputStream();
        out.write(envelope.getBytes("UTF-8"));
        out.close();
        return c;
    }

    /**
     * The body of the response, or of the error response.
     */
    public static String read(HttpURLConnection c) throws Exception {
        // Faults arrive with error statuses on the error stream. When there is no stream, the body
        // reads as empty.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int n; in != null && (n = in.read()) != -1; ) {
            b.write(n);
        }
        return b.toString("UTF-8");
    }
}
