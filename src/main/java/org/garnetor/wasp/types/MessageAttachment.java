/*
 * Holds one attachment's data stream, content type, id and location, either in its own fields or
 * by delegating to another attachment set with setAttachment. While a delegate is set, the getters
 * read from it. Each setter first copies all four delegate values into its own fields and drops
 * the delegate, so changing one property keeps the others. When neither an id nor a location
 * exists, getContentId builds a unique id from a random process-wide prefix and an incrementing
 * counter.
 */
package org.garnetor.wasp.types;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class MessageAttachment {

  private static String GUID_PREFIX;

  private static long GUID_COUNT;

  protected InputStream attachmentStream;

  protected String contentType;

  protected String contentId;

  protected String contentLocation;
  
  /**
   * While this is non-null, all getters forward to it and the object's own fields are ignored,
   * though not cleared.
   */
  protected MessageAttachment attachmentImplementation;

  static Class messageAttachmentClass;

  public MessageAttachment() {
  }
  
  public InputStream getData() throws IOException {
    if (this.attachmentImplementation != null)
      return this.attachmentImplementation.getData();
    return this.attachmentStream;
  }

  public void setData(InputStream is) throws IOException {
    this.copyImplementation();
    this.attachmentStream = is;
  }

  public String getContentType() throws IOException {
    if (this.attachmentImplementation != null)
      return this.attachmentImplementation.getContentType();
    return this.contentType;
  }

  public void setContentType(String contentType) throws IOException {
    this.copyImplementation();
    this.contentType = contentType;
  }

  public String getContentId() throws IOException {
    if (this.attachmentImplementation != null)
      return this.attachmentImplementation.getContentId();
    
    // A location counts as an identifier, so an id is generated only when both are missing. The
    // generated id is stored and returned on later calls.
    if (this.contentId == null && this.contentLocation == null) this.generateContentId();
    return this.contentId;
  }

  /**
   * With autoGenerate false, returns the id as set (possibly null) without generating one.
   */
  public String getContentId(boolean autoGenerate) throws IOException {
    if (autoGenerate)
      return this.getContentId();
    if (this.attachmentImplementation != null)
      return this.attachmentImplementation.getContentId(false);
    return this.contentId;
  }

  public void setContentId(String contentId) throws IOException {
    this.copyImplementation();
    this.contentId = contentId;
  }

  public String getContentLocation() throws IOException {
    if (this.attachmentImplementation != null)
      return this.attachmentImplementation.getContentLocation();
    return this.contentLocation;
  }

  public void setContentLocation(String contentLocation)
      throws IOException {
    this.copyImplementation();
    this.contentLocation = contentLocation;
  }
  
  private void generateContentId() {
    
    // Locks the MessageAttachment Class object, cached in messageAttachmentClass, so prefix setup
    // and counter increments are serialized across all instances.
    synchronized (messageAttachmentClass == null ? (messageAttachmentClass = classForName("org.garnetor.wasp.types.MessageAttachment")) : messageAttachmentClass) {
      // random prefix shared by all attachments, built on first use
      if (MessageAttachment.GUID_PREFIX == null) {
        MessageAttachment.GUID_PREFIX = "";
        java.util.Random rnd = new java.util.Random();
        for (int i=0; i<3; i++) {
          MessageAttachment.GUID_PREFIX += Long.toHexString(rnd.nextLong());
          MessageAttachment.GUID_PREFIX += "-";
        }
        MessageAttachment.GUID_COUNT = rnd.nextLong();
      }
      
      // The post-increment gives each call its own counter value. With GUID_COUNT at 0x1f the id
      // ends in "1f", and the next id ends in "20".
      this.contentId = MessageAttachment.GUID_PREFIX + Long.toHexString(MessageAttachment.GUID_COUNT++);
    }    
  }
  
  public void setAttachment(MessageAttachment attachment) {
    this.attachmentImplementation = attachment;
  }
  
  private void copyImplementation() throws IOException {
    if (this.attachmentImplementation != null) {
      this.attachmentStream = this.attachmentImplementation.getData();
      this.contentType = this.attachmentImplementation.getContentType();
      // Uses the auto-generating getter, so a delegate with neither an id nor a location gets a
      // generated id, which is then copied here.
      this.contentId = this.attachmentImplementation.getContentId();
      this.contentLocation = this.attachmentImplementation.getContentLocation();
      this.attachmentImplementation = null;
      
    }
  }

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
