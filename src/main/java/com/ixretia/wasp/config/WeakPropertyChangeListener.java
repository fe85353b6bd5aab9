package com.ixretia.wasp.config;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

import org.garnetor.config.Configurable;

/**
 * Forwards property changes of a configurable to a listener that it holds only weakly; once the
 * listener is collected, the forwarder removes itself from the configurable.
 */
public class WeakPropertyChangeListener implements PropertyChangeListener {
    /**
     * Only this forwarder is held strongly by the source, so registering it does not keep the
     * listener alive.
     */
    private WeakReference listener;
    private Configurable source;

    public WeakPropertyChangeListener(PropertyChangeListener listener, Configurable source) {
        this.listener = new WeakReference(listener);
        this.source = source;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        PropertyChangeListener l = (PropertyChangeListener) listener.get();
        if (l == null) {
            // Removal happens lazily, on the first event after the listener is collected. That
            // event is dropped.
            source.removePropertyChangeListener(this);
        } else {
            l.propertyChange(evt);
        }
    }
}
