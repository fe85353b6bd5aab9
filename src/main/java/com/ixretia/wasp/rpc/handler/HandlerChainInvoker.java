package com.ixretia.wasp.rpc.handler;

import javax.xml.rpc.handler.HandlerChain;
import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.garnetor.wasp.Context;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.webservice.Current;

/**
 * HandlerChainInvoker is singleton, that is factory for HandlerChain invokers. It
 * knows how to work with various directions of handler chain and it knows type
 * of processing (client, server?). It has two methods for invoking each of
 * three directions (input, output, output fault). Is returns state which define
 * that result of invoking and potentialy some occured exception in execution of
 * handlerChain To solve two processing side problems( client, server) is used
 * two singletons for each side.
 * 
 */
public abstract class HandlerChainInvoker {

    /** Repository containing configuration */
    protected HandlerRepository handlerRep;
    // two instances for each processing type
    private static HandlerChainInvoker serverInstance;
    /**
     * Created eagerly in the static initializer; because both constructors look up the handler
     * repository, that repository must be registered in Context before this class loads.
     */
    private static HandlerChainInvoker clientInstance;

    /**
     * State represent state of processiong by handler chain
     */
    public static class State {

        /** State status code. For route processing */
        public final static int STATUS_OK = 1;
        /** State status code. For stop processing */
        public final static int STATUS_STOP = 2;
        /** State status code. For throwing fault processing */
        public final static int STATUS_FAULT = 3;
        /** status code of actual state */
        public int statusCode;
        /** occured exception, if there is fault processing */
        public Exception thrownException;

        /** builds state for non fault processing */
        public State(boolean processingResult) {
            // A false result from the chain means a handler asked to stop, not that an error
            // occurred.
            statusCode = processingResult ? STATUS_OK : STATUS_STOP;
        }

        /** builds state for exception throwing processing */
        public State(Exception exception) {
            // thrownException is set only in FAULT states; for OK and STOP it stays null.
            statusCode = STATUS_FAULT;
            thrownException = exception;
        }
    }
    /** creates singleton instances */
    static {
        // Construction order does not matter; each instance fetches the handler repository
        // independently.
        serverInstance = new ServerHandlerChainInvoker();
        clientInstance = new ClientHandlerChainInvoker();
    }

    /**
     * Creates basic state, sets handlerRep
     */
    protected HandlerChainInvoker() {
        // getHandlerChain fetches it again: a runtime booted anew registers a new repository.
        handlerRep = (HandlerRepository) Context.getInstance("wasp.core.jaxrpc_handler_repository");
    }

    /**
     * Returns singleton server handler chain invoker
     * 
     */
    public static HandlerChainInvoker getServerChainInvoker() {
        return serverInstance;
    }

    /**
     * Returns singleton client handler chain invoker
     * 
     */
    public static HandlerChainInvoker getClientChainInvoker() {
        return clientInstance;
    }

    /**
     * Returns current singleton handler chain invoker for actual processing
     * type (1 = client)
     */
    public static HandlerChainInvoker getInstance() {
        // Chosen per call from the current thread's processing type; any value other than 1
        // selects the server invoker.
        if (Current.getProcessingType() == 1) {
            return getClientChainInvoker();
        } else {
            return getServerChainInvoker();
        }
    }

    /**
     * Methods for input processing processing
     * 
     * @param msgContext
     *            MessageContext that will be given to all handlers in chain
     * @param processingID
     *            ID of processing that should define configuration of chain
     * @return return state of processing, OK/STOP for processing and FAULT for
     *         occured exception
     */
    public abstract State processInput(SOAPMessageContext msgContext, String processingID);

    /**
     * Methods for output processing
     * 
     * @param msgContext
     *            MessageContext that will be given to all handlers in chain
     * @param processingID
     *            ID of processing that should define configuration of chain
     * @return return state of processing, OK/STOP for processing and FAULT for
     *         occured exception
     */
    public abstract State processOutput(SOAPMessageContext msgContext, String processingID);

    /**
     * Methods for output fault processing
     * 
     * @param msgContext
     *            MessageContext that will be given to all handlers in chain
     * @param processingID
     *            ID of processing that should define configuration of chain
     * @return return state of processing, OK/STOP for processing and FAULT for
     *         occured exception
     */
    public abstract State processFault(SOAPMessageContext msgContext, String processingID);

    /** Methods for output fault processing */
    public abstract State processFault(SOAPMessageContext msgContext, String processingID,
    /** position in chain from which starts processing */
    int fromPosition,
    /** position in chain in which ends processing ? */
    int toPosition);

    /** Methods for input processing */
    public abstract State processInput(SOAPMessageContext msgContext, String processingID,
    /** position in chain from which starts processing */
    int fromPosition,
    /** position in chain in which ends processing */
    int toPosition);

    /**
     * Methods for output processing
     * 
     * @param msgContext
     *            MessageContext that will be given to all handlers in chain
     * @param processingID
     *            ID of processing that should define configuration of chain
     * @return return state of processing, OK/STOP for processing and FAULT for
     *         occured exception
     */
    public abstract State processOutput(SOAPMessageContext msgContext, String processingID,
    /** position in chain from which starts processing */
    int fromPostion,
    /** position in chain in which ends processing */
    int toPostion);

    /**
     * Returns handler chain that is defined by given direction, holder and side
     * along with configuration in handlerRep. For full description please see
     * HandlerRepository and HandlerRepositoryImpl documentation.
     */
    protected HandlerChain getHandlerChain(int direction, String processingID) {
        // ask handler repository for proper configuration
        handlerRep = (HandlerRepository) Context.getInstance("wasp.core.jaxrpc_handler_repository");
        HandlerRepository.HandlerChainRepresentation handlerChain = handlerRep.getHandlerChain(processingID);

        // and take handler chain with defined parameters with help of
        // HandlerChainRepresentation
        HandlerChain seachedHandlerChain = handlerChain.getHandlerChain(direction, getProcessingSide());

        // The chain depends on processing ID, direction and this invoker's side, so client and
        // server get different chains for the same ID.
        return seachedHandlerChain;
    }

    /**
     * Returns type of processing side this is implemented in client or server
     * invoker
     */
    protected abstract int getProcessingSide();
}
