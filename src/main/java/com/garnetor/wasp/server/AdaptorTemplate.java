/*
 * Drives one server-side SOAP call through up to three pluggable adaptors: a required raw
 * transport adaptor, an optional XML adaptor and an optional Java adaptor, each created by class
 * name from configuration. dispatch either runs doDispatch at once or hands a DispatchRequest to
 * the first call mediator. doDispatch wraps the connection's input and output, then calls start
 * request, invocation, reply or fault, and end call on each adaptor in turn. The bookmark methods
 * run the same XML-level request and reply steps on an existing message context instead of a
 * connection. Per-call state travels in the thread-locals call context, such as the output closer
 * and the lazy-input flag, and the two wrapper classes handle delayed output closing and waiting
 * for input close. Call init(config) first, then init(threadLocals, endpoint), before any
 * dispatch; destroy releases the adaptors.
 */
package com.garnetor.wasp.server;

import com.garnetor.Namespaces;
import com.garnetor.debug.Category;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.Constants;
import com.garnetor.wasp.serialization.SerializationRepositoryImpl;
import com.garnetor.wasp.server.adaptor.JavaAdaptor;
import com.garnetor.wasp.server.adaptor.JavaAdaptorException;
import com.garnetor.wasp.server.adaptor.RawAdaptor;
import com.garnetor.wasp.server.adaptor.RawAdaptorException;
import com.garnetor.wasp.server.adaptor.XMLAdaptor;
import com.garnetor.wasp.server.adaptor.XMLAdaptorException;
import com.garnetor.wasp.server.adaptor.XMLAdaptorStopException;
import com.garnetor.wasp.server.config.AdaptorTemplateConfig;
import com.ixretia.wasp.rpc.handler.SOAPMessageContextFactory;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import com.ixretia.wasp.webservice.VersionCollection;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.messaging.ReqRespListener;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.InputMessageWrapper;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.OutputMessageWrapper;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.garnetor.wasp.server.WSRegistry;
import org.garnetor.xml.Tokenizer;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.rpc.handler.Bookmark;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.Current;

public class AdaptorTemplate {
  /**
   * Shared with the nested closer task, which logs timer-thread failures through it.
   */
  private static final Category dbg = Category.getCategory("com.garnetor.wasp.server.AdaptorTemplate");

  /**
   * Taken from Context when the template is built; dispatch asks it for the call mediators.
   */
  private Dispatcher dispatcher = (Dispatcher) Context.getInstance(com.garnetor.wasp.server.Dispatcher.class);

  /**
   * The raw adaptor is always created by init(config). The XML adaptor exists only if configured,
   * and the Java adaptor only if the XML one does, so a null xmlAdaptor implies a null
   * javaAdaptor. The null checks on these fields choose the processing mode.
   */
  private RawAdaptor rawAdaptor;
  private XMLAdaptor xmlAdaptor;
  private JavaAdaptor javaAdaptor;

  /**
   * Scratch buffer for normalize, which only ever grows; normalized_buffer_used counts its valid
   * leading chars.
   */
  private char[] normalized_buffer = new char[100];
  private int normalized_buffer_used;

  /**
   * Status handed to the raw adaptor when a reply is one-way or the XML layer emptied the message.
   */
  public static final Integer SC_ONE_WAY = new Integer(202);

  /**
   * Tells the fault paths whether the endpoint's fault-serialization id has custom serializers for
   * a given exception.
   */
  private SerializationRepositoryImpl serializationRepository = (SerializationRepositoryImpl) Context.getInstance(org.garnetor.wasp.serialization.SerializationRepository.class);

  /**
   * Key under which doDispatch stores the OutputMessageCloser in the call context data; the
   * invocation helpers and closeOutputImmediately read it back.
   */
  public static final String OUTPUT_MESSAGE_CLOSER = "output.message.closer";

  /**
   * Creates the adaptors in the order raw, XML, Java, each from the class space named in the
   * config. A missing raw class is a RuntimeException. A missing XML class returns early, so no
   * Java adaptor is created even if one is configured.
   */
  public void init(AdaptorTemplateConfig config) throws ClassNotFoundException,
          InstantiationException, IllegalAccessException {
    String adaptorClass;
    String adaptorClassSpaceName;

    // RawAdaptor
    adaptorClass = config.getRawAdaptorClass();
    adaptorClassSpaceName = config.getRawAdaptorClassSpace();

    if (adaptorClass == null) throw new RuntimeException("Missing RAW Adaptor class name");

    ClassSpace adaptorClassSpace = ClassSpaceHelper.getClassSpace(adaptorClassSpaceName);
    rawAdaptor = (RawAdaptor) adaptorClassSpace.createInstance(RawAdaptor.class, adaptorClass);

    // XMLAdaptor
    adaptorClass = config.getXmlAdaptorClass();
    // Returning here also skips the Java adaptor, which keeps the rule that Java processing needs
    // XML processing.
    if (adaptorClass == null) return;
    adaptorClassSpaceName = config.getXmlAdaptorClassSpace();

    adaptorClassSpace = ClassSpaceHelper.getClassSpace(adaptorClassSpaceName);
    xmlAdaptor = (XMLAdaptor) adaptorClassSpace.createInstance(XMLAdaptor.class, adaptorClass);

    // JavaAdaptor
    adaptorClass = config.getJavaAdaptorClass();
    if (adaptorClass == null) return;
    adaptorClassSpaceName = config.getJavaAdaptorClassSpace();

    adaptorClassSpace = ClassSpaceHelper.getClassSpace(adaptorClassSpaceName);
    javaAdaptor = (JavaAdaptor) adaptorClassSpace.createInstance(JavaAdaptor.class, adaptorClass);

  }

  /**
   * Initialises the adaptors in the same order as they were created and stops at the first one
   * that is absent.
   */
  public void init(CurrentImpl.ThreadLocals threadLocals,
                   ServiceEndpointImpl serviceEndpoint) {
    serviceEndpoint.getServiceBindingConfig();
    rawAdaptor.init(threadLocals, serviceEndpoint);
    if (xmlAdaptor == null) return;
    xmlAdaptor.init(threadLocals, serviceEndpoint);
    if (javaAdaptor == null) return;
    javaAdaptor.init(threadLocals, serviceEndpoint);
  }

