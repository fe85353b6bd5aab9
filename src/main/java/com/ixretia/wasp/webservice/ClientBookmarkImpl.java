package com.ixretia.wasp.webservice;

import com.ixretia.wasp.async.AsyncCallbackService;
import com.ixretia.wasp.client.XMLInvocationHelperImpl;
import com.ixretia.wasp.rpc.handler.SOAPMessageContextFactory;

import java.rmi.RemoteException;
import java.util.Map;

import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.ixretia.logging.Category;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.rpc.handler.Bookmark;
import org.ixretia.wasp.rpc.handler.ClientBookmark;
import org.ixretia.wasp.rpc.handler.soap.WaspSOAPMessageContext;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * Describes the client session state that is kept between separate parts of client-side code.
 * Allows the session to be resumed from the correct client-side handler position.
 */
public class ClientBookmarkImpl extends ClientBookmark {
    
    /**
     * Handler position at which the resumed flow re-enters the client-side chain; the out, in and
     * fault chain positions are all read from this entry.
     */
    private HandlerRepository.DirectionPositionEntry position;
    private static final Category dbg = Category.getCategory("com.ixretia.wasp.webservice.ClientBookmarkImpl");

    
    /**
     * Constructor. Sets the position of the client-side handler from which the session must be resumed.
     *
     * @param position <code>DirectionPositionEntry</code> pointing to the client-side handler.
     */
    public ClientBookmarkImpl(HandlerRepository.DirectionPositionEntry position) {
        this.position = position;
    }
    
    
    /**
     * Constructor. Sets the position of the client-side handler from which the session must be resumed, <code>ServiceClient</code> and <code>messageContextProperties</code>. The current state is determined from the <code>ServiceClient</code> and  <code>messageContextProperties</code>.
     *
     * @param serviceClient <code>ServiceClient</code> which shall be retained.
     * @param position <code>DirectionPositionEntry</code> pointing to the client-side handler
     * @param messageContextProperties <code>Map</code> of the message context properties.
     */
    public ClientBookmarkImpl (ServiceClient serviceClient, HandlerRepository.DirectionPositionEntry position, Map messageContextProperties) {
        // Only this constructor builds a current state here; the other public constructor leaves
        // the current state to the superclass.
        this.position = position;
        currentState = new CurrentStateImpl(serviceClient, messageContextProperties);
    }

    
    /**
     * Constructor. Creates an exact copy of a <code>ClientBookmarkImpl</code> session.
     *
     * @param clientBookmark <code>ClientBookmarkImpl </code> this bookmark is copied from
     */
    private ClientBookmarkImpl(ClientBookmarkImpl clientBookmark) {
        super(clientBookmark);
        this.position = clientBookmark. position;
    }

    
    /**
     * Completes the invocation flow, executing the second part of the client-side handler chain.
     *
     * @param invocationState <code>Bookmark.InvocationState </code>
     * @return <code>Bookmark.InvocationState</code> new <code>Bookmark.InvocationState</code> object that describes the invocation state
     * @exception RemoteException  is thrown if encountered in the third-party code
     */
    public synchronized Bookmark.InvocationState handleOutput(Bookmark.InvocationState invocationState) throws RemoteException {
        // When the invocation state carries no message properties, the properties captured in the
        // bookmark's current state are used instead.
        Map mctx = invocationState.getMessageProperties();
        if (mctx == null) {
            mctx = getCurrentState().getMessageContextProperties();
        }
        // The thread's own locals are swapped for the bookmark's state here and put back in the
        // finally block, so handlers run under the saved call context even on a thread other than
        // the original one.
        getCurrentState().applyToCurrentThread(invocationState.getCallContext(), mctx);
        try {
            SOAPMessageContext smctx = SOAPMessageContextFactory.newInstance();
            smctx.setMessage(invocationState.getMessage());
            ((WaspSOAPMessageContext)smctx).initProperties(mctx);
            // Sends the request through the client-side chain starting at the bookmarked position.
            // A null result means there is no response to wrap, and null is returned.
            smctx = XMLInvocationHelperImpl.sendRequest(
                smctx,
                serviceClient,
                position);
                
            if (smctx != null) {
                
                // The call context is cloned while the bookmark's state is still applied, so the
                // returned state holds a copy that later changes on this thread do not affect.
                Bookmark.InvocationState iresp = new Bookmark.InvocationState(
                    (CallContext)((CallContextImpl)Current.getCallContext()).clone(),
                    ((WaspSOAPMessageContext)smctx).getProperties(),
                    ((WaspSOAPMessageContext)smctx).getMessage());
                return iresp;
            }
            return null;
        } finally {
            // Restores the thread's previous locals even if sending throws, so the caller's
            // context never keeps the bookmark's state.
            getCurrentState().restoreCurrentThread();
        }
    }


