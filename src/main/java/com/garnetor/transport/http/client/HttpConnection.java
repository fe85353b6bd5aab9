package com.garnetor.transport.http.client;

import com.garnetor.transport.util.SocketEx;

import java.io.IOException;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;

/**
 * Implementation of the HTTP 1.0/1.1 transport client side connection.
 * 
 * <p>This client side supports only transport methods POST, GET, DELETE and PUT.</p>
 * 
 * @see HttpClient
 */
public class HttpConnection implements ClientConnection {
	
	/** Socket behind the connection. */
	private SocketEx socket;
	/** Endpoint URL for the connection. */
	private URI endpoint;
	/** Method for the connection. */
	private TransportMethod method;
	/** Response for the connection. */
	private InputMessage response;
  /** Request for the connection. */
	private OutputMessage request;

	
	/**
	 * Create new HTTP transport client side connection.
	 * 
	 * @param socket active connected socket
	 * @param endpoint connection end-point URI
	 * @param method used HTTP method
	 * @param requestChunking whether the request is sent chunked
	 * 
	 * @throws IOException
	 */
	public HttpConnection(SocketEx socket, URI endpoint,
			TransportMethod method, boolean requestChunking) throws IOException {
			
		// Only POST and GET keep a response message. GET's response is built with finishRequest
		// set. PUT and DELETE create the request with checkResponse set, because no response is
		// returned to the caller.
		if (method == TransportMethod.POST) {
			request = newHttpRequest(socket, endpoint, method, requestChunking, false);
			response = newHttpResponse(socket, (HttpRequest) request, false);
		} else if (method == TransportMethod.GET) {
			request = newHttpRequest(socket, endpoint, method, requestChunking, false);
			response = newHttpResponse(socket, (HttpRequest) request, true);
		} else if (method == TransportMethod.PUT) {
			request = newHttpRequest(socket, endpoint, method, requestChunking, true);
			response = null;
		} else if (method == TransportMethod.DELETE) {
			request = null;
			response = null;
			// the request is sent at once; no messages are kept for DELETE
			newHttpRequest(socket, endpoint, method, requestChunking, true).close();
		} else {
			// Any other method fails before any field is assigned.
			throw new IOException("Method " + method +
              " isn't supported for HTTP transport");
		}
		// Fields are set only after the request was created successfully.
		this.socket  = socket;
		this.endpoint = endpoint;
		this.method = method;
	}
	
  /**
   * Factory hooks, so subclasses can supply their own request and response types.
   */
  protected HttpRequest newHttpRequest(SocketEx socket, URI endpoint, TransportMethod method,
      boolean requestChunking, boolean checkResponse) throws IOException {
    return new HttpRequest(socket, endpoint, method, requestChunking, checkResponse);
  }
  
  protected HttpResponse newHttpResponse(SocketEx socket, HttpRequest request, boolean finishRequest) {
    return new HttpResponse(socket, request, finishRequest);
  }
	
	/**
	 * Set operations timeout.
   * @param time
   * @throws IOException
   */
  public void setTimeout(int time) throws IOException {
		socket.setTimeout(time);
  }

  /**
   * For PUT and DELETE this stays null unless set explicitly.
   */
  public InputMessage getInputMessage() {
    return response;
  }

  public void setInputMessage(InputMessage request) {
    this.response = request;
  }

  public OutputMessage getOutputMessage() {
    return request;
  }

  public void setOutputMessage(OutputMessage response) {
    this.request = response;
  }
  
  /**
   * Return transport method from this connection.
   * @return transport method
   */
  public TransportMethod getMethod() {
    return method;
  }
  
  /**
   * Return URI from this connection
   * @return end-point URI
   */
  public URI getURI() {
  	return endpoint;
  }

}
