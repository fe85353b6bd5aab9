/*
 * Adapts the mortbay HttpServer into a server-side Transport. load reads the port, thread-pool
 * limits, context path and host from an HttpServerConfig into serverEndpoint and the limit fields,
 * and registers for later config changes. start, optionally overridden by a URI, builds a fresh
 * HttpServer whose single context holds WaspHttpHandler followed by NotFoundHandler, attaches a
 * new SocketListener tuned from the stored fields, and starts it. WaspHttpHandler wraps each
 * incoming request in the Jetty* message classes and dispatches it by method to the
 * ConnectionHandler set through setHandler. Lifecycle methods synchronize on this instance;
 * destroy needs an earlier load, and start with a null URI relies on the endpoint load built.
 */
package com.garnetor.transport.http.server;

import com.garnetor.debug.Category;
import com.garnetor.transport.util.Resolve;
import com.mortbay.HTTP.Handler.NotFoundHandler;
import com.mortbay.HTTP.Handler.NullHandler;
import com.mortbay.HTTP.HandlerContext;
import com.mortbay.HTTP.HttpRequest;
import com.mortbay.HTTP.HttpResponse;
import com.mortbay.HTTP.HttpServer;
import com.mortbay.HTTP.SocketListener;
import com.mortbay.Util.Code;
import com.mortbay.Util.Log;
import com.mortbay.Util.ThreadPool;
import com.mortbay.Util.ThreadedServer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.TransportStartException;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.config.HttpServerConfig;
import org.garnetor.transport.server.ConnectionHandler;
import org.garnetor.util.RuntimeWrappedException;

public class Jetty implements Transport, VetoableChangeListener {

   protected Category log = Category.getCategory("com.garnetor.transport.http.server");

   /**
    * Address this server answers on; start reads its port and context path, and getLocalPath and
    * getAbsolutePath resolve against it.
    */
   protected Endpoint serverEndpoint;
   /**
    * Configured host; when non-null it overrides the host of a URI passed to start and binds the
    * listener to that host.
    */
   protected String hostName;
   protected HttpServer server;
   protected Configurable config;
   protected SocketListener socketListener;
   /**
    * These four limits hold -1 when the config gave no value; start and vetoableChange then leave
    * the listener's own default in place.
    */
   protected int minThreads;
   protected int maxThreads;
   protected int maxIdleTime;
   protected int maxReadTime;
   /**
    * Receives every dispatched request; while null, WaspHttpHandler returns without handling and
    * leaves the request to the next handler in the context.
    */
   private ConnectionHandler handler;
   private boolean stopping = false;

   /**
    * A non-numeric debug property value still enables debugging, with verbosity 99; an absent one
    * turns Jetty logging off instead.
    */
   public Jetty() {
      String verbose = null;

      // A RuntimeException here, such as a SecurityException under a security manager, is treated
      // as an unset property.
      try {
         verbose = System.getProperty("wasp.jetty.debug");
      } catch (RuntimeException ignore) {
      }

      if (verbose != null) {
         Code.setDebug(true);
         try {
            Code.setVerbose(Integer.parseInt(verbose));
         } catch (NumberFormatException e) {
            Code.setVerbose(99);
         }
      } else {
         Log.instance().disableLog();
      }

      // A listener must exist before load, which takes the endpoint scheme from its default
      // scheme.
      createNewSocketListener();
   }

