package com.ixretia.wasp.rpc;

import com.garnetor.debug.Category;
import com.garnetor.wasp.Constants;
import com.garnetor.wasp.serialization.JaxRPC;
import com.garnetor.wasp.serialization.MultirefHandler;
import com.garnetor.wasp.serialization.SerializationHelper;
import com.garnetor.wasp.serialization.WaspSerializationHelper;
import com.garnetor.xmlrpc.encoding.EncodingRepository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.PostSerializationHandler;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;
import org.ixretia.wasp.soap.util.LazyFillingTokenizer;
import org.w3c.dom.Element;

/**
 * Helper class for serialization of client side method call.
 */
class ClientLazySerializationHelper implements LazyFillingTokenizer.Filler {
  //~ Static fields/initializers ---------------------------------------------

  /**
   * Debug category for ClientLazySerializationHelper
   */
  protected static final Category cat =
      Category.getCategory(
          "com.ixretia.wasp.rpc.ClientLazySerializationHelper");

  //~ Instance fields --------------------------------------------------------

  /**
   * Method properties for client side.
   */
  WaspCallImpl.MethodProperties methodProperties;

  /**
   * Method invocation state.
   */
  WaspCallImpl.MethodInvocationState methodInvocationState;

  /**
   * See jdoc for {@link #ClientLazySerializationHelper}.
   */
  private String serializationID;

  /**
   * Whether multiref parameters are serialized.
   */
  private boolean doMultirefs = true;

  /**
   * Protocol name.
   * <p>
   *    When protocol is soap12, multirefs are written inline within
   *    the parameters.
   * </p>
   */
  private String protocol;

  /**
   * Method information.
   */
  private SOAPMethodInfo methodInfo;

  /**
   * Serialization repository.
   */
  private SerializationRepository serializationRepository =
      (SerializationRepository) Context.getInstance(
          ((serializationRepositoryClass == null)
            ? (serializationRepositoryClass =
                classForName("org.garnetor.wasp.serialization.SerializationRepository"))
            : serializationRepositoryClass));

  /**
   * Encoding repository.
   */
  private EncodingRepository encodingRepository =
      (EncodingRepository) Context.getInstance(
          (encodingRepositoryClass == null)
          ? (encodingRepositoryClass =
              classForName("com.garnetor.xmlrpc.encoding.EncodingRepository"))
          : encodingRepositoryClass);

  /**
   * Java method parameters.
   */
  Object[] params;

   /**
    * Class objects cached on first use by classForName; the unsynchronized lazy fill is harmless
    * because every thread stores the same Class.
    */
   static Class serializationRepositoryClass;
   static Class encodingRepositoryClass;
   static Class requestMessageAttachmentClass;
   static Class typesRequestMessageAttachmentClass;

   /**
    * Turns a missing class into NoClassDefFoundError so callers need not handle the checked
    * ClassNotFoundException.
    */
   static Class classForName(String className) {
     try {
       return Class.forName(className);
     } catch (ClassNotFoundException e) {
       throw new NoClassDefFoundError(e.getMessage());
     }
   }

  //~ Constructors -----------------------------------------------------------

  /**
   * Creates a new instance of ClientLazySerializationHelper.
   *
   * @param mis Method invocation state
   * @param serializationID WASP serialization ID
   * @param doMultirefs if set to true then multiref parameters are included in request
   * @param protocol protocol name
   */
  public ClientLazySerializationHelper(
      WaspCallImpl.MethodInvocationState mis, String serializationID,
      boolean doMultirefs, String protocol) {
    // Method properties and params are kept by reference, while the invocation state is cloned, so
    // later changes to the caller's state object do not affect this request.
    methodProperties = mis.method;
    params = mis.params;
    methodInvocationState = (WaspCallImpl.MethodInvocationState) mis.clone();
    this.serializationID = serializationID;
    this.doMultirefs = doMultirefs;
    this.protocol = protocol;
  }

  //~ Methods ----------------------------------------------------------------

