/*
 * Handles the transport side of a raw call and hands the whole connection to a RawService.
 * startRequest checks the endpoint's expiration policy, stores the policy and address in the call
 * context, and runs the endpoint's transport interceptors; dispatch looks the service up in the
 * endpoint's registry and calls process. startReply and startFault pick the reply connection,
 * which may be a new POST connection to a WS-Addressing reply address, and set its status code;
 * prepareReply can instead close the request channel early with 202. endCall closes the response
 * output and the input of any outbound connection, which prepareOutputConnection shares through
 * the call context under CLIENT_CONNECTION.
 */
package com.garnetor.wasp.server.adaptor;

import com.garnetor.debug.Category;
import com.garnetor.wasp.interceptor.InterceptorRepositoryImpl;
import com.garnetor.wasp.server.AdaptorTemplate;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.Map;

import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.interceptor.StopProcessingException;
import org.garnetor.wasp.interceptor.TransportInterceptorChain;
import org.garnetor.wasp.server.WSRegistry;
import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.policy.EffectivePolicy;
import org.ixretia.wasp.policy.IPolicyManager;
import org.ixretia.wasp.policy.PolicyException;
import org.ixretia.wasp.policy.PolicyUsage;
import org.ixretia.wasp.policy.assertion.ExpirationAssertion;
import org.ixretia.wasp.rpc.handler.Bookmark;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.RawService;

public class RawAdaptorImpl implements RawAdaptor {
    private static final String className = "com.garnetor.wasp.server.adaptor.RawAdaptor";
    /**
     * A reply address equal to this anonymous role URI is treated like no address, so the reply
     * goes back on the receiving connection.
     */
    public static final String VALUE_ANONYMOUS = "http://schemas.xmlsoap.org/ws/2003/03/addressing/role/anonymous";
    /**
     * Call-context key for the outbound connection opened by prepareOutputConnection; endCall
     * reads it back to close that connection's input message.
     */
    private static final String CLIENT_CONNECTION = "wasp.client.connection";
    private static final Category dbg;

    static {
        dbg = Category.getCategory(className);
    }

    private InterceptorRepositoryImpl interceptorRepository;
    /**
     * Both this field and interceptorRepository are fetched from Context once per adaptor instance
     * and shared by all calls it handles.
     */
    private IPolicyManager policyManager = (IPolicyManager) Context.getInstance("org.ixretia.wasp.policy.PolicyManager");

    public RawAdaptorImpl() {
        this.interceptorRepository = (InterceptorRepositoryImpl) Context.getInstance("com.garnetor.wasp.interceptor.InterceptorRepository");
    }

    public void init(CurrentImpl.ThreadLocals threadLocals, ServiceEndpointImpl endpoint) {
    }

    /**
     * Exceptions are sorted so callers can react: StopProcessingException from an interceptor
     * passes through unchanged, while IOException and any other throwable, including the
     * PolicyException for an expired policy, leave as RawAdaptorException.
     */
    public void startRequest(CurrentImpl.ThreadLocals threadLocals, ServiceEndpointImpl serviceEndpoint, Connection connection) throws StopProcessingException, RawAdaptorException {
        try {
            String address = connection.getURI().toExternalForm();
            EndpointReference endpoint = new EndpointReference(address);
            EffectivePolicy policy = this.policyManager.getEffectivePolicy(endpoint);
            // a required expiry of the endpoint's policy that has passed refuses the call
            ExpirationAssertion expiration = (ExpirationAssertion) policy.getAssertion(new ExpirationAssertion(null, null));
            // Only a REQUIRED assertion with an expiry date can refuse the call; an optional one
            // or one without a date lets it through. Example: expires 10:00, called at 10:05, so
            // the call is refused and wrapped by the Throwable catch below.
            if (expiration != null && PolicyUsage.REQUIRED.equals(expiration.getUsage()) && expiration.getExpires() != null && new Date().after(expiration.getExpires())) {
                throw new PolicyException("The policy of " + address + " expired at " + expiration.getExpires());
            }
            // Later stages of the same call read the effective policy and the address from these
            // call-context keys.
            Map callContextData = threadLocals.callContext.getContextData();
            callContextData.put("policy.input", policy);
            callContextData.put("endpoint.reference.address", address);

            // Interceptors run only after the policy check has passed and its data has been
            // stored.
            processInterceptors(serviceEndpoint, connection);
        } catch (IOException e) {
            throw new RawAdaptorException(e);
        } catch (StopProcessingException e) {
            throw e;
        } catch (Throwable e) {
            throw new RawAdaptorException(e);
        }
    }

