package org.garnetor.wasp;

import java.net.MalformedURLException;
import java.util.Map;

import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportStartException;

/**
 * It is a class encapsulating main access points to functionality of
 * Wasp. This class can be used to init and destroy state of this class.
 * Call {@link #init} before any Wasp operation and {@link #destroy}
 * when you are done with Wasp.
 */
public abstract class Wasp {
    /**
     * Empty constructor.
     */
    protected Wasp() {}

    /**
     * Configures and initializes Wasp with default arguments.
     *
     * @exception WaspInternalException if an error occured.
     *
     * @see #destroy
     */
    public static void init() throws WaspInternalException {
        // Not synchronized, unlike init(Map); all lifecycle calls delegate to
        // org.ixretia.wasp.Wasp.
        org.ixretia.wasp.Wasp.init();
    }

    /**
     * Configures and initializes Wasp. Use {@link #destroy} to
     * destroy the instance of this class.
     *
     * @param initialArguments any map of arguments for initialization.
     *
     * @exception WaspInternalException if an internal error occured.
     *
     * @see #init
     * @see #destroy
    */
    public synchronized static void init(final Map initialArguments) throws WaspInternalException {
        // The map is passed on unchanged to the org.ixretia.wasp implementation.
        org.ixretia.wasp.Wasp.init(initialArguments);
    }

    /**
     * Destroys Wasp.
     */
    public synchronized static void destroy() {
        org.ixretia.wasp.Wasp.destroy();
    }

    /**
     * Boots up Wasp.
     *
     * @param initialArguments map of arguments for initialization.
     * @param configJar class loader for the configuration.
     * @param runtimeJar class loader for the runtime classes.
     *
     * @exception WaspInternalException if an internal error occured.
     */
    protected abstract void boot(final Map initialArguments,
                                 final ClassLoader configJar,
                                 final ClassLoader runtimeJar) throws WaspInternalException;

    /**
     * Stops Wasp and releases all resources.
     */
    protected abstract void shutdown();

    /**
     * Starts service (listens for requests) on specified address.<br>
     * Please note <strong>Wasp.init() must be called before!</strong>
     *
     * @param address is address pointing to where service should bind. For
     * example "soap.tcp://localhost:5555/" or "soap.http://localhost:8888/"
     * @return Transport on which server is listening.
     */
    public static Transport start(String address) throws TransportStartException, MalformedURLException {
        // Only WaspInternalException is converted; transport and URL errors propagate as declared.
        try {
            return org.ixretia.wasp.Wasp.startServer(address);
        } catch (WaspInternalException e) {
            // Rewrapped with the message only, so the original cause and its stack trace are lost.
            throw new RuntimeException(e.getMessage());
        }
    }
}