  /**
   * Processes a message context that already exists instead of reading a connection. The inbound
   * handler chain resumes one past the filter's in position and the reply one past its out
   * position; for example, an in position of 2 makes startRequest begin at 3. Returns null for a
   * one-way call or an emptied reply. Otherwise it returns the context, also after a fault has
   * been written into it or after a Throwable has been logged.
   */
  public SOAPMessageContext dispatchBookmarkRequest(SOAPMessageContext msgContext,
                                                    HandlerRepository.DirectionPositionEntry chainFilter,
                                                    CurrentImpl.ThreadLocals threadLocals,
                                                    ServiceEndpointImpl serviceEndpoint,
                                                    VersionCollection olderVersions) {
    Connection con = null;

    // Raw-only configurations cannot process a bare context, because no XML adaptor exists to
    // parse it.
    if (xmlAdaptor == null) {
      throw new RuntimeException("Raw invocation is not allowd in this type of processing");
    }

    // Stored under this key so the adaptors and handlers can find the thread locals through the
    // context.
    msgContext.setProperty("core.current.threadlocals", threadLocals);

    try {
      try {
        // Send request to XMLAdaptor
        try {
          xmlAdaptor.startRequest(threadLocals, msgContext, serviceEndpoint, chainFilter.getInChainPosition() + 1);

          final SOAPMessage message = msgContext.getMessage();

          // Without a Java adaptor the XML adaptor dispatches on its own; true means one-way, so
          // no reply context exists.
          if (javaAdaptor == null) {
            if (xmlInvocation(threadLocals, msgContext, serviceEndpoint)) return null;
          } else {
            // The cast requires the context to hold the internal message type. The body tokenizer
            // is used both to pick a versioned implementation and for the Java invocation.
            Tokenizer tokenizer = ((WaspInternalSOAPMessage) message).getBodyTokenzier();

            // A non-null result names an operation of an older service version. Replacing the
            // endpoint and both thread-local contexts makes the invocation, reply and faults below
            // all run against that version.
            VersioningInstanceSelector.OperationInfo operationInfo = VersioningInstanceSelector.selectServiceImplementation(olderVersions, msgContext, serviceEndpoint, tokenizer);

            // Override service endpoint if older version operation was selected
            if (operationInfo != null) {
              serviceEndpoint = operationInfo.serviceEndpoint;
              threadLocals.serviceEndpointContext = serviceEndpoint.getContext();
              threadLocals.serviceInstanceContext = serviceEndpoint.getServiceInstance().getContext();
            }

            if (javaInvocation(threadLocals, msgContext, serviceEndpoint, tokenizer)) return null;
          }
        } catch (XMLAdaptorStopException e) {
          // This exception here means that skipping of an interceptors is desired.
          // We will jump in xml reply ending process.
          /* Noop */
        }

        // Throw the response back to XMLAdaptor
        xmlAdaptor.startReply(threadLocals, msgContext, serviceEndpoint, -1, chainFilter.getOutChainPosition() + 1);

        // If the message was emptied, release it and return no context.
        if (msgContext.getProperty("SOAPMessage.empty") != null) {
            // let the msg body empty
            WaspSOAPMessage msg = (WaspSOAPMessage) msgContext.getMessage();
            // An emptied reply is released and detached so the caller gets null, the same as for a
            // one-way call.
            if (msg != null) msg.release();
            msgContext.setMessage(null);
            return null;
        }
        // Normal two-way path: the context now holds the reply produced by startReply.
        return msgContext;

      } catch (JavaAdaptorException e) {
        // Java fault is thrown by methods. Throw fault to XMLAdaptor

        javaFault(threadLocals, msgContext, serviceEndpoint, null, e, -1, chainFilter.getOutChainPosition() + 1, true);
      } catch (XMLAdaptorException e) {
        // XML Fault, throw it to XMLAdaptor

        xmlFault(threadLocals, msgContext, serviceEndpoint, null, e, -1, chainFilter.getOutChainPosition() + 1, true);
      } catch (WaitInterruptedExeption wie) {
        /* Noop */
      }


    } catch (Throwable t) {
      // Catches everything else, including failures inside the fault helpers; these are only
      // logged and the context is returned as it stands.
      dbg.error("Error in invoacation.", t);
    }
    // Reached after a Java or XML fault was handled, so the context carries the fault message.
    return msgContext;
  }


  /**
   * Sends a reply for a bookmarked context, running the outbound handlers from position. When
   * isShort is false, the raw adaptor opens its own connection (none is passed in) and the reply
   * is written there, so null is returned. When isShort is true, no connection is opened and the
   * context itself is returned. The XML end call always runs in finally; the raw end call runs
   * only if a connection was opened.
   */
  public SOAPMessageContext dispatchBookmarkResponse(SOAPMessageContext msgContext,
                                                     int position,
                                                     CurrentImpl.ThreadLocals threadLocals,
                                                     ServiceEndpointImpl serviceEndpoint,
                                                     boolean isShort,
                                                     boolean fault) {
    Connection con = null;
    // Same thread-locals key as in dispatchBookmarkRequest, so handlers find them during the
    // reply.
    msgContext.setProperty("core.current.threadlocals", threadLocals);

    // Throw the response back to XMLAdaptor
    try {
      xmlAdaptor.startReply(threadLocals, msgContext,
              serviceEndpoint, position, -1);

      // An emptied reply is released and null is returned; the finally block still runs the XML
      // end call on this path.
      if (msgContext.getProperty("SOAPMessage.empty") != null) {
        // let the msg be empty
        WaspSOAPMessage msg = (WaspSOAPMessage) msgContext.getMessage();
        if (msg != null) msg.release();
        msgContext.setMessage(null);
        return null;
      }

      // Send request to RawAdaptor - open connection. Send immediately.
      if (!isShort) {
        // A null connection and a null status ask the raw adaptor to start a reply; the connection
        // it returns is ended further down.
        con = rawAdaptor.startReply(threadLocals, serviceEndpoint, null, null);
      }

    } catch (XMLAdaptorException e) {
      // The fault runs from position to the end of the chain with a null connection, so a raw
      // fault for a long call gets no connection from here.
      xmlFault(threadLocals, msgContext, serviceEndpoint, null, e, position, -1, isShort);
    } catch (RawAdaptorException e) {
      // ignored
    } finally {
      // Both bookmark paths pass true to endCall, whereas doDispatch passes false.
      if (msgContext != null) xmlAdaptor.endCall(threadLocals, msgContext, serviceEndpoint, con, true);
    }

    // The raw end call is paired only with a connection that startReply actually returned.
    if (con != null) {
      rawAdaptor.endCall(threadLocals, serviceEndpoint, con);

      try {
        // Response not returned to client
        if (msgContext == null && con != null) {
          OutputMessage om = con.getOutputMessage();
          if (om != null) om.close();
        }
      } catch (IOException ioe) {
        dbg.warn("Unable to close connection:", ioe);
      }
    }
    // Short calls hand the context back to the caller; long calls were answered over the opened
    // connection.
    return isShort ? msgContext : null;
  }

