package com.garnetor.wasp.classloader;

import java.io.IOException;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.jar.Manifest;

/**
 * Resource represents a source of classes (a directory or a jar).
 */
public interface Resource
{

    /**
     * Source resource URL
     * 
     * @return resource URL
     */
    public URL getUrl();

    /**
     * Get class bytes for given class name
     * 
     * @param name
     *            name of class to get
     * @return bytes of class for given class name
     */
    public byte[] getClassBytes(String name);

    /**
     * Resource clean up.
     * 
     * @throws IOException
     *             exception from java
     */
    public void release()
        throws IOException;

    /**
     * Get mannifest
     * 
     * @return mannifest
     * @throws IOException
     *             exception from java
     */
    public Manifest getManifest()
        throws IOException;

    /**
     * Get certificates for given name
     * 
     * @param name
     *            name certificate should represent
     * @return array of certificates
     */
    public Certificate[] getCertificates(String name);

    /**
     * Get class path
     * 
     * @return class path
     * @throws IOException
     *             exception from java
     */
    public URL[] getLocalClassPath()
        throws IOException;

}
