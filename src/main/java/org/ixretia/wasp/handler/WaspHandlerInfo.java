package org.ixretia.wasp.handler;

import com.ixretia.wasp.rpc.handler.WaspHandlerInfoImpl;

import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;

import org.garnetor.config.Configurable;
import org.garnetor.xmlrpc.header.HeaderProcessor;

/**
 * A collection of handler information.
 *
 */

public abstract class WaspHandlerInfo extends HandlerInfo {
  /**
   * A direction value for this handler is invocation incoming only.
   */
  public final static int DIRECTION_IN = 0x01;
  /**
   * A direction value for this handler is invocation outgoing only.
   */
  public final static int DIRECTION_OUT = 0x02;
  /**
   * A direction value for this handler is invocation during fault processing.
   */
  public final static int DIRECTION_FAULT = 0x0C;
  /**
   * A direction value for this handler is invocation during processing.
   */
  public final static int DIRECTION_ALL = 0x0F;
  /**
   * A special value on a position call which meanse that handler should
   * be assigned to the last position
   */
  public final static int POSITION_LAST = -1;

  /**
   * Factory method.
   *
   * @param instance a handler instance
   * @return handler
   */
  public static WaspHandlerInfo create(Handler instance) {
    // Only the class is taken from the instance, so the instance itself is not kept; a null
    // instance throws NullPointerException here.
    return new WaspHandlerInfoImpl(instance.getClass());
  }

  /**
   * Factory method.
   *
   * @param handlerClass a handler class
   * @return handler
   * @exception IllegalArgumentException argument was null.
   */
  public static WaspHandlerInfo create(Class handlerClass) {
    // Passes an empty header array, so a handler created this way claims no SOAP headers.
    return new WaspHandlerInfoImpl(handlerClass, new QName[0]);
  }

  /**
   * Factory method.
   *
   * @param instance a handler instance
   * @param headers a header names which will be processed by this handler
   * @return handler
   */
  public static WaspHandlerInfo create(Handler instance, QName[] headers) {
    return new WaspHandlerInfoImpl(instance.getClass(), headers);
  }

  /**
   * Factory method.
   *
   * @param handlerClass a handler class
   * @param headers a header names which will be processed by this handler
   * @return handler
   * @exception IllegalArgumentException argument was null.
   */
  public static WaspHandlerInfo create(Class handlerClass, QName[] headers) {
    return new WaspHandlerInfoImpl(handlerClass, headers);
  }

  /**
   * Creates a handler from an intstance of HeaderProcessor.
   * @param hpInstance
   * @return new handler to be used in the chain instead of a header processor
   */
  public static WaspHandlerInfo create(HeaderProcessor hpInstance, boolean needsBody) {
    // Wraps a header processor so it can sit in a handler chain; needsBody is passed on unchanged.
    return new WaspHandlerInfoImpl(hpInstance, needsBody);
  }


  /**
   * Default constructor.
   *
   * @param handlerClass a handler class
   * @param headers quilified names of processed SOAP headers.
   */
  protected WaspHandlerInfo(Class handlerClass, QName[] headers) {
    // Every info starts with its own new empty configuration map, so settings are never shared
    // between infos.
    super(handlerClass, new HashMap(), headers);
  }

  /**
   * Gets a configuration bound to this handler.
   * @return configuration.
   */
  public abstract Configurable getConfiguration();

  /**
   * Assign a local configuration which overites configuration
   * specified elsewhere.
   * @param config local configuration
   */
  public abstract void setConfiguration(Configurable config);

  /**
   * Returns a string representation of this handler configuration.
   *
   * @return string representation.
   */
  public String toString() {
    // getDirection and getConfiguration are abstract, so this output depends on the subclass; the
    // configuration part prints "null" when none is set.
    StringBuffer sb = new StringBuffer("-=Handler info=- \n");
    sb.append(" clazz:").append(getHandlerClass().getName()).append("\n");
    sb.append(" direction:").append(getDirection()).append("\n");
    sb.append(" configurable:").append(getConfiguration()).append("\n");

    return sb.toString();
  }

  /**
   * Assigns schema information for processed SOAP header.
   *
   * @param headerName qualified name
   * @param schemaClass class describing loader header.
   */
  public abstract void setHeaderSchema(QName headerName, Class schemaClass);

  /**
   * Returns schema information for a SOAP header.
   *
   * @param headerName qualified name
   * @return schemaClass class describing header processing
   */
  public abstract Class getHeaderSchema(QName headerName);

  /**
   * Returns the direction flags of this handler.
   *
   * @return direction flags
   */
  public abstract int getDirection();
  
  /**
   * Sets the direction flags of this handler.
   * @param direction
   */
  public abstract void setDirection(int direction);
}