  /**
   * With no mediators the call is processed inline. Otherwise the first mediator receives the
   * request plus an iterator already advanced past itself. For mediators [A, B], A is invoked with
   * an iterator positioned at B. The call is processed when the DispatchRequest's run() is called.
   */
  public void dispatch(CurrentImpl.ThreadLocals threadLocals,
                       final Connection con,
                       ServiceEndpointImpl serviceEndpoint,
                       VersionCollection olderVersions) {

        final CallMediator []mediators = dispatcher.getCallMediators();
        if (mediators == null || mediators.length == 0) {
          doDispatch(con, threadLocals, serviceEndpoint, olderVersions);
        } else {
            List list = Arrays.asList(mediators);
            Iterator it = list.iterator();
            // Skips element 0 because mediators[0] is invoked directly below.
            it.next();
            mediators[0].invoke(new DispatchRequest(con, threadLocals, serviceEndpoint, olderVersions), it);
        }
  }

  /**
   * Captures the dispatch arguments so a mediator can start doDispatch later through run().
   */
  class DispatchRequest implements Runnable {
    private Connection conn;
    private CurrentImpl.ThreadLocals threadLocals;
    private ServiceEndpointImpl serviceEndpoint;
    private VersionCollection olderVersions;

    public DispatchRequest(Connection conn, CurrentImpl.ThreadLocals threadLocals,
    ServiceEndpointImpl serviceEndpoint, VersionCollection olderVersions) {
      this.conn = conn;
      this.threadLocals = threadLocals;
      this.serviceEndpoint = serviceEndpoint;
      this.olderVersions = olderVersions;
    }

    public void run() {
      doDispatch(conn, threadLocals, serviceEndpoint, olderVersions);
    }
  }

