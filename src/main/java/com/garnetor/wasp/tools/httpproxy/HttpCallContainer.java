package com.garnetor.wasp.tools.httpproxy;

import java.util.Map;

/**
 * Interface of specific container of HttpCall objects.
 *
 */
public interface HttpCallContainer {
  /**
   * Returns unique key object.
   */
  public long getUniqueKey();

  /**
   * Returns unique key object.
   */
  public long getKey();

  /**
   * Returns the instance of HashMap.
   */
  public Map getHttpCallContainer();

  /**
   * Returns true if its complete.
   */
  public boolean isCallComplete(long key);

  /**
   * Returns number of items in collection of SOAP calls.
   */
  public int getCallsCount();

  /**
   * Returns a particular call by specific key.
   */
  public HttpCall getHttpCall(long key);

  /**
   * Add specified SOAP call into collection.
    */
  public void addHttpCall(HttpCall comm);

  /**
   * Removes SOAP call for specific key.
   */
  public void removeHttpCall(Long key);

  /**
   * Clears all data.
   */
  public void removeAllHttpCalls();
}
