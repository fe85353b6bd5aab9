package com.garnetor.wasp.client;

import com.garnetor.debug.Category;
import com.garnetor.wasp.client.config.ConnectorConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Module;

/**
 * This module opens a socket connection to the local WASP server port to
 * send it management signals, e.g. a shutdown signal.
 */
public class Connector implements Module {

    /**
     * Log category
     */
    private static final Category log = Category
            .getCategory("com.garnetor.wasp.client.Connector");

    /**
     * Read timeout (in milliseconds) for the client socket.
     */
    private static int CLIENT_SOCKET_TIMEOUT = 60 * 1000;

    /**
     * shutdown server signal code
     */
    private static byte SIGNAL_SHUTDOWN = 'k';

    /**
     * client port number
     */
    private int port = -1;

    /**
     * connector config
     */
    private Configurable config;

    /**
     * {@inheritDoc}
     */
    public void load(Configurable config) {
        // A missing or unreadable port leaves -1, which makes shutdown fail.
        ConnectorConfig cc = (ConnectorConfig) config
                .narrow(ConnectorConfig.class);
        try {
            this.port = cc.getPort();
        } catch (Exception e) {
            log.warn("Config does not contain server port for connector "
                    + config.getName());
            this.port = -1;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void init() {
    }

    /**
     * {@inheritDoc}
     */
    public void destroy() {
    }

    /**
     * {@inheritDoc}
     */
    public void shutdown() throws IOException {
        // Zero or negative means no usable port was configured.
        if (port <= 0) {
            throw new IOException(
                    "Connector can't connect to the server: unknown port");
        }

        // Open socket, send the shutdown signal and close it
        Socket client = new Socket(InetAddress.getByName(null), port);
        // The timeout only limits reads on this socket; connect and write are not bounded by it.
        client.setSoTimeout(CLIENT_SOCKET_TIMEOUT);
        // Sends a single byte that the server treats as a shutdown request; the socket is not
        // closed if the write throws.
        client.getOutputStream().write(SIGNAL_SHUTDOWN);
        client.getOutputStream().flush();
        client.close();
    }
}
