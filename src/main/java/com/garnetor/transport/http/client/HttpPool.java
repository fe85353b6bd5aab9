/*
 * Opens sockets for the SocketPool base class, optionally through a proxy. newSocket picks the
 * real or proxy address and queues a SocketHolder on the shared ConnectPool. It then waits on that
 * holder for up to the timeout. A worker thread connects with retries, stores the socket or the
 * exception in the holder and notifies the waiter; if the waiter has already given up, the worker
 * closes the late socket. hello then wraps the socket streams in chunkable HTTP streams.
 */
package com.garnetor.transport.http.client;

import com.garnetor.transport.http.ChunkableInputStream;
import com.garnetor.transport.http.ChunkableOutputStream;
import com.garnetor.transport.util.SocketEx;
import com.garnetor.transport.util.SocketPool;
import com.garnetor.util.ThreadPool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

/** 
 * HTTP connection pool. Sockets are connected by a pool of connecting threads,
 * optionally through a proxy.
 */
public class HttpPool extends SocketPool {

  /** 
   * Stores data about socket server version, owning pool and proxy usage.
   */
  public static class HttpSocketData {
    public float serverVersion; 
    public HttpPool pool;
    /**
     * True when the socket leads to the proxy rather than straight to the target host.
     */
    public boolean useProxy;
    public HttpSocketData(float serverVersion, HttpPool pool, boolean useProxy) {
      this.serverVersion = serverVersion;
      this.pool = pool;
      this.useProxy = useProxy;
    }
  }

  private String proxyHost;

  private int proxyPort;

  /**
   * Resolved addresses that bypass the proxy; null means no host is excluded.
   */
  private Set nonProxyHosts;
  
  private ConnectPool connectPool = new ConnectPool(0, 50, true);

  /**
   * Hand-off object between the caller of newSocket and a worker thread; the result fields and
   * abandoned are read and written under the holder's own monitor.
   */
  static class SocketHolder {
    public String server;
    public int port;
    public Socket socket;
    public IOException exception;
    public boolean abandoned;
    public SocketHolder(String server, int port) {
      this.server = server;
      this.port = port;
    }
  }
  
  static class ConnectPool extends ThreadPool {
    /**
     * Each of these defaults can be replaced by a system property in the static block; a
     * non-numeric value makes Integer.parseInt fail during class initialisation.
     */
    private static int RETRY_COUNT = 3;
    private static int RETRY_INTERVAL = 100;
    
    private static int BIND_RETRY_COUNT = 100;
    private static int BIND_RETRY_INTERVAL = 10;
    
    static {
        String retry_count = System.
            getProperty("wasp.transport.http.connectRetryCount");
        if (retry_count != null)
            RETRY_COUNT = Integer.parseInt(retry_count);  
        
        String retry_interval = System.
            getProperty("wasp.transport.http.connectRetryInterval");
        if (retry_interval != null)
            RETRY_INTERVAL = Integer.parseInt(retry_interval);  
        
        retry_count = System.
            getProperty("wasp.transport.http.connectBindRetryCount");
        if (retry_count != null)
            BIND_RETRY_COUNT = Integer.parseInt(retry_count);  
        
        retry_interval = System.
            getProperty("wasp.transport.http.connectBindRetryInterval");
        if (retry_interval != null)
            BIND_RETRY_INTERVAL = Integer.parseInt(retry_interval);  
    }
    
      public ConnectPool(int minThreads, int maxThreads, boolean autoShrink) {
      super("SocketConnect", minThreads, maxThreads, autoShrink);
    }

    /**
     * Runs on a ConnectPool thread and keeps trying until it gets a socket or runs out of retries,
     * leaving either socket or exception set.
     */
    protected void handle(Object sholder) {
      SocketHolder holder = (SocketHolder) sholder;
      java.net.Socket socket = null;
      boolean done = false;
      int retry_count = 0;
      int bind_retry_count = 0;
      Random rand = null;
      while (!done) {
        try {
          socket = new java.net.Socket(holder.server, holder.port);
          done = true;
        } catch (java.net.BindException e) {
            // BindException is a subclass of IOException, so it has to be caught before the
            // general case to get its own retry budget.
            if (rand == null)
                rand = new Random();
            bind_retry_count++;
            // With the default of 100, the 100th bind failure gives up. Each earlier one sleeps a
            // random 0 to 9 ms times the attempt number, so the third failure sleeps at most 27
            // ms.
            if (bind_retry_count < BIND_RETRY_COUNT) {
                try {
                   int sleep = rand.nextInt(BIND_RETRY_INTERVAL);
                    Thread.sleep(sleep * bind_retry_count);
                } catch (InterruptedException ie) {
                }
            } else { 
              holder.exception = e;
              done = true;
            }
        } catch (IOException e) {
            if (rand == null)
                rand = new Random();
            retry_count++;
          // With the default of 3 there are three attempts in all, with a random pause under 100
          // ms between them; an interrupted sleep simply retries sooner.
          if (retry_count < RETRY_COUNT) {
            try {
              Thread.sleep(rand.nextInt(RETRY_INTERVAL));
            } catch (InterruptedException ie) {
            }
          } else { 
            holder.exception = e;
            done = true;
          }
        } 
      }    
      synchronized (holder) {
        // The caller stopped waiting, so nobody will take this socket; it is closed here and
        // holder.socket stays null.
        if (holder.abandoned && socket != null) {
          try {
            socket.close();
          } catch (IOException e) {
          }
          socket = null;
        }
        holder.socket = socket;
        holder.notify();
      }
    }

  }


