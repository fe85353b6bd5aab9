package org.ixretia.wasp.webservice;

import javax.xml.rpc.handler.Handler;

/**
 * The JAX-RPC handlers of a <ref object="Processing"/>, in the order they are invoked.
 */
public interface Handlers {

   /**
    * Appends the handler; returns its position.
    */
   public int insert(Handler handler);
}
