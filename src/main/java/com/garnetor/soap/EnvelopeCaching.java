package com.garnetor.soap;

import com.garnetor.debug.Category;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class is responsible for caching the SOAP Envelopes, which are sent
 * over the HTTP.
 * This class serves as an accessor for all the caches corresponding to the
 * SOAP envelopes.
 */
public class EnvelopeCaching {

  /** The name for the system property. */
  public static final String PROPERTY_NAME = "wasp.soap.caching";
  public static final String HTTP_HEADER_NAME = "X-WASP-Message-ID";
  public static final String HTTP_HEADER_NAME_LC =
    HTTP_HEADER_NAME.toLowerCase();
  private static final Category cat =
    Category.getCategory(EnvelopeCaching.class.getName());
  /** State of SOAP Caching. */
  private static boolean enabled = true;
  static {
    // Runs after 'enabled = true' because static initializers execute in textual order. Only
    // "false", ignoring case, disables caching; a missing property keeps it on.
    String soapCaching = System.getProperty(PROPERTY_NAME);
    if ("false".equalsIgnoreCase(soapCaching)) {
      setEnabled(false);
    }
  }
  public static MessageDigest messageDigest = null;
  static {
    try {
      // Without MD5 the digest stays null and caching is switched off globally, whatever the
      // property said.
      messageDigest = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      cat.debug(
        "MD5 provider not found, switching off the SOAP Envelope optimizations",
        e);
      setEnabled(false);
    }
  }

  /** Return the state of SOAPCaching. */
  public static boolean isEnabled() {
    return enabled;
  }

  /** Set the state of SOAPCaching. */
  public static void setEnabled(boolean enabled) {
    EnvelopeCaching.enabled = enabled;
  }

  /**
   * The caches corresponding to the SOAP envelopes.
   * At most MAX_OUT_CACHES envelopes are kept. A found cache is moved
   * to the front; when the array is full, a new cache is put at the front
   * and the last one is dropped.
   */
  private EnvelopeInCache[] envelopeInCaches;

  /** The maximum number caches, which can be cached. */
  private static final int MAX_OUT_CACHES = 15;

  /** The next cache for the envelope. */
  private int nextCache;
  private boolean disabled;

  public EnvelopeCaching() {
    this.envelopeInCaches = new EnvelopeInCache[MAX_OUT_CACHES];
    this.nextCache = 0;
    this.disabled = false;
  }

  /** Disable the SOAPCaching for this session. */
  public void disable() {
    this.disabled = true;
  }

  public boolean disabled() {
    return this.disabled;
  }

  /**
   * Finds the cache with the given <code>headerID</code> and moves it to
   * the front; returns null if there is none.
   */
  public final synchronized EnvelopeInCache findEnvelopeCache(String headerID) {
    // Only slots below nextCache are filled. On a hit at i, slots 0..i-1 shift up by one and the
    // hit goes to slot 0; e.g. i=3 moves slots 0-2 to 1-3.
    for (int i = 0; i < this.nextCache; i++) {
      if (this.envelopeInCaches[i].headerID.equals(headerID)) {
        EnvelopeInCache tempCache = this.envelopeInCaches[i];
        System.arraycopy(this.envelopeInCaches, 0, this.envelopeInCaches, 1, i);
        this.envelopeInCaches[0] = tempCache;
        return this.envelopeInCaches[0];
      }
    }
    return null;
  }

  /**
   * Inserts the given cache into the Caching.
   */
  public final synchronized void insertEnvelopeCache(EnvelopeInCache envelopeInCache) {
    // Until full, new caches are appended at the end; once all 15 slots are used, nextCache stays
    // at 15 and each new cache goes to slot 0 while slot 14 is dropped.
    if (this.nextCache < MAX_OUT_CACHES) {
      this.envelopeInCaches[nextCache++] = envelopeInCache;
    } else {
      System.arraycopy(
        this.envelopeInCaches,
        0,
        this.envelopeInCaches,
        1,
        MAX_OUT_CACHES - 1);
      this.envelopeInCaches[0] = envelopeInCache;
    }
  }
}
