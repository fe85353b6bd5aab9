package org.ixretia.wasp.rpc.handler;

/**
 * The ServerBookmark class represents something a Handler leaves in a ServerContext
 * to be able to find the Handler later. It is as simple as a pointer to
 * HandlerChain's internal structures, plus a snapshot of things that were local
 * to the thread that created the ServerBookmark (CallContext, MessageContext
 * Properties, etc.).
 */
public abstract class ServerBookmark extends Bookmark
{

    /* constant and prefix for path in connector*/
    public static final String CONNETOR_PATH = "serverbookmark.connector.path";

    /* constant and prefix for saved message */
    public static final String REQUEST_SCHEMA = "serverbookmark.request.schema";

    /* constant and prefix for service asynchronous callbacks */
    public static final String ASYNC_CALLBACK_SERVICE = "serverbookmark.async.callback.service";

    /* constant and prefix for message confirmer */
    public static final String MESSAGE_CONFIRMER = "serverbookmark.message.confirmer";

    /* constant and prefix for message number */
    public static final String MESSAGE_NUMBER = "serverbookmark.message.number";


    /**
     * Message confirmer supports callback for confirm that message has been processed
     */
    public interface MessageConfirmer
    {
        /**
         * Called once the message has been processed, letting the saving side know it may proceed.
         */
        void confirm();
    }


    protected ServerBookmark()
    {
    }

    protected ServerBookmark(ServerBookmark serverBookmark)
    {
        super(serverBookmark);
    }


}
