/*
 * Builds and carries the state needed to resume handler processing later. createBookmark
 * reflectively creates a client or server implementation for a chain position and attaches a
 * CurrentState snapshot of call data and message properties. Reads and replacements of that
 * snapshot go through methods synchronized on the bookmark. CurrentState writes itself as a tagged
 * stream of filtered, serializable maps. InvocationState bundles the call context, properties,
 * message, fault flag and output sequence that are passed into and returned from the handle
 * methods.
 */
package org.ixretia.wasp.rpc.handler;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.soap.SOAPMessage;

import org.ixretia.logging.Category;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.Processing;
import org.ixretia.wasp.webservice.ServiceClientContext;
import org.ixretia.wasp.webservice.ServiceEndpointContext;
import org.ixretia.wasp.webservice.ServiceInstanceContext;

/**
 * The Bookmark class represents something a Handler leaves in a WaspContext
 * to be able to find the Handler later. It is as simple as a pointer to
 * HandlerChain's internal structures, plus a snapshot of things that were local
 * to the thread that created the Bookmark (CallContext, MessageContext
 * Properties, etc.).
 */
public abstract class Bookmark implements Cloneable, Serializable
{

    private static final long serialVersionUID = 526249573112499033L;

    protected CurrentState currentState;


    public static final String CONNECTION_TO = "connection.to";
    public static final int CONNECTION_TO_FROM = 1;
    public static final int CONNECTION_TO_REPLAYTO = 2;
    public static final int CONNECTION_TO_FAULTTO = 3;

    protected Bookmark()
    {
    }

    protected Bookmark(Bookmark bookmark)
    {
        // Copies only the reference, so the original and the copy share one CurrentState until
        // either of them calls setCurrentState.
        currentState = bookmark.currentState;
    }

    public abstract InvocationState handleInput(InvocationState inputState);

    public abstract InvocationState handleOutput(InvocationState outputState) throws RemoteException;

    public abstract InvocationState handleShortOutput(InvocationState outputState);

    public abstract InvocationState handleShortInput(InvocationState inputState);

    public abstract void oneWayAck(String callID);

    public abstract Object clone();


    /**
     * Delegates to the snapshot, so currentState must already be set, for example by
     * createBookmark.
     */
    public synchronized void init(Processing proc)
    {
        currentState.init(proc);
    }

