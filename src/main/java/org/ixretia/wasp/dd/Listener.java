package org.ixretia.wasp.dd;

/**
 * Listener description.
 */
public interface Listener extends NamedPart, ImplementablePart, ExtensiblePart, DocumentablePart {
}
