package org.garnetor.wasp;

/**
 * An attachment for a Request message.
 */
public class RequestMessageAttachment extends MessageAttachment {
}
