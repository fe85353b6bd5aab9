/*
 * Resumes server-side message processing from a saved position in a handler chain, for the
 * endpoint path captured when the bookmark is built. Each handle method first loads the call
 * context and message properties onto the thread through the current state. It then wraps the
 * message in a fresh SOAP message context and calls registry.dispatch with the stored path and
 * position. Input handling returns a new InvocationState built from the dispatch result, while
 * output handling returns one only for a short output and always restores the thread afterward.
 */
package com.ixretia.wasp.webservice;

import com.ixretia.wasp.ServiceManagerImpl;
import com.ixretia.wasp.rpc.handler.SOAPMessageContextFactory;

import java.rmi.RemoteException;
import java.util.Map;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPException;

import org.garnetor.wasp.Context;
import org.ixretia.logging.Category;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.rpc.handler.Bookmark;
import org.ixretia.wasp.rpc.handler.ServerBookmark;
import org.ixretia.wasp.rpc.handler.soap.WaspSOAPMessageContext;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;

/**
 * ServerBookmark
 *
 */
public class ServerBookmarkImpl extends ServerBookmark {

    /**
     * Handler-chain position at which dispatch resumes; clones reuse this same reference.
     */
    private HandlerRepository.DirectionPositionEntry position;

    private String path;

    private static final ServiceManagerImpl registry = (ServiceManagerImpl) Context.getInstance("org.ixretia.wasp.webservice.IRegistry");

    private final static Category dbg = Category.getCategory("com.ixretia.wasp.webservice.ServerBookmarkImpl");

    public ServerBookmarkImpl(HandlerRepository.DirectionPositionEntry position) {
        super();
        this.position = position;
        // Reads the path from the endpoint context current on this thread, so construction needs
        // such a context; the path stays fixed for this bookmark's lifetime.
        this.path = Current.getServiceEndpointContext().getServiceEndpoint().getPath();
    }

    /**
     * Copy-ctor.
     */
    private ServerBookmarkImpl(ServerBookmarkImpl serverBookmark) {
        super(serverBookmark);
        this.position = serverBookmark.position;
        this.path = serverBookmark.path;
    }

    public synchronized InvocationState handleInput(InvocationState state) {
        Map props = state.getMessageProperties();
        // Falls back to the properties saved in the bookmark's current state when the incoming
        // state carries none.
        if (props == null) {
            props = getCurrentState().getMessageContextProperties();
        }
        getCurrentState().applyToCurrentThread(state.getCallContext(), props);
        SOAPMessageContext msgContext = SOAPMessageContextFactory.newInstance();
        msgContext.setMessage(state.getMessage());
        ((WaspSOAPMessageContext)msgContext).initProperties(props);

        boolean isReturn = false;

        // Dispatches from the saved position; a null result is passed on as a null return.
        WaspSOAPMessageContext retval = (WaspSOAPMessageContext)registry.dispatch(msgContext, path, position, true, isReturn, state.isFault());
        if (retval != null) { 
            boolean isFault = false;
            try {
                // The fault flag is read from the message left in msgContext after dispatch; a
                // SOAPException is logged, and the state is then reported as not a fault.
                isFault = ((WaspInternalSOAPMessage)msgContext.getMessage()).hasFault();
            }
            catch(SOAPException e) {
                dbg.error("Unexpected exception", e);
            }
            // Builds the result from a clone of the thread's current call context plus the
            // dispatch result's properties and message.
            return new InvocationState((CallContext)((CallContextImpl)Current.getCallContext()).clone(), retval.getProperties(), retval.getMessage(), isFault);
        } else {
            return null;
        }
    }
    
    public synchronized InvocationState handleOutput(InvocationState state) throws RemoteException {
        return handleOutputInternal(state, false);
    }

    public synchronized InvocationState handleShortOutput(InvocationState state) {
        return handleOutputInternal(state, true);
    }

    /**
     * Shared by both output paths; isOneWayAck is true only for handleShortOutput, is passed to
     * dispatch, and decides whether a state is returned.
     */
    private final synchronized InvocationState handleOutputInternal(InvocationState state, boolean isOneWayAck) {
        Map props = state.getMessageProperties();
        if (props == null) {
            props = getCurrentState().getMessageContextProperties();
        }
        getCurrentState().applyToCurrentThread(state.getCallContext(), props);
        try {            
            SOAPMessageContext msgContext = SOAPMessageContextFactory.newInstance();
            msgContext.setMessage(state.getMessage());
            ((WaspSOAPMessageContext)msgContext).initProperties(props);

            boolean isReturn = false;

            WaspSOAPMessageContext retval = (WaspSOAPMessageContext)registry.dispatch(msgContext, path, position, isReturn, isOneWayAck, state.isFault());
            if (isOneWayAck && retval != null) {
                return new InvocationState((CallContext)((CallContextImpl)Current.getCallContext()).clone(), retval.getProperties(), retval.getMessage());
            } else {
                // only a short output with a response yields a state
                return null;
            }
        } finally {
            // Runs even when dispatch throws, so the thread state set by applyToCurrentThread is
            // undone on every output path.
            getCurrentState().restoreCurrentThread();
        }
    }

    /**
     * Logs an error and returns null without dispatching.
     */
    public InvocationState handleShortInput(InvocationState state) {
        dbg.error("This methos should be never called: handleShortInput()");
        return null;
    }

    public void oneWayAck(String faultCorrelationID) {
        dbg.error("This methos should be never called: oneWayAck()");
    }

    /**
     * Copies through the private constructor, so the clone keeps the same position and path.
     */
    public synchronized Object clone() {
        return new ServerBookmarkImpl(this);
    }
}