  /**
   * Fills request's ouput stream with serialized method parameters.
   *
   * @param writer writer the request body is written to
   *
   * @throws TokenizerException wrapping any failure during serialization
   * @throws IOException in case of fail while serialization to underlying request
   * output stream
   */
  public void fillTokenWriter(TokenWriter writer)
      throws IOException, TokenizerException {
    // A fresh context is created for every fill; it is released only on success, because the catch
    // below rethrows without releasing it.
    SerializationContext ctx =
        serializationRepository.createSerializationContext(
            serializationID, methodProperties.encoding);
    // Cached only for the duration of this call and cleared in the finally block, so methodInfo is
    // null outside fillTokenWriter.
    methodInfo = methodProperties.weakMethodInfo.getMethodInfo();

    try {
      ctx.setSchema(methodProperties.schema, true);

      // References are grabbed only for encoded messages; literal messages never collect
      // multirefs, so the multiref pass in writeRequest has nothing to write for them.
      if (methodProperties.encoding != null) {
        // go through all params and grab all structured parameters into the
        // serialization context's references, so we are able to solve multirefs
        // in the next call.
        grabReferences(ctx);
      }

      // write incoming params
      writeRequest(ctx, writer);

      // attachments
      Iterator attachments = ctx.getAttachments();

      // Kept outside the loop so that each attachment takes the next attachment part in order;
      // with two attachments and parts [a, att, b, att], they map to parts 1 and 3. Extra
      // attachments get no part info.
      int part = 0;
      int partsCount = methodInfo.parts.length;

      if (attachments != null) {
        while (attachments.hasNext()) {
          MessageAttachment att = (MessageAttachment) attachments.next();
          SOAPMethodInfo.PartInfo partInfo = null;

          // find first attachment part. note, we can not lookup corresponding parameter,
          // because there is no value for the swa:swaRef.
          for (; part < partsCount; ++part) {
            if (methodInfo.parts[part].isAttachment) {
              partInfo = methodInfo.parts[part++];

              break;
            }
          }

          // determine attachment content type. if ContentType is specified on the attachment,
          // use it, if not, use part's mimeType attribute, if not, use application/octet-stream.
          String contentType = att.getContentType();

          // Content type priority: the attachment's own type, then the part's mimeType, then
          // application/octet-stream.
          if ((contentType == null) && (partInfo != null)) {
            contentType = partInfo.mimeType;
          }

          // fall back to a generic content type
          if (contentType == null) {
            contentType = "application/octet-stream";
          }

          InputStream is = att.getData();

          // A missing stream becomes an empty body, except for request message attachments, which
          // must carry data and fail the call instead.
          if (is == null) {
            // xxx maybe we can write attachment in another way
            if (
              (((requestMessageAttachmentClass == null)
                  ? (requestMessageAttachmentClass = classForName("org.garnetor.wasp.RequestMessageAttachment"))
                  : requestMessageAttachmentClass)
                  .isAssignableFrom(att.getClass()))
                || ((typesRequestMessageAttachmentClass == null)
                  ? (typesRequestMessageAttachmentClass = classForName("org.garnetor.wasp.types.RequestMessageAttachment"))
                  : typesRequestMessageAttachmentClass)
                  .isAssignableFrom(att.getClass())) {
              throw new IOException(
                "RequestMessageAttachment must have seted data.");
            }

            is = new ByteArrayInputStream(new byte[0]);
          }

          AttachmentPart attachment =
              methodInvocationState.request.createAttachmentPart(is, contentType);

          // set content ID only if the attachment has one
          String headerValue = att.getContentId();

          if (headerValue != null) {
            attachment.setContentId(headerValue);
          }

          // add content location if it was set on the attachment
          headerValue = att.getContentLocation();

          if (headerValue != null) {
            attachment.setContentLocation(headerValue);
          }

          methodInvocationState.request.addAttachmentPart(attachment);
        }
      }

      // Reached only when everything succeeded; any exception is wrapped in TokenizerException, so
      // callers see a single checked type.
      serializationRepository.releaseSerializationContext(ctx);
    } catch (Exception e) {
      throw new TokenizerException(e);
    } finally {
      // Both fields are cleared even on failure, so the helper cannot fill again with this state;
      // a second call would fail on the null invocation state.
      methodInfo = null;
      methodInvocationState = null;
    }
  }

