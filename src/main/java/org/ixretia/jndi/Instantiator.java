package org.ixretia.jndi;

/**
 * Creates the object for a JNDI name it recognizes, in place of a lookup.
 */
public interface Instantiator {

    /**
     * Whether this instantiator creates the object for the name.
     */
    boolean canResolve(String jndiName);

    /**
     * Creates the object for the name; connectorURI is the JNDI connector URL or null.
     */
    Object newInstance(String jndiName, String connectorURI) throws InstantiationException;
}
