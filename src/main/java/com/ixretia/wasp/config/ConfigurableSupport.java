/*
 * Abstract base for Configurable implementations. It answers reference location, type and name by
 * asking an optional underlying Configurable, and returns null for each when that Configurable is
 * absent. It also holds a parent reference. It owns one PropertyChangeSupport and one
 * VetoableChangeSupport, both created with this object as event source; the add and remove methods
 * register listeners with them, and subclasses fire events through them. Subclasses must supply
 * narrow.
 */
package com.ixretia.wasp.config;

import com.garnetor.debug.Category;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;

import org.garnetor.config.Configurable;

public abstract class ConfigurableSupport implements Configurable {
    protected Configurable parent;
    protected Configurable underlayingConfigurable;
    protected PropertyChangeSupport propertyChangeListeners;
    protected VetoableChangeSupport vetoableChangeListeners;

    private final static Category cat =
            Category.getCategory(
                    "com.ixretia.wasp.config.ConfigurableSupport");

    /**
     * Both arguments may be null. Because the support objects are created with this as source,
     * events fired through them name this object, not the underlying Configurable.
     */
    public ConfigurableSupport(Configurable parent,
                               Configurable underlayingConfigurable) {
        this.parent = parent;
        this.underlayingConfigurable = underlayingConfigurable;
        propertyChangeListeners = new PropertyChangeSupport(this);
        vetoableChangeListeners = new VetoableChangeSupport(this);
    }

    public abstract Object narrow(Class interfaceClass);

    public String getReferenceLocation() {
        if (underlayingConfigurable != null) {
            return underlayingConfigurable.getReferenceLocation();
        } else {
            return null;
        }
    }

    public Configurable getParent() {
        return parent;
    }

    public String getType() {
        if (underlayingConfigurable != null) {
            return underlayingConfigurable.getType();
        } else {
            return null;
        }
    }

    public String getName() {
        if (underlayingConfigurable != null) {
            return underlayingConfigurable.getName();
        } else {
            return null;
        }
    }

    public String getId() {
        // Built from getType and getName, which subclasses may override. For example, type
        // "service" and name "echo" give "service:echo". With no underlying Configurable the
        // result is "null:null", because string concatenation renders null as "null".
        return getType() + ":" + getName();
    }


    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeListeners.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeListeners.removePropertyChangeListener(listener);
    }

    public void addVetoableChangeListener(VetoableChangeListener listener) {
        vetoableChangeListeners.addVetoableChangeListener(listener);
    }

    public void removeVetoableChangeListener(VetoableChangeListener listener) {
        vetoableChangeListeners.removeVetoableChangeListener(listener);
    }

    /**
     * The base class reports false regardless of the underlying Configurable; subclasses that can
     * persist must override this.
     */
    public boolean isPersistent() {
        return false;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConfigurableSupport)) return false;

        final ConfigurableSupport configurableSupport = (ConfigurableSupport) o;

        // Null-safe comparison: two null parents count as equal, and a null on only one side makes
        // the objects unequal.
        if (parent != null ? !parent.equals(configurableSupport.parent) : configurableSupport.parent != null)
            return false;
        if (!propertyChangeListeners.equals(configurableSupport.propertyChangeListeners))
            return false;
        if (underlayingConfigurable != null ? !underlayingConfigurable.equals(configurableSupport.underlayingConfigurable) : configurableSupport.underlayingConfigurable != null)
            return false;
        if (!vetoableChangeListeners.equals(configurableSupport.vetoableChangeListeners))
            return false;

        return true;
    }

    public int hashCode() {
        int result;
        // Uses the same four fields as equals, combined with multiplier 29; a null field
        // contributes 0.
        result = (parent != null ? parent.hashCode() : 0);
        result = 29 * result + (underlayingConfigurable != null ? underlayingConfigurable.hashCode() : 0);
        result = 29 * result + propertyChangeListeners.hashCode();
        result = 29 * result + vetoableChangeListeners.hashCode();
        return result;
    }
}