  /**
   * Fills reference (multirefs) holder with information about structured method
   * parameters.
   *
   * @param ctx serialization context
   *
   * @throws MessageCreatingException if grabbing the references fails
   */
  private void grabReferences(SerializationContext ctx)
      throws MessageCreatingException {
    // With no params, nothing is grabbed and the context's multirefs are left as they were.
    if (params == null) {
      return;
    }

    if (doMultirefs) {
      ctx.clearMultirefs();

      // paramIdx advances for every part, including skipped partType 2 parts, so params is indexed
      // in step with parts and must be at least as long as parts.
      int paramIdx = 0;

      for (int i = 0; i < methodInfo.parts.length; i++) {
        // DIR_OUT parts are not serialized here
        if (methodInfo.parts[i].partType != SOAPMethodInfo.DIR_OUT) {
          // soft multirefs
          Object val = params[paramIdx];

          // Holder arguments are unwrapped so references are collected from the held value, not
          // from the holder object.
          if ((params[paramIdx] != null) && JaxRPC.isHolder(params[paramIdx])) {
            val = JaxRPC.getHolderValue(params[paramIdx]);
          }

          // DOM elements are written as-is and never take part in multiref tracking.
          if (!(val instanceof Element)) {
            // The schema state for the part is entered before grabbing and left after, so
            // references are resolved against that part's type.
            SchemaContext.State state =
                WaspSerializationHelper.init(
                    ctx, methodInfo.parts[i],
                    new QName(null, methodInfo.parts[i].partName), true);

            SerializationHelper.grabReferences(val, ctx);

            ctx.leave(state);
          }
          paramIdx++;
        } else {
          paramIdx++;
        }
      }
    }
  }