  synchronized public void load(Configurable config) {

    // The Class object for HttpServerConfig is looked up once and cached in the static field; a
    // missing class surfaces as NoClassDefFoundError.
    HttpServerConfig serverConfig = (HttpServerConfig)config.narrow(httpServerConfigClass != null ? httpServerConfigClass :
                                                         (httpServerConfigClass = classForName("org.garnetor.transport.config.HttpServerConfig")));
    // If getPort throws, port stays -1, and start later refuses to run with that endpoint.
    int port = -1;

    try {
      port = serverConfig.getPort();
    } catch (Exception e) {
      log.warn("Config does not contain server port for " + serverConfig.getName());
    }

    try {
      minThreads = serverConfig.getMinThreads();
    } catch (Exception e) {
      minThreads = -1;
    }

    try {
      maxThreads = serverConfig.getMaxThreads();
    } catch (Exception e) {
      maxThreads = -1;
    }

    try {
      maxIdleTime = serverConfig.getMaxIdleTime();
    } catch (Exception e) {
      maxIdleTime = -1;
    }

    try {
      maxReadTime = serverConfig.getMaxReadTime();
    } catch (Exception e) {
      maxReadTime = -1;
    }

    String contextPath = serverConfig.getContextPath();
    // Drops one trailing slash, so "/ctx/" becomes "/ctx" and joins cleanly with the "/" endpoint
    // path.
    if (contextPath != null && contextPath.endsWith("/"))
      contextPath = contextPath.substring(0, contextPath.length() - 1);

    hostName = serverConfig.getHostName();
    String host = hostName;
    // With no configured host, the local host's address is resolved back to a name; a lookup
    // failure is rethrown unchecked.
    if (host == null)
      try {
        host = InetAddress.getByName(InetAddress.getLocalHost().getHostAddress()).getHostName();
      } catch (UnknownHostException e) {
        throw new RuntimeWrappedException(e);
      }

       String path = null;

       serverEndpoint = new Endpoint(socketListener.getDefaultScheme(), null, host, port, contextPath, "/", null, path);

    // From here on vetoableChange keeps the fields in step with config edits; destroy removes the
    // listener.
    config.addVetoableChangeListener(this);

    this.config = config;
  }

   synchronized public void destroy() {
      stop();

      config.removeVetoableChangeListener(this);
   }

   synchronized public void start(URI uri) throws TransportStartException {
      if (uri != null)
         try {
            serverEndpoint = new Endpoint(uri.toExternalForm());

            String path = serverEndpoint.getPath();
            if (path != null && path.endsWith("/"))
               serverEndpoint.setContextPath(path.substring(0, path.length() - 1));
            else
               serverEndpoint.setContextPath(path);
            serverEndpoint.setPath("/");

            if (hostName != null)
               serverEndpoint.setHost(hostName);
         } catch (MalformedURLException e) {
            throw new TransportStartException(e);
         }
      // Checked before anything is built, so a missing port leaves any running server untouched.
      if (serverEndpoint.getPort() <= 0)
         throw new TransportStartException("Couldn't start '" + serverEndpoint + "' server: " + "port isn't specified");

      if (server != null && server.isStarted())
         stop();

      log.info("Starting '" + serverEndpoint + "' server");

      server = new HttpServer();
      String contextPath = serverEndpoint.getContextPath();
      if (contextPath==null)
        contextPath ="";
      // A null context path maps to "", the root context.
      HandlerContext context = server.addContext(null, contextPath);
      // WaspHttpHandler comes first so it sees each request before NotFoundHandler does.
      context.addHandler(new WaspHttpHandler(this));
      context.addHandler(new NotFoundHandler());

      // Each start gets a new listener, because the previous one belonged to the server that stop
      // discarded.
      createNewSocketListener();
      server.addListener(socketListener);
      ((ThreadedServer)socketListener).setPort(serverEndpoint.getPort());
      if (hostName != null)
         try {
            ((ThreadedServer)socketListener).setHost(hostName);
         } catch (UnknownHostException e) {
            throw new TransportStartException(e);
         }
      // Only explicitly configured limits are applied; -1 keeps the listener defaults.
      if (minThreads != -1)
         ((ThreadPool)socketListener).setMinThreads(minThreads);
      if (maxThreads != -1)
         ((ThreadPool)socketListener).setMaxThreads(maxThreads);
      if (maxIdleTime != -1)
    ((ThreadPool)socketListener).setMaxIdleTimeMs(maxIdleTime);
      if (maxReadTime != -1)
         ((ThreadedServer)socketListener).setMaxReadTimeMs(maxReadTime);

      try {
         server.start();
      } catch (Exception e) {
         // The half-started server is torn down quietly, without the stop log line, before the
         // error is reported.
         stop(false);
         // A bind failure is recognised only by this text in the exception message, and is turned
         // into a message that names the port.
         if (e.getMessage() != null && e.getMessage().indexOf("Address already in use") != -1) {
            StringBuffer msg = new StringBuffer();

            msg.append("Error occurred while attempting to bind a socket to a local address and port ");
            msg.append(serverEndpoint.getPort());
            msg.append(".\nProbably, the port ");
            msg.append(serverEndpoint.getPort());
            msg.append(" is in use, or the requested local address could not be assigned. ");
            msg.append("\nPlease check if another instance of WASP or another program is using this port.");

            throw new TransportStartException(msg.toString(), e);
         } else {
            throw new TransportStartException(e);
         }
      }
   }

