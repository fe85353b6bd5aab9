package org.ixretia.wasp.webservice;

import com.ixretia.wasp.webservice.ServiceInstanceImpl;

import java.io.IOException;
import java.io.InputStream;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.server.InvalidStateTransitionException;

/**
 * Represents an instance of a web service implementation.
 *
 * @see ServiceEndpoint#getServiceInstance
 */
public abstract class ServiceInstance {

   /**
    * Values for get/setInstantiationMethod: one shared implementation object, or a separate one
    * per client session.
    */
   public static final int INSTANTIATION_METHOD_SHARED = 0;
   public static final int INSTANTIATION_METHOD_PER_CLIENT = 1;

   protected ServiceInstance() { }

   // creation
   public static ServiceInstance create(Object implementationObject) {
      // Every factory returns a ServiceInstanceImpl; the String form takes a class name, so
      // getImplementationObject can fail with ClassNotFoundException when it resolves it.
      return new ServiceInstanceImpl(implementationObject);
   }
   public static ServiceInstance create(Class implementationClass) {
      return new ServiceInstanceImpl(implementationClass);
   }
   public static ServiceInstance create(String implementationClass) {
      return new ServiceInstanceImpl(implementationClass);
   }

   // configuration
   public abstract Configurable getConfigurable();
   public abstract void setConfigurable(Configurable configurable);

   public abstract ServiceInstanceContext getContext();


   // ServiceInstance
   /**
    * Returns the implementation object or creates an instance from
    * the class name.
    *
    * @return the implementation object
    */
   public abstract Object getImplementationObject() throws ClassNotFoundException, InstantiationException, IllegalAccessException;

   /**
    * If the implementation object does not exist, provides the
    * implementation class.
    *
    * @return the implementation class
    */
   public abstract Class getImplementationClass() throws ClassNotFoundException;

   /**
    * Returns the name of the implementation class or <code>null</code> if the
    * implementation class isn't set.
    *
    * @return the name of the implementation class.
    */
   public abstract String getImplementationClassName();

   /**
    * Return the instantiation method.Possible values are:
    * <pre>INSTANTIATION_METHOD_SHARED</pre>
    * Causes one instance of the implementation object to process requests
    * from all clients.Only one instance of the supplier class needs to exist if
    * this property is set to <code>true</code>.
    * <pre>INSTANTIATION_METHOD_PER_CLIENT</pre>
    * Maintains a separate instance of the implementation object for each
    * new client session.This instance can be ended by ending the client
    * session.A new instance has
    * access to the previous one's state information.
    *
    * @return the instantiation method.
    */
   public abstract int getInstantiationMethod();
   /**
    * Throws IllegalStateException when the instance is in a state where the method can no longer
    * change.
    */
   public abstract void setInstantiationMethod(int instantiationMethod) throws IllegalStateException;

   /**
    * Gets the time (in milliseconds) the instance of the implementation
    * object can stay alive before being removed.
    *
    * @return Time to live (in milliseconds).
    */
   public abstract long getTTL();
   /**
    * The value is in milliseconds, matching getTTL.
    */
   public abstract void setTTL(long ttl);


   /**
    * Limits count of allowed instances
    */
   public abstract int getMaxInstances();
   /**
    * Caps how many implementation objects this instance may hold at once.
    */
   public abstract void setMaxInstances(int maxInstances);


   /**
    * Gets the state of service instance.
    * @return the state of service instance
    */
   public abstract int getState();

   /**
    * Disables this service instance.
    *
    * @throws IllegalStateException if is instance is already disabled
    * @throws InvalidStateTransitionException if following disabling
    * service instance can not occur
    */
   public abstract void disable() throws IllegalStateException, InvalidStateTransitionException;

   /**
    * Enables this service instance.
    *
    * @throws IllegalStateException if is instance is already enabled
    * @throws InvalidStateTransitionException if following enabling service
    * instance can not occur
    */
   public abstract void enable() throws IllegalStateException, InvalidStateTransitionException;

   /**
    * Kills this service instance immediately. Moves this service
    * instance into a DESTROYING state or destroying it if the state
    * is INITIALIZING.
    *
    * @throws IllegalStateException if is instance is already in
    * DESTROYING state
    * @throws InvalidStateTransitionException if following killing
    * service instance can not occur
    */
   public abstract void kill() throws IllegalStateException, InvalidStateTransitionException;

   /**
    * Blocks the current thread and waits for the state of the service instance
    * will reach the provided part of substate or the full state.
    *
    * @param substate A substate or a full state, for which is waiting
    * @throws InterruptedException Thrown when this thread is interrupted
    */
   public abstract void waitForState(int substate) throws InterruptedException;

   /**
    * Blocks the current thread and waits for the state of the service instance
    * will reach the provided part of substate or the full state, until the
    * timout passes.
    *
    * @param substate A substate or a full state, for which is waiting
    * @param timeout Maximum amount of time to wait (in milliseconds). Use 0 to wait indefinitely.
    * @return <code>true</code> if the service instance has actually reached the substate or the full state
    * @throws InterruptedException Thrown when this thread is interrupted
    */
   public abstract boolean waitForState(int substate, long timeout) throws InterruptedException;

   /**
    * This method is provided to give access to any resources associated with a web service.
    * All web services are packaged in an URL (http://kernel/app/hello.jar), and any accessible resource such as
    * XML descriptors or data files would have a path basepath(http://kernel/app/hello.jar!/) associated with them.
    * @param path can be absolute or relative.If the path begins with <code>/</code> then basepath is prepended
    * (so that it becomes absolute) to it.Otherwise, it is assumed that path is relative to the basepath.
    * @return an absolute URL to the resource
    */
   public abstract String getResource(String path);

   /**
    * This method is provided to give access to any resources associated with a web service.
    * All web services are packaged in an URL (http://kernel/app/hello.jar), and any accessible resource such as
    * XML descriptors or data files would have a path basepath(http://kernel/app/hello.jar!/) associated with them.
    * @param path can be absolute or relative.If the path begins with <code>/</code> then basepath is prepended
    * (so that it becomes absolute) to it.Otherwise, it is assumed that path is relative to the basepath.
    * @return an input stream reading the resource
    */
   public abstract InputStream getResourceAsStream(String path) throws IOException;

   /** Logs message (prefixed with bean name) */
   public abstract void log(String message);

   /** Logs throwable (prefixed by message and bean name) */
   public abstract void log(String message, Throwable throwable);

   /** Sets the implementation class */
   public abstract void setImplementationClass(Class implementationClass) throws IllegalStateException;

   /** Sets the implementation object */
   public abstract void setImplementationObject(Object implementationObject) throws IllegalStateException;

   public abstract Attributes getAttributes();
}
