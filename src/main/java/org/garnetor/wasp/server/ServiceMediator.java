package org.garnetor.wasp.server;

import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;

/**
 * Interface for service method interception
 * implemented by plug-in developers. Plug-ins
 * register this implementation with
 * {@link org.garnetor.wasp.server.config.ServiceEndpointConfiguration}
 * to intercept service operation invocation.
 * 
 */
public interface ServiceMediator {

    /**
     * Initialization of the mediator given the configuration.
     * 
     * @param configuration Plugin instance's parameters.
     */
    public void init(Configurable configuration);


    /**
     * Destroy method is called when service endpoint is removed
     * from server.
     * 
     * @param endpointPath Path of service endpoint.
     */
    public void destroy(String endpointPath);

    /**
     * Service mediator hook to intercept
     * WebService operation invocation.
     * 
     * <p>
     * Implementation of this method must be thread-safe,
     * since it will be called from multiple threads to 
     * allow multiple service invocations.
     * 
     * @param action Action to be completed to actually invoke
     *          WebService method.
     * @param endpoint Endpoint to which service is bound. 
     * @param method Service implementation method that is going to be invoked.
     * @param operationName Name of the service operation that is going to be invoked.
     * @param args Arguments of the intercepted invocation.
     * @throws Exception  If exception occurs when used interface method is called. 
     */
    public void invoke(
        PrivilegedExceptionAction action,
        String endpoint,
        Method method,
        QName operationName,
        Iterator args)
        throws Exception;
}
