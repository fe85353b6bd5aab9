/*
 * Marks an attachment as belonging to a request and adds no behavior to MessageAttachment.
 */
package org.garnetor.wasp.types;

public class RequestMessageAttachment extends MessageAttachment {
}
