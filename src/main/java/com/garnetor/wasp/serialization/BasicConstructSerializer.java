/*
 * Serializes one value of any basic construct. Null data becomes a nil marker. An object the
 * context already knows as a multiref with an assigned ref becomes a reference element. Otherwise
 * the object is written in full by the next serializer in the chain. Before delegating, the schema
 * type on top of the context is swapped for the object's own type when that type extends the
 * expected one. The swap uses a fresh chain with this serializer removed, and afterwards the chain
 * is released and the expected type put back. grabReferences applies the same type switching but
 * writes nothing.
 */
package com.garnetor.wasp.serialization;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.ReferenceSerializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;

/**
 * Serializer for basic constructs. It handles nil values, multiref
 * references and polymorphic types and then passes the actual serialization
 * to the next serializer in the chain.
 */
public class BasicConstructSerializer implements Serializer
{
  PolymorphismHelper helper = new PolymorphismHelper();

  public void serialize(
    EncodingTokenWriter dataWriter,
    Object data,
    int[] arrayPos,
    SerializationContext context,
    SerializationChain chain)
    throws MessageCreatingException
  {

    // A null value is written as nil under the current construct name and array position, and no
    // further serializer is called.
    if (data == null)
    {
      dataWriter.writeNil(
        ((SchemaContext) context).getCurrentConstructName(),
        arrayPos);
      return;
    }
    // is so then we process serialization of the object to link sooner
    if (!((ReferenceSerializationContext) context).isSerializingMultirefs())
    {
      // In inline mode the first occurrence of an object is marked serialized and falls through to
      // be written in full. A later occurrence, or any object when not inline, is looked up for a
      // multiref ref instead.
      if (((ReferenceSerializationContext) context).isMultirefsInline()
        && !((ReferenceSerializationContext) context).isReferenceSerialized(data))
      {
        if (((ReferenceSerializationContext) context).isMultirefsInline())
        {
          ((ReferenceSerializationContext) context).setReferenceSerialized(data);
        }
      }
      else
      {
        String ref =
          ((ReferenceSerializationContext) context).getMultirefRef(data);
        // A non-null ref means the object's content is written elsewhere, so only a reference
        // pointing to it is emitted here.
        if (ref != null)
        {
          dataWriter.writeReference(
            ((SchemaContext) context).getCurrentConstructName(),
            arrayPos,
            ref);
          return;
        }
      }
    }
    else if (((ReferenceSerializationContext) context).isMultirefsInline())
    {
      ((ReferenceSerializationContext) context).setReferenceSerialized(data);
    }

    // A type recorded for the object as a multiref takes precedence over the type derived from its
    // runtime class.
    Type polymorphismType = ((ReferenceSerializationContext) context).getMultirefType(data);
    if (polymorphismType == null)
      polymorphismType = helper.getClassSchemaType(context, data.getClass());

    Type currentType = ((SchemaContext) context).getCurrentConstructSchemaType();

    Type previousType = null;

    // The switch happens only for a different type that extends the expected one. For example, an
    // expected base type with data whose class maps to a derived type puts the derived type on top
    // of the context.
    if (polymorphismType != null
      && polymorphismType != currentType
      && PolymorphismHelper.isExtendedFrom(polymorphismType, currentType))
    {
      previousType = currentType;
      ((SchemaContext) context).replaceTopMemberType(polymorphismType);

      // The chain is rebuilt for the actual class, and this serializer is removed from it so
      // delegation does not run the same polymorphism step again.
      chain = context.getSerializationChain(data.getClass());
      // We are not interested to process in us serializer again and again
      chain.removeSerializer(this);
    }

    // This check sees the type after any replacement, so an abstract expected type passes only
    // when a concrete subtype was substituted. The message names the original expected type.
    if (((SchemaContext) context)
      .getCurrentConstructSchemaType()
      .isAbstract())
    {
      throw new MessageCreatingException(
        "Cannot serialize an instance of class '"
          + data.getClass()
          + "'. Only abstact schema type ("
          + currentType
          + ") found in WSDL.");
    }

    Serializer nextSerializer =
      (Serializer) chain.getNextSerializerAs(
        Serializer.MECHANISM_TYPE);

    if (nextSerializer == null)
    {
      throw new MessageCreatingException(
        "No serializer found for xml schema "
          + ((SchemaContext) context).getCurrentSchemaConstruct()
          + ", java class "
          + data.getClass());
    }
    nextSerializer.serialize(
      dataWriter,
      data,
      arrayPos,
      context,
      chain);

    // previousType is set only when a switch happened. Releasing the context-supplied chain and
    // restoring the expected type lets later constructs see the stack as it was before this call.
    if (previousType != null)
    {
      context.releaseSerializationChain(chain);
      ((SchemaContext) context).replaceTopMemberType(previousType);
    }
  }

  /**
   * Null data contributes no references.
   */
  public void grabReferences(
    Object data,
    SerializationContext context,
    SerializationChain chain)
    throws MessageCreatingException
  {
    if (data == null)
      return;

    Type polymorphismType =
      ((ReferenceSerializationContext) context).getMultirefType(data);

    Type currentType =
      ((SchemaContext) context).getCurrentConstructSchemaType();

    Type previousType = null;

    if (polymorphismType == null)
    {
      polymorphismType = helper.getClassSchemaType(context, data.getClass());
    }
    // The same switch as in serialize lets the next serializer collect references under the schema
    // type that the writing pass will use.
    if (polymorphismType != null
      && polymorphismType != ((SchemaContext) context).getCurrentConstructSchemaType()
      && PolymorphismHelper.isExtendedFrom(polymorphismType, currentType))
    {
      previousType = currentType;
      ((SchemaContext) context).replaceTopMemberType(polymorphismType);

      chain = context.getSerializationChain(data.getClass());
      // We are not interested to process in us serializer again and again
      chain.removeSerializer(this);
    }

    Serializer nextSerializer =
      (Serializer) chain.getNextSerializerAs(Serializer.MECHANISM_TYPE);

    if (nextSerializer == null)
    {
      throw new MessageCreatingException(
        "No serializer found for xml schema "
          + ((SchemaContext) context).getCurrentSchemaConstruct()
          + ", java class "
          + data.getClass());
    }
    nextSerializer.grabReferences(data, context, chain);

    if (previousType != null)
    {
      context.releaseSerializationChain(chain);
      ((SchemaContext) context).replaceTopMemberType(previousType);
    }
  }

  public String getMechanismType()
  {
    return Serializer.MECHANISM_TYPE;

  }

  public void init(Configurable conf)
  {
  }

}
