/*
 * Routes asynchronous responses that arrive at a published callback endpoint to the client
 * conversation they belong to. Conversations are kept in a map keyed by correlation ID. The nested
 * Frontend publishes the endpoint through the service client and registers each conversation under
 * its own lock. Each of the three onMessage overloads refreshes the cleaning thread, looks up the
 * conversation by ID, and passes an active one a typed receipt. That receipt is dispatched, and a
 * sweep then times out any expired conversations. A property-change listener drops a conversation
 * from the map once it reaches FINISHED or INTERRUPTED, and the default path is unpublished only
 * while the map is empty.
 */
package com.ixretia.wasp.async;

import com.garnetor.debug.Category;
import com.garnetor.util.UUID;
import com.ixretia.wasp.webservice.ServiceClientImpl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.messaging.OnewayListener;
import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.TransportStartException;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.async.AsyncConversation;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.Initializable;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceInstance;

public class AsyncCallbackService implements OnewayListener, Initializable {
    private static final Category cat = Category.getCategory("com.ixretia.wasp.async.AsyncCallbackService");
    /**
     * Maps a correlation ID to its AsyncConversationImpl. Every access below synchronizes on the
     * map itself, so lookups, registrations, listener removals and the timeout sweep are
     * serialized.
     */
    private Map corridToAsyncConversation = new HashMap(11, 0.75f);

    private Frontend frontend;
    private String serviceURL;

    public String getServiceURL() {
        return serviceURL;
    }

    public void setServiceURL(String serviceURL) {
        this.serviceURL = serviceURL;
    }


    /**
     * A single listener instance is attached to every registered conversation and removes that
     * conversation's entry when it ends.
     */
    private AsyncConversationListener asyncListener = new AsyncConversationListener();
    /**
     * Optional. When it is set, each incoming message refreshes it before the lookup; when it is
     * null, no refresh happens.
     */
    private AsyncRuntimeManager.CleaningThread cleaningThread = null;
    public void setCleaningThread(AsyncRuntimeManager.CleaningThread cleaningThread) {
        this.cleaningThread = cleaningThread;
    }


    /**
     * Client-side handle bound to one service client. asyncService stays null until addReceiver or
     * setAsyncService sets it, so oneWayAck and getAsyncServiceURL need one of those to run first.
     */
    public static class Frontend {
        private ServiceClient serviceClient;

        private AsyncCallbackService asyncService;

        public Frontend(ServiceClient serviceClient) {
            this.serviceClient = serviceClient;
        }

        /**
         * Feeds the acknowledgement into the current async service as a OneWayResponseMessage,
         * following the same lookup path as any other response.
         */
        public void oneWayAck(String correlationId) {
            asyncService.onMessage(new OneWayResponseMessage(correlationId));
        }


        /**
         * Publishes the async endpoint, registers the conversation and records the reverse path,
         * all under this object's lock, so the service reference and the path come from the same
         * publish. Returns the ID actually used, which is found or generated when corrid is null.
         */
        public String addReceiver(
            AsyncConversationImpl asyncConversation,
            String corrid) throws LookupException, PublishException, TransportStartException, MalformedURLException, WaspInternalException {

            synchronized (this) {
                asyncService = ((ServiceClientImpl)serviceClient).publishAsyncEndpoint(true);
                corrid = asyncService.registerAsyncConversation(asyncConversation, corrid);
                asyncConversation.setReversePath(((ServiceClientImpl)serviceClient).getAsyncEndpointPath());
            }

            return corrid;
        }

        public void setAsyncService(AsyncCallbackService asyncService) {
            this.asyncService = asyncService;
        }

        public String getAsyncServiceURL() {
            synchronized (this) {
                return asyncService.getServiceURL();
            }
        }

        /**
         * Clears asyncService only when the client reports that the default path was unpublished.
         * A PublishException is logged and leaves the reference in place.
         */
        public void unpublishAsyncServiceDefaultPath() {
            synchronized (this) {
                try {
                    if (asyncService != null && serviceClient != null) {
                        if (((ServiceClientImpl)serviceClient).unpublishAsyncEndpointDefaultPath()) {
                            asyncService = null;
                        }
                    }
                } catch (PublishException ignore) {
                    cat.warn(ignore);
                }
            }
        }

        /**
         * Unlike the default-path variant, this keeps the asyncService reference after
         * unpublishing.
         */
        public void unpublishAsyncService() {
            synchronized (this) {
                try {
                    if (asyncService != null && serviceClient != null) {
                        serviceClient.unpublishAsyncEndpoint();
                    }
                } catch (PublishException ignore) {
                    cat.warn(ignore);
                }
            }
        }
    }


