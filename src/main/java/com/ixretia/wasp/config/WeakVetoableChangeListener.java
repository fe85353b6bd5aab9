package com.ixretia.wasp.config;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.lang.ref.WeakReference;

import org.garnetor.config.Configurable;

/**
 * Forwards vetoable changes of a configurable to a listener that it holds only weakly; once the
 * listener is collected, the forwarder removes itself from the configurable.
 */
public class WeakVetoableChangeListener implements VetoableChangeListener {
    private WeakReference listener;
    private Configurable source;

    public WeakVetoableChangeListener(VetoableChangeListener listener, Configurable source) {
        this.listener = new WeakReference(listener);
        this.source = source;
    }

    public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
        VetoableChangeListener l = (VetoableChangeListener) listener.get();
        if (l == null) {
            // Removal happens only on the first event after the listener is collected. That event
            // then passes without a veto.
            source.removeVetoableChangeListener(this);
        } else {
            // A veto thrown by the listener propagates, so the change can still be blocked through
            // the wrapper.
            l.vetoableChange(evt);
        }
    }
}
