package com.garnetor.transport.http.client;

import com.garnetor.transport.util.SocketEx;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.config.HttpClientConfig;
import org.garnetor.transport.server.ConnectionHandler;

/**
 * Implementation of the HTTP 1.0/1.1 transport client side.
 * 
 * <p>This client side supports only transport methods POST, GET, DELETE and PUT.</p>
 * 
 * @see HttpConnection
 */
public class HttpClient implements Transport, VetoableChangeListener {
  // Attributes:
  
  private static HashSet methods = new HashSet(4);
  static {
    methods.add(TransportMethod.POST);
    methods.add(TransportMethod.GET);
    methods.add(TransportMethod.PUT);
    methods.add(TransportMethod.DELETE);
  }
  /** Default port for HTTP. */
  public int DEFAULT_PORT = 80;
  /** Active configuration. */
  protected Configurable config;
  /** Connection pool. */
  protected HttpPool pool;
  /** Default timeout for sending messages from open connection. */
  protected int defaultTimeout = -1;
  /** Configuration - indicator of HTTP chunking for requests */
  protected boolean requestChunking = false;
  
  // Transport members:
  
  /**
   * Return the transport type.
   * @return int
   */
  public int getType() {
    return 2;
  }
  
  public String getLocalPath(URI uri) {
    return null;
  }
  
  public Endpoint[] getAbsolutePath(String path) {
    return null;
  }
  
  public void start(URI uri) {
  }
  
  public void stop() {
  }
  
  public boolean isStarted() {
    return false;
  }
  
  public ConnectionHandler setHandler(ConnectionHandler handler) {
    return null;
  }
  
  /**
   * Return set of transport methods this transport supports.
   * 
   * @return set of {@link TransportMethod}
   */
  public Set getMethods() {
    return methods;
  }
  
  /**
   * Create new http transport connection object.
   * 
   * @param absURI connection end-point URI
   * @param method transport method to use
   * @param params map of additional transport properties
   * 
   * @return ClientConnection object
   * @throws IOException
   */
  public ClientConnection newConnection(URI absURI, TransportMethod method,
      Map params) throws IOException {
    // Until load() runs there is no pool, so callers get null rather than an exception.
    if (pool == null) return null;
    String server = absURI.getHost();
    int port = absURI.getPort();
    // A URI without an explicit port (zero or negative) falls back to DEFAULT_PORT, 80.
    if (port <= 0)
      port = DEFAULT_PORT;
    if (server != null)
      return newConnection(pool.get(null, server, port, defaultTimeout, 0, params),
          absURI, method, params);
    else
      throw new IOException("Server name have to be specified for " + 
          config.getName() + " transport");
  }
  
  /**
   * Return new connection object using the properties set 
   * @param socket connected socket
   * @param endpoint connection end-point URI
   * @return new HTTP connection
   */
  protected HttpConnection newConnection(SocketEx socket, URI endpoint, TransportMethod method, 
      Map properties) throws IOException {
    // The per-connection property "http.request.chunking" overrides the configured default; any
    // value other than "true" (case-insensitive) turns chunking off.
    boolean localRequestChunking = requestChunking;
    if (properties != null) {
      String value = (String) properties.get("http.request.chunking");
      if (value != null) {
        localRequestChunking = Boolean.valueOf(value).booleanValue();
      }
    }
    return new HttpConnection(socket, endpoint, method, localRequestChunking);
  }
  
  
  
  public void load(Configurable configurable) {
    // The pool is created only on the first load, so reloading keeps the existing pool and its
    // cached sockets.
    if (pool == null) pool = new HttpPool(13);
    HttpClientConfig config =  
      (HttpClientConfig) configurable.narrow(
        httpClientConfigClass == null 
          ? (httpClientConfigClass = classForName("org.garnetor.transport.config.HttpClientConfig"))
          : httpClientConfigClass);
    this.config = configurable;
    try {
      // Settings the configuration cannot supply are ignored, and the previous value (initially
      // -1) stays.
      defaultTimeout = config.getDefaultTimeout();
    } catch (Exception e) {
    }
    try {
      requestChunking = config.getRequestChunking();
    } catch (Exception e) {
    }

    // The http.proxyHost system property takes precedence over the configured proxy host.
    String proxyHost = System.getProperty("http.proxyHost");
    if (proxyHost == null)
        proxyHost = config.getProxyHost();
    pool.setProxyHost(proxyHost);
      
    // For the port it is the other way round: any configured value other than -1 wins. For
    // example, http.proxyPort=3128 with a configured 8080 gives 8080.
    int proxyPort = Integer.getInteger("http.proxyPort", DEFAULT_PORT).intValue();
    try {
      int cproxyPort = config.getProxyPort();
      if (cproxyPort != -1)
          proxyPort = cproxyPort;
    } catch (Exception e) {
    }
    pool.setProxyPort(proxyPort);
      
    String nonProxyHosts = System.getProperty("http.nonProxyHosts");
    if (nonProxyHosts == null)
        nonProxyHosts = config.getNonProxyHosts();
    else {
        // The pool resolves every entry to an address, so wildcard patterns cannot be matched and
        // are rejected.
        if (nonProxyHosts.indexOf('*') != -1)
            throw new RuntimeException(configurable.getName() +
                  " transport doesn't support nonProxyHosts with wildcards");
        // The system property separates hosts with '|', and the pool splits on ','; "a|b" becomes
        // "a,b". The configured value is passed through unchanged, so it must already use commas.
        nonProxyHosts = 
            nonProxyHosts.replace('|', ','); 
    }
    pool.setNonProxyHosts(nonProxyHosts);
    
    try {
      pool.setChunkSize(config.getChunkSize());
    } catch (Exception e) {
    }
    // Registered last, so later configuration changes reach a fully loaded client.
    configurable.addVetoableChangeListener(this);
  }
  
  public void destroy() {
    if (pool != null) pool.clear();
    if (config != null) config.removeVetoableChangeListener(this);
  }
  
  public synchronized void vetoableChange(PropertyChangeEvent event)
      throws PropertyVetoException {

    // Changes are never vetoed. A null new value resets the setting: timeout to -1, chunking to
    // false, proxy port to 80.
    if (event.getPropertyName().equals("defaultTimeout")) {
      if (event.getNewValue() != null)
        defaultTimeout = ((Integer) event.getNewValue()).intValue();
      else
        defaultTimeout = -1;
    } else if (event.getPropertyName().equals("requestChunking")) {
      if (event.getNewValue() != null)
        requestChunking = ((Boolean) event.getNewValue()).booleanValue();
      else
        requestChunking = false;
    } else if (event.getPropertyName().equals("proxyHost")) {
      /*
       * if you want to disallow this setting then throw a
       * PropertyVetoException. e.g.
       *   throw new PropertyVetoException("...reason...", event);
       */
      pool.setProxyHost((String) event.getNewValue());
    } else if (event.getPropertyName().equals("proxyPort")) {
      Integer cport = (Integer) event.getNewValue();
      if (cport != null)
        pool.setProxyPort(cport.intValue());
      else
        pool.setProxyPort(DEFAULT_PORT);
    } else if (event.getPropertyName().equals("nonProxyHosts")) {
      // Unlike load(), no '|' conversion happens here, so the value must be comma-separated.
      pool.setNonProxyHosts((String) event.getNewValue());
    }

  }
  
  private static Class httpClientConfigClass;
  /**
   * A missing class is reported as an Error, not a checked exception.
   */
  static Class classForName(String name) {
    try {  
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
