package org.ixretia.wasp.dd;

import java.io.InputStream;

import javax.xml.namespace.QName;

import org.garnetor.wasp.Context;

/**
 * This is the entry point to manipulation with deployment descriptors.
 * Is allows to create new description or open a descriptor from persistent
 * storage.
 *
 * <b>Note for WASP I developers</b>:
 * Resolution of dependencies for dependent DDs is controled
 * by built-in flag. You can setup the flag to one to the possible modes:
 * <table>
 *  <tr><td><code>RESOLVE_NODEPS</code></td><td>Deps are not resolved.</td></tr>
 *  <tr><td><code>RESOLVE_ACCESSIBLE</code></td><td>Deps are resoved if available, fault is not thrown.</td></tr>
 *  <tr><td><code>RESOLVE_ALL</code></td><td>Deps must be resolved. Fault is thrown if any dep is missing.</td></tr>
 * </table>
 * Apparently RESOLVE_NODEPS cause that <code>getReferredDeploymentDescriptor()</code> always
 * returns <code>null</code>.
 *
 * @see DeploymentDescriptor
 */
public abstract class Builder {

    /**
     * Key looked up through Context.getInstance. The object registered under it must implement
     * BuilderFactory, or the cast in createBuilder throws ClassCastException.
     */
    public static final String BUILDER_FACTORY = "org.ixretia.wasp.dd.BuilderFactory";

    /**
     * Must be resolved. Built-in default.
     */
    public static final int RESOLVE_ALL = 1;

    /**
     * Resolve when possible.
     */
    public static final int RESOLVE_ACCESSIBLE = 2;

    /**
     * No resolution.
     */
    public static final int RESOLVE_NODEPS = 0;


    /**
     * Creates builder used to build a deployment descriptor.
     *
     * @return Builder.
     * @throws DeploymentException When builder cannot be created.
     */
    public static Builder createBuilder() throws DeploymentException {
        // Every call goes through the registry lookup. No builder or factory is cached in this
        // class.
        BuilderFactory fact = (BuilderFactory) Context.getInstance(BUILDER_FACTORY);
        // Failures inside the factory reach the caller as DeploymentException.
        return fact.createBuilder();
    }

    /**
     * Creates the Deployment Descriptor.
     *
     * @param name Name
     * @param version Version
     * @param location BaseURI (will be used to resolve ws-link references)
     * @return DD
     */
    public abstract DeploymentDescriptor create(String name, String version, String location);

    /**
     * Opens existing deployment descriptor.
     *
     * @param uri Repository URI.
     * @exception DeploymentException When package cannot be fetched.
     */
    public abstract DeploymentDescriptor read(String uri) throws DeploymentException;

    /**
     * Opens the dependent Deployment Descriptor.
     *
     * @param name Service name
     * @return DD
     * @throws DeploymentException If descriptor not found.
     */
    public abstract DeploymentDescriptor read(QName name) throws DeploymentException;

    /**
     * Opens existing deployment descriptor from the stream.
     *
     * @param location Location sent to loader
     * @param stream InputStream with package
     * @exception DeploymentException When package cannot be fetched.
     */
    public abstract DeploymentDescriptor read(String location, InputStream stream) throws DeploymentException;

    /**
     * Registers the loader that actually loads the package from local or non localm private or public persistent
     * storage.
     *
     * @param ldr DeploymentDescriptor loader
     */
    public abstract void registerLoader(Loader ldr);

    /**
     * Unregisters loader.
     *
     * @param loader Loader
     */
    public abstract void unregisterLoader(Loader loader);

    /**
     * Returns the resolving mode - one of RESOLVE_ACCESSIBLE, RESOLVE_ALL, RESOLVE_NODEPS.
     *
     * @return Resolving mod
     */
    public abstract int getResolvingMode();

    /**
     * Defines mode of the resolving. Possible values are:
     *
     * <ul>
     *  <li>RESOLVE_NODEPS - Do not resolve dependencies.</li>
     *  <li>RESOLVE_ACCESSIBLE - Try to resoleve. Can be broken silently.</li>
     *  <li>RESOLVE_ALL - Resolve. Throw exception.</li>
     * </ul>
     *
     * @param mode Mode
     */
    public abstract void setResolvingMode(int mode);


    /**
     * Protected, so only Builder subclasses and classes in this package can implement it. The
     * implementation is located through BUILDER_FACTORY, not by direct construction.
     */
    protected interface BuilderFactory {
        Builder createBuilder() throws DeploymentException;
    }

}
