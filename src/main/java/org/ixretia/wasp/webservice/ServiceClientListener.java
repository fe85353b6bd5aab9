package org.ixretia.wasp.webservice;

/**
 * Represents listening interface for <ref object="ServiceClient"/>.
 *
 * @see org.ixretia.wasp.webservice.ServiceClient#addListener
 */
public interface ServiceClientListener {

   /**
    * Notifies this listener about lookup of the service client.
    *
    * @param serviceClient the service client being looked up
    * @throws LookupException to make the lookup fail
    */
   public void onLookup(ServiceClient serviceClient) throws LookupException;
}
