/*
 * Builds a JAX-RPC HandlerChain by loading a fixed implementation class by name and calling its
 * constructor reflectively, rethrowing checked reflection failures as a runtime exception.
 */
package org.ixretia.wasp.handler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.handler.HandlerChain;

import org.garnetor.util.RuntimeWrappedException;

/**
 * Factory for creating HandlerChain instances.
 *
 */
public abstract class HandlerChainFactory {

  public static HandlerChain newInstance(List handlerInfos, List currentToRealMap, Map instancePool, int processingType, HandlerRepository.DirectionPositionEntry[] handlerPositions) {
    try {
      Class handlerChainClass =
        Class.forName("com.ixretia.jaxrpc.rpc.handler.HandlerChainImpl");
      // Takes the first public constructor; the argument array below must match its five
      // parameters in order.
      Constructor constructor =
        handlerChainClass.getConstructors()[0];

      // processingType is boxed because reflective calls take objects only.
      return (HandlerChain) constructor.newInstance(new Object[] {handlerInfos, currentToRealMap, instancePool, new Integer(processingType), handlerPositions});
    }
    catch (InvocationTargetException e) {
      // Wraps an exception thrown by the constructor itself.
      throw new RuntimeWrappedException(e);
    }
    catch (InstantiationException e) {
      throw new RuntimeWrappedException(e);
    }
    catch (IllegalAccessException e) {
      throw new RuntimeWrappedException(e);
    }
    catch (ClassNotFoundException e) {
      throw new RuntimeWrappedException(e);
    }
  }

}
