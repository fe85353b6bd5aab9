/*
 * Holds the client-side state of one asynchronous invocation. This state is a pool that responses,
 * acknowledgements and errors are appended to, plus a lifecycle state reported to listeners and a
 * deadline measured from the start time. onMessage and onException queue only while the state is
 * ACTIVE; they mark the response ready, wake a thread blocked in endInvoke and run the callback.
 * endInvoke takes the oldest queued item and turns it into a SOAP reply, a RemoteException or
 * null. finish, interrupt and onTimeout empty the pool, set their end state and wake any waiter,
 * and only onTimeout calls back with the timeout flag.
 */
package com.ixretia.wasp.async;

import com.garnetor.debug.Category;
import com.ixretia.wasp.webservice.CurrentImpl;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.async.AsyncCallback;
import org.ixretia.wasp.async.AsyncConversation;
import org.ixretia.wasp.async.TimeoutException;
import org.ixretia.wasp.soap.MessageSourceFactory;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceClientContext;

public class AsyncConversationImpl extends AsyncConversation {

    public static final String SOAPMSG_CTX_KEY = "runtime.invocation.async.asyncresult";
    public static final String PROPERTY_STATE = "asyncconversation.state.prop";
    public static final String ONEWAY_METHOD_KEY = "oneway.method";
    private static Category log = Category.getCategory("com.ixretia.wasp.async.AsyncConversationImpl");
    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
     */
    private static final int DEFAULT_TIMEOUT = 10*60*1000;
    /**
     * A timeout of 0 turns off the expiry check in isTimeouted, even in the TIMEOUTED state.
     */
    private static final int NO_TIMEOUT = 0;

    /**
     * Set when anything is queued and cleared by endInvoke. It is written under this object's
     * lock.
     */
    private boolean responseReady;
    private AsyncCallback callback;
    private CallContext callCtx;
    private ServiceClient client;
    private Map invocProperties = Collections.synchronizedMap(new HashMap());
    /**
     * FIFO of SOAPMessage, InputMessage, OneWayResponseMessage or Throwable entries. It is also
     * the monitor that endInvoke waits on and that producers notify.
     */
    private List messagePool = new LinkedList();

    private SOAPMessageContext soapMessageContext;

    private long timeout = DEFAULT_TIMEOUT;
    /**
     * Stays -1 until invocationStarted or setInvocationStartTime runs. Until then, with the
     * default timeout the remaining time is -1 + 600000 - now, which is negative for any current
     * clock, so isTimeouted reports true.
     */
    private long invocationStartTime = -1;
    private boolean persistent = false;
    private String correlationID;
    private String reversePath;
    private String asyncID;
    private String asyncTransport;
    /**
     * Starts as UNSPECIFIED, so isActive is false and every onMessage discards input until
     * invocationStarted or resume sets ACTIVE.
     */
    private ConversationState state = ConversationState.UNSPECIFIED;
    private PropertyChangeSupport listeners;

    private static MessageSourceFactory messageSourceFactory = MessageSourceFactory.newInstance();

    public AsyncConversationImpl() {
        this(null);
    }

    public AsyncConversationImpl(ServiceClient client) {
        this.client = client;
        listeners = new PropertyChangeSupport(this);
    }

    public ServiceClient getServiceClient() {
        return client;
    }

    public void setServiceClient(ServiceClient client) {
        this.client = client;
    }

