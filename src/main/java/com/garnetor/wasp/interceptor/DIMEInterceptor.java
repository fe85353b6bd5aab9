package com.garnetor.wasp.interceptor;

import com.garnetor.transport.dime.DIMEInputMessage;
import com.garnetor.transport.dime.DIMEOutputMessage;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Connection;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.TransportInterceptor;

/**
 * Transport interceptor - transform input/output message into DIMEInput/
 * OutputMessage.
 *
 * @see com.garnetor.transport.dime.DIMEInputMessage
 */

public class DIMEInterceptor implements TransportInterceptor {

   /**
    * Load configuration. Not used.
    *
    *@param object configuration object
    */
   public void load(Configurable object) {}

   /**
    * Destroy interceptor. Not used.
    */
   public void destroy() {}

   /**
    * Each message present is replaced by a DIME wrapper around it; a side that is null is left
    * null rather than wrapped. The chain is never advanced or altered here.
    */
   public void intercept(Connection connection, InterceptorChain stack, int status) {
       if(connection.getInputMessage() != null)
           connection.setInputMessage(new DIMEInputMessage(connection.getInputMessage()));
       if(connection.getOutputMessage() != null)
           connection.setOutputMessage(new DIMEOutputMessage(connection.getOutputMessage()));
   }
}
