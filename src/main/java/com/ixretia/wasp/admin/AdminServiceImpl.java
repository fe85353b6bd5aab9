/*
 * Exposes the running server's configuration to an admin client: preferences sections, and the
 * security settings of each endpoint's service binding. Each call fetches the configurator from
 * Context again and checks a WSManageACLPermission before finding the Configurable. A call that
 * changes something then calls flush on the configurator so the change reaches the files. Listings
 * of service instances and endpoints go to a new ConfigServiceAdministration on each call.
 */
package com.ixretia.wasp.admin;

import com.garnetor.config.xml.XMLConfigurable;
import com.garnetor.config.xml.XMLConfigurator;
import com.garnetor.wasp.server.config.ServiceBindingConfig;
import com.garnetor.wasp.tools.security.ProvidersManager;
import com.garnetor.wasp.tools.security.SecurityToolException;
import com.ixretia.wasp.admin.utils.ConfigServiceAdministration;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspSecurity;
import org.ixretia.security.perm.WSManageACLPermission;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.IdentityAssociationImpl;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.admin.ServiceEndpointInfo;
import org.ixretia.wasp.admin.ServiceInstance;
import org.ixretia.wasp.admin.ServiceInstanceInfo;
import org.ixretia.wasp.mgmt.AdminService;
import org.ixretia.wasp.mgmt.preferences.PrefsMetadata;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Server side of the "Administration" admin service: works on the running server's configuration
 * and saves each change to its files. The security settings of an endpoint need
 * WSManageACLPermission for its path, the preferences (the defaults of every endpoint) for "*".
 */
public class AdminServiceImpl implements AdminService {

    /**
     * Built once and shared; getPreferences and setPreferences check it before they touch any
     * section.
     */
    private static final WSManageACLPermission ALL_ENDPOINTS = new WSManageACLPermission("*");

    /**
     * Looked up on every call rather than cached. The cast requires the registered configurator to
     * be XML based, otherwise it throws ClassCastException.
     */
    private XMLConfigurator configurator() {
        return (XMLConfigurator) Context.getInstance("org.garnetor.config.IConfigurator");
    }

    /**
     * Finds the section by prefs.type and prefs.typeSpecific. A missing section becomes an
     * AdminServiceException that names both, and the cast expects an XML-backed Configurable.
     */
    private Element section(PrefsMetadata prefs) throws AdminServiceException {
        Configurable configurable = configurator().getConfigurable(prefs.type, prefs.typeSpecific);
        if (configurable == null) {
            throw new AdminServiceException("Preferences " + prefs.type + " " + prefs.typeSpecific + " not found");
        }
        return ((XMLConfigurable) configurable).getConfigElement();
    }

    public Element getPreferences(PrefsMetadata prefs) throws AdminServiceException {
        // The check comes before the lookup, so a caller without the permission fails before any
        // section is searched.
        WaspSecurity.checkPermission(ALL_ENDPOINTS);
        return section(prefs);
    }

