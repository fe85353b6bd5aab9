package com.garnetor.wasp.tools.httpproxyimpl;

import com.garnetor.wasp.tools.httpproxy.HttpCall;
import com.garnetor.wasp.tools.httpproxy.HttpCallContainer;
import com.garnetor.wasp.tools.httpproxy.HttpProxy;
import com.garnetor.wasp.tools.httpproxy.HttpProxyEvent;
import com.garnetor.wasp.tools.httpproxy.HttpProxyListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.Vector;

/**
 * This is the implementation of a HTTP proxy which intercept HTTP traffic.
 *
 */
public class HttpProxyImpl implements Runnable, HttpProxy {

  /** Container. */
  HttpCallContainer container;

  /** Vector for listeners. */
  Vector proxyListeners = new Vector(1);

  /** Queue of events delivered to listeners. */
  CubbyHole sync;

  /** Socket. */
  private ServerSocket ss = null;

  /** Stop flag. */
  boolean bStop;

  /** Local port. */
  private int localPort;

  /** Logging flag. */
  private boolean isLogging;

  /**
   * saveGET is fixed to true and getSaveGET returns true regardless of it.
   */
  private final boolean saveGET = true;

  /** Thread dispatching events to listeners. */
  private Thread reader = null;

  /** Proxy host name. */
  private String proxyHost = null;

  /** Thread running the proxy server loop. */
  private Thread proxyThread = null;

  /** Running port. */
  private int runningPort;

  /** Thread serving the current client connection. */
  private Thread clientConnectionThread = null;

  /**
   * Connection for a client. Implemented SocketThread
   * class which is implements Runnable.
   */
  private SocketThread clientConnection = null;

  /**
   * Constructs a HttpProxyImpl with specified port.
   */
  public HttpProxyImpl(int proxyport) {
    container = null;
    isLogging = true;
    this.localPort = proxyport;
    sync = new CubbyHole();
  }

  /**
   * Construcs a HTTP proxy with specified container and port .
   */
  public HttpProxyImpl(HttpCallContainer cont, int proxyport) {
    container = cont;
    isLogging = true;
    this.localPort = proxyport;
    sync = new CubbyHole();
  }

  /**
   * Constructs a HTTP proxy with specified port and logging.
   */
  public HttpProxyImpl(int proxyport, boolean isLogging) {
    container = null;
    this.isLogging = isLogging;
    this.localPort = proxyport;
    sync = new CubbyHole();
  }

  /**
   * Returns whether GET requests are saved; always true.
   */
  boolean getSaveGET() {
    return true;
  }

  /**
   * Constructs a HTTP proxy with specified container, port and logging.
   */
  public HttpProxyImpl(HttpCallContainer cont, int proxyport, boolean isLogging) {
    container = cont;
    this.isLogging = isLogging;
    this.localPort = proxyport;
    sync = new CubbyHole();
  }

  /** Sets the port number. */
  public void setProxyPort(int port) {
    localPort = port;
  }

  /** Returns the proxy port number. */
  public int getProxyPort() {
    return localPort;
  }

  /**
   * Returns the value of the proxy host of the local machine.
   */
  public String getProxyHost() {
    // The host name is looked up once and cached; on lookup failure "localhost" is cached instead.
    if (proxyHost != null) {
      return proxyHost;
    }

    try {
      proxyHost = InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException uhe) {
      proxyHost = "localhost";
    }

    return proxyHost;
  }

  /** Sets the proxy host name. */
  public void setProxyHost(String proxyHost) {
    this.proxyHost = proxyHost;
  }

  /** Returns true is its logging. */
  public boolean isLogging() {
    return isLogging;
  }

  /** Set if its logging or not. */
  public void setLogging(boolean logging) {
    this.isLogging = logging;
  }

  /** Returns the HttpCallContainer object. */
  public HttpCallContainer getContainer() {
    return container;
  }

  /**
   * Sets the HttpCallContainer object.
   */
  public void setContainer(HttpCallContainer container) {
    this.container = container;
  }

  private void hardShutdown() {
    try {
      if (clientConnectionThread != null) {
        clientConnectionThread.interrupt();
        clientConnectionThread = null;
      }

      if (clientConnection != null) {
        clientConnection.closeAll();
        clientConnection = null;
      }

      // Connect to the server socket to wake up a blocked accept()
      Socket shutdownSocket = new Socket(InetAddress.getLocalHost(),
          runningPort);
      shutdownSocket.close();
    } catch (Exception e) {
      // noop
    }
  }

  /** Stops HTTP proxy and thread. */
  public void stopHTTPProxy() {
    // bStop is set before the null wake-up, so the reader loop sees the flag after get returns.
    bStop = true;
    sync.put(null);
    hardShutdown();
  }

