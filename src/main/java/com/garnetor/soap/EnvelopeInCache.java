package com.garnetor.soap;

import com.garnetor.xml.ReaderTokenizer;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.util.Base64;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.xml.Token;
import org.garnetor.xml.TokenizerException;

/**
 * This class stores the information needed to restore the SOAP Envelope
 * sent over the HTTP.
 */
public class EnvelopeInCache {
  public String uri;
  public String localName;
  public String qName;
  public String prefix;
  public String defaultNamespace;
  public String[] prefixes;
  private int prefixesEnd;
  public String[] prefixValues;

  /** The 'encodingStyle` of the Envelope  element. */
  public String encodingStyle;

  /**
   * An unmodifiable map of the namespaces in scope of the Envelope element.
   */
  public Map envelopeNamespaces;

  /**
   * The attributes of the Envelope element, keyed by their QName.
   */
  public Map envelopeAttributes;

  /**
   * Whether this cache can be used; false when the message did not match
   * its ID.
   */
  public boolean isValid;

  /** The ID from the message header, used as the key while caching. */
  public String headerID;

  /** The length of the envelope bytes. */
  public int length;

  /** The size of the first buffer used while reading the envelope bytes. */
  private static final int INITIAL_BUFFER_SIZE = 8192;

  /**
   * Sets the tokenizer input to the given stream, using the cached envelope
   * for the given headerID when possible, or filling a new cache otherwise.
   */
  public static final void prepareEnvelopeInCache(
    EnvelopeCaching envelopeCache,
    String headerID,
    InputStream inputMessage,
    ReaderTokenizer tokenizer)
    throws IOException, TokenizerException {

    // If caching is off, there is no ID, or the cache is missing or disabled, the message is read
    // from the start.
    if (!EnvelopeCaching.isEnabled()
      || headerID == null
      || envelopeCache == null
      || envelopeCache.disabled()) {

      tokenizer.setInput(inputMessage);
      tokenizer.next();
      return;
    }

    // Entries are stored per headerID, invalid ones too, so an ID that once failed keeps taking
    // the plain path.
    EnvelopeInCache envelopeInCache = envelopeCache.findEnvelopeCache(headerID);
    if (envelopeInCache != null) {

      if (!envelopeInCache.isValid) {
        tokenizer.setInput(inputMessage);
        tokenizer.next();
        return;
      }

      //SOAP Envelope is already stored in this caching
      //adjust the tokenizer with these values
      try {
        // Cached path: the Envelope start is not parsed again. The stored length of bytes is
        // skipped, and the tag is replayed with insertFakeTag.
        int toSkip = envelopeInCache.length;
        long skipped;
        do {
          // skip may return 0 before the end of the stream. A single read then tells progress from
          // end of stream, and -1 ends the loop.
          if ((skipped = inputMessage.skip(toSkip)) > 0) {
            toSkip -= skipped;
          } else if (inputMessage.read() >= 0) {
            toSkip--;
          } else {
            skipped = -1;
          }
        } while (skipped >= 0 && toSkip > 0);
        // Fewer bytes than the stored length means the message cannot hold that envelope. The
        // catch below wraps this IOException in a RuntimeWrappedException.
        if (toSkip != 0) {
          throw new IOException(
            "Couldn't determine the content of message. Try JVM option: '-D" + EnvelopeCaching.PROPERTY_NAME + "=false'");
        }

        tokenizer.setInput(inputMessage);
      } catch (IOException e) {
        throw new RuntimeWrappedException(e);
      }
      // Stands in for the skipped Envelope start tag, ahead of the rest of the stream.
      tokenizer.insertFakeTag(
        envelopeInCache.uri,
        envelopeInCache.prefix,
        envelopeInCache.localName,
        envelopeInCache.qName,
        envelopeInCache.defaultNamespace,
        envelopeInCache.prefixes,
        envelopeInCache.prefixValues,
        envelopeInCache.prefixesEnd);
    } else {
      // The new entry is inserted whether or not it turns out valid.
      envelopeInCache = new EnvelopeInCache();
      envelopeInCache.headerID = headerID;

      prepareCacheAndTokenizer(envelopeInCache, inputMessage, tokenizer);
      envelopeCache.insertEnvelopeCache(envelopeInCache);
    }
  }
  /**
   * Fills the given {@link EnvelopeInCache} from the envelope at the start
   * of the message and sets the tokenizer input.
   * The <code>headerID</code> consists of the hex length and the Base64
   * MD5 hash of the envelope bytes, separated by '-'.
   * The cache is marked invalid when the message does not match it.
   */
  private static final void prepareCacheAndTokenizer(EnvelopeInCache envelopeInCache, InputStream inputMessage, ReaderTokenizer tokenizer)
    throws IOException, TokenizerException {
    // headerID is "<hex length>-<Base64 digest>"; a length part of "1a2" means 418 bytes.
    int index = envelopeInCache.headerID.indexOf('-');
    String length = envelopeInCache.headerID.substring(0, index);
    String headerMD5 = envelopeInCache.headerID.substring(index + 1);
    envelopeInCache.length = Integer.parseInt(length, 16);

    // A negative length marks the entry invalid and reads the message plainly.
    if (envelopeInCache.length < 0) {
      tokenizer.setInput(inputMessage);
      tokenizer.next();
      envelopeInCache.isValid = false;
      return;
    }

    //the buffer grows with the bytes actually read, up to the announced length
    byte[] envelopeBytes =
      new byte[Math.min(envelopeInCache.length, INITIAL_BUFFER_SIZE)];
    int envelopeBytesRead = 0;
    int actuallyRead = 0;
    while (envelopeBytesRead < envelopeInCache.length && actuallyRead >= 0) {
      // Doubles up to the announced length: 20000 grows 8192, 16384, 20000. A large announced
      // length therefore allocates only as bytes arrive.
      if (envelopeBytesRead == envelopeBytes.length) {
        int newSize =
          (int) Math.min((long) envelopeBytes.length * 2, (long) envelopeInCache.length);
        byte[] larger = new byte[newSize];
        System.arraycopy(envelopeBytes, 0, larger, 0, envelopeBytesRead);
        envelopeBytes = larger;
      }
      // read may return fewer bytes or 0. A -1 ends the loop with envelopeBytesRead short of the
      // length.
      actuallyRead = inputMessage.read(
        envelopeBytes,
        envelopeBytesRead,
        envelopeBytes.length - envelopeBytesRead);
      if (actuallyRead > 0) {
        envelopeBytesRead += actuallyRead;
      }
    }
    {
      //if still unsatisfying, then we were obviously wrong
      if (envelopeBytesRead != envelopeInCache.length) {
        // The consumed bytes go back in front of the stream, so the tokenizer still sees the whole
        // message.
        tokenizer.setInput(
          new InputStreamPulled(inputMessage, envelopeBytes, envelopeBytesRead));
        tokenizer.next();
        envelopeInCache.isValid = false;
        return;
      }
    }

    byte[] envelopeDigest;
    try {
      // A fresh digest of the same algorithm and provider, so the shared
      // EnvelopeCaching.messageDigest keeps no state from this call.
      envelopeDigest = MessageDigest.getInstance(
        EnvelopeCaching.messageDigest.getAlgorithm(),
        EnvelopeCaching.messageDigest.getProvider()).digest(envelopeBytes);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeWrappedException(e);
    }
    envelopeDigest = Base64.encode(envelopeDigest, false);
    String messageMD5 = new String(envelopeDigest);

    // On a mismatch the message is read as it came, with the consumed bytes replayed.
    if (!messageMD5.equals(headerMD5)) {
      //We obviously don't have the MD5 hash of the message, which we have got.
      //Read it with the tokenizer, as it is:
      tokenizer.setInput(new InputStreamPulled(inputMessage, envelopeBytes));
      tokenizer.next();
      envelopeInCache.isValid = false;
      return;
    }

    //The digest matches the header: remember the Envelope element
    tokenizer.setInput(new InputStreamPulled(inputMessage, envelopeBytes));
    tokenizer.next();

    // readToken reads the Envelope start element, whose name and namespaces are recorded below.
    Token token = new Token();
    tokenizer.readToken(token);

    envelopeInCache.uri = tokenizer.getNamespace();

    envelopeInCache.prefix = tokenizer.getPrefix();
    if (envelopeInCache.prefix == null) {
      //No prefix: the element's namespace is the default one
      envelopeInCache.defaultNamespace = envelopeInCache.uri;
    }
    envelopeInCache.localName = tokenizer.getLocalName();
    envelopeInCache.qName = tokenizer.getQName();
    // Only the first prefixesEnd entries are copied, into new arrays the cache owns.
    envelopeInCache.prefixesEnd = tokenizer.getPrefixesEnd();
    envelopeInCache.prefixes =
      new String[envelopeInCache.prefixesEnd];
    System.arraycopy(
      tokenizer.getPrefixes(),
      0,
      envelopeInCache.prefixes,
      0,
      envelopeInCache.prefixesEnd);
    envelopeInCache.prefixValues =
      new String[tokenizer.getPrefixesEnd()];
    System.arraycopy(
      tokenizer.getPrefixValues(),
      0,
      envelopeInCache.prefixValues,
      0,
      envelopeInCache.prefixesEnd);
    // encodingStyle is looked up in the Envelope's own namespace.
    envelopeInCache.encodingStyle =
      token.getAttributeValue(
        envelopeInCache.uri,
        Constants.ENCODING_STYLE);
    envelopeInCache.envelopeNamespaces =
      Collections.unmodifiableMap(tokenizer.getCurrentPrefixMap());

    // Keyed by QName of the attribute's namespace and local name. The map is made unmodifiable
    // before the entry is marked valid.
    envelopeInCache.envelopeAttributes = new HashMap(11, 0.75F);
    for (int i = 0; i < token.attEnd; i++) {
      envelopeInCache.envelopeAttributes.put(
        new QName(token.attArr[i].uri, token.attArr[i].localName),
        token.attArr[i].value);
    }
    envelopeInCache.envelopeAttributes =
      Collections.unmodifiableMap(envelopeInCache.envelopeAttributes);
    // Set last, after every field is filled.
    envelopeInCache.isValid = true;
  }
}
