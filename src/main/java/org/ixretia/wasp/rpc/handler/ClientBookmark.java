package org.ixretia.wasp.rpc.handler;

import java.lang.reflect.Constructor;
import java.util.Map;

import org.ixretia.wasp.webservice.Processing;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * The ClientBookmark class represents something a Handler leaves in a ClientContext
 * to be able to find the Handler later. It is as simple as a pointer to
 * HandlerChain's internal structures, plus a snapshot of things that were local
 * to the thread that created the ClientBookmark (CallContext, MessageContext
 * Properties, etc.).
 */
public abstract class ClientBookmark extends Bookmark
{

    protected ClientBookmark()
    {
    }

    protected ClientBookmark(ClientBookmark clientBookmark)
    {
        super(clientBookmark);
        serviceClient = clientBookmark.serviceClient;
    }

    /**
     * Builds a client bookmark for a chain position; returns null on any reflection or
     * construction failure.
     */
    public static ClientBookmark loadBookmark(ServiceClient serviceClient, int chainPos, Map messageContext)
    {
        try {
            Class bmClass = Class.forName("com.ixretia.wasp.webservice.ClientBookmarkImpl");

            // The implementation must declare a public (ServiceClient, int, Map) constructor.
            Constructor c = bmClass.getConstructor(new Class[]{serviceClientClass == null
                    ? (serviceClientClass = classForName("org.ixretia.wasp.webservice.ServiceClient")) : serviceClientClass, int.class,
                    mapClass == null ? (mapClass = classForName("java.util.Map")) : mapClass});
            ClientBookmark result = (ClientBookmark) c.newInstance(new Object[]{serviceClient, new Integer(chainPos), messageContext});
            // Set here as well, since the field is protected and transient and may not be set by
            // the implementation constructor.
            result.serviceClient = serviceClient;
            return result;
        }
        catch (Exception e) {
            return null;
        }
    }


    public void init(Processing proc)
    {
        super.init(proc);
        // init requires a ServiceClient; any other Processing causes ClassCastException, after the
        // state has already been initialized.
        serviceClient = (ServiceClient) proc;
    }

    protected void setServiceClient(ServiceClient serviceClient)
    {
        this.serviceClient = serviceClient;
    }

    /**
     * Transient: a deserialized bookmark has no client until init or setServiceClient is called.
     */
    protected transient ServiceClient serviceClient;

    static Class serviceClientClass;
    static Class mapClass;


    static Class classForName(String name)
    {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


}
