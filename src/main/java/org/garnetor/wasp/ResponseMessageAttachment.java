package org.garnetor.wasp;

/**
 * An attachment for a Response message.
 */
public class ResponseMessageAttachment extends MessageAttachment {
}
