/*
 * Builds a JAX-RPC handler chain of three Recorder handlers, a, b and c, through
 * HandlerChainFactory, as the handler repository does. Each handler appends its name to the shared
 * calls list whenever it handles a request or a response. The tests check that responses run in
 * the reverse order of requests, and that a handler returning false ends the request pass.
 */
package com.ixretia.jaxrpc.rpc.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixretia.wasp.rpc.handler.SOAPMessageContextFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.HandlerChain;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;

import org.ixretia.wasp.handler.HandlerChainFactory;
import org.ixretia.wasp.handler.HandlerRepository;
import org.junit.Test;

/**
 * A handler chain built the way the handler repository builds it.
 */
public class HandlerChainImplTest {

    /**
     * Static and shared by every Recorder; chain() clears it, so each test sees only its own
     * calls.
     */
    static List calls = new ArrayList();

    /** Records its name on each call; stops the request when configured to. */
    public static class Recorder extends GenericHandler {
        private String name;
        private boolean stop;

        /**
         * The name and the stop flag come from the config map set up in chain(); for stop, only
         * the presence of the key matters.
         */
        public void init(HandlerInfo info) {
            name = (String) info.getHandlerConfig().get("name");
            stop = info.getHandlerConfig().containsKey("stop");
        }

        public QName[] getHeaders() {
            return new QName[0];
        }

        public boolean handleRequest(MessageContext context) {
            calls.add(name);
            // Returning false tells the chain to stop processing the request.
            return !stop;
        }

        public boolean handleResponse(MessageContext context) {
            calls.add(name);
            return true;
        }
    }

    /**
     * Builds handlers a, b and c in that order; the one whose name equals stopping is given the
     * stop key, and null stops none of them.
     */
    private static HandlerChain chain(String stopping) {
        List infos = new ArrayList();
        List names = new ArrayList();
        String[] handlers = {"a", "b", "c"};
        HandlerRepository.DirectionPositionEntry[] positions = new HandlerRepository.DirectionPositionEntry[3];
        for (int i = 0; i < handlers.length; i++) {
            Map config = new HashMap();
            config.put("name", handlers[i]);
            if (handlers[i].equals(stopping)) {
                config.put("stop", "");
            }
            infos.add(new HandlerInfo(Recorder.class, config, new QName[0]));
            names.add(handlers[i]);
            // Every handler gets a position entry holding its own index in all three fields.
            positions[i] = new HandlerRepository.DirectionPositionEntry(i, i, i);
        }
        // Cleared before the chain is built, so the list holds only the handler calls the test
        // makes.
        calls.clear();
        return HandlerChainFactory.newInstance(infos, names, new HashMap(), 2, positions);
    }

    @Test
    public void requestRunsInOrderAndResponseInReverse() {
        HandlerChain chain = chain(null);
        // A bare SOAP message context; the Recorders never look at it.
        MessageContext context = SOAPMessageContextFactory.newInstance();
        assertTrue(chain.handleRequest(context));
        assertTrue(chain.handleResponse(context));
        // The request pass runs a, b, c; the response pass runs c, b, a.
        assertEquals(Arrays.asList(new String[] {"a", "b", "c", "c", "b", "a"}), calls);
    }

    @Test
    public void handlerReturningFalseStopsTheChain() {
        HandlerChain chain = chain("b");
        assertFalse(chain.handleRequest(SOAPMessageContextFactory.newInstance()));
        // The pass stops at b, which returns false, so c is never called.
        assertEquals(Arrays.asList(new String[] {"a", "b"}), calls);
    }
}
