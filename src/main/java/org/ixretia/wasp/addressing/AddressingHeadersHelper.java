/*
 * Picks where a reply or fault for a message goes from its WS-Addressing headers, falling back to
 * the From address when no explicit target is given.
 */
package org.ixretia.wasp.addressing;

public class AddressingHeadersHelper {
    
    public static EndpointReference getReplyAddress(AddressingHeaders mih) {                
        
        // An explicit anonymous ReplyTo gives null without trying From; From is used only when
        // ReplyTo is absent, so replyTo null with a non-anonymous from returns from.
        if (mih.replyTo != null && !mih.replyTo.isAnonymous()) {
            return mih.replyTo;
        } else if (mih.replyTo == null && mih.from != null && !mih.from.isAnonymous())  {
            return mih.from;
        } else {
            return null;
        }
        
    }


    public static EndpointReference getFaultAddress(AddressingHeaders mih) {                
        
        if (mih.faultTo != null && !mih.faultTo.isAnonymous()) {
            return mih.faultTo;
        } else if (mih.faultTo == null && mih.from != null && !mih.from.isAnonymous())  {
            return mih.from;
        } else {
            return null;
        }
        
    }
}
