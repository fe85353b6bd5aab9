/*
 * Pools client sockets under a "userinfo@host:port" key so that released connections can be
 * reused. pool maps each key to a list of idle connections and trash holds those handed out; the
 * pool's monitor guards both, and get, release, unrelease, close and clear move connections
 * between them. Each connection may run a daemon timer that closes and reopens its socket once the
 * connection is released. newSocket, hello and quit are hooks a subclass can override to create
 * sockets and to run exchanges after opening and before closing.
 */
package com.garnetor.transport.util;

import com.garnetor.debug.Category;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class SocketPool {
  private static final Category log = Category.getCategory("com.garnetor.transport.util.SocketPool");

  /**
   * Maps each key to a LinkedList of idle SocketExImpl. release appends at the end and get takes
   * from the end, so the most recently released connection is reused first.
   */
  private Map pool;
  /**
   * Holds connections that were opened or taken from the pool and not yet released; clear closes
   * these as well.
   */
  private Set trash;

  public class SocketExImpl extends SocketEx {
    /**
     * Runs update on its connection and logs I/O errors instead of throwing them, because an
     * uncaught exception would cancel the Timer.
     */
    public class Updater extends TimerTask {
      private final SocketExImpl connection;

      public Updater(SocketExImpl connection) {
        this.connection = connection;
      }

      public void run() {
        try {
          connection.update();
        } catch (IOException e) {
          log.error("Error during updating " + connection.key + " - " + e.getMessage());
        }
      }
    }

    private SocketPool socketPool;
    private Socket socket;
    private Map properties;
    private String userinfo;
    private String host;
    private int port;
    private String key;
    private int timeout;
    private int updateInterval;
    private Timer timer;
    private Updater updater;
    /**
     * Guarded by this connection's monitor; update waits on it until release sets it.
     */
    private boolean released;
    /**
     * True from construction until the first release.
     */
    private boolean fresh;

    public SocketExImpl(SocketPool socketPool, String userinfo, String host, int port, String key, Map properties) {
      this.timeout = -1;
      this.updateInterval = -1;
      this.released = false;
      this.fresh = true;

      this.socketPool = socketPool;
      this.userinfo = userinfo;
      this.host = host;
      this.port = port;
      this.key = key;

      // save properties
      this.properties = properties;
    }

    /**
     * First sets released and wakes a waiting update. Then, under the pool lock, it moves the
     * connection from trash to the end of its key's idle list, creating the list on first use.
     */
    public void release() {
      synchronized (this) {
        released = true;
        notify();
      }

      synchronized (socketPool) {
        trash.remove(this);
        fresh = false;

        LinkedList sockets = (LinkedList)pool.get(key);

        if (sockets == null) {
          sockets = new LinkedList();
          pool.put(key, sockets);
        }

        sockets.addLast(this);
      }
    }

    /**
     * Reverses release for a connection taken from the pool: it marks the connection in use and
     * registers it in trash again.
     */
    void unrelease() {
      synchronized (this) {
        released = false;
        notify();
      }

      synchronized (socketPool) {
        trash.add(this);
      }
    }

    public void setProperties(Map properties) {
      this.properties = properties;
    }

    public Map getProperties() {
      return properties;
    }

    public void open() throws UnknownHostException, IOException {
      open(/*addToTrash*/true, /*overrideTimeout*/-1);
    }

    void open(int overrideTimeout) throws UnknownHostException, IOException {
      open(/*addToTrash*/true, overrideTimeout);
    }

    /**
     * A negative overrideTimeout uses the stored timeout once and resets it to -1, so a timeout
     * set before open applies only to that open. For example, setTimeout(5000) followed by open()
     * connects with 5000 and leaves timeout at -1. update passes addToTrash as false because the
     * connection is already tracked.
     */
    void open(boolean addToTrash, int overrideTimeout) throws UnknownHostException, IOException {
      int timeout;

      if (overrideTimeout < 0) {
        timeout = this.timeout; // use default timeout
        this.timeout = -1;      // reset timeout
      } else {
        timeout = overrideTimeout; // use overriding timeout
      }

      // ask for real socket
      socket = socketPool.newSocket(this, host, port, timeout);
      // Disables Nagle's algorithm so small writes are not held back; both streams buffer in
      // 1468-byte blocks.
      socket.setTcpNoDelay(true);
      input = new BufferedInputStream(socket.getInputStream(), 1468);

      output = new MyBufferedOutputStream(socket.getOutputStream(), 1468);

      // register it in trash
      if (addToTrash) {
        synchronized (socketPool) {
          trash.add(this);
        }
      }

      // dialog
      socketPool.hello(this, userinfo, host, port);
    }

    public void close() throws IOException {
      close(/*remove*/true, /*killTimer*/true);
    }

    /**
     * Synchronized on the connection, so it cannot overlap update's reopen. killTimer cancels the
     * refresh timer, and remove drops the connection from trash and from its idle list. With a
     * live socket, quit runs and output is flushed; the finally block closes the socket and clears
     * the field even if quit or flush throws.
     */
    synchronized void close(boolean remove, boolean killTimer) throws IOException {
      if (killTimer && updater != null) {
        updater.cancel();
        updater = null;
        timer.cancel();
        timer   = null;
      }

      if (remove) {
        synchronized (socketPool) {
          trash.remove(this);

          LinkedList sockets = (LinkedList)pool.get(key);

          if (sockets != null) {
            sockets.remove(this);
          }
        }
      }

      if (socket != null) {
        try {
          socketPool.quit(this);

          // TODO: tune this for reusing socket
          output.flush();

          // Skips the bytes held in the BufferedInputStream's own buffer, computed as its
          // available count minus what the socket stream still reports. Errors here are swallowed
          // so the socket still gets closed.
          try {
            // Skip the piece with response body to garbage collection
            input.skip(input.available() - socket.getInputStream().available());
          } catch (IOException e) {
            // ignore

            // TODO: Should we do here something more usefull? Like throw an exception?
          }
        } finally {
          socket.close();
          socket = null;
        }
      }
    }

    /**
     * Runs on the timer thread. It polls every 100 ms until the connection is released or its
     * updater is cancelled, and release's notify ends the wait early. Still holding the
     * connection's lock, it then closes and reopens the socket without touching the pool lists or
     * the timer; nothing happens if the socket is already closed.
     */
    void update() throws IOException {
      try {
        synchronized (this) {
          // wait while socket still in use
          while (!released && updater != null) {
            wait(100);
          }

          if (socket != null) {
            // reopen
            close(/*remove*/false, /*killTimer*/false);
            open(/*addToTrash*/false, /*overrideTimeout*/-1);
          }
        }
      } catch (InterruptedException e) {
        // ignore
      }
    }

    /**
     * An unchanged value is ignored. A non-negative value is applied to a live socket at once, and
     * the value is stored in every case for the next open.
     */
    public void setTimeout(int timeout) throws IOException {
      if (timeout == this.timeout) {
        return;
      }

      if (socket != null && timeout >= 0) {
        socket.setSoTimeout(timeout);
      }

      this.timeout = timeout;
    }

    public int getTimeout() {
      return timeout;
    }

    /**
     * Cancels any existing task. A positive interval schedules a new Updater at that fixed period
     * on a daemon timer created on first need, while zero or a negative value leaves no refresh.
     * The warning fires when the interval exceeds a positive timeout, for example 60000 against
     * 30000.
     */
    public void setUpdateInterval(int updateInterval) {
      if (updateInterval == this.updateInterval) {
        return;
      }

      if (updater != null) {
        updater.cancel();
        updater = null;
      }

      if (updateInterval > 0) {
        if (updater == null) {
          updater = new Updater(this);
        }

        if (timer == null) {
          timer = new Timer(true);
        }

        timer.schedule(updater, updateInterval, updateInterval);
      }

      if (updateInterval > 0 && timeout > 0 && updateInterval > timeout) {
        log.warn("Timeout should be greater than update interval (" + host + ":" + port + ")");
      }

      this.updateInterval = updateInterval;
    }

    public int getUpdateInterval() {
      return updateInterval;
    }

    public boolean isFresh() {
      return fresh;
    }

    /**
     * Reads from the live socket, so the connection must be open.
     */
    public int getPort() {
      return socket.getPort();
    }

    public String toString() {
      return key;
    }

  }

  /**
   * initialSize is only a capacity hint for both collections.
   */
  public SocketPool(int initialSize) {
    pool = new HashMap(initialSize);
    trash = new HashSet(initialSize);
  }

  /**
   * Builds the key; for example, user "u", host "h" and port 80 give "u@h:80". The +6 in the
   * capacity covers the colon and up to five port digits.
   */
  public SocketEx get(String userinfo, String host, int port, int timeout, int updateInterval, Map properties) throws UnknownHostException, IOException {
    StringBuffer buffer;

    if (userinfo == null) {
      buffer = new StringBuffer(host.length() + 6);
    } else {
      buffer = new StringBuffer(userinfo.length() + 1 + host.length() + 6);

      buffer.append(userinfo);
      buffer.append('@');
    }

    buffer.append(host);
    buffer.append(':');
    buffer.append(port);

    String key = buffer.toString();
    SocketExImpl connection = null;
    
    // Only the list removal is locked; opening or reconfiguring the connection happens outside the
    // pool lock.
    synchronized (this) {
      LinkedList sockets = (LinkedList)pool.get(key);

      if (sockets != null && !sockets.isEmpty()) {
        connection = (SocketExImpl)sockets.removeLast();
      }
    }
    
    if (connection == null) {
      connection = new SocketExImpl(this, userinfo, host, port, key, properties);
      // A new connection opens with the requested timeout as an override and is added to trash.
      connection.open(timeout);
    } else {
      // A reused connection moves back to trash. If applying the timeout fails, a fresh connection
      // is opened in its place under the same key.
      connection.unrelease();

      try {
        connection.setTimeout(timeout);
        connection.setProperties(properties);
      } catch (IOException e) {
        connection = new SocketExImpl(this, userinfo, host, port, key, properties);
        connection.open(timeout);
      }
    }

    // Applies on both paths; an unchanged interval keeps a reused connection's existing timer.
    connection.setUpdateInterval(updateInterval);

    return connection;
  }

  /**
   * Snapshots and empties pool and trash under the lock, then closes each snapshot connection
   * outside it. remove is false because the collections are already empty, and the timer is
   * killed. Close errors are ignored so that every connection gets its turn.
   */
  public void clear() {
    Map tmpPool = null;
    Set  tmpTrash = null;
    
    synchronized(this) {
      tmpPool = (Map)((HashMap)pool).clone();
      tmpTrash = (Set)((HashSet)trash).clone();
      
      pool.clear();
      trash.clear();
    }

    for (Iterator i = tmpPool.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry)i.next();
      LinkedList sockets = (LinkedList)entry.getValue();

      if (sockets != null) {
        for (Iterator k = sockets.iterator(); k.hasNext();) {
          SocketExImpl socket = (SocketExImpl)k.next();

          try {
            socket.close(/*remove*/false, /*killTimer*/true);
          } catch (IOException e) {
            // ignore
          }
        }
      }
    }

    for (Iterator j = tmpTrash.iterator(); j.hasNext();) {
      SocketExImpl socket = (SocketExImpl)j.next();

      try {
        socket.close(/*remove*/false, /*killTimer*/true);
      } catch (IOException e) {
        // ignore
      }
    }
  }

  /**
   * Opens a plain TCP socket and sets the read timeout only when it is non-negative, so -1 leaves
   * the default.
   */
  protected Socket newSocket(SocketEx socket, String host, int port, int timeout) throws IOException {
    Socket newSocket = new Socket(host, port);

    if (timeout >= 0) {
      newSocket.setSoTimeout(timeout);
    }

    return newSocket;
  }

  /**
   * Called after each open, including update's reopen, once the streams are ready.
   */
  protected void hello(SocketEx socket, String userinfo, String host, int port) throws IOException {
    // NOP
  }

  /**
   * Called from close before the flush, while the socket is still open.
   */
  protected void quit(SocketEx socket) throws IOException {
    // NOP
  }

}
