package com.garnetor.wasp.tools.deployment.jarpackager;

/**
 * Thrown in case of exceptional situations that occur in
 * methods of the <code>PackageCreator</code> and
 * <code>ArchiveCreator</code> classes.
 */
public class JarPackagerException extends Exception
{
    /**
     * Parameterless constructor of JarPackagerException
     */
    public JarPackagerException()
    {
    }

    /**
     * Constructor accepting Exception message text
     * @param msg the Exception message text
     */
    public JarPackagerException(String msg)
    {
        // Message only; no constructor takes a cause, so the original exception is lost when
        // wrapping.
        super(msg);
    }
}