  /**
   * Main path for a connection. In XML mode it builds a fresh context and runs raw start request,
   * XML start request, the Java or XML invocation, XML reply and raw reply, with fault routing to
   * javaFault, xmlFault or rawFault. In raw-only mode the raw adaptor dispatches by itself.
   * One-way returns and StopProcessingException leave before the raw end call and the final output
   * close; other paths reach both.
   */
  private void doDispatch(final Connection con,
                       CurrentImpl.ThreadLocals threadLocals,
                       ServiceEndpointImpl serviceEndpoint,
                       VersionCollection olderVersions) {
    SOAPMessageContext msgContext = null;

    MessageWrapper messageWrapper = null;

    try {
      try {
        final InputMessage in = con.getInputMessage();

        // The wrapper records when the input is closed, which handleLazyInputProcessing waits for.
        messageWrapper = new MessageWrapper(in);

        // Installs the closer as the connection's output so a one-way reply can defer its close.
        // Storing it in the call context lets the helpers find it again.
        if (con.getOutputMessage() != null) {
          OutputMessageCloser outputMessageCloser = new OutputMessageCloser(con.getOutputMessage());
          con.setOutputMessage(outputMessageCloser);
          threadLocals.callContext.getContextData().put(OUTPUT_MESSAGE_CLOSER, outputMessageCloser);
        }

        // A present XML adaptor selects full SOAP processing; otherwise the raw adaptor handles
        // the whole call below.
        if (xmlAdaptor != null) {

          // The wrapper is installed before startRequest, so the adaptors read the request through
          // it.
          con.setInputMessage(messageWrapper);
          rawAdaptor.startRequest(threadLocals, serviceEndpoint, con);

          boolean stopped = false;
          try {
            try {
              // The context carries the thread locals and the connection so the XML adaptor and
              // handlers can reach both.
              msgContext = SOAPMessageContextFactory.newInstance();
              msgContext.setProperty("core.current.threadlocals", threadLocals);
              msgContext.setProperty("xmlAdaptor.connection", con);

              try {
                // Send request to XMLAdaptor
                xmlAdaptor.startRequest(threadLocals, msgContext, serviceEndpoint);

                final SOAPMessage message = msgContext.getMessage();

                // Same Java-versus-XML choice and version override as in dispatchBookmarkRequest,
                // but connection-aware overloads are used so one-way replies can be finished on
                // the connection.
                if (javaAdaptor == null) {
                  if (xmlInvocation(threadLocals, msgContext, serviceEndpoint, con, messageWrapper)) {
                    return;
                  }
                } else {
                  Tokenizer tokenizer = ((WaspInternalSOAPMessage) message).getBodyTokenzier();

                  VersioningInstanceSelector.OperationInfo operationInfo = VersioningInstanceSelector.selectServiceImplementation(olderVersions, msgContext, serviceEndpoint, tokenizer);

                  // Override service endpoint if older version operation was selected
                  if (operationInfo != null) {
                    serviceEndpoint = operationInfo.serviceEndpoint;
                    threadLocals.serviceEndpointContext = serviceEndpoint.getContext();
                    threadLocals.serviceInstanceContext = serviceEndpoint.getServiceInstance().getContext();
                  }

                  if (javaInvocation(threadLocals, msgContext, serviceEndpoint, con, messageWrapper, tokenizer)) return;
                }
              } catch (XMLAdaptorStopException e) {
                // This exception here means that skipping of an interceptors is desired.
                // We will jump in xml reply ending process.
                stopped = true;
              }

              // Throw the response back to XMLAdaptor
              try {
                // A stop signal during the reply is ignored so the status is still chosen and the
                // raw reply still starts.
                xmlAdaptor.startReply(threadLocals, msgContext, serviceEndpoint);
              } catch (XMLAdaptorStopException e) {
                /* Noop */
              }

              // set the status code
              final Integer statusCode;
              // An emptied message is answered with 202 and no body. Otherwise the raw adaptor
              // gets whatever status the XML adaptor stored, which may be null.
              if (msgContext.getProperty("SOAPMessage.empty") != null) {
                // let the msg be empty
                statusCode = SC_ONE_WAY;
                msgContext.setMessage(null);
              } else {
                statusCode = (Integer) msgContext.getProperty("xmlAdaptor.statusCode");
              }

              // Send request to RawAdaptor - open connection. Send immediately.
              rawAdaptor.startReply(threadLocals, serviceEndpoint, con, statusCode);

            } catch (JavaAdaptorException e) {
              // Java fault is thrown by methods. Throw fault to XMLAdaptor
              javaFault(threadLocals, msgContext, serviceEndpoint, con, e);
            } catch (XMLAdaptorException e) {
              // XML Fault, throw it to XMLAdaptor
              xmlFault(threadLocals, msgContext, serviceEndpoint, con, e);
            } catch (WaitInterruptedExeption wie) {
              /*Noop*/
            }
          } catch (RawAdaptorException rae) { // here we come when the fault must be written out
            // A raw failure after XML processing began is turned into a raw fault, using the XML
            // status when one was stored.
            rae.printStackTrace();
            rawFault(threadLocals, msgContext, serviceEndpoint, con, rae);
          } finally {
            // Once a context exists the XML end call always runs, including on the one-way returns
            // above.
            if (msgContext != null) xmlAdaptor.endCall(threadLocals, msgContext, serviceEndpoint, con, false);
          }
        } else {
          // Raw-only mode: msgContext stays null throughout this branch.
          con.setInputMessage(messageWrapper);
          try {
            rawAdaptor.startRequest(threadLocals, serviceEndpoint, con);
            rawAdaptor.dispatch(threadLocals, serviceEndpoint, con);
          } catch (RawAdaptorException rae) {
            // msgContext is null here, so sendStringFault always writes its hand-built fault when
            // an output exists.
            rawFault(threadLocals, msgContext, serviceEndpoint, con, rae);
            if (con.getOutputMessage() != null) {
              sendStringFault(con, msgContext, rae.getCause());
            } else {
              dbg.error("Error: An exception occured but server is not able to send it back:", rae);
            }
          }
          // Waits for the request input to be closed when the call asked for lazy input
          // processing.
          handleLazyInputProcessing(threadLocals, messageWrapper);
        }

      } catch (StopProcessingException spe) {
        // A stop signal returns after the lazy-input wait, without the raw end call or the final
        // close below.
        handleLazyInputProcessing(threadLocals, messageWrapper);
        return;
      } catch (RawAdaptorException rae) {
        // the request was refused before the XML processing (e.g. by a transport interceptor)
        if (con.getOutputMessage() != null) sendStringFault(con, msgContext, rae.getCause());
      } catch (WaitInterruptedExeption wie) {
        // ignored
      }
    } catch(Throwable t) {
      // Any other failure is logged and a string fault is attempted; sendStringFault skips writing
      // if the XML adaptor already flagged a fault in the context.
      dbg.error("Error while sending fault.", t);
      if (con.getOutputMessage() != null) sendStringFault(con, msgContext, t);
    }

    // Ends the raw call on every path that did not return early.
    rawAdaptor.endCall(threadLocals, serviceEndpoint, con);

    try {
      // Response not returned to client
      if (msgContext == null && con != null) {
        // Reached only with no context, which covers raw-only mode and failures before the context
        // was created.
        final OutputMessage om = con.getOutputMessage();
        if (om != null) om.close();
      }
    } catch (IOException ioe) {
      dbg.warn("Unable to close connection:", ioe);
    }
  }

  /*
     @return boolean -> true when the invocation was one-way
  */
  private boolean javaInvocation(final CurrentImpl.ThreadLocals threadLocals,
                              final SOAPMessageContext msgContext,
                              final ServiceEndpointImpl serviceEndpoint,
                              final Tokenizer tokenizer) throws JavaAdaptorException, XMLAdaptorException, WaitInterruptedExeption {

    // A true result means the reply is skipped (one-way). The Java call is then ended and the
    // request released without preparing any reply.
    boolean skipReply = javaAdaptor.beginInvoke(threadLocals, msgContext, serviceEndpoint, tokenizer);
    if (skipReply){
      final SOAPMessage sMsg = msgContext.getMessage();
      javaAdaptor.endInvoke(threadLocals, msgContext, serviceEndpoint);
      ((WaspSOAPMessage)sMsg).release();
      return true;
    }

    // The request message is read before prepareReply, so the message released after endInvoke is
    // the request, whatever the context holds by then.
    final SOAPMessage sMsg = msgContext.getMessage();

    xmlAdaptor.prepareReply(threadLocals, msgContext, serviceEndpoint);

    javaAdaptor.endInvoke(threadLocals, msgContext, serviceEndpoint);
    ((WaspSOAPMessage)sMsg).release();
    return false;
  }