    /**
     * For a non-anonymous reply address, sets 202 on the request channel's output message and
     * closes it; a missing addressing header or an anonymous or null address leaves the connection
     * untouched.
     */
    public void prepareReply(CurrentImpl.ThreadLocals threadLocals, Connection connection, String multipartType) {
        if (multipartType != null) {
            return; // no connection closing during MIME multipart processing
        }

        Map callContextData = threadLocals.callContext.getContextData();
        AddressingHeaders inAddr = (AddressingHeaders) callContextData.get("addressing.input");
        if (inAddr != null) {
            // when the reply goes to a separate address, the request-channel output message is closed right away

            EndpointReference replyToEPR = (inAddr.replyTo != null) ? inAddr.replyTo :
                    ((inAddr.from != null) ? inAddr.from : inAddr.faultTo);
            // replyToEPR is the first non-null of replyTo, from and faultTo, so with no replyTo
            // but a from header, the from address is used even if faultTo is set.
            String replyTo = (replyToEPR != null) ? replyToEPR.getAddress() : null;

            if (VALUE_ANONYMOUS.equals(replyTo)) {
                replyTo = null;
            }

            try {
                if (replyTo != null) {
                    OutputMessage outputMessage = connection.getOutputMessage();
                    if (outputMessage != null) {
                        // 202 Accepted tells the caller the request was taken and the reply will
                        // not come on this channel.
                        outputMessage.setStatusCode(202);
                        // The closer stored under "output.message.closer" is flagged before the
                        // close; without a stored closer the message is still closed.
                        AdaptorTemplate.OutputMessageCloser closer = (AdaptorTemplate.OutputMessageCloser) callContextData.get("output.message.closer");
                        if (closer != null) {
                            closer.setOnewayOrCoupling(true);
                        }
                        outputMessage.close();
                    }
                }
            } catch (Exception e) {
                // Failures are only logged, so reply processing continues.
                dbg.warn("Error closing request-channel output message: ", e);
            }
        }
    }

    /**
     * A null status code becomes 200, and a status stored in the call context overrides it. Every
     * throwable, including the RuntimeExceptions raised here for a missing connection or output
     * message, leaves as RawAdaptorException.
     */
    public Connection startReply(CurrentImpl.ThreadLocals threadLocals, ServiceEndpointImpl serviceEndpoint, Connection connection, Integer statusCode) throws RawAdaptorException {
        try {
            CallContext context = threadLocals.callContext;
            Map contextData = context.getContextData();

            if (statusCode == null) {
                statusCode = new Integer(200);
            }

            // One-way replies skip reply-address resolution, so no outbound connection is opened
            // for them.
            if (!statusCode.equals(AdaptorTemplate.SC_ONE_WAY)) {
                connection = prepareOutputConnection(serviceEndpoint, connection, contextData);
            }

            // Null when a null connection was passed in and either the call is one-way or
            // prepareOutputConnection had no reply address to open.
            if (connection == null) {
                throw new RuntimeException("No connection to client");
            }

            // no output message and oneway ->
            // OK there was no need to prepare any connection
            if ((connection.getOutputMessage() == null) && (statusCode.equals(AdaptorTemplate.SC_ONE_WAY))) {
                return connection;
            }

            if (connection.getOutputMessage() == null) {
                throw new RuntimeException("Transport does not support sending responses");
            }

            // a status code stored in the call context overrides the given one
            int sc;
            // Removing the value makes the override apply to one reply only. Example: context
            // holds 500 and statusCode is 200, so 500 is set and the key is gone for any later
            // reply.
            Integer ccStatusCode = (Integer) contextData.remove("transport.StatusCode");
            if (ccStatusCode != null) {
                sc = ccStatusCode.intValue();
            } else {
                sc = statusCode.intValue();
            }

            OutputMessage outmsg = connection.getOutputMessage();
            outmsg.setStatusCode(sc);

            return connection;
        } catch (Throwable e) {
            throw new RawAdaptorException(e);
        }
    }

