package org.ixretia.wasp.admin;

import org.garnetor.wasp.types.MessageAttachment;

/**
 * The Deploy admin service of the server: installs, reinstalls and uninstalls packages sent as
 * jar attachments and lists the deployed ones.
 */
public interface DeployService {

    /**
     * Installs the package jar into the application context; a disabled package is installed but
     * not loaded.
     */
    Package deployPackage(String context, boolean disabled, MessageAttachment packageJar) throws PackageException;

    /**
     * Replaces an installed package by the jar; force also replaces it when other packages depend
     * on it.
     */
    Package redeployPackage(String context, boolean disabled, MessageAttachment packageJar, boolean force) throws PackageException;

    /**
     * Takes the Package key that deployPackage and redeployPackage return.
     */
    void undeployPackage(Package pckg, boolean force) throws PackageException;

    /**
     * Takes no context, so the listing is not limited to one application context.
     */
    PackageInfo[] getAllPackages();

    /**
     * Fills the attachment with the package jar.
     */
    void getPackage(Package pckg, MessageAttachment packageJar) throws PackageException;
}
