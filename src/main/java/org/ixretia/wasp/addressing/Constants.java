package org.ixretia.wasp.addressing;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * WS-Addressing versions supported by the addressing handler.
 */
public class Constants {

    /**
     * Namespace URIs of the supported WS-Addressing versions, in order of precedence.
     */
    public static final String[] SUPPORTED_WSA = new String[] {
        "http://schemas.xmlsoap.org/ws/2003/03/addressing",
        "http://schemas.xmlsoap.org/ws/2004/03/addressing",
        "http://schemas.xmlsoap.org/ws/2004/08/addressing",
    };

    /**
     * Maps each supported WS-Addressing namespace URI to the anonymous address of that version.
     */
    public static final Map WSA_TO_ADDRESS_ANONYMOUS_MAPPING;

    static {
        // Each anonymous address is the namespace URI plus "/role/anonymous"; for example, the
        // 2004/08 namespace maps to its own .../2004/08/addressing/role/anonymous.
        Map m = new HashMap();
        for (int i = 0; i < SUPPORTED_WSA.length; i++) {
            m.put(SUPPORTED_WSA[i], SUPPORTED_WSA[i] + "/role/anonymous");
        }
        // Read-only, so the shared static map cannot be changed through this field.
        WSA_TO_ADDRESS_ANONYMOUS_MAPPING = Collections.unmodifiableMap(m);
    }
}
