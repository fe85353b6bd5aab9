/*
 * Reads class files from a directory or from a base URL, implementing Resource. For a file: URL
 * the constructor resolves a local directory that must exist, and getClassBytes reads the named
 * entry beneath it. For any other protocol the name is resolved against the URL and fetched
 * through a URLConnection in a privileged block. Manifest, certificates and local class path are
 * not supported, and release does nothing.
 */
package com.garnetor.wasp.classloader;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.util.jar.Manifest;

public class DirResource implements Resource {
    private java.net.URL url;

    /**
     * Stays null for non-file URLs; getClassBytes uses that null to choose URL fetching over file
     * reading.
     */
    private java.io.File resource = null;

    public DirResource(java.net.URL url) throws java.io.IOException {
        this.url = url;
        if (url == null)
            throw new IllegalArgumentException("url argument is null.");
        if ("file".equals(url.getProtocol())) {
            // Plus signs are escaped to %2B first because URLDecoder would otherwise turn them
            // into spaces; for example /lib/a+b%20c decodes to /lib/a+b c, and then slashes become
            // the platform separator.
            String path = java.net.URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8")
                            .replace('/', java.io.File.separatorChar);
            resource = new java.io.File(path);
            // A missing file: location fails construction with FileNotFoundException, so every
            // file-based instance has an existing resource.
            if (!resource.exists()) {
                throw new java.io.FileNotFoundException(path);
            }
        }
    }

    public URL getUrl() {
        return url;
    }

    /**
     * Returns a stream on the URL, or null when an HTTP server answers with status 400 or higher.
     */
    private java.io.InputStream getClassInputStream(java.net.URL url) throws java.net.MalformedURLException,
                    java.io.IOException {
        final URLConnection connection = url.openConnection();
        try {
            return (java.io.InputStream) java.security.AccessController
                            .doPrivileged(new java.security.PrivilegedExceptionAction() {
                                public Object run() throws java.io.IOException {
                                    if (connection instanceof java.net.HttpURLConnection) {
                                        java.net.HttpURLConnection hconnection = (java.net.HttpURLConnection) connection;
                                        int code = hconnection.getResponseCode();
                                        if (code >= java.net.HttpURLConnection.HTTP_BAD_REQUEST) {
                                            return null;
                                        }
                                    } else {
                                        // For non-HTTP connections a probe stream is opened and
                                        // closed first, so an unreachable URL raises IOException
                                        // before the connection's own stream is requested.
                                        java.io.InputStream inputStream = url.openStream();
                                        inputStream.close();
                                    }
                                    return connection.getInputStream();
                                }
                            });
        } catch (java.security.PrivilegedActionException e) {
            // run only throws IOException, so the wrapped exception can be rethrown as one.
            throw (java.io.IOException) e.getException();
        }
    }

    /**
     * Returns the whole content of the named entry, or null when it is absent or any exception
     * occurs; the name is a slash-separated path relative to the base, such as com/x/A.class.
     */
    public byte[] getClassBytes(String name) {
        byte[] classBytes = null;
        java.io.InputStream is = null;
        java.io.ByteArrayOutputStream baos = null;
        try {
            baos = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            if (resource != null) {
                // Slashes in the name become the platform separator so the entry is looked up
                // below the directory.
                java.io.File file = new java.io.File(resource, name.replace('/', java.io.File.separatorChar));
                if (file.exists()) {
                    is = new java.io.FileInputStream(file);
                }
            } else {
                String urlpath = name;
                java.net.URL urlstream = new java.net.URL(url, new StringBuffer().append(urlpath).toString());

                is = getClassInputStream(urlstream);
            }
            if (is == null)
                return null;
            // Copies the stream in 1024-byte chunks until read returns -1.
            while ((bytesRead = is.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            classBytes = baos.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            // Close errors are ignored, so bytes already read are still returned.
            try {
                if (is != null)
                    is.close();
                if (baos != null)
                    baos.close();
            } catch (Exception e) {
            }
        }
        return classBytes;
    }

    /**
     * A directory resource holds no open handle, so there is nothing to close.
     */
    public void release() {
    }

    /**
     * Directories carry no manifest, signers or Class-Path entries, so these three methods return
     * null.
     */
    public Manifest getManifest() throws IOException {
        return null;
    }

    public Certificate[] getCertificates(String name) {
        return null;
    }

    public URL[] getLocalClassPath() throws IOException {
        return null;
    }
}
