/*
 * Supplies the transport interceptor chain ID for a service endpoint and tells which interceptor
 * names belong to the default server transport chain. The default set is read from the
 * repository's serverTransportInterceptors chain on the first construction and is then shared by
 * every instance; isDefault checks names against it.
 */
package com.ixretia.wasp.webservice;

import com.garnetor.debug.Category;

import java.util.HashSet;
import java.util.Set;

import org.garnetor.wasp.interceptor.InterceptorChain;

/**
 * Impementation of {@link Interceptors} for the service endopint.
 *
 *
 *
 */
public class ServiceEndpointInterceptorsImpl extends InterceptorsImpl implements Cloneable {

    private static final Category log = Category.getCategory("com.ixretia.wasp.webservice.ServiceEndpointInterceptorsImpl");

    private static Set DEFAULT_INTERCEPTORS = null;

    public ServiceEndpointInterceptorsImpl() {
        if (DEFAULT_INTERCEPTORS == null) {
            DEFAULT_INTERCEPTORS = fillDefaultInterceptors();
        }
    }

    public String getInterceptorsID( boolean create ) {
        if ( ! isRegistered() ) {
            throw new IllegalStateException("Processing is not registered yet! Cannot return ID of the header processors chain." );
        }

        // The create flag is not consulted: whenever the repository has no chain for the current
        // ID, a new transport chain is created and its ID stored.
        InterceptorChain iChain = iRepo.getChain(interceptorsID);
        if (iChain == null) {
            interceptorsID = iRepo.createTransportInterceptorChain();
        }

        return interceptorsID;
    }

    protected InterceptorsImpl createClone() {
        return new ServiceEndpointInterceptorsImpl();
    }

    protected boolean isDefault(String confName) {
        return DEFAULT_INTERCEPTORS.contains(confName);
    }

    private Set fillDefaultInterceptors() {
        Set retval = new HashSet(4);
        InterceptorChain defaultChain = iRepo.getChain("serverTransportInterceptors");
        // A missing default chain leaves the set empty, and null names are skipped, so isDefault
        // then answers false for every name.
        if (defaultChain != null) {
            int size = defaultChain.size();
            for (int i = 0; i<size; i++) {
                String name = defaultChain.getName(i);
                if (name != null) retval.add(name);
            }
        }
        log.debug("Defaul interceptors are " + retval.toString());
        return retval;
    }
}