  /**
   * Invokes the Java service over the given connection.
   *
   * @return true if the invocation was one-way
   */
  private boolean javaInvocation(final CurrentImpl.ThreadLocals threadLocals,
                              final SOAPMessageContext msgContext,
                              final ServiceEndpointImpl serviceEndpoint,
                              final Connection con,
                              final MessageWrapper messageWrapper,
                              final Tokenizer tokenizer) throws JavaAdaptorException, XMLAdaptorException, WaitInterruptedExeption {

    // One-way case: sends a 202 status and marks the closer one-way, so its close only schedules a
    // delayed close. It then ends the invocation and waits for lazy input, and finally forces the
    // output closed, which cancels the timer. Failures in this sequence are logged rather than
    // thrown, and true is returned. Two-way case: raw and XML replies are prepared before the Java
    // invocation ends.
    boolean skipReply = javaAdaptor.beginInvoke(threadLocals, msgContext, serviceEndpoint, tokenizer);
    if (skipReply){
      try {
        final SOAPMessage sMsg = msgContext.getMessage();

        final OutputMessage om = con.getOutputMessage();
        // The status must go out before the output is closed below.
        if (om != null) rawAdaptor.startReply(threadLocals, serviceEndpoint, con, SC_ONE_WAY); // send a "generated" status

        if (om != null) {
          OutputMessageCloser outputMessageCloser = (OutputMessageCloser) threadLocals.callContext.getContextData().get(OUTPUT_MESSAGE_CLOSER);
          // Setting the flag before om.close makes that close schedule a delayed close instead of
          // closing at once; om is the closer that doDispatch installed.
          if (outputMessageCloser != null) outputMessageCloser.setOnewayOrCoupling(true);
          om.close();
        }

        javaAdaptor.endInvoke(threadLocals, msgContext, serviceEndpoint);
        ((WaspSOAPMessage)sMsg).release();

        // The input is allowed to finish before the output is forced closed.
        handleLazyInputProcessing(threadLocals, messageWrapper);
        closeOutputImmediately(threadLocals);

      } catch (WaitInterruptedExeption wie) {
        /* ignoring */
      } catch (Throwable t) {
        dbg.warn("Oneway invocation of JavaService ended with exception:", t);
      }

          try {
            // Detaches the message even when the one-way steps failed; a failure here is ignored.
            msgContext.setMessage(null);
          } catch (Throwable t) {
            /*Noop*/
          }
      return true;
    }

    final SOAPMessage sMsg = msgContext.getMessage();

    // The replies are prepared while the Java result is still live, before endInvoke finishes the
    // invocation.
    rawAdaptor.prepareReply(threadLocals, con, null);
    xmlAdaptor.prepareReply(threadLocals, msgContext, serviceEndpoint);

    javaAdaptor.endInvoke(threadLocals, msgContext, serviceEndpoint);
    ((WaspSOAPMessage)sMsg).release();

    handleLazyInputProcessing(threadLocals, messageWrapper);
    try {
      // Closes only if something flagged the closer; an IOException becomes a JavaAdaptorException
      // so the caller's Java fault path handles it.
      closeOutputImmediately(threadLocals);
    } catch (IOException ioe) {
      throw new JavaAdaptorException(ioe);
    }
    return false;
  }

  // returns true when the xml invocation was one-way
  private boolean xmlInvocation(final CurrentImpl.ThreadLocals threadLocals,
                          final SOAPMessageContext msgContext,
                          final ServiceEndpointImpl serviceEndpoint) throws XMLAdaptorException, WaitInterruptedExeption {
    // Bookmark variant: no connection exists, so xmlDispatch alone decides whether the call was
    // one-way.
    return xmlAdaptor.xmlDispatch(threadLocals, msgContext, serviceEndpoint);
  }

  // returns true when the xml invocation was one-way
  private boolean xmlInvocation(final CurrentImpl.ThreadLocals threadLocals,
                          final SOAPMessageContext msgContext,
                          final ServiceEndpointImpl serviceEndpoint,
                          final Connection con,
                          final MessageWrapper messageWrapper) throws XMLAdaptorException, WaitInterruptedExeption {

    // The service is looked up through the endpoint context's registry under "core.ws_registry".
    final Map contextData = threadLocals.serviceEndpointContext.getContextData();
    final WSRegistry svcs = (WSRegistry) contextData.get("core.ws_registry");
    final Object service = svcs.getService(null);

    // The raw reply is prepared before XML dispatch only for services implementing
    // ReqRespListener.
    if (service instanceof ReqRespListener) {
      rawAdaptor.prepareReply(threadLocals, con, null);
    }

    // True means one-way. That branch mirrors the Java one-way sequence, except the XML adaptor's
    // startReply also runs after the output close.
    final boolean wasOneWay = xmlAdaptor.dispatch(threadLocals, msgContext, serviceEndpoint);
    if (wasOneWay) {
      try {

        final OutputMessage om = con.getOutputMessage();
        if (om != null) rawAdaptor.startReply(threadLocals, serviceEndpoint, con, SC_ONE_WAY); // send a "generated" status

        if (om != null) {
          OutputMessageCloser outputMessageCloser = (OutputMessageCloser) threadLocals.callContext.getContextData().get(OUTPUT_MESSAGE_CLOSER);
          if (outputMessageCloser != null) outputMessageCloser.setOnewayOrCoupling(true);
          om.close();
        }

        xmlAdaptor.startReply(threadLocals, msgContext, serviceEndpoint);

        handleLazyInputProcessing(threadLocals, messageWrapper);
        closeOutputImmediately(threadLocals);

      } catch (WaitInterruptedExeption wie) {
        /* ignoring */
      } catch (Throwable t) {
        dbg.warn("Invocation of OnewayListener ended with exception:", t);
      }

      try {
        msgContext.setMessage(null);
      } catch (Throwable t) {
        /*Noop*/
      }
      return true;
    }

    // Two-way: the lazy input wait and the flagged close happen here, and the reply itself is
    // produced later by doDispatch.
    handleLazyInputProcessing(threadLocals, messageWrapper);
    try {
      closeOutputImmediately(threadLocals);
    } catch (IOException ioe) {
      // Wrapped so doDispatch routes the close failure through xmlFault.
      throw new XMLAdaptorException(ioe);
    }
    return false;
  }