    /**
     * Restores the invocation flow when the client-side part is executed.
     *
     * @param invocationState <code>Bookmark.InvocationState </code>
     * @return <code>Bookmark.InvocationState</code> new <code>Bookmark.InvocationState</code> object that describes the invocation state
     */
    public synchronized Bookmark.InvocationState handleInput(Bookmark.InvocationState invocationState) {
        return handleShortInput(invocationState);
    }

    
    /**
     * Short output is not a supported entry point for a client bookmark; it only logs and returns
     * null.
     */
    public Bookmark.InvocationState handleShortOutput(Bookmark.InvocationState invocationState) {
        dbg.error("This method should never be called");
        return null;
    }
    
    /**
     * Sends the acknowledgement through the async service of the retained client, so serviceClient
     * must be a ServiceClientImpl.
     */
    public synchronized void oneWayAck(String correlationId) {
        AsyncCallbackService.Frontend asyncCBS = ((ServiceClientImpl)serviceClient).getAsyncService();
        asyncCBS.oneWayAck(correlationId);
        return;
    }
    

    
    /**
     * Resumes an incomplete short invocation flow with its second part of the client-side handler chain if there is a response SOAP message to the first part of the client-side handler chain.
     * A <code>RemoteException</code> raised while handling the response is logged and <code>null</code> is returned.
     *
     * @param invocationState <code>Bookmark.InvocationState </code>
     * @return <code>Bookmark.InvocationState</code> new <code>Bookmark.InvocationState</code> object that describes the invocation state
     */
    public synchronized Bookmark.InvocationState handleShortInput(Bookmark.InvocationState invocationState) {
        // Same fallback as in handleOutput: with no properties on the invocation state, the
        // bookmark's saved properties are used.
        Map mctx = invocationState.getMessageProperties();
        if (mctx == null) {
            mctx = getCurrentState().getMessageContextProperties();
        }
        getCurrentState().applyToCurrentThread(invocationState.getCallContext(), mctx);
        try {
            SOAPMessageContext smctx = SOAPMessageContextFactory.newInstance();
            smctx.setMessage(invocationState.getMessage());
            ((WaspSOAPMessageContext)smctx).initProperties(mctx);
            try {
                // Fault responses resume in the fault chain and normal responses in the in chain.
                // The position is one before the stored entry, so a stored in-chain position of 3
                // resumes at 2.
                int pos = invocationState.isFault() ? position.getFaultChainPosition() - 1 : position.getInChainPosition() - 1;
                smctx = XMLInvocationHelperImpl.handleShortResponse(
                    smctx,
                    serviceClient,
                    pos);
                    
                if (smctx != null) {                
                    Bookmark.InvocationState iresp = new Bookmark.InvocationState(
                        (CallContext)((CallContextImpl)Current.getCallContext()).clone(),
                        ((WaspSOAPMessageContext)smctx).getProperties(),
                        ((WaspSOAPMessageContext)smctx).getMessage());
                    return iresp;
                }
            } catch (RemoteException e) {
                dbg.error(e);
            }
            return null;
        } finally {
            getCurrentState().restoreCurrentThread();
        }        
    }
    
    
    /**
     * Copies share the handler position object; the superclass copy constructor handles the
     * remaining state.
     */
    public synchronized Object clone() {
        return new ClientBookmarkImpl(this);    
    }
    

}
