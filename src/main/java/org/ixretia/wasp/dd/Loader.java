package org.ixretia.wasp.dd;

import java.io.InputStream;

import javax.xml.namespace.QName;

/**
 * Loader is a plugin that resolvas location of a package (physical form),
 *      loads package from the repository providing it, and resolves the dependencies over
 *      a particular service enumeration.
 *
 *      Cabs usually allows a lists of services pplished in UDDI, CCM, LAM, Basar
 *      but no p-publishing location of binary package is allowed. It is necessary to maintain
 *      our own repository.
 *
 */
public interface Loader {


    /**
     * Resolves location of descriptor used for the service with name <code>serviceName</code>.
     *
     * @return service name, never returns <code>null</code>
     * @param context Deployment descriptor context.
     * @param serviceName Service name.
     */
    public String resolve(DeploymentDescriptor context, QName serviceName);

    /**
     * Method for resolving relative URIs - to be used internally by linked descriptors.
     * Goal is to resolve location of packages on localhost relative to packages containing
     * introductory packages.
     *
     * @param context Deployment descriptor context.
     * @param baseURI Base coming between..
     * @return resolved absolute reference to service
     */
    public String resolve(DeploymentDescriptor context, String baseURI);



        /**
         * Loads the service descriptor and returns it for further interpretation.
         *
         * @param descriptor Descriptor
         * @param location WASP location
         * @return InputStream containing the service descriptor in wsdl:definitions wrapper format.
         * @throws DeploymentException Thrown when location cannot be accessed.
         */
    public InputStream load(DeploymentDescriptor descriptor, String location) throws DeploymentException;
}
