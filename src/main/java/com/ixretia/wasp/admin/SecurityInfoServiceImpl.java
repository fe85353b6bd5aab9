package com.ixretia.wasp.admin;

import com.garnetor.wasp.server.config.ServiceBindingConfig;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import org.garnetor.wasp.WaspSecurity;
import org.ixretia.wasp.admin.SecurityInfoService;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceEndpoint;

/**
 * Server side of the "Security Info" admin service: answers from the accepting security providers
 * configured for the endpoint, or for the server when the endpoint configures none.
 */
public class SecurityInfoServiceImpl implements SecurityInfoService {

    public String[] getAcceptingSPForEndpoint(String endpointPath) {
        ServiceEndpoint endpoint = Registry.getServiceEndpoint(endpointPath);
        // instanceof is false for null, so an unregistered path also passes a null config. It then
        // gets the server-wide providers, as does any other endpoint type.
        ServiceBindingConfig config = endpoint instanceof ServiceEndpointImpl
                ? ((ServiceEndpointImpl) endpoint).getServiceBindingConfig() : null;
        return WaspSecurity.getAcceptingProviders(config);
    }
}
