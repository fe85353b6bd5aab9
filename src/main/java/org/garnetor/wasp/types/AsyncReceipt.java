package org.garnetor.wasp.types;

/**
 * This interface helps web-service client to find out when asynchronous service actually finished
 */
public interface AsyncReceipt  {

  /**
   * Returns at once; finish(long) is the form that waits.
   */
  public boolean isFinished();
  
  /**
   * 
   * @param milliseconds - maximum time to wait for finish (<= 0 means endless)
   * @return true if result was generated
   */
  public boolean finish(long milliseconds);

}
