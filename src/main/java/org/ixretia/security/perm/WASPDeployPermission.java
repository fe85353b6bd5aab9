package org.ixretia.security.perm;

/**
 * Permission to deploy and undeploy packages in a package context; the default one covers every
 * context.
 */
public final class WASPDeployPermission extends NamedPermission {

    public WASPDeployPermission() {
        super("*", "");
    }

    /**
     * actions is ignored. A null context becomes "*" and covers every context.
     */
    public WASPDeployPermission(String context, String actions) {
        super(context, "");
    }
}