  /** Create thread, starts the client requests. */
  public void startHTTPProxy() {
    bStop = false;

    reader = new Thread() {
        public void run() {
          while (!bStop) {
            HttpProxyEvent e = sync.get();

            // Null events come from stopHTTPProxy; they only wake the reader so it rechecks bStop.
            if (e == null) {
              continue;
            }

            // The listener list is copied in one Vector call, so the loop works on a stable
            // snapshot.
            Object[] ls = proxyListeners.toArray();
            int j = ls.length;

            for (int i = 0; i < j; i++) {
              HttpProxyListener s = (HttpProxyListener) ls[i];
              s.messageChanged(e);
            }
          }
        }
      };

    reader.start();

    Thread thread = new Thread(this, "ProxyThread");
    proxyThread = thread;
    thread.start();
  }

  /**
   * When an object implementing interface <code>Runnable</code> is used
   * to create a thread, starting the thread causes the object's
   * <code>run</code> method to be called in that separately executing
   * thread.
   */
  public void run() {
    Socket sock;

    // A negative port disables the server; the reader thread still runs.
    if (localPort < 0) {
      return;
    }

    try {
      runningPort = localPort;
      // If binding fails the loop never starts and run returns without signalling anyone.
      ServerSocket localServerSocket = new ServerSocket(localPort);
      // accept times out after 600000 ms, i.e. ten minutes, so the loop rechecks bStop at least
      // that often.
      localServerSocket.setSoTimeout(600000);
      ss = localServerSocket;
    } catch (Exception e) {
      return;
    }

    for (;!bStop;) {
      sock = null;

      try {
        sock = ss.accept();
      } catch (IOException ioex) {

        // After a timeout with bStop false, sock is still null and is passed on; whether set
        // accepts null decides what follows.
        if (bStop) {
          break;
        }
      }

      if (bStop) {
        break;
      }

      SocketThread client = new SocketThread(this);
      clientConnection = client;

      if (bStop) {
        try {
          sock.close();
        } catch (Exception e) {
          // noop
        }

        continue;
      }

      if (client.set(sock)) {
        Thread cct = new Thread(client, "Client Thread");
        clientConnectionThread = cct;
        cct.start();

        try {
          // Joining the client thread serves one connection at a time; the next accept waits until
          // it finishes.
          cct.join();
        } catch (Exception e) {
          // noop
        }

        continue;
      }

      // If accepted socket was not passed to
      // client - close it.
      try {
        sock.close();
      } catch (Exception e) {
        // noop
      }
    }

    try {
      ss.close();
    } catch (Exception e) {
      // noop
    }
  }

  /**
   * Method fireEvent,  creates HttpProxyEvent
   * and with this event, sends all listeners events.
   */
  public void fireEvent(HttpCall comm, int type) {
    // Only requests are stored, so a call enters the container when its request is seen; responses
    // update the object already stored.
    if ((type == HttpCall.REQUEST) && (container != null)) {
      container.addHttpCall(comm);
    }

    HttpProxyEvent ev = new HttpProxyEvent(comm, type);
    sync.put(ev);
  }

  /**
   * Method addProxyListener adds a listener to
   * the collection of proxy listeners.
   */
  public synchronized void addProxyListener(HttpProxyListener l) {
    // A listener already registered is not added twice, so it is notified once per event.
    if (proxyListeners.contains(l)) {
      return;
    }

    proxyListeners.addElement(l);
  }

  /**
   * Method removeProxyListener removes a
   * proxy listener.
   */
  public synchronized void removeProxyListener(HttpProxyListener l) {
    proxyListeners.removeElement(l);
  }

  /** Blocking queue of proxy events consumed by the reader thread. */
  static class CubbyHole {
    private LinkedList content;
    private boolean available;

    private CubbyHole() {
      content = new LinkedList();
      available = false;
    }

    /**
     * The method get() removes and returns event which is in the content
     * stored into the internal LinkedList, and this LinkedList represent cubby.
     */
    final synchronized HttpProxyEvent get() {
      // Interruption is swallowed and waiting resumes; only put ends the wait.
      while (!available) {
        try {
          wait();
        } catch (InterruptedException e) {
          // noop
        }
      }

      HttpProxyEvent pe = (HttpProxyEvent) content.removeFirst();
      // available follows the list size, so several queued events are handed out one per call in
      // insertion order.
      available = (content.size() > 0);
      notifyAll();
      return (pe);
    }

    private synchronized void put(HttpProxyEvent pe) {
      // Null is queued like any event and returned to get in order.
      content.addLast(pe);
      available = true;
      notifyAll();
    }
  }
}
