/*
 * Writes a DOM Document's root element, or a given Element, into the message as raw XML; any other
 * class is rejected. When the context reports the any-complex-type case, the element is wrapped in
 * a structure start and end that carry the current construct name and type name. In that case a
 * missing root is written as nil. In any other case a missing root raises an error. grabReferences
 * collects nothing.
 */
package com.garnetor.wasp.serialization;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ElementSerializer implements Serializer
{

  public String getMechanismType()
  {
    return Serializer.MECHANISM_TYPE;
  }

  public void serialize(
    EncodingTokenWriter dataWriter,
    Object data,
    int[] arrayPos,
    SerializationContext context,
    SerializationChain chain)
    throws MessageCreatingException
  {
    try
    {
      Element element;
      if (data instanceof Document)
      {
        element = ((Document) data).getDocumentElement();
      }
      else if (data instanceof Element)
      {
        element = (Element) data;
      }
      else
      {
        throw new MessageCreatingException(
          "Serialization is not suported for a DOM class "
            + data.getClass().getName());
      }

      // if it is a RPC/Encoding (any type is not known) then we have
      // 'to skip' some level, if it is a parameter/Encoding we should don't skip anything
      boolean isAnyComplexType = SerializationHelper.isAnyComplexType(context);

      // A Document without a root element reaches here with element null.
      if (element == null)
      {
        if (isAnyComplexType)
        {
          dataWriter.writeNil(
            ((SchemaContext) context).getCurrentConstructName(),
            arrayPos);
          return;
        }
        else
        {
          throw new MessageCreatingException(
            "Sending Document with <null> root element is not allowed");
        }
      }

      // The structure wrapper supplies the enclosing level that the any-complex-type case expects
      // around the raw element. The wrapper's type name is taken from the current schema type.
      if (isAnyComplexType)
      {
        QName name = ((SchemaContext) context).getCurrentConstructName();
        QName typeName =
          ((SchemaConstruct) ((SchemaContext) context)
            .getCurrentConstructSchemaType())
            .getName();
        dataWriter.writeStructureStart(name, typeName, null, null);
      }

      dataWriter.writeElement(element);

      if (isAnyComplexType)
      {
        dataWriter.writeStructureEnd();
      }
    }
    catch (RuntimeException e)
    {
      // Runtime exceptions pass through unchanged, while checked exceptions from the writer are
      // wrapped in a MessageCreatingException.
      throw e;
    }
    catch (Exception e)
    {
      throw new MessageCreatingException(e);
    }
  }

  public void grabReferences(
    Object data,
    SerializationContext context,
    SerializationChain chain)
    throws MessageCreatingException
  {
  }

  public void init(Configurable conf)
  {
  }

}