    /**
     * Pairs a received message with its conversation. Each subclass carries one message type, so
     * checkAndManageMessagePool can choose the matching onMessage overload.
     */
    private abstract class Receipt {
        AsyncConversation asyncConversation;

    }

    private class SaajMessageReceipt extends Receipt {
        SOAPMessage message;

        public SaajMessageReceipt(AsyncConversation asyncConversation, SOAPMessage message) {
            this.asyncConversation = asyncConversation;
            this.message = message;
        }
    }

    private class TransportMessageReceipt extends Receipt {
        InputMessage message;

        public TransportMessageReceipt(AsyncConversation asyncConversation, InputMessage message) {
            this.asyncConversation = asyncConversation;
            this.message = message;
        }
    }

    private class OneWayResponseMessageReceipt extends Receipt {
        OneWayResponseMessage message;

        public OneWayResponseMessageReceipt(OneWayResponseMessage message, AsyncConversation asyncConversation) {
            this.message = message;
            this.asyncConversation = asyncConversation;
        }
    }

    /**
     * Transport-level entry, where the caller supplies the correlation ID. A message for an
     * unknown or inactive conversation is closed here, because nothing else will take it.
     */
    public void onMessage(String corrid, InputMessage message) {
        //refresh cleaning thread
        if (cleaningThread != null) {
            cleaningThread.refresh();
        }
        AsyncConversationImpl asyncConversation = null;
        synchronized (corridToAsyncConversation) {
            asyncConversation = (AsyncConversationImpl)corridToAsyncConversation.get(corrid);
        }

        // Flags the current call context with lazy.input.processing before the message is handed
        // over.
        if (asyncConversation != null && asyncConversation.isActive()) {
            Map contextData = Current.getCallContext().getContextData();
            contextData.put("lazy.input.processing", Boolean.TRUE);
            checkAndManageMessagePool(new TransportMessageReceipt(asyncConversation, message), contextData);
        } else {
            try {
                message.close();
            } catch (IOException close) {
                cat.error(close);
            }
        }
    }

    /**
     * SAAJ entry. The correlation ID comes from the RESPONSE relation in the addressing headers.
     * With no headers it is null, and the lookup misses because registration never stores a null
     * key.
     */
    public void onMessage(SOAPMessage message) {
        //refresh cleaning thread
        if (cleaningThread != null) {
            cleaningThread.refresh();
        }
        String corrid = getReceivedCorrid();
        AsyncConversationImpl asyncConversation = null;
        synchronized (corridToAsyncConversation) {
            asyncConversation = (AsyncConversationImpl)corridToAsyncConversation.get(corrid);
        }

        if (asyncConversation != null && asyncConversation.isActive()) {
            Map contextData = Current.getCallContext().getContextData();
            contextData.put("lazy.input.processing", Boolean.TRUE);
            checkAndManageMessagePool(new SaajMessageReceipt(asyncConversation, message), contextData);
        }
    }

    /**
     * Acknowledgement entry, reached through Frontend.oneWayAck. Unlike the other two entries, it
     * does not set the lazy-processing flag.
     */
    public void onMessage(OneWayResponseMessage message) {
        //refresh cleaning thread
        if (cleaningThread != null) {
            cleaningThread.refresh();
        }
        String correlationId = message.getCorrelationId();
        AsyncConversationImpl asyncConversation = null;
        synchronized (corridToAsyncConversation) {
            asyncConversation = (AsyncConversationImpl)corridToAsyncConversation.get(correlationId);
        }

        if (asyncConversation != null && asyncConversation.isActive()) {
            Map contextData = Current.getCallContext().getContextData();
            checkAndManageMessagePool(new OneWayResponseMessageReceipt(message, asyncConversation), contextData);
        }
    }

    public AsyncCallbackService(Frontend frontend) {
        this.frontend = frontend;
    }

    /**
     * Chooses the key in this order: the given ID, then the conversation's existing ID, then a
     * fresh uuid: ID that is also written back to the conversation. A duplicate key replaces the
     * earlier conversation in the map.
     */
    private String registerAsyncConversation(AsyncConversationImpl asyncConversation, String corrID) {
        if (corrID == null) {
            corrID = asyncConversation.getCorrelationID();
            if (corrID == null) {
                corrID = generateCorrelationID();
                asyncConversation.setCorrelationID(corrID);
            }
        }

        synchronized (corridToAsyncConversation) {
            corridToAsyncConversation.put(corrID, asyncConversation);
        }

        // Without this listener, the entry would stay in the map after the conversation finishes
        // or is interrupted.
        asyncConversation.addPropertyChangeListener(asyncListener);
        return corrID;
    }

