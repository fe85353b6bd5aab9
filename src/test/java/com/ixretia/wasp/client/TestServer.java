package com.ixretia.wasp.client;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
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
        if (url == null || !Context.isRegistered("org.garnetor.config.IConfigurator")
                || Context.getInstance("org.garnetor.config.IConfigurator") != configurator) {
            Wasp.destroy();
            Context.destroy();
            File home = Files.createTempDirectory("wasp-client").toFile();
            copy("conf/server.xml", home);
            copy("conf/log4j.config", home);
            ServerSocket socket = new ServerSocket(0);
            int port = socket.getLocalPort();
            socket.close();
            Map args = new HashMap();
            args.put("wasp.location", home.getAbsolutePath());
            args.put("wasp.config.location", "conf/server.xml");
            Wasp.init(args);
            url = "http://localhost:" + port;
            Wasp.startServer(url + "/");
            configurator = Context.getInstance("org.garnetor.config.IConfigurator");
        }
        return url;
    }
}
