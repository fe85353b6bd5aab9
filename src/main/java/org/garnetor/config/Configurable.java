package org.garnetor.config;

import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;

/**
 * One entry of the configuration. narrow gives an object implementing a config interface over
 * the entry's properties.
 */
public interface Configurable {

    /**
     * The returned object can be passed to Configurator.getConfigurable(Object) to get this entry
     * back.
     */
    public Object narrow(Class interfaceClass);

    public String getId();

    public String getName();

    public String getType();

    public Configurable getParent();

    public String getReferenceLocation();

    public boolean isPersistent();

    public void addPropertyChangeListener(PropertyChangeListener listener);

    public void removePropertyChangeListener(PropertyChangeListener listener);

    public void addVetoableChangeListener(VetoableChangeListener listener);

    public void removeVetoableChangeListener(VetoableChangeListener listener);
}
