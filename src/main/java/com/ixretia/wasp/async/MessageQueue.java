/*
 * Keeps a first-in, first-out list of message holders shared between threads. Every access locks
 * on the list itself, and push wakes all threads waiting on that list's monitor after adding.
 */
package com.ixretia.wasp.async;

import com.ixretia.wasp.webservice.ServiceClientImpl;

import java.util.LinkedList;

import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.ixretia.wasp.webservice.ServiceClient;

/**
 * Holder for messages, both incoming from client and outgoing from server
 */
public class MessageQueue {
    private LinkedList messageQueue;

    /**
     * Bundles a SOAP message context with the client and current saver it belongs to; all three
     * fields are public and can be changed.
     */
    public static class MessageHolder {
        public SOAPMessageContext msg;
        public ServiceClient client;
        public ServiceClientImpl.CurrentSaver currentSaver;

        public MessageHolder(SOAPMessageContext msg, ServiceClient client, ServiceClientImpl.CurrentSaver currentSaver) {
            this.msg = msg;
            this.client = client;
            this.currentSaver = currentSaver;
        }
    }

    public MessageQueue() {
        messageQueue = new LinkedList();
    }

    public void push(MessageHolder msg) {
        synchronized (messageQueue) {
            messageQueue.add(msg);
            messageQueue.notifyAll();
        }
    }

    /**
     * Does not block: on an empty queue removeFirst throws NoSuchElementException.
     */
    public MessageHolder pop() {
        synchronized (messageQueue) {
            return (MessageHolder) messageQueue.removeFirst();
        }
    }

    public boolean isEmpty() {
        synchronized (messageQueue) {
            return messageQueue.isEmpty();
        }
    }
}