  protected void createNewSocketListener() throws RuntimeWrappedException {
    try {
      socketListener = new SocketListener();
    } catch (IOException e) {
      throw new RuntimeWrappedException(e);
    }
  }

   public void stop() {
      stop(true);
   }

   /**
    * stopping is raised first, so isStarted and the request handler refuse work during shutdown.
    * It is lowered again when stop returns, so a later start serves requests.
    */
   synchronized private void stop(boolean loginfo) {
      stopping = true;
      if (server != null && server.isStarted()) {
         if (loginfo)
            log.info("Stopping '" + serverEndpoint + "' server");
         try {
            // An interrupt while stopping is ignored; the server reference is dropped either way.
            server.stop();
         } catch (InterruptedException e) {
         }
         server = null;
      }
      stopping = false;
   }

   synchronized public boolean isStarted() {
      return !stopping && server != null && server.isStarted();
   }

   /**
    * Returns the previous handler so a caller can chain or restore it; null is accepted and
    * disables dispatch.
    */
   synchronized public ConnectionHandler setHandler(ConnectionHandler handler) {
      ConnectionHandler oldHandler = this.handler;
      this.handler = handler;
      return oldHandler;
   }

   /**
    * One static set shared by every instance; getMethods hands out this same set.
    */
   private static HashSet methods = new HashSet(4);

   static {
      methods.add(TransportMethod.POST);
      methods.add(TransportMethod.GET);
      methods.add(TransportMethod.PUT);
      methods.add(TransportMethod.DELETE);
   }

   public Set getMethods() {
      return methods;
   }

   /**
    * Server-side only: no client connections are created here.
    */
   public ClientConnection newConnection(URI uri, TransportMethod method, Map properties) {
      return null;
   }

   public int getType() {
      return 1;
   }

   /**
    * Maps a URI addressed to this server to a path relative to the endpoint path, or null when the
    * port, host or path prefix differ. With endpoint path "/", context "/ctx" and path "/svc", the
    * full path "/ctx/svc" is returned unchanged.
    */
   public String getLocalPath(URI uri) {
      if (serverEndpoint.getPort() != uri.getPort())
         return null;
      if (!Resolve.equals(serverEndpoint.getHost(), uri.getHost()))
            return null;
      String uriPath = uri.getPath();
      String fullPath = uriPath;
      String contextPath = uri.getContextPath();
      if (contextPath != null)
        fullPath = contextPath + fullPath;
      if (!fullPath.startsWith(serverEndpoint.getPath()))
        return null;
      // Cutting at length-1 keeps the leading slash: endpoint path "/a/" and full path "/a/b" give
      // "/b".
      return fullPath.substring(serverEndpoint.getPath().length()-1);
   }

   public Endpoint[] getAbsolutePath(String relative) throws MalformedURLException {
      // The relative reference is resolved against the current endpoint and returned as a
      // one-element array.
      return new Endpoint[] { new Endpoint(serverEndpoint, relative)};
   }