    /**
     * Without addressing headers, or when the chosen reply address is null, empty or anonymous,
     * returns the connection unchanged. Otherwise it opens a POST connection to that address with
     * the call-context data, runs the endpoint's interceptors on it, closes the incoming output
     * message with 202, and moves the new output message onto the incoming connection.
     */
    private Connection prepareOutputConnection(ServiceEndpointImpl serviceEndpoint, Connection connection, Map callContextData) throws MalformedURLException, IOException {
        AddressingHeaders inAddr = (AddressingHeaders) callContextData.get("addressing.input");
        if (inAddr != null) {
            EndpointReference replyToEPR = null;

            // "connection.to" picks the header explicitly; a value matching none of the three
            // cases leaves replyToEPR null, so the reply stays on the receiving connection.
            Integer connectionTo = (Integer) callContextData.get("connection.to");
            if (connectionTo != null) {
                switch (connectionTo.intValue()) {
                    case Bookmark.CONNECTION_TO_FROM:
                        replyToEPR = inAddr.from;
                        break;
                    case Bookmark.CONNECTION_TO_REPLAYTO:
                        replyToEPR = inAddr.replyTo;
                        break;
                    case Bookmark.CONNECTION_TO_FAULTTO:
                        replyToEPR = inAddr.faultTo;
                        break;
                }
            } else {
                replyToEPR = (inAddr.replyTo != null) ? inAddr.replyTo :
                        ((inAddr.from != null) ? inAddr.from : inAddr.faultTo);
            }

            String reversePath = (replyToEPR != null) ? replyToEPR.getAddress() : null;
            // no separate reply address: reply on the receiving connection
            if (reversePath == null || "".equals(reversePath) || VALUE_ANONYMOUS.equals(reversePath)) {
                return connection;
            }

            Connection c;
            try {
                Endpoint e = new Endpoint(reversePath);
                c = e.newConnection(TransportMethod.POST, callContextData);
                // Stored so endCall can close this connection's input message once the call ends.
                callContextData.put(CLIENT_CONNECTION, c);
            } catch (MalformedURLException e) {
                throw e;
            } catch (IOException e) {
                dbg.debug("Error when preparing output connection", e);
                throw e;
            }

            try {
                processInterceptors(serviceEndpoint, c);
            } catch (StopProcessingException e) {
                dbg.warn(e);
            }

            // close the request-channel output message of the incoming connection
            try {
                if (connection != null) {
                    OutputMessage outputMessage = connection.getOutputMessage();
                    if (outputMessage != null) {
                        outputMessage.setStatusCode(202);
                        outputMessage.close();
                    }
                }
            } catch (Throwable e) {
                // A failure to close the request channel is logged and does not prevent the reply.
                dbg.warn("Error closing request-channel output message: ", e);
            }

            // With no incoming connection, the new connection itself becomes the reply connection.
            if (connection == null) {
                return c;
            } else {
                // Writing the reply on the returned incoming connection now sends it to the reply
                // address, and endCall later closes this moved output message.
                connection.setOutputMessage(c.getOutputMessage());
                return connection;
            }
        }
        return connection;
    }

