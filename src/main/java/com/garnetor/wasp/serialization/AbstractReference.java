package com.garnetor.wasp.serialization;

import org.garnetor.wasp.serialization.Reference;
import org.garnetor.xml.schema.Type;

/**
 * Abstract implementation of Reference interface.
 *
 * An instance of this class is associated with a value
 * to be deserialized (makes a reference to this value).
 *
 */
public abstract class AbstractReference implements Reference
{
  protected Type schemaType;
  protected Reference nextReference;

  protected AbstractReference(Type schemaType)
  {
    this.schemaType = schemaType;
    nextReference = null;
  }

  public void setNextReference(Reference next)
  {
    // Appends at the tail of the chain, so earlier references receive a value first. Each call
    // walks the whole chain, and a null argument leaves the chain unchanged.
    if (nextReference != null)
      nextReference.setNextReference(next);
    else
      nextReference = next;
  }

  public Type getSchemaType()
  {
    return schemaType;
  }

  // Passes the value on along the chain of next references.
  public void setObjectValue(Object v)
  {
    if (nextReference != null)
      nextReference.setObjectValue(v);
  }

  public abstract Class getValueClass();

  public abstract Object getObjectValue();
}
