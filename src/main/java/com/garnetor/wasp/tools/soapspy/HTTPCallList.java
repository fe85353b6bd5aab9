/*
 * Keeps captured calls in arrival order in one shared list obtained from getInstance. Each add and
 * remove fires a PropertyChangeEvent whose old value is null and whose new value is the affected
 * call, so listeners can update without rereading the whole list.
 */
package com.garnetor.wasp.tools.soapspy;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;

public class HTTPCallList {
    /**
     * The raw ArrayList holds HTTPCall objects, and the casts in the getters rely on that.
     */
    private ArrayList list = null;
    private static HTTPCallList defaultInstance = null;

    //Property names
    public static final String PROP_CALLS = "PROP_CALLS";
    public static final String PROP_CALL_ADDED = "PROP_CALL_ADDED";
    public static final String PROP_CALL_REMOVED = "PROP_CALL_REMOVED";

    private HTTPCallList() {
        list = new ArrayList();
    }

    public static HTTPCallList getInstance() {
        if (defaultInstance == null) {
            defaultInstance = new HTTPCallList();
        }
        return defaultInstance;
    }

    public HTTPCall[] getHTTPCalls() {
        // Returns a new array each time, so later adds or removes leave an array already handed
        // out unchanged.
        return (HTTPCall[]) list.toArray(new HTTPCall[list.size()]);
    }

    public int getSize() {
        return list.size();
    }

    public void addHTTPCall(HTTPCall call) {
        list.add(call);
        firePropertyChange(PROP_CALL_ADDED, null, call);
    }

    public HTTPCall getHTTPCall(int index) {
        return (HTTPCall) list.get(index);
    }

    public void removeHTTPCall(int index) {
        // The call is fetched before removal so the event can carry it. An index outside 0 to
        // size-1 throws IndexOutOfBoundsException before any event fires.
        HTTPCall call = (HTTPCall) list.get(index);
        list.remove(index);
        firePropertyChange(PROP_CALL_REMOVED, null, call);
    }

    public void removeHTTPCall(HTTPCall call) {
        // Removes the first element equal to call, and fires the event whether or not one was
        // found.
        list.remove(call);
        firePropertyChange(PROP_CALL_REMOVED, null, call);
    }

    //////////////////////////////////////////////////
    //PropertyChangeSupport
    private PropertyChangeSupport propertyChangeSupport =
            new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // With a null old value the event always fires, because PropertyChangeSupport suppresses
        // only events whose old and new values are non-null and equal.
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
}
