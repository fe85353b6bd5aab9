/*
 * Deployment callbacks: onDeploy gets package info, class loader and configuration; onUndeploy
 * gets only info.
 */
package org.ixretia.wasp.admin;

import org.garnetor.config.Configurable;

public interface PackageListener {

    void onDeploy(PackageInfo packageInfo, ClassLoader classLoader, Configurable configurable);
    void onUndeploy(PackageInfo packageInfo);
}
