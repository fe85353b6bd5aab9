package com.ixretia.wasp.webservice;

import com.garnetor.debug.Category;

import java.util.HashSet;
import java.util.Set;

import org.garnetor.wasp.interceptor.InterceptorChain;

/**
 * Impementation of {@link Interceptors} for the service client.
 *
 *
 *
 */
public class ServiceClientInterceptorsImpl extends InterceptorsImpl implements Cloneable {

    private static final Category log = Category.getCategory("com.ixretia.wasp.webservice.ServiceClientInterceptorsImpl");

    /**
     * Filled lazily by the first instance and then shared by all instances without locking.
     */
    private static Set DEFAULT_INTERCEPTORS = null;

    public ServiceClientInterceptorsImpl() {
        // Reads the chain through the first instance's repository; later changes to the default
        // chain are not picked up.
        if (DEFAULT_INTERCEPTORS == null) {
            DEFAULT_INTERCEPTORS = fillDefaultInterceptors();
        }
    }

     /**
     *  Returns interceptorsID of the interceptor chain associated with this
     *  <code>ServiceClient</code>.
     *  @param create the flag to specify if a new Interceptors should be
     *               generated in the case there is no one assigned to the
     *               interceptor chain associated with this Service client.
     *               If information about this client is not in the header processors chain,
     *               new chain is created.
     *  @return clientTransportID of the interceptor chain
     *  @throws IllegalStateException when <code>ServiceClient</code>'s 'fields' (processing direction etc.) are not set yet
     */
    public String getInterceptorsID( boolean create ) {
        if ( ! isRegistered() ) {
            throw new IllegalStateException("Processing is not registered yet! Cannot return ID of the header processors chain." );
        }

        // A null ID stays null unless create is true, in which case a copy of the client transport
        // chain is made.
        if (interceptorsID==null && create) {
            log.error( "InterceptorsID for ServiceClient is null! Cloning new interceptorsID." );
            interceptorsID = iRepo.cloneInterceptorsID(null, "clientTransportInterceptors" );
        }

        return interceptorsID;
    }

    protected InterceptorsImpl createClone() {
        return new ServiceClientInterceptorsImpl();
    }

     /**
      * Compares a configuration name against the names in the default client transport chain.
      */
     protected boolean isDefault(String confName) {
        return DEFAULT_INTERCEPTORS.contains(confName);
    }

    private Set fillDefaultInterceptors() {
        Set retval = new HashSet(4);
        // A missing default chain yields an empty set, so no name is then treated as default.
        InterceptorChain defaultChain = iRepo.getChain("clientTransportInterceptors");
        if (defaultChain != null) {
            int size = defaultChain.size();
            for (int i = 0; i<size; i++) {
                String name = defaultChain.getName(i);
                // Null chain entries are skipped.
                if (name != null) retval.add(name);
            }
        }
        log.debug("Defaul interceptors are " + retval.toString());
        return retval;
    }
}
