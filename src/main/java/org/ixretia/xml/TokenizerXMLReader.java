/*
 * Turns the state stream of a Tokenizer that starts on a start tag into SAX ContentHandler events.
 * parse dispatches each state to pushTokenStart, pushTokenEnd or pushContent until END_DOCUMENT,
 * and wraps tokenizer failures and IOExceptions in SAXException. Prefixes declared on each element
 * sit on a shared DeclaredPrefixesStack. For each nesting level the reader records how many
 * prefixes it pushed and which namespace-to-prefix entries it replaced, so the matching end tag
 * can pop and restore them. The namespaceToPrefix map built this way supplies every qualified
 * name, and per-parse state lives in fields, so one instance serves one parse at a time.
 */
package org.ixretia.xml;

import com.garnetor.debug.Category;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.xml.Attribute;
import org.garnetor.xml.DeclaredPrefixesStack;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public final class TokenizerXMLReader implements XMLReader
{
  private static final Category log = Category.getCategory
    (TokenizerXMLReader.class.getName());
    
  // SAX namespace-prefixes feature: report xmlns declarations as attributes
  private boolean namespacePrefixesFeature = false;


  /**
   * Type given to every attribute this reader reports, regular or xmlns, as no per-attribute type
   * is read from the Token.
   */
  private static final String DEF_ATTR_TYPE = "CDATA";
  private EntityResolver entityResolver = null;
  private DTDHandler dtdHadler = null;
  private ContentHandler contentHandler;
  private ErrorHandler errorHandler;
  
  // Current tokenizer to read
  // Not null only during parse(), otherwise null
  private Tokenizer tokenizer = null;  
  /**
   * Stack of in-scope prefix declarations whose top is used; the tokenizer pushes onto it at each
   * start tag and endPrefixMappings cuts it back.
   */
  private final DeclaredPrefixesStack prefixStack = 
                                      new DeclaredPrefixesStack();
  
  // Start and end prefix mappings feature  
  private int[] newPrefixesInLevel = new int[24];
  /**
   * Indexed by nesting level like newPrefixesInLevel: holds the namespace-to-prefix entries
   * replaced at that level, or null if none, to be restored at that element's end tag.
   */
  private Map[] ovewrittenMappings = new Map[24];
  /**
   * Depth of the element being opened: 0 for the root, raised after each startElement and lowered
   * at each end tag.
   */
  private int currentLevel = 0;
  // Maps namespace to prefix, used to create qNames


  private final Map namespaceToPrefix = new HashMap();


  /**
   * Reused for every token, so their contents, including the Attributes passed to startElement,
   * change at the next event.
   */
  private Token token = new Token();
  private StringBuffer sb = new StringBuffer(25);
  private AttributesImpl attributes = new AttributesImpl();
  private char[] charsBuffer = new char[256];

  public TokenizerXMLReader()
  {
  }
  
  /**
   * Namespace processing is always reported as on; namespace-prefixes reflects setFeature, and any
   * other name is rejected.
   */
  public boolean getFeature(String name) throws SAXNotRecognizedException,
                                                SAXNotSupportedException 
  {
    if( "http://xml.org/sax/features/namespaces".equals(name) ) {
      return true;
    } else if( "http://xml.org/sax/features/namespace-prefixes".equals(name) ) {
      return namespacePrefixesFeature;
    } else {
      throw new SAXNotRecognizedException("Feature "+name+" not recognized");
    }
  }
  
  public void setFeature(String name,
                         boolean value) throws SAXNotRecognizedException, 
                                               SAXNotSupportedException 
  {
    // Setting namespaces to true is a no-op; it cannot be turned off.
    if( "http://xml.org/sax/features/namespaces".equals(name) ) {
      if (value) return;
      else throw new SAXNotSupportedException("Cannot set "+name+" to false");
    } else if( "http://xml.org/sax/features/namespace-prefixes".equals(name) ) {
      namespacePrefixesFeature = value;
    } else {
      throw new SAXNotRecognizedException("Feature "+name+" not recognized");
    }
  }
  
  /**
   * No properties are supported; getProperty and setProperty both reject every name.
   */
  public Object getProperty(String name) throws SAXNotRecognizedException,
                                                SAXNotSupportedException 
  {
    throw new SAXNotRecognizedException("Property "+name+" is not recognized");
  }
  
  public void setProperty(String name,
                          Object value) throws SAXNotRecognizedException, 
                                               SAXNotSupportedException 
  {
    throw new SAXNotRecognizedException("Property "+name
      +" is not recognized");
  }
  
  public void setEntityResolver(EntityResolver resolver) 
  {
    entityResolver = resolver;
  }
  
  public EntityResolver getEntityResolver() 
  {
    return entityResolver;
  }
  
  public void setDTDHandler(DTDHandler handler) 
  {
    dtdHadler = handler;
  }
  
  public DTDHandler getDTDHandler() 
  {
    return dtdHadler;
  }
  
  public void setContentHandler(ContentHandler handler) 
  {
    contentHandler = handler;
  }
  
  public ContentHandler getContentHandler()
  {
    return contentHandler;
  }
  
  public void setErrorHandler(ErrorHandler handler)
  {
    errorHandler = handler;
  }
  
  public ErrorHandler getErrorHandler() 
  {
    return errorHandler;
  }
  
  /**
   * Accepts only a TokenizerInputSource with a non-null tokenizer, which is held in the field
   * while parse() runs and cleared when it returns normally.
   */
  public void parse(InputSource input) throws IOException, SAXException 
  {
    if (!(input instanceof TokenizerInputSource)) {
      throw new UnsupportedOperationException(TokenizerInputSource.class
        .toString() +" parses only "+ TokenizerInputSource.class.toString()
        +", not "+input);
    }
    tokenizer = ((TokenizerInputSource)input).getTokenizer();
    if (tokenizer == null) {
      throw new NullPointerException("The tokenizer in "+ input +" is null");
    }
    parse();    
    tokenizer = null;
  }
  
  public void parse(String systemId) throws IOException, SAXException 
  {
    throw new UnsupportedOperationException(TokenizerInputSource.class
      .toString() +" parses only tokenizer, not systemId="+systemId);
  }
  
  /**
   * Requires the tokenizer on START_TOKEN; the do-while handles that first state before calling
   * next, then dispatches each state until END_DOCUMENT, which is itself never dispatched.
   */
  private void parse() throws SAXException 
  {
    // Resets the shared prefix state so a reused reader starts with an empty stack and map at
    // level 0.
    prefixStack.used = 0;
    currentLevel = 0;
    namespaceToPrefix.clear();
    // startDocument is sent before the START_TOKEN check, so a misplaced tokenizer fails after the
    // handler has already seen startDocument.
    contentHandler.startDocument();
    try {
      byte next = tokenizer.currentState();
      if (next != Tokenizer.START_TOKEN) {
        throw new IllegalStateException("The tokenizer"
          +" is not on the START_TOKEN");
      }
      do {
        switch (next) {
          case Tokenizer.START_TOKEN:
            pushTokenStart();
            break;
          case Tokenizer.END_TOKEN:
            pushTokenEnd();
            break;
          case Tokenizer.CONTENT:
            pushContent();
            break;
          default:
            throw new SAXException("Unknown token from tokenizer: "+next);
        }
      } while ((next = tokenizer.next()) != Tokenizer.END_DOCUMENT);
    } catch (TokenizerException e) {
      throw new SAXException(e);
    } catch (IOException e) {
      throw new SAXException(e);
    }
    contentHandler.endDocument();
  }
  
  /**
   * Prefix mappings start before the qName is built, so a prefix declared on this element is used
   * in its own name; the level rises only after startElement because createAttributes reads the
   * count stored for the current level.
   */
  private void pushTokenStart() 
                               throws IOException, TokenizerException, 
                                      SAXException
  {
    tokenizer.readToken(token);      
    
    startPrefixMappings();
    
    final String namespace = token.getNamespace();
    final String localName = token.getLocalName();
    
    Attributes attrs = createAttributes();
    contentHandler.startElement(namespace, localName, 
                                createQName(namespace, localName), attrs);      
    currentLevel++;
  }
  
  /**
   * Stores how many prefixes the tokenizer pushed for this element and reports each one except xml
   * as startPrefixMapping. If the namespace already had a prefix, the old entry is saved in
   * ovewrittenMappings for this level before it is replaced; e.g. with urn:a mapped to p and then
   * redeclared as q, urn:a->p is saved and put back at this element's end tag.
   */
  private void startPrefixMappings() throws SAXException
  {
    int added = tokenizer.pushNewlyDeclaredPrefixes(prefixStack);
    // The per-level arrays must be grown before being indexed by currentLevel.
    ensureSize();

    newPrefixesInLevel[currentLevel] = added;

    final int limit = prefixStack.used;
    
    // This element's own declarations are the top added entries of the stack.
    for (int i=limit - added;i<limit;i++) {
      String cprefix = prefixStack.prefixes[i];
      if ("xml".equals(cprefix)) {
        continue;
      }
      String curi = prefixStack.prefixValues[i];
           
      contentHandler.startPrefixMapping(cprefix, curi);
   
      if (namespaceToPrefix.containsKey(curi)) {
        if (ovewrittenMappings[currentLevel] == null) {
          ovewrittenMappings[currentLevel] = new HashMap();
        }
        ovewrittenMappings[currentLevel].put(curi, namespaceToPrefix.get(curi));
      }
      namespaceToPrefix.put(curi, cprefix);
      
      String previousPrefixValue = prefixStack.previousPrefixValues[i];
      if (previousPrefixValue != null) {
        namespaceToPrefix.values().remove(previousPrefixValue);
      }
    }    
  }
  
  /**
   * Builds prefix:localName from namespaceToPrefix and uses xml for the XML namespace; a null
   * prefix, as for an unmapped or default namespace, yields the bare local name. E.g. urn:a mapped
   * to p with localName x gives p:x.
   */
  private String createQName(String namespace, String localName)
  {
    sb.delete(0, sb.length());
    final String prefix 
      = "http://www.w3.org/XML/1998/namespace".equals(namespace)
      ? "xml" : namespace2prefix(namespace);
    if (prefix != null) {
      sb.append(prefix);
      sb.append(':');
    }
    sb.append(localName);
    return sb.toString();
  }
  
  private String namespace2prefix(String namespace)
  {
    return (String)namespaceToPrefix.get(namespace);   
  }
  
  /**
   * Grows both per-level arrays together by about half once currentLevel reaches their length,
   * keeping existing entries; at level 24 with 24 slots, both become 37.
   */
  private void ensureSize()
  {
    if (newPrefixesInLevel.length <= currentLevel) {
      int newSize = currentLevel * 3 / 2 + 1;
      int[] newArray = new int[newSize];
      System.arraycopy(newPrefixesInLevel, 0, newArray, 0, 
                       newPrefixesInLevel.length);
      newPrefixesInLevel = newArray;
      
      Map[] newMaps = new Map[newSize];
      System.arraycopy(ovewrittenMappings, 0, newMaps, 0, 
                       ovewrittenMappings.length);
      ovewrittenMappings = newMaps;
    }
  }
  
  /**
   * Copies the token's attributes into the shared AttributesImpl, which is cleared first. With
   * namespace-prefixes on, it appends one xmlns or xmlns:prefix attribute with a null URI for each
   * declaration on this element.
   */
  private Attributes createAttributes()
  {
    /*{{{ Add regular attributes */
    attributes.clear();
    final int limit = token.getAttributeCount();
    for (int i=0;i<limit;i++) {
      final Attribute att = token.getAttribute(i);      
      attributes.addAttribute(att.uri, att.localName, att.qName, 
                              DEF_ATTR_TYPE, att.value);
    }
    /*}}}*/
    
    /*{{{ Add needed handling propadation of new prefixes */
    if (namespacePrefixesFeature) {
      // Report the prefixes declared on this element as xmlns attributes
      final int added = newPrefixesInLevel[currentLevel];
      // This is the same top-of-stack slice that startPrefixMappings reported, since currentLevel
      // has not yet been incremented.
      final int limit1 = prefixStack.used;
      for (int i=limit1 - added;i<limit1;i++) {
        String cprefix = prefixStack.prefixes[i];
        String curi = prefixStack.prefixValues[i];
        String fullPrefix = cprefix == null ? "xmlns" 
          : "xmlns:"+cprefix;
        attributes.addAttribute(null, fullPrefix, fullPrefix, DEF_ATTR_TYPE,
                                curi);
      }
    }            
    /*}}}*/

    return attributes;
  }
  
  /**
   * endElement is sent before endPrefixMappings, so the qName is built while this element's
   * prefixes are still mapped and end-element precedes end-prefix-mapping.
   */
  private void pushTokenEnd() throws IOException, TokenizerException, SAXException
  {
    tokenizer.readToken(token);      

    final String namespace = token.getNamespace();
    final String localName = token.getLocalName();
    contentHandler.endElement(namespace, localName, 
      createQName(namespace, localName));   
    endPrefixMappings();
  }
  
  /**
   * Steps back to the element's level and reports endPrefixMapping for each prefix it declared
   * except xml. It drops those prefixes from namespaceToPrefix, puts back any entries saved in
   * ovewrittenMappings, and pops the declarations off the stack.
   */
  private void endPrefixMappings() throws SAXException
  {
    currentLevel--;
    
    final int toRemove = newPrefixesInLevel[currentLevel]; 
    for (int i=prefixStack.used - toRemove;i<prefixStack.used;i++) {
      String cprefix = prefixStack.prefixes[i];
      if ("xml".equals(cprefix)) {
        continue;
      }
      contentHandler.endPrefixMapping(cprefix);
      namespaceToPrefix.values().remove(cprefix);
      
      String previousPrefixValue = prefixStack.previousPrefixValues[i];
      if (previousPrefixValue != null) {
        namespaceToPrefix.put(previousPrefixValue, cprefix);
      }
    }

    // Saved entries are reapplied after the removals so they win; the slot is nulled so a later
    // sibling at this level starts clean.
    Map map = ovewrittenMappings[currentLevel];
    if (map != null) {
      namespaceToPrefix.putAll(map);
      ovewrittenMappings[currentLevel] = null;
    }
    // The pop comes last because the loop above reads these top entries.
    prefixStack.used -= toRemove;
  }
  
  /**
   * Copies the content string into the reusable char buffer for characters(); a buffer that is too
   * small is replaced by one of exactly the needed length, e.g. 300 chars replace the 256-char
   * buffer.
   */
  private void pushContent() throws TokenizerException, SAXException
  {
    String content = tokenizer.readContent();
    final int contentLength = content.length();
    // Ensure the charsBuffer is big enough
    if (contentLength > charsBuffer.length) {
      // Throw old one out, for simplicity
      charsBuffer = new char[contentLength];
    }
    content.getChars(0, contentLength, charsBuffer, 0);
    contentHandler.characters(charsBuffer, 0, contentLength);
  }
}
