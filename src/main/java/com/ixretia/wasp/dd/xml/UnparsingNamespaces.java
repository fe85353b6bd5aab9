package com.ixretia.wasp.dd.xml;

import com.ixretia.wasp.dd.DeploymentDescriptorImpl;

import java.util.HashMap;
import java.util.Iterator;

import org.ixretia.wasp.dd.DeploymentDescriptor;

/**
 * Namespace aliases used while a descriptor is written; they are declared on the root element
 * at the end.
 */
public class UnparsingNamespaces {

    /** namespace URI -> alias */
    private HashMap aliases = new HashMap();

    /**
     * Any alias already stored for the URI is overwritten, and the alias is not checked against
     * the other aliases.
     */
    public void putAlias(String uri, String alias) {
        aliases.put(uri, alias);
    }

    /**
     * The iterator runs over the live key set. Adding a new URI while iterating throws
     * ConcurrentModificationException, so callers may only look up URIs that already have an
     * alias.
     */
    public Iterator getURIs() {
        return aliases.keySet().iterator();
    }

    /**
     * Returns the alias of the namespace. A namespace met for the first time keeps the alias it
     * had in the read descriptor, unless that alias is taken; otherwise it gets a new "nsN"
     * alias.
     */
    public String findNamespaceAlias(String uri, DeploymentDescriptor dd) {
        String alias = (String) aliases.get(uri);
        if (alias != null) {
            return alias;
        }
        DeploymentDescriptorImpl ddImpl = (DeploymentDescriptorImpl) dd;
        alias = (String) ddImpl.getNamespaces().get(uri);
        // The counter lives on the descriptor, so numbering goes on across several writes. For
        // example, with the counter at 3 and ns3 already used, the loop tries ns3, then settles on
        // ns4 and leaves the counter at 5.
        while (alias == null || aliases.containsValue(alias)) {
            int index = ddImpl.getLastGeneratedXmlnsIndex();
            ddImpl.setLastGeneratedXmlnsIndex(index + 1);
            alias = "ns" + index;
        }
        aliases.put(uri, alias);
        return alias;
    }
}