  private int chunkSize = 16384;

 /**
   * Constructor of HTTP connection pool with non-default size.
   * @param initialSize
   */
  public HttpPool(int initialSize) {
    super(initialSize);
  }

  /**
   * Set proxy host address.
   * 
   * @param proxyHost the proxyHost to set
   */
  public void setProxyHost(String proxyHost) {
    this.proxyHost = proxyHost;
  }
  
  /**
   * Set proxy port number.
   * 
   * @param proxyPort the proxyPort to set
   */
  public void setProxyPort(int proxyPort) {
    this.proxyPort = proxyPort;
  }

  /**
   * Set length of one chunk.
   * 
   * @param chunkSize
   */
  public void setChunkSize(int chunkSize) {
    this.chunkSize = chunkSize;
  }
  
  /**
   * Allows disable use of proxy for selected hosts.
   * 
   * @param nonProxyHosts the nonProxyHosts to set
   */
  public void setNonProxyHosts(String nonProxyHosts) {
    // Cleared first so that a null argument removes every exclusion.
    this.nonProxyHosts = null;
    if (nonProxyHosts != null) {
      StringTokenizer hostsTokenizer = 
        new StringTokenizer(nonProxyHosts, ",", false);
      this.nonProxyHosts = new HashSet(0);
      while (hostsTokenizer.hasMoreTokens()) {
        try {
          // Names that cannot be resolved are dropped without error.
          this.nonProxyHosts.add(InetAddress.getByName(
            hostsTokenizer.nextToken()));
        } catch (java.net.UnknownHostException e) {
        }
      }
    }
  }
  

  /**
   * Create new socket to server side.
   * @param socket shell of new socket
   * @param host hostname
   * @param port port number
   * @param timeout (maximal connect and sending (getting) message operation time)
   * @return connected socket
   * @throws IOException
   */
  protected Socket newSocket(SocketEx socket, String host,
                           int port, int timeout) throws IOException {
    boolean direct = false;
    // Matching is by resolved address. If the target itself cannot be resolved, the request still
    // goes to the proxy.
    if (proxyHost != null) {
      if (nonProxyHosts != null) {
          try {
            InetAddress addr = InetAddress.getByName(host);
            Iterator iter = nonProxyHosts.iterator();
            while (iter.hasNext()) {
              if (((InetAddress) iter.next()).equals(addr)) {
                  direct = true;
                  break;
              }
            }
          } catch (java.net.UnknownHostException e) {
          }
      }
    if (!direct) {
      host = proxyHost;
      port = proxyPort;     
    }
    }        
    SocketHolder holder = new SocketHolder(host, port);
    try {
      // The job is queued while the holder's monitor is held, so the worker cannot notify before
      // wait releases that monitor.
      synchronized (holder) {
        connectPool.job(holder);
        // A negative timeout waits with no limit, and Object.wait(0) also waits with no limit.
        if (timeout < 0)
          holder.wait();
        else
          holder.wait(timeout);
      }
    } catch (InterruptedException e) {
    }
    // Neither result has arrived after a timeout or an interrupt, so the worker is told to discard
    // whatever socket it gets later.
    synchronized (holder) {
      if (holder.socket == null && holder.exception == null)
        holder.abandoned = true;
    }
    
    if (holder.exception != null) {
      if (holder.exception instanceof java.net.ConnectException)
        throw new java.net.ConnectException("Connection to " + socket + 
          " refused");
      else 
        throw holder.exception;
    }
    
    java.net.Socket s = holder.socket;
    // A null socket with no exception here means the wait ended first.
    if (s == null) 
      throw new java.net.NoRouteToHostException("Connection to " + socket + 
        " timed out");
    // The connect timeout also becomes the socket's read timeout.
    if (timeout >= 0)
      s.setSoTimeout(timeout);
    
    // The proxy flag is true only when a proxy is set and the host was not excluded.
    socket.ext = new HttpSocketData(0, this, (!direct && proxyHost != null ));

    return s;
  }

  /**
   * Wrap the socket streams into chunkable HTTP streams.
   * 
   * @param ss cached socket
   * @param userinfo user information
   * @param host hostname
   * @param port port number
   * @exception IOException
   */
  protected void hello(SocketEx ss, 
    String userinfo, String host, int port) throws IOException {
    // chunkSize is read at this point, so setChunkSize only affects sockets wrapped after the
    // change.
    ss.input = new ChunkableInputStream(ss.input);
    ss.output = new ChunkableOutputStream(ss.output, chunkSize);
  }
  
  /**
   * Terminate connect pool.
   * @see SocketPool#clear()
   */
  public void clear() {
    // Connect threads are stopped before the cached sockets are cleared by the base class.
    connectPool.destroy();
    super.clear();
  }

}
