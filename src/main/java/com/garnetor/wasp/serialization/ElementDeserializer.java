package com.garnetor.wasp.serialization;

import com.garnetor.util.ElementHelper;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.w3c.dom.Element;

/**
 * Reads the current token as a DOM Element and ignores targetClass and chain.
 */
public class ElementDeserializer implements Deserializer
{
  public String getMechanismType()
  {
    return Deserializer.MECHANISM_TYPE;
  }

  public Object deserialize(
    EncodingTokenizer dataTokenizer,
    Class targetClass, // not used here
    DeserializationContext context,
    DeserializationChain chain // not used here
  ) throws MessageProcessingException
  {

    try
    {
      // if it is a RPC/Encoding (any type is not known) then we have
      // 'to skip' some level, if it is a parameter/Encoding we should don't skip anything
      boolean isAnyComplexType = SerializationHelper.isAnyComplexType(context);

      // For an any complex type, the tokenizer steps past the wrapper before reading the element
      // and again afterwards, so the caller resumes past it.
      if (isAnyComplexType)
      {
        dataTokenizer.next();
      }

      // Each call builds its element inside a new empty document.
      Element elementTokenValue =
        dataTokenizer.getElementTokenValue(
          ElementHelper.createEmptyDocument());
      if (isAnyComplexType)
      {
        dataTokenizer.nextToken();
      }

      return elementTokenValue;
    }
    catch (RuntimeException e)
    {
      // Runtime exceptions pass through unwrapped; checked ones become MessageProcessingException.
      throw e;
    }
    catch (Exception e)
    {
      throw new MessageProcessingException(e);
    }
  }

  public void init(Configurable conf)
  {
  }

}