    /**
     * Unlike startReply there is no one-way shortcut: a reply connection is always prepared. The
     * status comes from the call context first, then the argument, then 500. Example: null
     * argument and no stored status gives 500. Throwables leave as RuntimeWrappedException because
     * the method declares no checked exception.
     */
    public void startFault(CurrentImpl.ThreadLocals threadLocals, ServiceEndpointImpl serviceEndpoint, Connection connection, Integer statusCode) {
        try {
            CallContext context = threadLocals.callContext;
            Map contextData = context.getContextData();

            connection = prepareOutputConnection(serviceEndpoint, connection, contextData);

            if (connection == null) {
                throw new RuntimeException("No connection to client");
            }

            if (connection.getOutputMessage() == null) {
                throw new RuntimeException("Transport does not support sending responses");
            }

            // a status code stored in the call context overrides the given one
            int sc;
            Integer ccStatusCode = (Integer) contextData.remove("transport.StatusCode");
            if (ccStatusCode != null) {
                sc = ccStatusCode.intValue();
            } else if (statusCode != null) {
                sc = statusCode.intValue();
            } else {
                sc = 500;
            }

            OutputMessage outmsg = connection.getOutputMessage();
            outmsg.setStatusCode(sc);
        } catch (Throwable e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public void dispatch(CurrentImpl.ThreadLocals threadLocals, ServiceEndpointImpl serviceEndpoint, Connection connection) throws RawAdaptorException {
        try {
            // A missing registry makes the lookup below fail with NullPointerException, which the
            // outer catch turns into RawAdaptorException.
            WSRegistry registry = (WSRegistry) threadLocals.serviceEndpointContext.getContextData().get("core.ws_registry");

            RawService service = null;
            try {
                service = (RawService) registry.getService(null);
            } catch (ClassCastException e) {
                dbg.error("Invalid service type supplied, this adaptor requires service implementation derived from the " +
                        "'org.ixretia.wasp.webservice.RawService' interface");
                // A registered service that does not implement RawService is logged and reported
                // as RawAdaptorException.
                throw new RawAdaptorException(new RuntimeWrappedException("Invalid type of service encountered", e));
            }

            try {
                service.process(connection);
            } catch (Throwable e) {
                // Failures of the service are wrapped as RawServiceException; the next catch
                // rethrows it unchanged, so callers can tell service errors from adaptor errors.
                throw new RawServiceException(e);
            }
        } catch (RawAdaptorException e) {
            throw e;
        } catch (Throwable e) {
            throw new RawAdaptorException(e);
        }
    }

    public void endCall(CurrentImpl.ThreadLocals threadLocals, ServiceEndpointImpl endpoint, Connection connection) {
        try {
            // close the response output message explicitly
            OutputMessage outmsg = connection.getOutputMessage();
            if (outmsg != null) {
                outmsg.close();
                // Clearing the reference keeps a second endCall from closing the same output
                // message again.
                connection.setOutputMessage(null);
            }

            Map cData = threadLocals.callContext.getContextData();
            Connection cConnection = (Connection) cData.get(CLIENT_CONNECTION);
            // Only present when prepareOutputConnection opened a connection to a separate reply
            // address.
            if (cConnection != null && cConnection.getInputMessage() != null) {
                cConnection.getInputMessage().close();
                cConnection.setInputMessage(null);
            }
        } catch (Throwable e) {
            // A null connection fails here with NullPointerException and leaves wrapped in
            // RuntimeWrappedException.
            throw new RuntimeWrappedException(e);
        }
    }

    public void destroy() {
    }

    /**
     * Does nothing when the endpoint has no interceptor ID or the repository has no chain for it;
     * otherwise the chain may throw StopProcessingException to halt the call.
     */
    private void processInterceptors(ServiceEndpointImpl serviceEndpoint, Connection connection) throws IOException, StopProcessingException {
        // process request interceptors
        String serviceTIs = serviceEndpoint.getInterceptorsID();
        if (serviceTIs != null) {
            TransportInterceptorChain iChain = (TransportInterceptorChain) interceptorRepository.getChain(serviceTIs);
            if (iChain != null) {
                iChain.intercept(connection);
            }
        }
    }

}
