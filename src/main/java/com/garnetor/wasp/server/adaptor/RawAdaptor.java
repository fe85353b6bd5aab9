/*
 * Declares the callbacks a server adaptor receives for raw calls. It has endpoint-level init and
 * destroy, and per-call hooks for starting the request, preparing and starting a reply or fault,
 * dispatching to the service and ending the call.
 */
package com.garnetor.wasp.server.adaptor;

import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import org.garnetor.transport.Connection;
import org.garnetor.wasp.interceptor.StopProcessingException;

public interface RawAdaptor {
    void init(CurrentImpl.ThreadLocals threadLocals, ServiceEndpointImpl endpoint);

    void startRequest(CurrentImpl.ThreadLocals threadLocals, ServiceEndpointImpl endpoint, Connection connection) throws StopProcessingException, RawAdaptorException;

    void prepareReply(CurrentImpl.ThreadLocals threadLocals, Connection connection, String multipartType);

    /**
     * Returns the connection the reply must be written on, which an implementation may replace
     * with another one.
     */
    Connection startReply(CurrentImpl.ThreadLocals threadLocals, ServiceEndpointImpl endpoint, Connection connection, Integer statusCode) throws RawAdaptorException;

    void startFault(CurrentImpl.ThreadLocals threadLocals, ServiceEndpointImpl endpoint, Connection connection, Integer statusCode);

    void dispatch(CurrentImpl.ThreadLocals threadLocals, ServiceEndpointImpl endpoint, Connection connection) throws RawAdaptorException;

    void endCall(CurrentImpl.ThreadLocals threadLocals, ServiceEndpointImpl endpoint, Connection connection);

    void destroy();
}