  /**
   * Closes at once, and cancels any pending timer close, only for a closer flagged one-way or
   * coupling; otherwise it does nothing.
   */
  private void closeOutputImmediately(CurrentImpl.ThreadLocals threadLocals) throws IOException {
    final OutputMessageCloser outputMessageCloser = (OutputMessageCloser) threadLocals.callContext.getContextData().get(OUTPUT_MESSAGE_CLOSER);
    if (outputMessageCloser != null && outputMessageCloser.isOnewayOrCoupling()) {
      outputMessageCloser.closeImmediately();
    }
  }

  /**
   * Blocks until the wrapped input is closed, but only when the call context maps
   * "lazy.input.processing" to Boolean.TRUE. The check is by identity, so only that exact object
   * counts. An interrupt surfaces as WaitInterruptedExeption, which the callers catch.
   */
  private void handleLazyInputProcessing(CurrentImpl.ThreadLocals threadLocals, MessageWrapper messageWrapper) throws WaitInterruptedExeption {
    if (messageWrapper == null) return;
    Map map = threadLocals.callContext.getContextData();
    boolean lazy = (map.get("lazy.input.processing") == Boolean.TRUE);
    if (lazy) {
      messageWrapper.waitForInputClose();
    }
  }

  /**
   * Writes a hand-built SOAP fault carrying the throwable's message and escaped stack trace,
   * unless the context shows the XML adaptor already generated one. The SOAP version comes from
   * "wasp.xml.protocol" in the current call context. Every failure is logged and nothing is
   * rethrown.
   */
  private void sendStringFault(Connection connection, SOAPMessageContext msgContext, Throwable t) {
    // faultGenerated
    try {

      if (msgContext == null || msgContext.getProperty("xmlAdaptor.faultGenerated") == null) {
        // Send a message
        OutputMessage om = connection.getOutputMessage();

        final Map callContextData = Current.getCallContext().getContextData();
        final String xmlProtocol = (String) callContextData.get("wasp.xml.protocol");


        // Any value other than "soap12", including null, produces a SOAP 1.1 fault.
        final boolean soap12fault = "soap12".equals(xmlProtocol);
        String fault;
        String contentType;

        if (!soap12fault) {
          fault = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<ns0:Envelope xmlns:ns0=\"http://schemas.xmlsoap.org/soap/envelope/\"><ns0:Body ns0:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<ns0:Fault>"
                + "<faultcode>ns0:Server</faultcode>"
                + "<faultstring>";
          // The detail element name includes the exception class, so
          // java.lang.IllegalStateException yields
          // ijm:garnetor-java-mapping.java.lang.IllegalStateException.
          fault += normalize(t.getMessage()) + "</faultstring>";
          fault += "<detail xmlns:ijm=\"urn:garnetor-java-mapping\">" +
                  "<ijm:garnetor-java-mapping." + t.getClass().getName() + ">"+
                  "<ijm:stack-trace>";
          StringWriter writer = new StringWriter();
          PrintWriter out = new PrintWriter(writer);
          t.printStackTrace(out);
          fault += normalize(writer.toString());
          fault +=
                  "</ijm:stack-trace>" +
                  "</ijm:garnetor-java-mapping." + t.getClass().getName() + ">" +
                  "</detail>";
          fault += "</ns0:Fault>" + "</ns0:Body>" + "</ns0:Envelope>";
          // SOAP 1.1 is sent as text/xml, while the SOAP 1.2 branch uses application/soap+xml.
          contentType = "text/xml; charset=utf-8";
        } else {
            fault = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<ns0:Envelope xmlns:ns0=\"" + Namespaces.SOAP12_ENV_NS + "\">"
                    + "<ns0:Body>"
                      + "<ns0:Fault>"
                        + "<ns0:Code><ns0:Value>ns0:Receiver</ns0:Value></ns0:Code>"
                        + "<ns0:Reason>";

                   fault += normalize(t.getMessage()) + "</ns0:Reason>";
                   fault += "<ns0:Detail xmlns:ijm=\"urn:garnetor-java-mapping\">" +
                            "<ijm:garnetor-java-mapping." + t.getClass().getName() + ">"+
                            "<ijm:stack-trace>";
                   StringWriter writer = new StringWriter();
                   PrintWriter out = new PrintWriter(writer);
                   t.printStackTrace(out);
                   fault += normalize(writer.toString());
                   fault +=
                        "</ijm:stack-trace>" +
                        "</ijm:garnetor-java-mapping." + t.getClass().getName() + ">" +
                        "</ns0:Detail>";
                   fault += "</ns0:Fault>" + "</ns0:Body>" + "</ns0:Envelope>";
                   contentType ="application/soap+xml; charset=utf-8";
            }

        try {
          // Failures setting the status or content type are ignored so the body is still written.
          om.setStatusCode(500);
          om.setContentType(contentType);
        } catch (Exception e) {
        }

        // Encoded as UTF-8 to match the encoding declared in the XML prolog.
        om.write(fault.getBytes(Constants.UTF_8));
      }
    } catch(Throwable tt) {
      dbg.error("Cannot write SOAP fault: ", tt);
    }
  }

  /**
   * Starts the raw fault first with the XML status. Then, unless custom fault serializers apply,
   * it prepares an XML reply and lets the Java adaptor serialize the cause. If the Java adaptor
   * reports success, e is cleared, so the XML adaptor gets a null cause. Serialization failures
   * are logged and leave e intact.
   */
  private void javaFault(final CurrentImpl.ThreadLocals threadLocals,
                         final SOAPMessageContext msgContext,
                         final ServiceEndpointImpl serviceEndpoint,
                         final Connection con,
                         JavaAdaptorException e) {
    Integer statusCode = (Integer)msgContext.getProperty("xmlAdaptor.statusCode");
    rawAdaptor.startFault(threadLocals, serviceEndpoint, con, statusCode);

    boolean alreadySerialized = false;

    alreadySerialized = hasCustomFaultSerializers(serviceEndpoint, e);
    if (!alreadySerialized) {
      try {
        xmlAdaptor.prepareReply(threadLocals, msgContext, serviceEndpoint);
        if (javaAdaptor.startFault(threadLocals, msgContext,
              serviceEndpoint, e.getCause())) e = null;
      } catch (Exception ex) {
        dbg.error("Unable to serialize fault", ex);
      }
    }

    xmlAdaptor.startFault(threadLocals,
            msgContext, serviceEndpoint, (e == null) ? null : e.getCause());
  }