   /**
    * Never vetoes. Thread limits are pushed to the current listener at once; port, context path
    * and host change only serverEndpoint and the fields, so they take effect on the next start.
    * maxReadTime is not among the handled names, so it changes only through load.
    */
   public void vetoableChange(PropertyChangeEvent event) throws PropertyVetoException {
      if (event.getPropertyName().equals("port")) {
        if (event.getNewValue() == null) {
          log.warn("Config does not contain server port for " + config.getName());
          // A removed port becomes -1, which makes a later start fail with "port isn't specified".
          serverEndpoint.setPort(-1);
        } else
          serverEndpoint.setPort(((Integer)event.getNewValue()).intValue());
      } else if (event.getPropertyName().equals("minThreads")) {
        // A null value keeps the previous limit, which is then applied to the listener again.
        if (event.getNewValue() != null)
          minThreads = ((Integer)event.getNewValue()).intValue();
        if (minThreads != -1)
          ((ThreadPool)socketListener).setMinThreads(minThreads);
      } else if (event.getPropertyName().equals("maxThreads")) {
        if (event.getNewValue() != null)
          maxThreads = ((Integer)event.getNewValue()).intValue();
        if (maxThreads != -1)
          ((ThreadPool)socketListener).setMaxThreads(maxThreads);
      } else if (event.getPropertyName().equals("maxIdleTime")) {
        if (event.getNewValue() != null)
          maxIdleTime = ((Integer)event.getNewValue()).intValue();
        if (maxIdleTime != -1)
          ((ThreadPool)socketListener).setMaxIdleTimeMs(maxIdleTime);
      } else if (event.getPropertyName().equals("contextPath")) {
        String contextPath = (String)event.getNewValue();
        if (contextPath != null && contextPath.endsWith("/"))
          contextPath = contextPath.substring(0, contextPath.length()-1);
        serverEndpoint.setContextPath(contextPath);
      } else if (event.getPropertyName().equals("hostName")) {
        hostName = (String)event.getNewValue();
        if (hostName != null)
          serverEndpoint.setHost(hostName);
      }
   }

   /**
    * Bridge from Jetty's handler chain to the ConnectionHandler; it reads the outer instance's
    * fields directly.
    */
   static class WaspHttpHandler extends NullHandler {
      private final Jetty jetty;

      WaspHttpHandler(Jetty jetty) {
         this.jetty = jetty;
      }

      public void handle(String pathInContext, HttpRequest request, HttpResponse response) {
         if (jetty.handler == null)
            return;

        // Repeats the isStarted test so that requests arriving during shutdown are not dispatched.
        if (!jetty.stopping && jetty.server != null && jetty.server.isStarted()) {
           TransportMethod method = TransportMethod.fromString(request.getMethod());
           // Methods other than the four get no dispatch. An IndexOutOfBoundsException, which
           // JettyURI throws when the request path is shorter than the context path, is swallowed
           // along with any such exception from the handler.
           try { //ignoring if uri didn't supplied or it is wrong
             if (method == TransportMethod.POST)
                 jetty.handler.handlePost(new JettyConnection(new JettyURI(request, jetty.serverEndpoint.getContextPath()), new JettyRequest(request), new JettyResponse(response)));
              else if (method == TransportMethod.GET)
                 jetty.handler.handleGet(new JettyConnection(new JettyURI(request, jetty.serverEndpoint.getContextPath()), new JettyRequest(request), new JettyResponse(response)));
              else if (method == TransportMethod.PUT)
                 jetty.handler.handlePut(new JettyConnection(new JettyURI(request, jetty.serverEndpoint.getContextPath()), new JettyRequest(request), new JettyResponse(response)));
              else if (method == TransportMethod.DELETE)
                 jetty.handler.handleDelete(new JettyConnection(new JettyURI(request, jetty.serverEndpoint.getContextPath()), new JettyRequest(request), new JettyResponse(response)));
           } catch (IndexOutOfBoundsException ioobe) {
          }
       }
     }
   }

  static Class httpServerConfigClass = null;

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, so the caller sees an Error and needs
   * no checked handling.
   */
  static Class classForName(String name) {

    Class clazz = null;
    try {
      clazz = Class.forName(name);
    } catch (java.lang.ClassNotFoundException e) {
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
    return clazz;
  }

}
