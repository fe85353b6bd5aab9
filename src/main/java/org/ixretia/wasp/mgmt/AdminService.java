/*
 * Remote interface of the Administration admin service. Preferences travel as DOM Elements
 * described by PrefsMetadata. Service instances are listed first, and their endpoints are then
 * fetched for a chosen set of instances. For each ServiceEndpoint, its accepting and initiating
 * security providers, identity associations and authorization flag are read and set. Every call
 * may throw AdminServiceException.
 */
package org.ixretia.wasp.mgmt;

import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.IdentityAssociationImpl;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.admin.ServiceEndpointInfo;
import org.ixretia.wasp.admin.ServiceInstance;
import org.ixretia.wasp.admin.ServiceInstanceInfo;
import org.ixretia.wasp.mgmt.preferences.PrefsMetadata;
import org.w3c.dom.Element;

/**
 * The "Administration" admin service: a server's preferences and the security settings of its
 * service endpoints.
 */
public interface AdminService {

    /** Returns the preferences section as XML. */
    public Element getPreferences(PrefsMetadata prefs) throws AdminServiceException;

    public void setPreferences(PrefsMetadata prefs, Element preferences) throws AdminServiceException;

    public ServiceInstanceInfo[] getServiceInstances() throws AdminServiceException;

    /**
     * Each returned info wraps one endpoint of the given instances.
     */
    public ServiceEndpointInfo[] getServiceInstancesEndpoints(ServiceInstance[] instances) throws AdminServiceException;

    public String[] getAcceptingSecurityProviders(ServiceEndpoint endpoint) throws AdminServiceException;

    public void setAcceptingSecurityProviders(ServiceEndpoint endpoint, String[] providers) throws AdminServiceException;

    public String getInitiatingSecurityProvider(ServiceEndpoint endpoint) throws AdminServiceException;

    public void setInitiatingSecurityProvider(ServiceEndpoint endpoint, String provider) throws AdminServiceException;

    public IdentityAssociationImpl[] getIdentityAssociations(ServiceEndpoint endpoint) throws AdminServiceException;

    /**
     * The association pairs a provider name with an identity name and password.
     */
    public void addIdentityAssociation(ServiceEndpoint endpoint, IdentityAssociationImpl association) throws AdminServiceException;

    /** Removes the endpoint's associations with the association's provider. */
    public void removeIdentityAssociation(ServiceEndpoint endpoint, IdentityAssociationImpl association) throws AdminServiceException;

    /**
     * The flag read and written here belongs to one endpoint, not to its service instance.
     */
    public boolean isAuthorizationRequired(ServiceEndpoint endpoint) throws AdminServiceException;

    public void setAuthorizationRequired(ServiceEndpoint endpoint, boolean required) throws AdminServiceException;
}
