/*
 * Opens a stream on the URL in path, or on a name resolved against it, and sends a Basic
 * Authorization header whenever user is set.
 */
package com.garnetor.wasp.tools.soapspy.export;

import org.garnetor.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.garnetor.wasp.tools.soapspy.export.InputStreamProvider;

/**
 * Input stream provider implementation: reads from a URL, with HTTP basic authentication when a
 * user is set. Other names are resolved against the URL.
 */
public class UrlInputStreamProvider implements InputStreamProvider
{
    private String path = null;
    private String user = null;
    private String pass = null;

    public void setPath(String path)
    {
        this.path = path;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public void setPass(String pass)
    {
        this.pass = pass;
    }

    public InputStream openStream() throws IOException
    {
        return open(new URL(path));
    }

    public InputStream openStream(String name) throws IOException
    {
        return open(new URL(new URL(path), name));
    }

    private InputStream open(URL url) throws IOException
    {
        URLConnection connection = url.openConnection();
        if (user != null)
        {
            // A null password counts as empty, so a user u alone is sent as the encoding of u:.
            String credentials = user + ":" + (pass != null ? pass : "");
            connection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(credentials.getBytes("UTF-8"), false), "US-ASCII"));
        }
        // The header must be set before this call, which connects and sends the request.
        return connection.getInputStream();
    }
}
