package org.ixretia.wasp.handler;

import java.io.Serializable;
import java.util.List;

import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerChain;

import org.garnetor.config.Configurable;

/**
 * Handler repository is place where all active handler chains are listed.
 * There is a only one available repository created on the startup and
 * accessible from a global context.
 *
 */

public interface HandlerRepository {

  /**
   * A name of a global context property under which the
   * instance of this class is stored.
   */
  public static final String HANDLER_REPOSITORY = 
    "wasp.core.jaxrpc_handler_repository";


  /**
   * This class should not be used directly.
   */
  public static class DirectionPositionEntry implements Serializable {
    /**
     * Each field holds a position in one chain direction: out, in and fault. The constructor takes
     * them in the order out, in, fault, so swapping arguments puts a handler in the wrong place
     * with no error.
     */
    private int outChainPosition; 
    private int inChainPosition;
    private int faultChainPosition;
    
    public DirectionPositionEntry(int out, int in, int fault) {
      outChainPosition = out;
      inChainPosition = in;
      faultChainPosition = fault;
    }
   
    public int getOutChainPosition() {
      return outChainPosition;
    }

    public int getInChainPosition() {
      return inChainPosition;
    }

    public int getFaultChainPosition() {
      return faultChainPosition;
    }
   }

  /**
   * This interface should not be used directly.
   */
  public interface HandlerChainRepresentation {

     /**
      * Name from assigned to a list of handlers assigned to 
      * default Client handlers.
      */
     public final static String DEF_CLIENT_HANDLERS = "DefaultClientHandlers";

     /**
      * Name from assigned to a list of handlers assigned to 
      * default Server handlers.
      */
     public final static String DEF_SERVER_HANDLERS = "DefaultServerHandlers";

     /** should be removed ...*/
     public int getHandlersCount();
     /**
      * Returns assigned handler.
      *
      * @param index Position where handler should be returned
      * @return handler
      */
     public WaspHandlerInfo getHandler(int index);
    /**
     * Returns a handler chain consisted from all assigned hand.
     *
     * @param direction can be a predefined keywords 
     * @param processingType the processing type
     * @return handler chain
     */
    public HandlerChain getHandlerChain(int direction, int processingType);
    /**
     * Registration of a new handler in this chain with an appropriate 
     * order and direction. There is no check if handler was previously
     * registered, so it will be registered twice.
     *
     * @param handler WaspHandlerInfo handler
     * @return an order of in the chain or -1 if registration was not successful.
     */
    public int registerHandler(WaspHandlerInfo handler);
    /**
     * Registration of a new handler in this chain with an appropriate 
     * order and direction.
     *
     * @param handler WaspHandlerInfo handler
     * @param directionFlag a collection of flags or -1 for the last position
     * @return an order of in the chain or -1 if registration was not successful.
     */
    public int registerHandler(WaspHandlerInfo handler, int directionFlag);
    /**
     * Registration of a new handler in this chain with an appropriate 
     * order and direction.
     *
     * @param handler WaspHandlerInfo handler
     * @param realHandler handler instance
     * @param direction a collection of flags or -1 for the last position
     * @return an order of in the chain or -1 if registration was not successful.
     */
    public int registerHandler(WaspHandlerInfo handler, Handler realHandler, int direction);
    
    /**
     * The given handler is unassigned but not destroyed.
     * 
     * @param info the handler to unassign
     * @return success or failure.
     */
    public boolean unregisterHandler(WaspHandlerInfo info);

    /**
     * Removes handler from the chain.
     *
     * @param position position of a handler to be removed
     * @return success or failure.
     */
    public boolean removeHandler(int position);


    /**
     * Returns the handler info list of this chain.
     */
    public List getHandlerInfos();

    public void registerHandlers(List handlers);

    public void setHandlers(List handlers);

    /**
     * Only support method for backward compatibility.
     */
    public int registerHandlerBC(WaspHandlerInfo handler, int direction, boolean client);
    public void unregisterHandlerBC(String name, int direction);

    public List getHandlers();

    /**
     * Reports whether this representation is currently registered.
     */
    public boolean isRegistered();

    /**
     * Ends this chain representation.
     */
    public void destroy();

  }

  /**
   * Returns an existing handler chain of the given name.
   *
   * @param chain handler chain name
   * @return handler chain instance
   */
   HandlerChainRepresentation getHandlerChain(String chain);

  /**
   * Creates a new empty chain.
   */
   HandlerChainRepresentation newHandlerChain();

   /**
    * Registers a chain described by a configuration.
    */
   void registerHandlerChain(Configurable chain);

   void unregisterHandlerChain(Configurable chain);

   /**
    * Removes a chain by its name; the overload above removes it by its configuration.
    */
   void unregisterHandlerChain(String chain);
   
   /**
    * Copies the chain with the given name and returns the name of the copy.
    */
   public String cloneHandlerChain(String name);
}
