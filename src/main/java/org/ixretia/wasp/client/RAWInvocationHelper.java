package org.ixretia.wasp.client;

import com.ixretia.wasp.client.RawInvocationHelperImpl;

import java.io.IOException;

import org.garnetor.transport.Connection;
import org.garnetor.transport.TransportMethod;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * Helper for EPS based clients.
 */
public class RAWInvocationHelper {
    /**
     * Creates new EPR to service endpoint.
     *
     * @param client Service client interface
     * @param uri Service URI
     * @param transportMethod Transport method
     * @return EPS connection.
     */
    public static Connection createConnection(ServiceClient client, String uri, TransportMethod transportMethod)
            throws StopProcessingException, IOException, LookupException {

        // Only forwards to RawInvocationHelperImpl with the same arguments. No argument is checked
        // here, and all three checked exceptions come from there unchanged.
        return RawInvocationHelperImpl.createConnection(client, uri, transportMethod);

    }
}
