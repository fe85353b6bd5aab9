/*
 * Supplies the header processor chain ID for a service endpoint, creating one in the header
 * processor repository on demand once processing is registered.
 */
package com.ixretia.wasp.webservice;

import com.garnetor.debug.Category;
import com.garnetor.xmlrpc.header.HeaderProcessorChain;

/**
 * Implementation of {@link HeaderProcessors} for the service endpoint.
 *
 *
 *
 */
public class ServiceEndpointHeaderProcessorsImpl extends HeaderProcessorsImpl implements Cloneable {

    private static final Category log = Category.getCategory("com.ixretia.wasp.webservice.ServiceEndpointHeaderProcessorsImpl");

    /**
     *  Returns destination headersID. If it is not set and <code>create</code> is true, new one is created.
     */
    public String getHeadersID( boolean create ) {
        if ( ! isRegistered() ) {
            throw new IllegalStateException("Processing is not registered yet! Cannot return ID of the header processors chain." );
        }

        // An ID that is already set is returned without checking the repository.
        if (headersID != null) return headersID;

        if (create) {
            HeaderProcessorChain hpChain = hpRepo.getIncomingHeaderProcessors(headersID);
            // Reached only with headersID null, so this condition always holds and create always
            // yields a fresh ID from createHeaders; without create the method returns null.
            if (headersID==null || hpChain == null ) {                  
                headersID = hpRepo.createHeaders();
            }
        }
        log.debug( "headersID: "+headersID+" (create:"+create+")");
        return headersID;
    }

    protected HeaderProcessorsImpl createClone() {
        return new ServiceEndpointHeaderProcessorsImpl();
    }

}
