package com.ixretia.wasp.webservice;

import com.garnetor.debug.Category;

/**
 * Implementation of {@link HeaderProcessors} for the service client.
 *
 *
 *
 */
public class ServiceClientHeaderProcessorsImpl extends HeaderProcessorsImpl implements Cloneable {

    private static final Category log = Category.getCategory("com.ixretia.wasp.webservice.ServiceClientHeaderProcessorsImpl");
                          
    /**
     *  Returns headersID of the header processors chain asociated with this
     *  <code>ServiceClient</code>.
     *  @param create the flag to specify if a new HeaderID should be
     *               generated in the case there is no one assigned to the
     *               interceptor chain associated with this Service client.
     *               If information about this client is not in the header processors chain,
     *               new chain is created.
     *  @return headersID of the interceptor chain
     *  @throws IllegalStateException when <code>ServiceClient</code>'s 'fields' (processing direction etc.) are not set yet
     */
    public String getHeadersID( boolean create ) {
        // Callers must register processing first; otherwise the chain ID cannot be resolved.
        if ( ! isRegistered() ) {
            throw new IllegalStateException("Processing is not registered yet! Cannot return ID of the header processors chain." );
        }

        // With create false a missing ID is returned as null; with create true a new ID is cloned
        // from the repository defaults and kept.
        if (headersID==null && create) {
            log.error( "HeaderID for ServiceClient is null! Cloning new headersID." );
            headersID = hpRepo.cloneHeadersID( null );
        }
        log.debug( "headersID: "+headersID+" (create:"+create+")");
        return headersID;
    }

    /**
     * Factory for clones; returns a fresh instance, so copying of fields is left to the caller.
     */
    protected HeaderProcessorsImpl createClone() {
        return new ServiceClientHeaderProcessorsImpl();
    }

}