    /**
     * Also passes the value, narrowed to int, to the client connection when the call context holds
     * one. A failure there is only logged.
     */
    public void setTimeout(long milis) {
        timeout = milis;
        if (getCallContext() != null) {
            Connection conn = (Connection)getCallContext().getContextData().get("wasp.transport.connection");
            try {
                if (conn != null) {
                    ((ClientConnection)conn).setTimeout((int)milis);
                }
            } catch (IOException ignore) {
                log.warn("Unable to set connection timeout", ignore);
            }
        }
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * If a response arrived before the callback was set, it is delivered at once, so late
     * registration does not miss it.
     */
    public void setCallback(AsyncCallback callback) {
        this.callback = callback;

        if (responseReady && this.callback != null) {
            notifyCallback(false);
        }
    }

    /**
     * Throws TimeoutException once the deadline has passed, even if a response is waiting.
     */
    public boolean isResponseReady() {
        if (isTimeouted(System.currentTimeMillis())) {
            throw new TimeoutException();
        }

        return responseReady;
    }

    private synchronized void setResponseReady(boolean responseReady) {
        this.responseReady = responseReady;
    }

    private static Object getActiveInputSequence() throws IllegalStateException {
        CallContext callContext = Current.getCallContext();
        return callContext.getContextData().get("sequence.input");
    }

    /**
     * Runs the callback with this conversation's call context, its client context and processing
     * type 1 installed in the thread locals. The previous three values are restored in finally, so
     * the caller's context survives a callback that throws. client must be set whenever a callback
     * is set. Because the method is synchronized, callbacks for one conversation run one at a
     * time.
     */
    private synchronized void notifyCallback(boolean timeout) {
        if (callback != null) {
            CurrentImpl current = (CurrentImpl)Context.getInstance("org.ixretia.wasp.webservice.ICurrent");
            CurrentImpl.ThreadLocals threadLocals = current.getThreadLocals();
            CallContext oldCallContext = threadLocals.callContext;
            ServiceClientContext oldScContex = threadLocals.serviceClientContext;
            int oldProcessingType = threadLocals.processingType;
            try {
                threadLocals.callContext = callCtx;
                threadLocals.serviceClientContext = client.getContext();
                threadLocals.processingType = 1;

                // carry the input sequence of the current call over to the callback
                if (oldCallContext != null && getActiveInputSequence() == null) {
                   threadLocals.callContext.getContextData().put("sequence.input",
                        oldCallContext.getContextData().get("sequence.input"));
                }

                if (!timeout) {
                    callback.onResponse(this);
                } else {
                    callback.onTimeout(this);
                }
            } finally {
                threadLocals.callContext = oldCallContext;
                threadLocals.serviceClientContext = oldScContex;
                threadLocals.processingType = oldProcessingType;
            }
        }
    }

    public CallContext getCallContext() {
        return callCtx;
    }

    public synchronized void setCallContext(CallContext callCtx) {
        this.callCtx = callCtx;
    }

    public Map getInvocationProperties() {
        return invocProperties;
    }

    /**
     * An inactive conversation releases the message instead of queuing it. Queuing, the ready
     * flag, the wake-up and the callback all happen under the pool lock, so endInvoke cannot take
     * the message before responseReady is true.
     */
    public void onMessage(SOAPMessage message) {
        if (!isActive()) {
            ((WaspSOAPMessage)message).release();
            return;
        }

        synchronized (messagePool) {
            messagePool.add(message);
            setResponseReady(true);
            messagePool.notifyAll();
            notifyCallback(false);
        }
    }

    /**
     * Acknowledgements are queued only for one-way calls; for other calls they are ignored.
     */
    public void onMessage(AsyncCallbackService.OneWayResponseMessage message) {
        if (!isActive()) {
            return;
        }

        if (isOneWay()) {

            synchronized (messagePool) {
                messagePool.add(message);
                setResponseReady(true);
                messagePool.notifyAll();
                notifyCallback(false);
            }
        }
    }

    public void onMessage(InputMessage message) {
        if (!isActive()) {

            try {
                message.close();
            } catch (IOException close) {
                log.error(close);
            }

            return;
        }

        // A 202 Accepted on a request-response call is only a transport receipt, so it is closed
        // instead of queued. One-way calls queue it as their response.
        if (!isAckMessage(message)) {
            synchronized (messagePool) {
                messagePool.add(message);
                setResponseReady(true);
                messagePool.notifyAll();
                notifyCallback(false);
            }
        } else {

            try {
                message.close();
            } catch (IOException close) {
                log.error(close);
            }
        }
    }

    /**
     * A queued error becomes a RemoteException when endInvoke reaches it.
     */
    public void onException(Throwable th) {
        if (!isActive()) {
            return;
        }

        synchronized (messagePool) {
            messagePool.add(th);
            setResponseReady(true);
            messagePool.notifyAll();
            notifyCallback(false);
        }
    }

    /**
     * Waits once on the pool monitor if nothing is queued, then takes the oldest entry. A
     * SOAPMessage is returned, a raw InputMessage is checked by handleRawMessage and yields null,
     * a Throwable is wrapped in RemoteException, and an acknowledgement yields null. finish,
     * interrupt and onTimeout also wake the waiter; the pool is then empty and null is returned.
     * responseReady is cleared only when the method reaches its last return.
     */
    public SOAPMessage endInvoke() throws RemoteException {
        SOAPMessage resMessage = null;

        synchronized (messagePool) {
            if (isActive()) {
                if (messagePool.size() == 0) {
                    try {
                        // An interruption of the waiting thread is rethrown unchecked as
                        // RuntimeWrappedException.
                        messagePool.wait();
                    } catch (InterruptedException e) {
                        throw new RuntimeWrappedException(e);
                    }
                }

                if (messagePool.size() > 0) {
                    Object message = messagePool.remove(0);
                    if (!(message instanceof SOAPMessage)) {
                        if (message instanceof InputMessage) {
                            handleRawMessage((InputMessage)message);
                            return null;
                        } else if (message instanceof Throwable) {
                            throw new RemoteException("Error when sending message", (Throwable)message);
                        }

                        return null;
                    }

                    resMessage = (SOAPMessage)message;
                }
            }

            setResponseReady(false);
            return resMessage;
        }
    }

    public SOAPMessageContext getSoapMessageContext() {
        return soapMessageContext;
    }

    public void setSoapMessageContext(SOAPMessageContext soapMessageContext) {
        this.soapMessageContext = soapMessageContext;
    }

    /**
     * Starts the deadline clock, then sets ACTIVE, which notifies listeners.
     */
    public void invocationStarted() {
        setInvocationStartTime(System.currentTimeMillis());
        setState(ConversationState.ACTIVE);
    }

    /**
     * Example: a conversation started at 1000 with the default 600000 ms and checked at 601000
     * gives 1000 + 600000 - 601000 = 0, which already counts as timed out. Checked at 600999, the
     * remainder is 1, so it has not timed out.
     */
    public boolean isTimeouted(long currentTime) {
        if (timeout == NO_TIMEOUT) {
            return false;
        }

        if (getState() == ConversationState.TIMEOUTED) {
            return true;
        }

        long remainingTime = getTimeToTimeout(currentTime);
        if (remainingTime > 0) {
            return false;
        } else {
            return true;
        }
    }

    public void setInvocationStartTime(long startTime) {
        invocationStartTime = startTime;
    }

    public long getInvocationStartTime() {
        return invocationStartTime;
    }

    private long getTimeToTimeout(long currentTime) {
        return invocationStartTime + timeout - currentTime;
    }

    /**
     * Does nothing once the state is TIMEOUTED or FINISHED. Otherwise it clears the pool, sets
     * TIMEOUTED, wakes waiters and calls back with timeout true, in that order.
     */
    public void onTimeout() {
        synchronized (this) {
            ConversationState state = getState();
            if (state == ConversationState.TIMEOUTED || state == ConversationState.FINISHED) {
                return;
            }
        }

        clearPool();

        setState(ConversationState.TIMEOUTED);

        synchronized (messagePool) {
            messagePool.notifyAll();
        }

        notifyCallback(true);
    }

    /**
     * Works like onTimeout but sets FINISHED and sends no callback. The state change lets the
     * callback service's listener drop its map entry.
     */
    public void finish() {
        synchronized (this) {
            ConversationState state = getState();
            if (state == ConversationState.TIMEOUTED || state == ConversationState.FINISHED) {
                return;
            }
        }

        clearPool();
        setState(ConversationState.FINISHED);

        synchronized (messagePool) {
            messagePool.notifyAll();
        }

    }

    public synchronized boolean isFinished() {
        return getState() == ConversationState.FINISHED;
    }

    /**
     * Setting an ID also registers the conversation with the runtime manager.
     */
    public void setID(String ID) {
        asyncID = ID;
        AsyncRuntimeManager.getInstance().registerAsyncConversation(this);
    }

    /**
     * Falls back to the correlation ID when no explicit ID has been set.
     */
    public String getID() {
        if (asyncID == null) {
            return correlationID;
        } else {
            return asyncID;
        }
    }

    /**
     * Requires a correlation ID; without one it throws RuntimeWrappedException and persistent
     * stays false.
     */
    public void setPersistent() {
        if (correlationID == null) {
            throw new RuntimeWrappedException(
                "Unable to persist such kind of asynchronous conversation." +
                    "Coupled transport(e.g. WS-Routing) not used");
        }

        persistent = true;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public static AsyncConversation[] loadConversations(String id, ServiceClient sc) {
        return AsyncRuntimeManager.getInstance().load(id, sc);
    }

    /**
     * Unlike finish and onTimeout, this runs in any state. It sets INTERRUPTED, and the callback
     * service's listener then removes the conversation from its map.
     */
    public void interrupt() {
        clearPool();
        setState(ConversationState.INTERRUPTED);

        synchronized (messagePool) {
            messagePool.notifyAll();
        }

    }

    public String getCorrelationID() {
        return correlationID;
    }

    public void setCorrelationID(String correlationID) {
        this.correlationID = correlationID;
    }

    public String getReversePath() {
        return reversePath;
    }

    public void setReversePath(String reversePath) {
        this.reversePath = reversePath;
    }

    public String getAsyncTransport() {
        return asyncTransport;
    }

    public void setAsyncTransport(String asyncProtocol) {
        this.asyncTransport = asyncProtocol;
    }

    public boolean isInterrupted() {
        synchronized (this) {
            return getState() == ConversationState.INTERRUPTED;
        }
    }

    /**
     * Sets ACTIVE again without resetting the start time, so a deadline that has already passed
     * still applies.
     */
    public void resume() {
        setState(ConversationState.ACTIVE);
    }

    public boolean isActive() {
        synchronized (this) {
            return getState() == ConversationState.ACTIVE;
        }
    }

    /**
     * Empties the pool, releasing SOAP messages and closing transport messages. A close failure is
     * logged and the loop continues. Throwables and acknowledgements are dropped without further
     * handling.
     */
    private void clearPool() {
        synchronized (messagePool) {
            for (Iterator i = messagePool.iterator(); i.hasNext();) {
                Object message = i.next();
                i.remove();
                if (message instanceof SOAPMessage) {
                    ((WaspSOAPMessage)message).release();
                } else if (message instanceof InputMessage) {
                    try {
                        ((InputMessage)message).close();
                    } catch (IOException e) {
                        log.error(e);
                    }
                }
            }
        }
    }

    /**
     * Fires a state change with the old and new values. PropertyChangeSupport fires nothing when
     * both are equal and non-null, for example resume on a conversation that is already ACTIVE.
     */
    private synchronized void setState(ConversationState state) {
        ConversationState oldState = this.state;
        this.state = state;
        listeners.firePropertyChange(PROPERTY_STATE, oldState, state);
    }

    private ConversationState getState() {
        return state;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(listener);
    }

    /**
     * For a status of 400 or above, the message is passed to the message source factory, and any
     * exception from it is wrapped with the status code. Lower statuses need no further handling.
     * The input is closed in finally in every case, and a failed close is also rethrown wrapped.
     */
    private void handleRawMessage(InputMessage im) {
        int statusCode = 0;
        try {
            statusCode = im.getStatusCode();

            if (statusCode >= 400) {
                try {
                    messageSourceFactory.getMessageSource(im, soapMessageContext);
                } catch (Exception e) {
                    throw new RuntimeWrappedException("Exception while processing incoming message. Server returned error code: " + statusCode, e); 
                }
            }


        } catch (IOException e) {
            throw new RuntimeWrappedException("Exception while processing incoming message. ", e);
        } finally {
            try {
                im.close();
            } catch (IOException e) {
                throw new RuntimeWrappedException("Exception while processing incoming message. ", e);
            }
        }
    }

    /**
     * Returns true only for HTTP 202 on a call that is not one-way.
     */
    private boolean isAckMessage(InputMessage im) {
        int statusCode = 0;
        try {
            statusCode = im.getStatusCode();
        } catch (IOException e) {
            throw new RuntimeWrappedException("Exception while processing incoming message. ", e);
        }

        if (isOneWay() || statusCode != HttpURLConnection.HTTP_ACCEPTED) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A call counts as one-way when any non-null value is stored under ONEWAY_METHOD_KEY in the
     * call context, so callCtx must be set before responses arrive.
     */
    private boolean isOneWay() {
        return callCtx.getContextData().get(ONEWAY_METHOD_KEY) != null;
    }
}
