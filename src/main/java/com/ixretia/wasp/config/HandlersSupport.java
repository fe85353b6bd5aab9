/*
 * Dispatches a proxied method call to the first handler in an ordered list that accepts the
 * method, so list order sets priority when several handlers match. handleInvocationType reports
 * whether any handler in the list would accept the method. The list is read afresh on every call,
 * so later changes to it take effect immediately.
 */
package com.ixretia.wasp.config;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class HandlersSupport implements InvocationTypeHandler {
    protected List typeHandlers;

    public HandlersSupport(List typeHandlers) {
        this.typeHandlers = typeHandlers;
    }

    public Object invoke(ConfigurableProxyHandler handler,
                         Method method,
                         Object[] args,
                         Object proxy) throws Exception {
        Iterator it = typeHandlers.iterator();
        while (it.hasNext()) {
            InvocationTypeHandler itHandler = (InvocationTypeHandler) it.next();
            if (itHandler.handleInvocationType(method)) {
                return itHandler.invoke(handler, method, args, proxy);
            }
        }
        // Reached when no handler accepts the method, including when the list is empty.
        throw new Exception("Unable to invoke method " + method + " on runtime configuration.");

    }

    public boolean handleInvocationType(Method method) {
        Iterator it = typeHandlers.iterator();
        while (it.hasNext()) {
            InvocationTypeHandler handler = (InvocationTypeHandler) it.next();
            if (handler.handleInvocationType(method)) {
                return true;
            }
        }
        return false;
    }
}