  /**
   * Writes request (everything inside SOAP-env:Body).
   *
   * @param ctx serialization context
   * @param bodyWriter writer of the body content
   *
   * @throws MessageCreatingException if writing a parameter fails
   * @throws WSDLException if serializing multirefs fails
   * @throws IOException if writing fails
   * @throws NoSuchEncodingException if the encoding is not available
   */
  private void writeRequest(
      SerializationContext ctx, TokenWriter bodyWriter)
      throws 
             MessageCreatingException, WSDLException, IOException,
             NoSuchEncodingException {
    EncodingTokenWriter encodingWriter = null;
    String writerEncodingId = methodInvocationState.method.encodingId;

    boolean useEncoding = false;

    // A non-null encoding selects the encoded writer path; null means literal output straight to
    // bodyWriter.
    if (methodProperties.encoding != null) {
      // in case we are in SOAP Encoding 1.1 and schema uses
      // XMLSchema 1999, we want to use 1999 encoding.
      if ("http://schemas.xmlsoap.org/soap/encoding/".equals(
            methodProperties.encoding)
            && methodProperties.schema.getNamespaces().contains(
            "http://www.w3.org/1999/XMLSchema")) {
        // SOAP 1.1 encoding over a 1999 XML Schema uses the "1999Enc" writer, and the release
        // below passes the same id.
        writerEncodingId = "1999Enc";
        encodingWriter =
            encodingRepository.getEncodingTokenWriter(
                writerEncodingId, methodProperties.encoding);
      } else {
        encodingWriter =
            encodingRepository.getEncodingTokenWriter(
                methodInvocationState.method.encodingId,
                methodProperties.encoding);
      }

      encodingWriter.setTokenWriter(bodyWriter);
      useEncoding = true;
    }

    // RPC style wraps all parameters in one element named after the request; document style writes
    // the parts directly.
    if (methodInfo.rpcOperation) {
      if (useEncoding) {
        encodingWriter.writeStructureStart(
            new QName(
                methodInfo.requestName.getNamespaceURI(),
                methodInfo.requestName.getLocalPart()),
            Constants.nullQName, null, null);
      } else {
        bodyWriter.enter(
            methodInfo.requestName.getNamespaceURI(),
            methodInfo.requestName.getLocalPart());
      }
    }

    // serialize parameters
    if (protocol.equals("soap12")) {
      // always use inline mode for soap12
      // see jdoc for protocol variable
      ctx.setMultirefsInline(true);
    }

    // httpget is written like RPC even when the operation is not RPC, but without the wrapper
    // element.
    if (methodInfo.rpcOperation || protocol.equals("httpget")) {
      if (useEncoding) {
        writeRPCParams(encodingWriter, ctx);
      } else {
        writeRPCParams(bodyWriter, ctx);
      }
    } else {
      if (useEncoding) {
        writeDocumentParams(encodingWriter, ctx);
      } else {
        writeDocumentParams(bodyWriter, ctx);
      }
    }

    if (methodInfo.rpcOperation) {
      if (useEncoding) {
        encodingWriter.writeStructureEnd();
      } else {
        bodyWriter.leave();
      }
    }

    // now serialize multiple referenced parameters
    if (doMultirefs && (params != null)) {
      // In inline mode, used always for soap12, multirefs were already written within the
      // parameters, so they are not written again after the body.
      if (!ctx.isMultirefsInline()) {
        Iterator i = ((MultirefHandler) ctx).getReferencesIterator();

        while (i.hasNext()) {
          ctx.setSerializingMultirefs(true);

          MultirefHandler.MultirefHolder holder =
              (MultirefHandler.MultirefHolder) i.next();

          // Holders without an id were never referenced more than once and are skipped.
          if (holder.id != null) {
            try {
              SchemaContext.State state =
                  ctx.putMember(
                      new Member(
                          new QName(null, "reference"), holder.schemaType, true));

              if (useEncoding) {
                SerializationHelper.serialize(
                    encodingWriter, holder.value, null, ctx);
              } else {
                SerializationHelper.serialize(bodyWriter, holder.value, ctx);
              }

              ctx.leave(state);
            } catch (Exception e) {
              // Any serialization failure of a referenced value is reported as a WSDLException
              // with the OTHER_ERROR code.
              throw new WSDLException("OTHER_ERROR",
                  "Exception in parsing types", e);
            }
          }
        }
      }
    }

    // Flushed before post-serialization handlers run, so they see the complete output.
    if (useEncoding) {
      encodingWriter.flush();
    } else {
      bodyWriter.flush();
    }

    Iterator i = ctx.getPostSerializationHandlers();

    while (i.hasNext()) {
      PostSerializationHandler h = (PostSerializationHandler) i.next();
      h.serializationFinished(ctx);
    }

    // The encoding writer goes back to the repository only on success; an exception above leaves
    // it unreleased.
    if (useEncoding) {
      encodingRepository.releaseEncodingTokenWriter(
          writerEncodingId, methodProperties.encoding,
          encodingWriter);
    }
  }

  /**
   * Serializes rpc parameters, skipping null values.
   *
   * @param writer writer of the body content
   * @param ctx serialization context
   *
   * @throws MessageCreatingException if writing a parameter fails
   */
  private void writeRPCParams(TokenWriter writer, SerializationContext ctx)
      throws MessageCreatingException {
    // The plain writer skips null values, so absent arguments produce no element; the encoding
    // overload below passes nulls through.
    if (params == null) {
      return;
    }

    int paramIdx = 0;

    for (int i = 0; i < methodInfo.parts.length; i++) {
      if (methodInfo.parts[i].partType != SOAPMethodInfo.DIR_OUT) {
        Object value = params[paramIdx];

        // Only the null check looks through holders; writeParam still gets the original argument,
        // holder included.
        if (JaxRPC.isHolder(params[paramIdx])) {
          value = JaxRPC.getHolderValue(params[paramIdx]);
        }

        if (value != null) {
          QName typeQName = methodInfo.parts[i].inSchemaType.getName();

          WaspSerializationHelper.writeParam(
              writer, params[paramIdx], methodInfo.parts[i], ctx, typeQName,
              new QName(null, methodInfo.parts[i].partName), true);
        }

        paramIdx++;
      } else {
        paramIdx++;
      }
    }
  }

