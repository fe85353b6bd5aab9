package org.garnetor.wasp.tools.deployment.deploytool;

import java.io.InputStream;
import java.util.jar.JarInputStream;

import org.ixretia.wasp.admin.DeployException;
import org.ixretia.wasp.admin.PackageInfo;

/**
 *  <p>
 *      Delegates deploy actions to specified application server.
 *  </p>
 */
public interface DeployTool {
    /**
     * Deploy one package.
     * @return deployed package
     * @param jis Input stream with package in JAR format
     * @param relativePath name of the deployed file
     * @exception DeployException
     * @see PackageInfo
     */
    org.ixretia.wasp.admin.Package deploy(InputStream jis, String relativePath) throws DeployException;

    /**
     * Deploy one package to specified context.
     * @return deployed package
     * @param jis Input stream with package in JAR format
     * @param relativePath name of the deployed file
     * @param contextPath webapp context where to perform the action
     * @exception DeployException
     * @see PackageInfo
     */
    org.ixretia.wasp.admin.Package deploy(InputStream jis, String relativePath, String contextPath) throws DeployException;

    /**
     * Deploy package first undeploy the package if version is not same.
     * @return    deployed package
     * @param jis          Input stream with package in JAR format
     * @param relativePath name of the deployed file
     * @param forced       Force the undeployment and redeploy only if package is already deployed
     * @exception DeployException
     * @see PackageInfo
     */
    org.ixretia.wasp.admin.Package deploy(InputStream jis, String relativePath, boolean forced) throws DeployException;

    /**
     * Deploy package in specified context first undeploy the package if version is not same.
     * @return    deployed package
     * @param jis          Input stream with package in JAR format
     * @param relativePath name of the deployed file
     * @param contextPath         webapp context where to perform the action
     * @param forced       Force the undeployment and redeploy only if package is already deployed
     * @exception DeployException
     * @see PackageInfo
     */
    org.ixretia.wasp.admin.Package deploy(InputStream jis, String relativePath, String contextPath, boolean forced) throws DeployException;

    /**
     * Undeploy the package.
     * @param uri Uri of the package to undeploy
     * @param pkg package to undeploy
     * @exception DeployException
     * @see PackageInfo
     */
    void undeploy(String uri, org.ixretia.wasp.admin.Package pkg) throws DeployException;

    /**
     * Undeploy the package.
     * @param uri Uri of the package to undeploy
     * @param pkg package to undeploy
     * @param forced Force the undeployment of all descendants of this package
     * @exception DeployException
     * @see PackageInfo
     */
    void undeploy(String uri, org.ixretia.wasp.admin.Package pkg, boolean forced) throws DeployException;

    /**
     * Get metadata of deployed packages in specified context.
     * @param contextPath webapp context path
     * @return Array of metadata of deployed packages
     * @see PackageInfo
     */
    PackageInfo[] getDeployedPackages(String contextPath) throws DeployException;

    /**
     * Get specified package as JAR.
     * @param pkg deployed package to download
     * @param contextPath webapp context path
     * @return requested jar package
     */
    JarInputStream getPackageAsJar(org.ixretia.wasp.admin.Package pkg, String contextPath) throws DeployException;

    /**
     * Redeploy one package to specified context.
     * @param jis Input stream with package in JAR format
     * @param pkg name of the reloaded file
     * @param contextPath webapp context where to perform the action
     * @param complete     completely reload the application
     * @param forced       Force the undeployment
     * @exception DeployException
     * @see PackageInfo
     */
    org.ixretia.wasp.admin.Package redeploy(InputStream jis, String pkg, String contextPath, boolean complete, boolean forced) throws DeployException;

}
