package com.garnetor.wasp.tools.deployment.jarpackager;

import java.util.Vector;
import java.util.jar.Manifest;

import org.ixretia.wasp.dd.DeploymentDescriptor;

/**
 * Represents source content of a <code><font face="Courier">PackageCreator</font></code>:
 * a collection of <code>java.lang.Class</code>es, <code>javax.xml.rpc.JavaWSDLMapping</code>
 * and <code>javax.wsdl.Definition</code>s, and other files.
 *
 *
 * @see com.garnetor.wasp.tools.deployment.jarpackager.PackageCreator
 */

public interface PackageContent extends Cloneable
{
    /**
     * Replaces the whole class list; use addClass to append one item.
     */
    public void setClasses(Vector classes);
    /**
     * Replaces the whole library list; use addLib to append one jar.
     */
    public void setLibs(Vector libs);
    /**
     * Replaces the whole WSDL list; use addWSDL to append one.
     */
    public void setWSDLs(Vector wsdls);
    /**
     * Replaces the whole list of other files; use addOtherFile to append one.
     */
    public void setOtherFiles(Vector others);

    /**
     * Returns the manifest of the JAR file
     * @return the <code>java.util.jar.Manifest</code> object
     */
    public Manifest getManifest();

    /**
     * Sets the manifest of the JAR file
     * @param manifest the <code>java.util.jar.Manifest</code> object
     */
    public void setManifest(Manifest manifest);

    /**
     * Adds a single class  to the jar
     * @param rfsi the source with the class information
     * @return <code>true</code> if succesfull,
     *            <code>false</code> otherwise
     */
    public boolean addClass(ContentItem rfsi);

    /**
     * Gets the classes to be packaged.
     * @return the classes to be packaged
     */
    public Vector getClasses();

    /**
     * Adds a single jar  to the jar
     * @param rfsi the source with the library information
     * @return <code>true</code> if succesfull,
     *            <code>false</code> otherwise
     */
    public boolean addLib(ContentItem rfsi);

    /**
     * Gets the libraries to be packaged.
     * @return the libraries to be packaged
     */
    public Vector getLibs();

    /**
     * Adds a single wsdl  to the jar<br>
     * @param rfsi the source with the wsdl document information
     * @return <code>true</code> if succesfull,
     * <code>false</code> otherwise
     */
    public boolean addWSDL(ContentItem rfsi);

    /**
     * Gets the wsdls to be packaged.
     * @return the wsdls to be packaged
     */
    public Vector getWSDLs();

    /**
     * Adds a single file to the jar
     * @param rfsi the source with the file information
     * @return <code>true</code> if succesfull,
     *            <code>false</code> otherwise
     */
    public boolean addOtherFile(ContentItem rfsi);

    /**
     * Gets the "other" files to be packaged.
     * @return the "other" files to be packaged
     */
    public Vector getOtherFiles();

    /**
     * Returns a copy, so changes made while packaging do not touch this content.
     */
    public Object clone();

    /**
     * Adds the other content's classes, libraries, WSDLs and files into this one; pack is left
     * unchanged.
     */
    public void mergeWith(PackageContent pack);

    /**
     * Sets the DeploymentDescriptor object to be included in jar.
     * If set to null, no deploy.xml will appear in jar package.
     * @param descriptor DD object.
     */
    public void setDeploymentDescriptor(DeploymentDescriptor descriptor);

    /**
     * Gets the <code>DeploymentDescriptor</code> object that will
     * be used for creating the <code>WEB-INF/deploy.xml</code>
     * file of the package.
     * <p>
     * The <code>DeploymentDescriptor</code> always involves a
     * <code>system.xml</code> reference.
     * <p>
     * The method returns <code>null</code> if no need to reference
     * any <code>WEB-INF/system.xml</code> is needed.
     *
     * @return descriptor.
     */
    public DeploymentDescriptor getDeploymentDescriptor();
}
