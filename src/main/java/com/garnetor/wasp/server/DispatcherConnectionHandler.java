/*
 * Passes POST, GET, PUT and DELETE connections alike to one Dispatcher. The handler draws no
 * distinction by HTTP method and does nothing else with the connection.
 */
package com.garnetor.wasp.server;

import org.garnetor.transport.server.ConnectionHandler;
import org.garnetor.transport.server.ServerConnection;

/**
 * Hands every request a server transport receives to the dispatcher.
 */
public class DispatcherConnectionHandler implements ConnectionHandler {

    /**
     * Set only by the constructor and never checked for null, so a null dispatcher fails with a
     * NullPointerException on the first request.
     */
    private Dispatcher dispatcher;

    public DispatcherConnectionHandler(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void handlePost(ServerConnection connection) {
        dispatcher.dispatch(connection);
    }

    public void handleGet(ServerConnection connection) {
        dispatcher.dispatch(connection);
    }

    public void handlePut(ServerConnection connection) {
        dispatcher.dispatch(connection);
    }

    public void handleDelete(ServerConnection connection) {
        dispatcher.dispatch(connection);
    }
}