  /**
   * Bookmark variant in the reverse order: the XML fault runs over handlers from..to first. The
   * raw fault is started afterwards, and only for long calls, after marking the call context's
   * connection target as the fault destination.
   */
  private final void javaFault(final CurrentImpl.ThreadLocals threadLocals,
                         final SOAPMessageContext msgContext,
                         final ServiceEndpointImpl serviceEndpoint,
                         final Connection conn,
                         JavaAdaptorException e,
                         int from,
                         int to,
                         boolean isShort) {
    boolean alreadySerialized = false;
    alreadySerialized = hasCustomFaultSerializers(serviceEndpoint, e);
    if (!alreadySerialized) {
      try {
        xmlAdaptor.prepareReply(threadLocals, msgContext, serviceEndpoint);
        if (javaAdaptor.startFault(threadLocals, msgContext,
              serviceEndpoint, e.getCause())) e = null;
      } catch (Exception ex) {
        dbg.error("Unable to serialize fault", ex);
      }
    }

    xmlAdaptor.startFault(threadLocals,
            msgContext, serviceEndpoint, (e == null) ? null : e.getCause(), from, to);
    if (!isShort) {
      // Set before the raw fault so the raw adaptor sees the fault-to target.
      threadLocals.callContext.getContextData().put("connection.to", new Integer(Bookmark.CONNECTION_TO_FAULTTO));

      final Integer statusCode = (Integer)msgContext.getProperty("xmlAdaptor.statusCode");
      rawAdaptor.startFault(threadLocals, serviceEndpoint, conn, statusCode);
    }
  }

  /**
   * The binding's fault-serialization id selects which custom serializers the repository checks
   * for this exception.
   */
  private boolean hasCustomFaultSerializers(ServiceEndpointImpl serviceEndpoint,
                                            Throwable exception) {
    String id = serviceEndpoint.getServiceBindingConfig().getFaultSerialization();
    return serializationRepository.hasCustomFaultSerializers(id, exception);
  }

  /**
   * Raw fault first, with the status the XML adaptor stored, then the XML fault from the cause.
   */
  private void xmlFault(final CurrentImpl.ThreadLocals threadLocals,
                         final SOAPMessageContext msgContext,
                         final ServiceEndpointImpl serviceEndpoint,
                         final Connection con,
                         XMLAdaptorException e) {
    Integer statusCode = (Integer) msgContext.getProperty("xmlAdaptor.statusCode");
    rawAdaptor.startFault(threadLocals, serviceEndpoint, con, statusCode);
    xmlAdaptor.startFault(threadLocals,
            msgContext, serviceEndpoint, e.getCause());
  }

  /**
   * XML fault over the from..to handler range; the raw fault is sent only for long calls.
   */
  private void xmlFault(final CurrentImpl.ThreadLocals threadLocals,
                         final SOAPMessageContext msgContext,
                         final ServiceEndpointImpl serviceEndpoint,
                         final Connection conn,
                         XMLAdaptorException e,
                         int from,
                         int to,
                         boolean isShort) {
    xmlAdaptor.startFault(threadLocals,
            msgContext, serviceEndpoint, e.getCause(), from, to);
    if (!isShort) {
      Integer statusCode = (Integer)msgContext.getProperty("xmlAdaptor.statusCode");
      rawAdaptor.startFault(threadLocals, serviceEndpoint, conn, statusCode);
    }
  }


  /**
   * msgContext is null in raw-only mode or after early failures, so the raw adaptor then gets a
   * null status.
   */
  private void rawFault(final CurrentImpl.ThreadLocals threadLocals,
                         final SOAPMessageContext msgContext,
                         final ServiceEndpointImpl serviceEndpoint,
                         final Connection con,
                         RawAdaptorException e) {
    Integer statusCode = null;
    if (msgContext != null) {
        statusCode = (Integer)msgContext.getProperty("xmlAdaptor.statusCode");
    }
    rawAdaptor.startFault(threadLocals, serviceEndpoint, con, statusCode);
  }

  /**
   * Destroys in creation order and stops at the first absent adaptor, as init does.
   */
  public void destroy() {
    rawAdaptor.destroy();
    if (xmlAdaptor == null) return;
    xmlAdaptor.destroy();
    if (javaAdaptor == null) return;
    javaAdaptor.destroy();
  }

  /**
   * Escapes <, >, & and " for use in fault XML; null becomes the text "Null". Example: a<b&"c"
   * gives a&lt;b&amp;&quot;c&quot;. The method is synchronized because it shares normalized_buffer
   * and normalized_buffer_used across calls.
   */
  private synchronized String normalize (String in) {
    if (in == null) { return "Null";}

    // The basic idea behind this algorithm is that when there is no "special"
    // char to normalize we do not need to do anything, except copying the chars
    int len = in.length();
    // For an input of length 5 or more, the text is copied first and the buffer is scanned. Any
    // special char triggers a full rewrite from in, which always rebuilds the same escaped text.
    // For example, "ab<cd" is copied, '<' is found and the buffer becomes "ab&lt;cd" with 8 used
    // chars.
    if (len >= 5 /*> "&amp;".length()*/) {
      // For longer strings we will take this approach: Copy the buffer first and
      // then replace normalized chars in it. If there was one or more of them,
      // we will went byte by byte.

      // we will use existing buffer here (which goes only to extend).
      copyChars(in);

      // go through nice and find anything weird
      for (int i = 0; i < normalized_buffer_used; i++) {
        switch (normalized_buffer[i]) {
          case '<' : case '>' : case '&' : case '"' :
            // String contains some unsecured characters.
            normalizeByteByByte(in);
            break;
          default :
            // Do nothing (leave the default char unchanged)
        }
      }
    } else {
      // On shorter strings we will take byte-by-byte approach right away.
      if (needToNormalize(in)) {
        // There is special char inside. Normalize.
        normalizeByteByByte(in);
      } else {
        // Do nothing, there is no need to escape - just copy.
        copyChars(in);
      }
    }

    // what needs to be copied: 0 (start) -> (0 + normalized_buffer_used) exclusive
    return new String(normalized_buffer, 0, normalized_buffer_used);
  }

