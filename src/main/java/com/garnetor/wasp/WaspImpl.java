/*
 * Forwards boot and shutdown to the WaspImpl instance registered in Context, looking it up again
 * on each call. Both methods synchronize on this object, so the two calls never run at the same
 * time.
 */
package com.garnetor.wasp;

import java.util.Map;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.Wasp;
import org.garnetor.wasp.WaspInternalException;

public class WaspImpl extends Wasp {
    public synchronized void boot(Map initialArguments, ClassLoader ifaceClassLoader, ClassLoader implClassLoader) throws WaspInternalException {
        com.ixretia.wasp.WaspImpl wasp = (com.ixretia.wasp.WaspImpl) Context.getInstance("org.ixretia.wasp.Wasp");
        wasp.boot(initialArguments, ifaceClassLoader, implClassLoader);
    }

    public synchronized void shutdown() {
        com.ixretia.wasp.WaspImpl wasp = (com.ixretia.wasp.WaspImpl) Context.getInstance("org.ixretia.wasp.Wasp");
        wasp.shutdown();
    }
}
