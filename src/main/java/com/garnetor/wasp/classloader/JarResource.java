/*
 * Reads class files and metadata from a single jar archive, implementing Resource. The constructor
 * derives a jar: URL ending in !/ from the given location and opens the archive as a JarFile,
 * directly for file: URLs or through a JarURLConnection otherwise. That JarFile is shared by
 * getClassBytes, getManifest, getCertificates and getLocalClassPath until release closes it. The
 * manifest's Class-Path attribute is turned into URLs relative to the jar's own location.
 */
package com.garnetor.wasp.classloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JarResource
    implements Resource
{
    /**
     * Request header name under which the running Java version is sent when the jar is fetched
     * over a connection.
     */
    static final String USER_AGENT_JAVA_VERSION = "UA-Java-Version";

    /**
     * Read once when the class loads; null if the privileged lookup fails.
     */
    static final String JAVA_VERSION = getJavaVersion();

    private URL url;

    /**
     * The URL as passed in, kept as the base for resolving Class-Path entries.
     */
    private URL original;

    private JarFile resource;

    public JarResource(URL url)
        throws MalformedURLException, IOException
    {
        if (url == null)
        {
            throw new IllegalArgumentException("url argument is null.");
        }
        original = url;
        // Wraps the location as a jar: URL pointing at the archive root, so file:/lib/x.jar
        // becomes jar:file:/lib/x.jar!/. It must be assigned before getJarFile, which opens
        // this.url for non-file schemes.
        this.url =
            new URL("jar", "", -1, new StringBuffer().append(url).append(
                "!/").toString());
        resource = getJarFile(url);
        if (resource == null)
        {
            throw new IOException("Resource from jar is null.");
        }
    }

    private JarFile getJarFile(URL url)
        throws IOException
    {
        String scheme = url.getProtocol();

        if ("file".equals(scheme))
        {
            // Decoded as in DirResource: plus signs stay literal and slashes become the platform
            // separator.
            String path =
                java.net.URLDecoder.decode(url.getPath().replace("+", "%2B"),
                    "UTF-8").replace('/', java.io.File.separatorChar);
            java.io.File file = new java.io.File(path);

            if (file.exists())
            {
                return new JarFile(file);
            }
            throw new java.io.FileNotFoundException(path);
        }

        // Non-file schemes go through the jar: URL, whose connection is a JarURLConnection, so the
        // cast holds.
        URLConnection connection = this.url.openConnection();
        connection.setRequestProperty(USER_AGENT_JAVA_VERSION, JAVA_VERSION);
        return ((JarURLConnection) connection).getJarFile();
    }

    public URL getUrl()
    {
        return url;
    }

    /**
     * Returns the bytes of the named entry, for example com/x/A.class, or null when no such entry
     * exists or reading fails.
     */
    public byte[] getClassBytes(String name)
    {
        byte[] classBytes = null;
        ByteArrayOutputStream baos = null;
        InputStream is = null;

        try
        {
            JarEntry jarEntry = resource.getJarEntry(name);
            if (jarEntry == null)
            {
                return null;
            }

            baos = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int bytesRead;
            is = resource.getInputStream(jarEntry);
            while ((bytesRead = is.read(buffer)) != -1)
            {
                baos.write(buffer, 0, bytesRead);
            }

            classBytes = baos.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            // A failure while closing also yields null, replacing bytes already read.
            try
            {
                if (baos != null)
                {
                    baos.close();
                }
                if (is != null)
                {
                    is.close();
                }
            }
            catch (Exception e)
            {
                return null;
            }
        }

        return classBytes;
    }

    /**
     * Closes the shared JarFile; later reads from this instance fail, and getClassBytes then
     * returns null.
     */
    public void release()
        throws IOException
    {
        resource.close();
    }

    public Manifest getManifest()
        throws IOException
    {
        if (null != resource)
        {
            return resource.getManifest();
        }
        return null;
    }

    /**
     * Returns the signer certificates of the named entry, or null without an archive or entry;
     * JarEntry reports certificates only after the entry's content has been fully read, for
     * example by getClassBytes.
     */
    public Certificate[] getCertificates(String name)
    {
        if (resource != null)
        {
            JarEntry jarEntry = resource.getJarEntry(name);

            if (jarEntry != null)
            {
                return jarEntry.getCertificates();
            }
        }
        return null;
    }

    /**
     * Returns the manifest's Class-Path entries as URLs, or null when there is no manifest or no
     * such attribute.
     */
    public URL[] getLocalClassPath()
        throws IOException
    {
        // Check for Class-Path attribute
        Manifest mannifest = resource.getManifest();

        if (mannifest != null)
        {
            Attributes attr = mannifest.getMainAttributes();

            if (attr != null)
            {
                String classPath = attr.getValue(Attributes.Name.CLASS_PATH);

                if (classPath != null)
                {
                    return parseClassPath(classPath);
                }
            }
        }
        return null;
    }

    private URL[] parseClassPath(String classPath)
        throws MalformedURLException
    {
        // Entries are split on whitespace, StringTokenizer's default delimiters.
        StringTokenizer st = new StringTokenizer(classPath);

        // Sized from the token count, so an attribute holding only spaces yields an empty array
        // rather than null.
        URL[] classPathURLs = new URL[st.countTokens()];

        int i = 0;

        while (st.hasMoreElements())
        {
            // Resolve each entry against the original jar URL
            String path = st.nextToken();
            // With original file:/lib/x.jar, the value a.jar ext/b.jar gives file:/lib/a.jar and
            // file:/lib/ext/b.jar.
            classPathURLs[i] = new URL(original, path);
            i++;
        }

        return classPathURLs;
    }

    /**
     * Get the java version property
     * 
     * @return a version string
     */
    private static String getJavaVersion()
    {
        try
        {
            // The property lookup runs with this class's own permissions, independent of the code
            // that triggers class loading.
            return (String) java.security.AccessController
                .doPrivileged(new java.security.PrivilegedExceptionAction()
                {
                    public Object run()
                    {
                        return System.getProperty("java.version");
                    }
                });
        }
        catch (java.security.PrivilegedActionException e)
        {
            return null;
        }
    }

}
