package org.garnetor.wasp.types;

/**
 * class used by server to fill attachment on process methods.  
 */
public class ResponseMessageAttachment extends MessageAttachment {
}
