package com.ixretia.wasp.webservice;

import com.ixretia.wasp.rpc.handler.HandlerChainRepresentationImpl;

import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.Handler;

import org.garnetor.wasp.Context;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.handler.WaspHandlerInfo;
import org.ixretia.wasp.webservice.Handlers;

/**
 * Represents handler instances. Serves for grouping handler instances together and provides access to the
 * handler repository in which the current set of handlers can be registered.
 */
public class HandlersImpl implements Handlers, FinalizationSupport.Finalizable {
    
    /**
     * Shared repository from the Context; the handler chain may be swapped for a repository-owned
     * one.
     */
    private HandlerRepository handlerRepo;
    private HandlerRepository.HandlerChainRepresentation handlerChain;
    private String processingID = null;
    
    /**
     * Creates the handler chain with the handler repository from the <code>Context</code>.
     */
    public HandlersImpl() {
        // Every instance starts with a fresh, unregistered chain from the repository.
        handlerRepo = (HandlerRepository)Context.getInstance("wasp.core.jaxrpc_handler_repository");
        handlerChain = handlerRepo.newHandlerChain();
    }
    
    /**
     * Inserts a handler into the end of the list of handlers for this context.
     *
     * @param handlerInfo <code>HandlerInfo</code> that contains information about the handler.
     * @return the index of the inserted <code>Handler</code>
     */
    public int insert(WaspHandlerInfo handlerInfo) {
        // Position -1 stands for appending at the end of the chain.
        return insert(handlerInfo, -1);
    }
    
    
    /**
     * Inserts a JAX-RPC  <code>Handler</code> into the end of the list of handlers.
     *
     * @param handler <code>Handler</code> to be inserted
     * @return the index of the inserted <code>Handler</code>
     */
    public int insert(Handler handler) {
        return insert(handler, new QName[0]);
    }
    
    
    /**
     * Inserts a handler at the specified position in the list of handlers for this context.
     *
     * @param handlerInfo <code>HandlerInfo</code> that contains information about the <code>Handler</code> to be inserted
     * @param position the position at which the <code>Handler</code> is to be inserted
     * @return the index of the inserted <code>Handler</code>
     */
    public int insert(WaspHandlerInfo handlerInfo, int position) {
        return handlerChain.registerHandler(handlerInfo, position);
    }
    
    /**
     * Inserts a JAX-RPC <code>Handler</code> at the specified position in the list of handlers for this context.
     *
     * @param handler <code>Handler</code> to be inserted
     * @param position the position at which the <code>Handler</code> is to be inserted
     * @return the index of the inserted <code>Handler</code>
     */
    public int insert(Handler handler, int position) {
        return insert(handler, new QName[0], position);
    }
    
    
    /**
     * Inserts a JAX-RPC <code>Handler</code> into the end of the list of handlers.
     *
     * @param handler <code>Handler</code> to be appended to the list of handlers
     * @param understands array of <code>QNames</code> that specifies headers that the <code>Handler</code> understands
     * @return the index of the inserted <code>Handler</code>
     */
    public int insert(Handler handler, QName[] understands) {
        return insert(handler, understands, -1);
    }
    
    
    /**
     * Inserts a handler at the specified position in the list of handlers for this context.
     *
     * @param handler <code>Handler</code> to be inserted into the list of handlers
     * @param understands array of <code>QNames</code> that specifies headers that the <code>Handler</code> understands
     * @param position the position at which the <code>Handler</code> is to be inserted
     */
    public int insert(Handler handler, QName[] understands, int position) throws IndexOutOfBoundsException {
        // The handler info is built from the handler and its understood headers, and then
        // registered together with the handler instance.
        WaspHandlerInfo handlerInfo = WaspHandlerInfo.create(handler, understands);
        return handlerChain.registerHandler(handlerInfo, handler, position);
    }
    
    /**
     * Removes the specified <code>WaspHandlerInfo</code> object.
     *
     * @param handlerInfo <code>HandlerInfo</code> that contains information about the <code>Handler</code> to be removed
     */
    public boolean remove(WaspHandlerInfo handlerInfo) {
         return handlerChain.unregisterHandler(handlerInfo);
    }
    
    
    /**
     * Removes the <code>Handler</code> at the specified position.
     *
     * @param position <code>int</code> value that specifies the index of the <code>Handler</code> to be removed
     */
    public boolean remove(int position) {
         return handlerChain.removeHandler(position);
    }
    
    
    /**
     * Obtains the number of <code>Handler</code> objects in the list of <code>Handler</code> objects for this context.
     *
     * @return <code>int</code> value of the number of <code>Handler</code> objects in the list of <code>Handler</code> objects for this context
     */
    public int size() {
        return handlerChain.getHandlersCount();
    }
    
    
    /**
     * Obtains the <code>Handler</code> at a specified position in the list of <code>Handler</code> objects for this <code>Context</code>.
     *
     * @param position <code>int</code> value that specifies the index of the <code>Handler</code>
     * @return the <code>Handler</code> at the specified position in the list of <code>Handler</code> objects for this context
     */
    public WaspHandlerInfo get(int position) {
        return handlerChain.getHandler(position);
    }
    
    
    /**
     * Moves the handlers added so far into the repository's chain for this processing ID, then
     * works on that chain. Call it once, after adding the local handlers, or later additions go to
     * the shared chain.
     */
    public void setProcessingID(String newProcessingID) {
        processingID = newProcessingID;
        HandlerRepository.HandlerChainRepresentation origChain = handlerRepo.getHandlerChain(newProcessingID);
        origChain.registerHandlers(handlerChain.getHandlers());
        handlerChain = origChain;
    }    
    
    /**
     * The clone gets a copied chain but not the processing ID, so finalizing the clone unregisters
     * no chain.
     */
    public synchronized Object clone() {
        HandlersImpl handlers = new HandlersImpl();
        handlers.handlerChain = (HandlerChainRepresentationImpl)((HandlerChainRepresentationImpl)handlerChain).clone();
        return handlers;
    }
    
    
    public List getHandlerChain() {
        return handlerChain.getHandlers();
    }
    
    
    public void setHandlerChain(List handlerInfos) {
        handlerChain.setHandlers(handlerInfos);
    }
    
    
    /**
     * Called through FinalizationSupport once the owner is collected, and unregisters the chain
     * bound by setProcessingID.
     */
    public void onFinalize() {
        handlerRepo.unregisterHandlerChain(processingID);
    }
}