  /**
   * Serializes rpc parameters with the encoding writer.
   *
   * @param writer encoding writer
   * @param ctx serialization context
   *
   * @throws MessageCreatingException if writing a parameter fails
   */
  private void writeRPCParams(EncodingTokenWriter writer, SerializationContext ctx)
      throws MessageCreatingException {
    if (params == null) {
      return;
    }

    int paramIdx = 0;

    for (int i = 0; i < methodInfo.parts.length; i++) {
      if (methodInfo.parts[i].partType != SOAPMethodInfo.DIR_OUT) {
        QName typeQName = methodInfo.parts[i].inSchemaType.getName();

        WaspSerializationHelper.writeParam(
            writer, params[paramIdx], methodInfo.parts[i], ctx, typeQName,
            new QName(null, methodInfo.parts[i].partName), true);
      }

      // Unlike the plain overload, paramIdx advances here without an else branch; the effect is
      // the same, one step per part.
      paramIdx++;
    }
  }

  /**
   * Serializes document literal parameters
   *
   * @param writer writer of the body content
   * @param ctx serialization context
   *
   * @throws MessageCreatingException if writing a parameter fails
   */
  private void writeDocumentParams(
      TokenWriter writer, SerializationContext ctx)
      throws MessageCreatingException {
    // An optional wrapper element encloses document/literal parts; its enter and leave failures
    // are rethrown as MessageCreatingException.
    if (methodInfo.inWrapperQName != null) {
      try {
        writer.enter(
            methodInfo.inWrapperQName.getNamespaceURI(),
            methodInfo.inWrapperQName.getLocalPart());
      } catch (Exception e) {
        throw new MessageCreatingException(e);
      }
    }

    if (params != null) {
      int paramIdx = 0;

      for (int i = 0; i < methodInfo.parts.length; i++) {
        if (methodInfo.parts[i].partType != SOAPMethodInfo.DIR_OUT) {
          // Parts declared by type instead of element cannot be written as document/literal and
          // fail with an unchecked exception.
          if (methodInfo.parts[i].inSchemaElement == null) {
            throw new UnsupportedOperationException(
                "Unsupported serialization of "
                + " document/literal's parameter with xml schema <type>."
                + " Supported is only <element>");
          } else {
            QName elemQName = methodInfo.parts[i].inSchemaElement.getName();
            QName typeQName = methodInfo.parts[i].inSchemaType.getName();

            WaspSerializationHelper.writeParam(
                writer, params[paramIdx], methodInfo.parts[i], ctx, typeQName,
                new QName(
                    elemQName.getNamespaceURI(), elemQName.getLocalPart()), true);
          }
        }

        paramIdx++;
      }
    }

    if (methodInfo.inWrapperQName != null) {
      try {
        writer.leave();
      } catch (Exception e) {
        throw new MessageCreatingException(e);
      }
    }
  }

  /**
   * Serializes document literal parameters
   *
   * @param writer encoding writer
   * @param ctx serialization context
   *
   * @throws MessageCreatingException if writing a parameter fails
   */
  private void writeDocumentParams(EncodingTokenWriter writer,
      SerializationContext ctx) throws MessageCreatingException {
    // The encoding overload writes no wrapper element, even when inWrapperQName is set.
    if (params != null) {
      int paramIdx = 0;

      for (int i = 0; i < methodInfo.parts.length; i++) {
        if (methodInfo.parts[i].partType != SOAPMethodInfo.DIR_OUT) {
          if (methodInfo.parts[i].inSchemaElement == null) {
            throw new UnsupportedOperationException(
                "Unsupported serialization of "
                + " document/literal's parameter with xml schema <type>."
                + " Supported is only <element>");
          } else {
            QName elemQName = methodInfo.parts[i].inSchemaElement.getName();
            QName typeQName = methodInfo.parts[i].inSchemaType.getName();

            WaspSerializationHelper.writeParam(
                writer, params[paramIdx], methodInfo.parts[i], ctx, typeQName,
                new QName(
                    elemQName.getNamespaceURI(), elemQName.getLocalPart()), true);
          }
        }

        paramIdx++;
      }
    }
  }
}
