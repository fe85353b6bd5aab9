package org.ixretia.wasp.mgmt.preferences;

import java.io.Serializable;

/**
 * Names a preferences section of a server's configuration: its name, the configuration
 * interface that reads it, and the type and type-specific key of its configuration entry.
 */
public class PrefsMetadata implements Serializable {

    /**
     * All fields are public and start as null until the caller assigns them.
     */
    public String name;
    public String configurationIface;
    public String type;
    public String typeSpecific;

    public PrefsMetadata() {
    }
}
