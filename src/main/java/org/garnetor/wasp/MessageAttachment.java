package org.garnetor.wasp;

/**
 * Simple data class for attachment.
 */
public class MessageAttachment extends org.garnetor.wasp.types.MessageAttachment {
}
