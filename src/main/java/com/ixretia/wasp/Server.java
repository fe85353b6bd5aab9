/*
 * Command-line entry point that boots Wasp with the given location and configuration, starts the
 * HTTP server transport and then blocks on a local shutdown socket. The port comes from the
 * Connector module's configuration; without that module main returns right after starting, leaving
 * the server running. Reading the byte 'k' from a connection ends the loop and destroys Wasp.
 */
package com.ixretia.wasp;

import com.garnetor.debug.Category;
import com.garnetor.wasp.server.config.ConnectorConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.Transport;
import org.ixretia.wasp.Wasp;

/**
 * Starts the server: <code>Server &lt;wasp.location&gt; [&lt;configuration, default conf/server.xml&gt;]</code>.
 * Boots Wasp, starts the default HTTP server transport, and runs until Connector.shutdown()
 * sends 'k' to the port of the Connector module (Ctrl-C stops it through the shutdown hook).
 */
public class Server {

    private static final int SIGNAL_SHUTDOWN = 'k';

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: Server <wasp.location> [<configuration, default conf/server.xml>]");
            System.exit(1);
        }
        Map arguments = new HashMap();
        arguments.put("wasp.location", args[0]);
        arguments.put("wasp.config.location", args.length > 1 ? args[1] : "conf/server.xml");
        Wasp.init(arguments);

        Category log = Category.getCategory(Server.class.getName());
        Transport transport = Wasp.startServer("http");
        log.info("Listening on " + transport.getAbsolutePath("/")[0].toExternalForm());

        Configurable connector = Configurator.getConfigurable("module", "Connector");
        if (connector == null) {
            log.warn("No <module name=\"Connector\"> in the configuration; stop the server with Ctrl-C");
            return;
        }
        int port = ((ConnectorConfig) connector.narrow(ConnectorConfig.class)).getPort();
        // Backlog of one, bound to the loopback address that getByName(null) gives, so only local
        // processes can send the signal.
        ServerSocket socket = new ServerSocket(port, 1, InetAddress.getByName(null));
        log.info("Waiting for the shutdown signal on port " + port);
        while (true) {
            Socket client = socket.accept();
            int signal;
            try {
                InputStream in = client.getInputStream();
                // Only the first byte of each connection is read; end of stream gives -1, and any
                // other byte or a read error is ignored.
                signal = in.read();
            } catch (IOException e) {
                signal = -1;
            } finally {
                client.close();
            }
            // Any connection not starting with 'k' is closed and the next one awaited.
            if (signal == SIGNAL_SHUTDOWN)
                break;
        }
        socket.close();
        log.info("Shutdown signal received");
        Wasp.destroy();
    }
}
