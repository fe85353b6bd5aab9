package com.garnetor.wasp.tools.deployment.jarpackager;

import java.util.Vector;
import java.util.jar.Manifest;

import org.ixretia.wasp.dd.DeploymentDescriptor;

/**
 * Represents source content of a ClientPackageContent
 *
 */

public interface ClientPackageContent extends Cloneable
{
    /**
     * Replaces the whole list of class items; use addClass to append one.
     */
    public void setClasses(Vector classes);
    /**
     * Replaces the whole list of other-file items; use addOtherFile to append one.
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
     * Returns a copy, so edits to the copy stay out of this content.
     */
    public Object clone();

    /**
     * Adds the other content's classes, files and settings into this one; pack is left unchanged.
     */
    public void mergeWith(ClientPackageContent pack);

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
