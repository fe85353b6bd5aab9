/*
 * Lets the transport framework fetch mail over POP3 as a client, with GET as its only method. load
 * must run first: it reads the timeout and polling interval, subscribes to later changes of both,
 * and creates the socket pool. Until then, newConnection returns null. newConnection checks the
 * password, host and port, borrows a logged-in socket from the pool and wraps it in a
 * PopConnection. All methods that touch the timeout, the interval or the pool are synchronized on
 * this instance.
 */
package com.garnetor.transport.pop.client;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.config.PopClientConfig;
import org.garnetor.transport.server.ConnectionHandler;

public class PopClient implements Transport, VetoableChangeListener
{
    /**
     * Shared by every instance and filled once by the static block with GET only. getMethods hands
     * out this same set.
     */
    private static HashSet methods = new HashSet(2);
    private static int defaultPort = 110;
    private Configurable config;
    private int defaultTimeout = -1;
    private int updateInterval = -1;
    /**
     * Fallback polling interval in milliseconds: 60 * 1000 = 60000.
     */
    private static int DEFAULT_UPDATE_INTERVAL = 60 * 1000; // 1 minute
    private PopPool pool;
    
    static {
        methods.add(TransportMethod.GET);
    }

    public synchronized void load(Configurable c)
    {
        // The config class is looked up by name once and cached in popClientConfigClass. A missing
        // class surfaces as NoClassDefFoundError from classForName.
        PopClientConfig config = (PopClientConfig)c.narrow(
            popClientConfigClass == null ? 
            (popClientConfigClass = classForName("org.garnetor.transport.config.PopClientConfig")) : 
                popClientConfigClass);
        this.config = c;
        try
        {
            // If this fails, the previous value stays, which is -1 on a first load. The interval
            // below falls back to the one-minute default instead.
            defaultTimeout = config.getDefaultTimeout();
        }
        catch (Exception ex) {}
        try
        {
            updateInterval = config.getUpdateInterval();
        }
        catch (Exception ex)
        {
            updateInterval = DEFAULT_UPDATE_INTERVAL;
        }
        // Registering here lets vetoableChange keep defaultTimeout and updateInterval current
        // after loading.
        c.addVetoableChangeListener(this);
        pool = new PopPool(13);
    }
    public synchronized void destroy()
    {
        if (pool != null)
        {
            pool.clear();
        }
        if (config != null)
        {
            config.removeVetoableChangeListener(this);
        }
    }
    /**
     * Server-side hooks do nothing: this transport never listens, isStarted is always false, and
     * no handler is kept.
     */
    public void start(URI endpoint) {}

    public void stop()  {}

    public boolean isStarted()
    {
        return false;
    }

    public ConnectionHandler setHandler(ConnectionHandler handler)
    {
        return null;
    }

    public synchronized ClientConnection newConnection(URI endpoint, TransportMethod method, Map properties) throws IOException
    {
        if (pool == null)
        {
            return null;
        }
        if (properties == null)
        {
            throw new IOException("No password found for " + endpoint);
        }
        String pass = (String)properties.get("mail.input.password");
        if (pass == null || pass.length() == 0)
        {
            throw new IOException("No password found for " + endpoint);
        }
        int port = endpoint.getPort();
        if (port <= 0)
        {
            port = defaultPort;
        }
        if (endpoint.getHost() == null)
        {
            throw new IOException("Server name have to be specified for POP transport");
        }
        // The URI's user info becomes the POP login name; PopPool.hello rejects it when it is null
        // or empty.
        return new PopConnection(pool.get(
            endpoint.getUserinfo(), endpoint.getHost(), port, defaultTimeout, 
                updateInterval, properties), endpoint, method);
    }

    public Set getMethods()
    {
        return methods;
    }

    public int getType()
    {
        return 2;
    }

    public String getLocalPath(URI endpoint)
    {
        return null;
    }

    public Endpoint[] getAbsolutePath(String path)
    {
        return null;
    }

    /**
     * Never vetoes a change. It only copies the two watched properties into fields and ignores
     * every other name. A non-null new value must be an Integer. A null value restores -1 for the
     * timeout, or the one-minute default for the interval.
     */
    public synchronized void vetoableChange(PropertyChangeEvent event) throws PropertyVetoException
    {
        if (event.getPropertyName().equals("defaultTimeout"))
        {
            if (event.getNewValue() != null)
            {
                defaultTimeout = ((Integer)event.getNewValue()).intValue();
            }
            else
            {
                defaultTimeout = -1;
            }
        }
        else if (event.getPropertyName().equals("updateInterval"))
        {
            if (event.getNewValue() != null)
            {
                updateInterval = ((Integer)event.getNewValue()).intValue();
            }
            else
            {
                updateInterval = DEFAULT_UPDATE_INTERVAL;
            }
        }
    }
    static Class popClientConfigClass;
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