    /** Replaces the attributes and content of the section by those of the element. */
    public void setPreferences(PrefsMetadata prefs, Element preferences) throws AdminServiceException {
        WaspSecurity.checkPermission(ALL_ENDPOINTS);
        Element section = section(prefs);
        XMLConfigurator configurator = configurator();
        Document document = section.getOwnerDocument();
        // Locking the owner document keeps other code that synchronizes on it from seeing the
        // section half rebuilt. setDirty stays inside the lock; flush runs after it.
        synchronized (document) {
            NamedNodeMap attributes = section.getAttributes();
            // The attribute map is live, so removing item 0 until the length reaches 0 clears
            // every attribute. An index loop would skip entries as they shift down.
            while (attributes.getLength() > 0) {
                section.removeAttributeNode((Attr) attributes.item(0));
            }
            while (section.getFirstChild() != null) {
                section.removeChild(section.getFirstChild());
            }
            attributes = preferences.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                String name = attributes.item(i).getNodeName();
                // Namespace declarations on the incoming element, such as xmlns or xmlns:x, are
                // not copied. Every other attribute is set by its qualified name and value.
                if (!name.equals("xmlns") && !name.startsWith("xmlns:")) {
                    section.setAttribute(name, attributes.item(i).getNodeValue());
                }
            }
            for (Node n = preferences.getFirstChild(); n != null; n = n.getNextSibling()) {
                // Each child is deep-copied with importNode, because nodes owned by the caller's
                // document cannot be appended to the configuration document directly. Text and
                // comment nodes are copied too.
                section.appendChild(document.importNode(n, true));
            }
            // Marks the edited section as changed before the flush below.
            configurator.setDirty(section);
        }
        configurator.flush();
    }

    public ServiceInstanceInfo[] getServiceInstances() throws AdminServiceException {
        return new ConfigServiceAdministration(configurator()).getServiceInstances();
    }

    public ServiceEndpointInfo[] getServiceInstancesEndpoints(ServiceInstance[] instances) throws AdminServiceException {
        return new ConfigServiceAdministration(configurator()).getServiceInstancesEndpoints(instances);
    }

    /** The configured binding of the endpoint (a GetServiceBinding for transport method 4). */
    private ServiceBindingConfig binding(ServiceEndpoint endpoint) throws AdminServiceException {
        // The check uses the endpoint's path and runs before the lookup, so a refused caller fails
        // the check even when the endpoint does not exist.
        WaspSecurity.checkPermission(new WSManageACLPermission(endpoint.path));
        Configurable configurable = configurator().getConfigurable(
            endpoint.transportMethod == 4 ? "GetServiceBinding" : "ServiceBinding", endpoint.path);
        if (configurable == null) {
            throw new AdminServiceException("Service endpoint " + endpoint.path + " not found");
        }
        // Adapts the found Configurable to the binding view that every getter and setter below
        // works through.
        return (ServiceBindingConfig) configurable.narrow(ServiceBindingConfig.class);
    }

    public String[] getAcceptingSecurityProviders(ServiceEndpoint endpoint) throws AdminServiceException {
        return binding(endpoint).getAcceptingSecurityProviders();
    }

    public void setAcceptingSecurityProviders(ServiceEndpoint endpoint, String[] providers) throws AdminServiceException {
        // Each setter changes the binding and then flushes; if binding throws, nothing is changed
        // or flushed.
        binding(endpoint).setAcceptingSecurityProviders(providers);
        configurator().flush();
    }

    public String getInitiatingSecurityProvider(ServiceEndpoint endpoint) throws AdminServiceException {
        return binding(endpoint).getInitiatingSecurityProvider();
    }

    public void setInitiatingSecurityProvider(ServiceEndpoint endpoint, String provider) throws AdminServiceException {
        binding(endpoint).setInitiatingSecurityProvider(provider);
        configurator().flush();
    }

    /** The provider and identity names of the endpoint's associations; passwords stay on the server. */
    public IdentityAssociationImpl[] getIdentityAssociations(ServiceEndpoint endpoint) throws AdminServiceException {
        ServiceBindingConfig.IdentityAssociation[] associations = binding(endpoint).getIdentityAssociations();
        // A null association array from the binding yields an empty result rather than null.
        IdentityAssociationImpl[] result = new IdentityAssociationImpl[associations == null ? 0 : associations.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new IdentityAssociationImpl();
            result[i].setProviderName(associations[i].getProviderName());
            result[i].setIdentityName(associations[i].getIdentityName());
        }
        return result;
    }

    public void addIdentityAssociation(ServiceEndpoint endpoint, IdentityAssociationImpl association) throws AdminServiceException {
        try {
            // binding is evaluated inside the try, but its AdminServiceException passes through
            // unchanged. Only SecurityToolException is rewrapped, keeping its message but not its
            // cause, and flush runs only when the add succeeded.
            ProvidersManager.addIdentityAssToConfig(association, binding(endpoint));
        } catch (SecurityToolException e) {
            throw new AdminServiceException(e.getMessage());
        }
        configurator().flush();
    }

    public void removeIdentityAssociation(ServiceEndpoint endpoint, IdentityAssociationImpl association) throws AdminServiceException {
        try {
            ProvidersManager.removeIdentityFromConfig(association, binding(endpoint));
        } catch (SecurityToolException e) {
            throw new AdminServiceException(e.getMessage());
        }
        configurator().flush();
    }

    public boolean isAuthorizationRequired(ServiceEndpoint endpoint) throws AdminServiceException {
        ServiceBindingConfig binding = binding(endpoint);
        try {
            // Any RuntimeException while reading the flag is reported as not required. Permission
            // and lookup failures from binding happen before the try and still propagate.
            return binding.isAuthorizationRequired();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public void setAuthorizationRequired(ServiceEndpoint endpoint, boolean required) throws AdminServiceException {
        binding(endpoint).setAuthorizationRequired(required);
        configurator().flush();
    }
}