    /**
     * Produces the prefix uuid: followed by the value from UUID.uuidgen.
     */
    private String generateCorrelationID() {
        return new StringBuffer().append("uuid:").append(UUID.uuidgen()).toString();
    }

    private String getReceivedCorrid() {
        AddressingHeaders addr = (AddressingHeaders)Current.getCallContext().getContextData().get("addressing.input");
        return (addr != null) ? addr.getRelatedMessageID(AddressingHeaders.Relationship.RESPONSE) : null;
    }

    public Frontend getFrontend() {
        return frontend;
    }

    public void init(ServiceInstance serviceInstance) {
    }

    public void destroy() {
    }

    /**
     * Removes entries on FINISHED or INTERRUPTED only. Timed-out entries are removed by
     * manageTimeoutedAsyncConverstaions instead, before onTimeout runs.
     */
    private class AsyncConversationListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            if (AsyncConversationImpl.PROPERTY_STATE.equals(evt.getPropertyName()) &&
                (evt.getNewValue() == ConversationState.FINISHED || evt.getNewValue() == ConversationState.INTERRUPTED)) {

                synchronized (corridToAsyncConversation) {
                    AsyncConversationImpl async = (AsyncConversationImpl)evt.getSource();
                    corridToAsyncConversation.remove(async.getCorrelationID());
                }
            }
        }
    }

    /**
     * Locks the frontend and then the map, the same order addReceiver uses. As a result, no
     * conversation can be registered between the emptiness check and the unpublish.
     */
    public void unpublishAsyncService() {
        synchronized (frontend){
            synchronized (corridToAsyncConversation) {
                if (corridToAsyncConversation.size() == 0) {
                    frontend.unpublishAsyncServiceDefaultPath();
                }
            }
        }
    }

    /**
     * Carries only the correlation ID of an acknowledged one-way call.
     */
    public static class OneWayResponseMessage {
        private String correlationId;

        public OneWayResponseMessage(String correlationId) {
            this.correlationId = correlationId;
        }

        public String getCorrelationId() {
            return correlationId;
        }
    }

    /**
     * First copies any async.callcontext.propagate.to.client map from the receiving call's context
     * into the conversation's own call context. Then it dispatches on the receipt's runtime type;
     * anything that is neither SAAJ nor transport is cast as a one-way receipt.
     */
    private void checkAndManageMessagePool(Receipt rcpt, Map contextData) {

        Map src = (Map)contextData.get("async.callcontext.propagate.to.client");
        if (src != null) {
            Map clientContextData = ((AsyncConversationImpl)rcpt.asyncConversation).getCallContext().getContextData();
            clientContextData.putAll(src);
        }

        if (rcpt instanceof SaajMessageReceipt) {
            SaajMessageReceipt receipt = (SaajMessageReceipt)rcpt;
            ((AsyncConversationImpl)receipt.asyncConversation).onMessage(receipt.message);
        } else if (rcpt instanceof TransportMessageReceipt) {
            TransportMessageReceipt receipt = (TransportMessageReceipt)rcpt;
            ((AsyncConversationImpl)receipt.asyncConversation).onMessage(receipt.message);
        } else {
            OneWayResponseMessageReceipt receipt = (OneWayResponseMessageReceipt)rcpt;
            ((AsyncConversationImpl)receipt.asyncConversation).onMessage(receipt.message);
        }

        //after receiving of message, look if there are some timeouted async conversations
        manageTimeoutedAsyncConverstaions();
    }

    /**
     * Checks every registered conversation against the clock. An expired one is removed through
     * the iterator, which avoids a ConcurrentModificationException, and is then told to time out.
     * onTimeout runs while the map lock is still held.
     */
    public void manageTimeoutedAsyncConverstaions() {
        synchronized (corridToAsyncConversation) {
            for (Iterator it = corridToAsyncConversation.keySet().iterator(); it.hasNext(); ) {
                String corrid = (String)it.next();
                AsyncConversationImpl asyncConversation = (AsyncConversationImpl)corridToAsyncConversation.get(corrid);

                if (asyncConversation.isTimeouted(System.currentTimeMillis())) {
                    it.remove();
                    asyncConversation.onTimeout();
                }
            }
        }
    }
}
