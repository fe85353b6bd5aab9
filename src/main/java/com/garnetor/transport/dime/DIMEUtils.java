/*
 * Decides whether a WSDL definition calls for DIME transport by checking each of its messages with
 * usesDime.
 */
package com.garnetor.transport.dime;

import java.util.Collection;
import java.util.Iterator;

import javax.wsdl.Definition;
import javax.wsdl.Message;

/**
 * Utility methods supporting DIME transport.
 */
public class DIMEUtils {

    public static boolean useDIME(Definition definition) {
        Collection messages = definition.getMessages().values();
        Message message;
        // The loop stops at the first message that uses DIME, returning true; false means no
        // message matched.
        for (Iterator i = messages.iterator(); i.hasNext();) {
            message = (Message) i.next();
            if (usesDime(message)) {
                return true;
            }
        }
        return false;
    }
    
    private static boolean usesDime(Message msg) {
        return false;
    }
}
