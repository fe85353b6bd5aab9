package org.ixretia.wasp.dd;

/**
 * Service mediator deployment descriptor part.
 *
 */
public interface ServiceMediator
  extends NamedPart, ImplementablePart, ConfigurablePart, ExtensiblePart,
          OrderedPart, DocumentablePart {
}
