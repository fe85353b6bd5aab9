/*
 * Opens a transport connection for a service client and passes it through the client's transport
 * interceptors. createConnection builds an endpoint from the URL and reads the context map of the
 * current call. It puts the client's transport credentials into that map, opens the connection
 * with the map, applies an optional timeout from it, and stores the connection in it under
 * "wasp.transport.connection". intercept then runs the interceptor chain registered under the
 * client's interceptor ID, if there is one. The interceptor repository class is loaded on first
 * use and cached in a static field for later calls.
 */
package com.ixretia.wasp.client;

import com.garnetor.wasp.interceptor.InterceptorRepositoryImpl;
import com.ixretia.wasp.webservice.ServiceClientImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import org.garnetor.transport.Connection;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspSecurity;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.garnetor.wasp.interceptor.TransportInterceptorChain;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.ServiceClient;

public class RawInvocationHelperImpl {
    /**
     * Key added to the call context with a null value while the interceptor chain runs, so only
     * its presence carries meaning.
     */
    public final static String DONT_WAIT_FOR_REQUEST =
            "org.ixretia.wasp.client.RAWInvocationHelper.DontWaitForRequest";

    public static Connection createConnection(ServiceClient serviceClient,
                                                  String serviceURL,
                                                  TransportMethod method)
            throws StopProcessingException, IOException, LookupException
    {
        Connection connection;

        // MalformedURLException is a subclass of IOException, but this catch rethrows it wrapped
        // in the unchecked RuntimeWrappedException, so callers never receive it through the
        // declared IOException.
        try {
            Endpoint endPoint = new Endpoint(serviceURL);
            Map callContext = Current.getCallContext().getContextData();

            // HttpBasic credentials of the client go to the transport as its Basic user and password
            WaspSecurity.setTransportCredentials(serviceClient, callContext);
            // Runs after the credentials step, so the map handed to the new connection already
            // holds the client's credentials.
            connection = endPoint.newConnection(method, callContext);

            // The cast throws ClassCastException if the entry is present but not an Integer.
            Integer timeout =
                    (Integer) callContext.get("wasp.transport.connection.timeout");

            // An absent entry or a negative value leaves the connection's own timeout in place;
            // for example -1 is ignored while 0 is applied.
            if (timeout != null && timeout.intValue() >= 0) { // timeout set explicitly and valid
                ((ClientConnection) connection).setTimeout(timeout);
            }

            // put connection to context
            callContext.put("wasp.transport.connection", connection);
        } catch (MalformedURLException ex) {
            throw new RuntimeWrappedException(ex);
        }

        // intercept connection
        return intercept(connection, serviceClient);
    }

    /**
     * Returns the same connection it was given. With no interceptor ID, or no chain registered
     * under that ID, the connection is returned untouched. The cast throws ClassCastException for
     * ServiceClient implementations other than ServiceClientImpl.
     */
    private static Connection intercept(Connection connection,
                                            ServiceClient serviceClient)
            throws StopProcessingException, IOException
    {
        // get current service ID's interceptors
        String chainId = ((ServiceClientImpl) serviceClient).getInterceptorsID();

        if (chainId != null) { // there are interceptors
            // The repository is looked up in Context under the InterceptorRepository class, and
            // the result is cast to InterceptorRepositoryImpl; the class object is resolved once
            // and then reused from the cache.
            InterceptorRepositoryImpl iRepo =
                    (InterceptorRepositoryImpl) org.garnetor.wasp.Context.getInstance(
                            (interceptorRepositoryClass == null ? (interceptorRepositoryClass =
                                    RawInvocationHelperImpl.classForName(
                                            "com.garnetor.wasp.interceptor.InterceptorRepository")
                            ) :
                                    interceptorRepositoryClass));

            TransportInterceptorChain chain =
                    (TransportInterceptorChain) iRepo.getChain(chainId);

            if (chain != null) {
                // The DONT_WAIT_FOR_REQUEST key is set right before the chain runs and removed
                // right after it, so interceptors can see it only during this call.
                Map callContextData = Current.getCallContext().getContextData();
                // put DONT_WAIT_FOR_REQUEST to context
                callContextData.put(DONT_WAIT_FOR_REQUEST, null);

                chain.intercept(connection); // intercept connection

                // remove DONT_WAIT_FOR_REQUEST again
                callContextData.remove(DONT_WAIT_FOR_REQUEST);
            }
        }

        return connection;
    }

    /**
     * Lazily filled cache of the interceptor repository class; it stays null until the first
     * client with an interceptor ID is intercepted.
     */
    private static Class interceptorRepositoryClass;

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, keeping only the message, so a
     * missing class surfaces as an Error instead of a checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
