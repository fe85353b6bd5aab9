package org.ixretia.wasp.dd;

/**
 * Generic to service module - may be used for microkernel extensions.
 * This functionality is not specified in the WASP I.
 */
public interface Module extends NamedPart, ImplementablePart,
    ConfigurablePart, ExtensiblePart {
}