  /**
   * Chars at or above 'A' (65) are skipped cheaply, because all four specials are below it: '"' is
   * 34, '&' is 38, '<' is 60 and '>' is 62.
   */
  private static boolean needToNormalize(String in) {
    int length = in.length();
    char actual;
    for (int i = 0; i < length; i++) {
      actual = in.charAt(i);
      if (actual < 'A') {
        switch(actual) {
          case '<' : case '>' : case '&' : case '"' :
            return true;
          default :
            /* Do nothing (leave default char unchanged */
        }
      }
    }
    return false;
  }

  /**
   * Builds the escaped text separately, then loads it into the shared buffer, which may grow to
   * hold it.
   */
  private void normalizeByteByByte(String in) {
    StringBuffer sb = new StringBuffer();
    char c;
    int len = in.length();
    for (int i = 0; i < len; i++) {
      switch(c = in.charAt(i)) {
        case '<' : sb.append("&lt;"); break;
        case '&' : sb.append("&amp;"); break;
        case '>' : sb.append("&gt;"); break;
        case '"' : sb.append("&quot;"); break;
        default : sb.append(c);
      }
    }
    copyChars(sb.toString());
  }

  /**
   * The buffer grows to the exact length needed and never shrinks; the used count is updated even
   * when no growth happens.
   */
  private void copyChars(String in) {
    normalized_buffer_used = in.length();
    // extends buffer size if needed
    if (normalized_buffer_used > normalized_buffer.length) {
      normalized_buffer = new char[normalized_buffer_used];
    }
    in.getChars(0, normalized_buffer_used, normalized_buffer, 0);
  }

  /**
   * A dedicated subclass so a lazy-input wait that was interrupted can be caught apart from other
   * interruptions and ignored.
   */
  private static class WaitInterruptedExeption extends InterruptedException {
  }

  /**
   * Output wrapper that can defer closing. When flagged one-way or coupling, the first close
   * schedules a task 2000 ms later instead of closing. A later close or closeImmediately closes at
   * once and cancels that task. The closed flag, under this object's lock, ensures the output is
   * closed only once.
   */
  public static class OutputMessageCloser extends OutputMessageWrapper {
    private boolean onewayOrCoupling = false;
    private boolean closed = false;
    private boolean scheduled = false;
    private Timer timer = null;
    private OutputMessageCloserTask closerTask = null;

    public OutputMessageCloser(OutputMessage om) {
      super(om);
    }

    public synchronized void setOnewayOrCoupling(boolean onewayOrCoupling) {
      this.onewayOrCoupling = onewayOrCoupling;
    }

    public synchronized boolean isOnewayOrCoupling() {
      return this.onewayOrCoupling;
    }

    public void close() throws IOException {
      synchronized(this) {
        // Trace with the flag set: the first close creates and schedules the task; a second close
        // finds closerTask set and closes for real. If Context supplies no Timer, the task is
        // created but never scheduled, so the output stays open until the next close call.
        if (onewayOrCoupling && closerTask == null) {
          closerTask = new OutputMessageCloserTask(this, this);
          if (timer == null) timer = (Timer) Context.getInstance("java.util.Timer");
          if (timer != null) timer.schedule(closerTask, 2000);
        } else if (!closed) {
          closed = true;
          super.close();
          if (closerTask != null) {
            closerTask.cancel();
            closerTask = null;
          }
        }
      }
    }

    public void closeImmediately() throws IOException {
      synchronized(this) {
        if (!closed) {
          closed = true;
          super.close();
          if (closerTask != null) {
            closerTask.cancel();
            closerTask = null;
          }
        }
      }
    }

    /**
     * Timer task that closes the wrapped output directly with "Connection: close" and a zero
     * content length, bypassing the wrapper's own close. Failures are logged.
     */
    private static class OutputMessageCloserTask extends TimerTask {

      private OutputMessageWrapper message;

      private final OutputMessageCloser closer;

      public OutputMessageCloserTask(OutputMessageCloser closer, OutputMessageWrapper message) {
        this.closer = closer;
        this.message = message;
      }

      public void run()  {
        try {
          synchronized(closer) {
            // Checked under the closer's lock, so this task and close or closeImmediately never
            // both close the output.
            if (!closer.closed) {
              closer.closed = true;
              message.getWrappedMessage().setStringHeader("Connection", "close");
              message.getWrappedMessage().setStringHeader("Content-length", "0");
              message.getWrappedMessage().close();
            }
          }
        } catch (Throwable t) {
          AdaptorTemplate.dbg.error("Exception while closing output message", t);
        }
      }
    }
  }

  /**
   * Input wrapper that records its close and wakes a thread blocked in waitForInputClose; a close
   * that has already happened makes the wait return at once.
   */
  private static class MessageWrapper extends InputMessageWrapper {
    private boolean closed = false;

    public synchronized void waitForInputClose() throws WaitInterruptedExeption {
      if (closed) return;
      try {
        wait();
      } catch (InterruptedException ie) {
        throw new WaitInterruptedExeption();
      }
    }

    public MessageWrapper(InputMessage in) {
      super(in);
    }

    /**
     * The flag and notify happen under the lock before delegating, so a waiter is released even if
     * the wrapped close throws.
     */
    public void close() throws IOException {
      synchronized(this) {
        closed = true;
        notify();
      }
      super.close();
    }
  }
}
