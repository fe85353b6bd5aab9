package com.garnetor.wasp.interceptor;

import com.garnetor.transport.mime.MultipartInputMessage;
import com.garnetor.transport.mime.MultipartOutputMessage;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Connection;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.TransportInterceptor;

/**
 * Interceptor that wraps input/output messages into Multipart messages.
 */
public class MultipartInterceptor implements TransportInterceptor {
  
  /**
   * No initing is required by this interceptor
   * @param c    parameters configurable
   */  
  public void load(Configurable c) {}
  
  /**
   * No destruction required
   */  
  public void destroy() {}

  /**
   * Wraps input/output messages into Multipart ones
   * @param connection    connection to be handled
   * @param chain         chain that contains this interceptor
   * @param position      position of this interceptor in the chain
   */  
  public void intercept(Connection connection, InterceptorChain chain, int position) {
      
    // A null message is left as null. Only messages that are present get wrapped, because the
    // chain hides messages for directions the interceptor is not registered for.
    if (connection.getInputMessage() != null) 
      connection.setInputMessage(new MultipartInputMessage(connection.getInputMessage()));    
      
    if (connection.getOutputMessage() != null) 
      connection.setOutputMessage(new MultipartOutputMessage(connection.getOutputMessage())); 
    
  }
}
