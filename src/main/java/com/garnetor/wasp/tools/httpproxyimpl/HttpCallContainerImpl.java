package com.garnetor.wasp.tools.httpproxyimpl;

import com.garnetor.wasp.tools.httpproxy.HttpCall;
import com.garnetor.wasp.tools.httpproxy.HttpCallContainer;

import java.util.HashMap;
import java.util.Map;

/**
 * Container Collection of HttpCall objects.
 *
 */
public class HttpCallContainerImpl implements HttpCallContainer {

  /** Element which specifies current instance of HttpCallContainerImpl. */
  private static HttpCallContainerImpl mSoapCallContainer = null;

  /** Container itself. */
  private HashMap container;

  /** Volatile for thread synchronization . */
  private volatile long uniqueKey = 0;

  /** Global unique key element. */
  private static volatile long globalKey = 0;

  /**
   * Default constructor. Creates an empty HashMap object.
   */
  public HttpCallContainerImpl() {
    container = new HashMap();
  }

  /**
   * This method creates HttpCallContainerImpl object, via HttpCallContainer interface.
   */
  public static synchronized HttpCallContainer getInstance() {
    if (mSoapCallContainer == null) {
      mSoapCallContainer = new HttpCallContainerImpl();
    }

    return (HttpCallContainer) mSoapCallContainer;
  }

  /**
   * This method creates unique key.
   */
  public long getUniqueKey() {
    synchronized (this) {
      // The counter wraps from Long.MAX_VALUE to 0 rather than overflowing to a negative value.
      if (uniqueKey == Long.MAX_VALUE) {
        uniqueKey = 0;
      } else {
        uniqueKey++;
      }

      return uniqueKey;
    }
  }

  /**
   * This method returns unique key.
   */
  public synchronized long getKey() {
    return uniqueKey;
  }

  /**
   * This method creates global and unique key.
   */
  public static synchronized long getGlobalUniqueKey() {
    // Same wrap rule as getUniqueKey, but class-wide and fully under the class lock.
    if (globalKey == Long.MAX_VALUE) {
      globalKey = 0;
    } else {
      globalKey++;
    }

    return globalKey;
  }

  /**
   * This method returns global unique key.
   */
  public static synchronized long getGlobalKey() {
    return globalKey;
  }

  /**
   * Returns the instance of HashMap.
   */
  public synchronized Map getHttpCallContainer() {
    return container;
  }

  /**
   * Returns true if its complete.
   */
  public synchronized boolean isCallComplete(long key) {
    // Keys are stored as decimal strings, so lookups must convert the long the same way, e.g. 42
    // becomes "42".
    String skey = String.valueOf(key);

    if (!container.containsKey(skey)) {
      return false;
    }

    HttpCall comm = (HttpCall) container.get(skey);

    return comm.isCallComplete();
  }

  /**
   * Returns the total number of objects in collection of SOAP calls.
   */
  public synchronized int getCallsCount() {
    return container.size();
  }

  /**
   * Returns a  particular HttpCall object, by specific key.
   */
  public synchronized HttpCall getHttpCall(long key) {
    return (HttpCall) container.get(String.valueOf(key));
  }

  /**
   * Add specified SOAP call into collection.
   */
  public synchronized void addHttpCall(HttpCall comm) {
    // A call with an existing key replaces the earlier entry.
    container.put(String.valueOf(comm.getKey()), comm);
  }

  /**
   * Removes a particular SOAP call for specific key.
   */
  public synchronized void removeHttpCall(Long key) {
    // String.valueOf on the Long gives the same decimal text as the long keys; a null key becomes
    // "null" and matches nothing.
    container.remove(String.valueOf(key));
  }

  /**
   * Clears all data on container.
   */
  public synchronized void removeAllHttpCalls() {
    container.clear();
  }
}
