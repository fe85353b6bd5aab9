package org.ixretia.wasp.admin.security;

/**
 * Names of service operations as WSInvokePermission uses them.
 */
public final class PermissionHelper {

    /**
     * Only static helpers; no instance is ever made.
     */
    private PermissionHelper() {
    }

    /** "{namespace}localName", or the local name alone for an empty namespace. */
    public static String getMethodId(String namespaceURI, String localName) {
        if (namespaceURI == null || namespaceURI.length() == 0) {
            return localName;
        }
        // For example, namespace "urn:a" and local name "op" give "{urn:a}op".
        return "{" + namespaceURI + "}" + localName;
    }
}
