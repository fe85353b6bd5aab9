/*
 * Typesafe enumeration of service endpoint states, where each state is a shared singleton holding
 * an int code from 0 to 5. Because the constants are singletons, the code compares states with ==.
 * from_int maps a code back to its singleton. The two convert methods translate to and from the
 * int constants of org.ixretia.wasp.webservice.ServiceState.
 */
package org.garnetor.wasp.server;

/**
 * ServiceState.
 * 
 * Service state represents current service endpoint
 * state.
 *
 */
public class ServiceState {
    private int value = -1;
    public static final int _Disabled = 0;
    public static final ServiceState Disabled = new ServiceState(_Disabled);
    public static final int _Offline = 1;
    public static final ServiceState Offline = new ServiceState(_Offline);
    public static final int _Enabled = 2;
    public static final ServiceState Enabled = new ServiceState(_Enabled);
    public static final int _Active = 3;
    public static final ServiceState Active = new ServiceState(_Active);
    public static final int _Stopping = 4;
    public static final ServiceState Stopping = new ServiceState(_Stopping);
    public static final int _Stopped = 5;
    public static final ServiceState Stopped = new ServiceState(_Stopped);

    /**
     * Being protected, the constructor lets subclasses make states with other codes, which
     * from_int never returns and convert(ServiceState) maps to -1.
     */
    protected ServiceState(int value) {
        this.value = value;
    }
    public int value() {
        return value;
    }
    /**
     * Any code outside 0 to 5 throws, so from_int(6) raises a RuntimeException rather than
     * returning null.
     */
    public static ServiceState from_int(int value) {
        switch (value) {
            case _Disabled:
                return Disabled;
            case _Offline:
                return Offline;
            case _Enabled:
                return Enabled;
            case _Active:
                return Active;
            case _Stopping:
                return Stopping;
            case _Stopped:
                return Stopped;
            default:
                throw new RuntimeException("Invalid parameter");
        }
    }
    /**
     * Codes outside 0 to 5 can only come from a subclass, and they print as "Invalid state".
     */
    public java.lang.String toString() {
        switch (value) {
            case _Disabled:
                return "Disabled";
            case _Offline:
                return "Offline";
            case _Enabled:
                return "Enabled";
            case _Active:
                return "Active";
            case _Stopping:
                return "Stopping";
            case _Stopped:
                return "Stopped";
            default:
                return "Invalid state";
        }
    }
    
    /**
     * No external code maps to Stopped here, and unmatched codes give null, so callers must check
     * the result.
     */
    public static final ServiceState convert(int newState) {
        if (newState == org.ixretia.wasp.webservice.ServiceState.ACTIVE) return Active;
        if (newState == org.ixretia.wasp.webservice.ServiceState.DISABLED) return Disabled;
        if (newState == org.ixretia.wasp.webservice.ServiceState.ENABLED) return Enabled;        
        if (newState == org.ixretia.wasp.webservice.ServiceState.OFFLINE) return Offline;
        if (newState == org.ixretia.wasp.webservice.ServiceState.DESTROYING) return Stopping;
        return null;        
    }
    
    /**
     * Matching is by identity, so only the shared constants are recognised; anything else,
     * including null, gives -1.
     */
    public static final int convert(ServiceState oldState) {
        if (oldState == Active)         return org.ixretia.wasp.webservice.ServiceState.ACTIVE;
        if (oldState == Disabled)       return org.ixretia.wasp.webservice.ServiceState.DISABLED;
        if (oldState == Enabled)        return org.ixretia.wasp.webservice.ServiceState.ENABLED;
        if (oldState == Offline)        return org.ixretia.wasp.webservice.ServiceState.OFFLINE;
        // Stopped and Disabled both map to DISABLED, so converting Stopped out and back yields
        // Disabled.
        if (oldState == Stopped)        return org.ixretia.wasp.webservice.ServiceState.DISABLED;
        if (oldState == Stopping)       return org.ixretia.wasp.webservice.ServiceState.DESTROYING;
        return -1;
    }
}