    /**
     * Creates {@link Bookmark}, either ClientBookmarkImpl or ServerBookmarkImpl, according to current processing type (client/server).
     *
     * @param position position {@link Bookmark} points to
     * @param messageContextProperies message context properties to snapshot
     * @return newly created {@link Bookmark} instance
     */
    public static Bookmark createBookmark(HandlerRepository.DirectionPositionEntry position, Map messageContextProperies)
    {
        // Stays null if class loading, constructor lookup or instantiation throws an Exception;
        // the exception is only printed, so callers must check the result for null.
        Bookmark ret = null;
        try {
            // processing type 1 denotes client-side processing
            if (Current.getProcessingType() == 1) {
                Class clazz = Class.forName("com.ixretia.wasp.webservice.ClientBookmarkImpl");
                // Both implementations are looked up by a constructor taking a
                // DirectionPositionEntry, whose Class is loaded once and cached in
                // directionPositionEntryClass.
                Constructor c = clazz.getConstructor(new Class[]{directionPositionEntryClass == null
                        ? (directionPositionEntryClass = classForName("org.ixretia.wasp.handler.HandlerRepository$DirectionPositionEntry")) : directionPositionEntryClass});
                // On the client side the service client from the current thread's client context
                // is also attached; the server branch does not do this.
                ret = (Bookmark) c.newInstance(new Object[]{position});
                ((ClientBookmark) ret).setServiceClient(Current.getServiceClientContext().getServiceClient());
            } else {
                Class clazz = Class.forName("com.ixretia.wasp.webservice.ServerBookmarkImpl");
                Constructor c = clazz.getConstructor(new Class[]{directionPositionEntryClass == null
                        ? (directionPositionEntryClass = classForName("org.ixretia.wasp.handler.HandlerRepository$DirectionPositionEntry")) : directionPositionEntryClass});
                ret = (Bookmark) c.newInstance(new Object[]{position});
            }

            // Assigned under the bookmark's own monitor, the same one used by getCurrentState,
            // setCurrentState and init. takeSnapshot can return null, which leaves the bookmark
            // without a snapshot.
            synchronized (ret) {
                ret.currentState = Bookmark.CurrentState.takeSnapshot(messageContextProperies);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ret;

    }

    public synchronized CurrentState getCurrentState()
    {
        return currentState;
    }

    public synchronized void setCurrentState(InvocationState invocationState)
    {
        // Replaces the reference with whatever copyCurrentState returns for the invocation's call
        // context and message properties; other bookmarks still holding the previous reference
        // keep it.
        currentState = currentState.copyCurrentState(invocationState.getCallContext(), invocationState.getMessageProperties());

    }

    /**
     * Lazily filled on first use by createBookmark.
     */
    static Class directionPositionEntryClass;

    /**
     * Turns a missing class into NoClassDefFoundError, which is an Error, so it escapes
     * createBookmark's catch of Exception instead of producing a null bookmark.
     */
    static Class classForName(String name)
    {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Because it extends InheritableThreadLocal, it can also hold a per-thread value that child
     * threads inherit. Subclasses define how the snapshot is applied to a thread and how the
     * thread is restored.
     */
    public static abstract class CurrentState extends InheritableThreadLocal implements Serializable, Cloneable
    {

        private static final long serialVersionUID = 516249573112499033L;

        protected int processingType;
        /**
         * Not serialized itself; writeObject stores only its context data, which readObject puts
         * into callContextData.
         */
        protected CallContext callContext;
        /**
         * This and the two fields below are not written by writeObject, so they are null after
         * deserialization.
         */
        protected ServiceClientContext serviceClientContext;
        protected ServiceEndpointContext serviceEndpointContext;
        protected ServiceInstanceContext serviceInstanceContext;
        protected Map messageContextProperties;
        /**
         * Set only by readObject from the CALL_CONTEXT_STAGE section; writeObject never reads this
         * field.
         */
        protected Map callContextData;


        /**
         * Creates CurrentStateImpl through its Map constructor; failing to find or construct it
         * yields null rather than an exception.
         */
        private static CurrentState takeSnapshot(Map messageContextProperies)
        {
            try {
                Class clazz = Class.forName("com.ixretia.wasp.webservice.CurrentStateImpl");
                Constructor c = clazz.getConstructor(new Class[]{mapClass == null
                        ? (mapClass = classForName("java.util.Map")) : mapClass});
                return (CurrentState) c.newInstance(new Object[]{messageContextProperies});
            }
            catch (Exception e) {
                return null;
            }
        }


        protected abstract CurrentState copyCurrentState(CallContext callContext, Map messageProperties);

        public abstract void applyCallContext(CallContext context);


        public abstract void applyToCurrentThread(CallContext context, Map messageProperties);


        public abstract void restoreCurrentThread();

        public abstract void init(Processing proc);

        public abstract Object clone();

        public int getProcessingType()
        {
            return processingType;
        }

        public CallContext getCallContext()
        {
            return callContext;
        }

        public ServiceClientContext getServiceClientContext()
        {
            return serviceClientContext;
        }

        public ServiceEndpointContext getServiceEndpointContext()
        {
            return serviceEndpointContext;
        }

        public ServiceInstanceContext getServiceInstanceContext()
        {
            return serviceInstanceContext;
        }

        public Map getMessageContextProperties()
        {
            return messageContextProperties;
        }


        /**
         * Section tags in the serialized form. Each of the first two tags is followed by exactly
         * one map, and END_STAGE closes the sequence that readObject loops over.
         */
        private static final int CALL_CONTEXT_STAGE = 1;
        private static final int MESSAGE_PROPERTIES_STAGE = 2;
        private static final int END_STAGE = 3;

        // writes the processing type, then tagged optional sections, terminated by END_STAGE
        private void writeObject(ObjectOutputStream s) throws IOException
        {
            // Written first and read first by readObject; the order of ints and objects here must
            // match readObject exactly.
            s.writeInt(this.processingType);

            // A null field omits its section, so the matching field stays null after reading,
            // while an empty map is written and comes back as an empty map.
            if (this.callContext != null) {
                s.writeInt(CALL_CONTEXT_STAGE);
                // Holds this snapshot's monitor only while the filtered copy is built and written.
                synchronized (this) {
                    s.writeObject(createSerializableMap(this.callContext.getContextData()));
                }
            }

            if (this.messageContextProperties != null) {
                s.writeInt(MESSAGE_PROPERTIES_STAGE);
                synchronized (this) {
                    s.writeObject(createSerializableMap(this.messageContextProperties));
                }
            }

            s.writeInt(END_STAGE);
        }

        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
        {
            this.processingType = s.readInt();

            // Reads tags until 3 appears. For example, the sequence 1, map, 2, map, 3 restores
            // both maps, while 1, map, 3 leaves messageContextProperties null.
            for (int i = s.readInt(); i != END_STAGE; i = s.readInt()) {
                switch (i) {
                    case CALL_CONTEXT_STAGE:
                        // The call context itself is not rebuilt, so only its data map is kept.
                        callContextData = (Map) s.readObject();
                        break;
                    case MESSAGE_PROPERTIES_STAGE:
                        messageContextProperties = (Map) s.readObject();
                        break;
                }
            }
        }


        /**
         * Returns a new HashMap and leaves the source unchanged. It keeps only entries whose key
         * and value are both non-null and both Serializable, whose value is not a proxy or a Map,
         * and whose value, if it is an object array, has a Serializable array type.
         */
        protected static final HashMap createSerializableMap(Map source)
        {
            HashMap ret = new HashMap();
            for (Iterator i = source.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                Object key = entry.getKey();
                Object value = entry.getValue();

                if (key == null || value == null) {
                    continue;
                }
                // Example: a String key with an Integer value is kept, and so is a String[] value,
                // since String[] is a Serializable array. An int[] value is also kept, because it
                // is Serializable and not an object array. An Object[] value is dropped.
                if ((serializableClass == null ? (serializableClass = classForName("java.io.Serializable")) : serializableClass).isAssignableFrom(key.getClass())
                        && (serializableClass == null ? (serializableClass = classForName("java.io.Serializable")) : serializableClass).isAssignableFrom(value.getClass())) {
                    if (!(objectArrayClass == null ? (objectArrayClass = classForName("[Ljava.lang.Object;")) : objectArrayClass).isAssignableFrom(value.getClass())
                            || ((objectArrayClass == null ? (objectArrayClass = classForName("[Ljava.lang.Object;")) : objectArrayClass).isAssignableFrom(value.getClass())
                            && (serializableArrayClass == null ? (serializableArrayClass = classForName("[Ljava.io.Serializable;")) : serializableArrayClass).isAssignableFrom(value.getClass()))) {
                        // Dynamic proxies are excluded even when their class passes the
                        // Serializable check.
                        if (!Proxy.isProxyClass(value.getClass())) {
                            // Map values are dropped even when they are serializable, so nested
                            // maps never reach the stream.
                            if (!(mapClass == null ? (mapClass = classForName("java.util.Map")) : mapClass).isAssignableFrom(value.getClass())) {
                                ret.put(key, entry.getValue());
                            }
                        }
                    }
                }
            }
            return ret;
        }

        static Class classForName(String name)
        {
            try {
                return Class.forName(name);
            }
            catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }

        /**
         * Lazily cached classes used by the filter above and by takeSnapshot.
         */
        static Class mapClass;
        static Class serializableClass;
        static Class objectArrayClass;
        static Class serializableArrayClass;
    }

    /**
     * Mutable carrier passed to and returned from the bookmark's handle methods. The message,
     * fault flag and output sequence can be changed in place, while the call context and
     * properties are fixed at construction.
     */
    public static final class InvocationState
    {

        private CallContext callContext;
        private Map messageProperties;
        private SOAPMessage message;
        private boolean fault;
        private ISequence outputSequence;

        /**
         * Construct input state for continuation processing. Sequence is omited.
         */
        public InvocationState(CallContext callContext, Map messageProperties, SOAPMessage response)
        {
            this.callContext = callContext;
            this.messageProperties = messageProperties;
            // The fault flag stays false and outputSequence stays null for this input form.
            this.message = response;
        }

        /**
         * Construct output state for continuation processing.
         */
        public InvocationState(CallContext callContext, Map messageProperties, SOAPMessage message, boolean fault)
        {
            this.callContext = callContext;
            this.messageProperties = messageProperties;
            this.message = message;
            // outputSequence stays null here as well; it is set only through setOutputSequence.
            this.fault = fault;
        }

        public CallContext getCallContext()
        {
            return callContext;
        }

        public Map getMessageProperties()
        {
            return messageProperties;
        }

        public SOAPMessage getMessage()
        {
            return message;
        }

        public void setMessage(SOAPMessage message)
        {
            this.message = message;
        }

        public boolean isFault()
        {
            return fault;
        }

        public void setFault(boolean fault)
        {
            this.fault = fault;
        }

        public ISequence getOutputSequence()
        {
            return outputSequence;
        }

        public void setOutputSequence(ISequence outputSequence)
        {
            this.outputSequence = outputSequence;
        }

        private static final int CALL_CONTEXT = 1;
        private static final int MESSAGE_PROPERTIES = 2;
        private static final int END = 3;

        private static final Category dbg = Category.getCategory(InvocationState.class.getName());


    }


}
