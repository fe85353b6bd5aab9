/*
 * Streams XML text to a Writer one token call at a time, choosing and declaring namespace prefixes
 * as elements and attributes need them. enter only records a pending element, and the next call
 * writes its start tag, so attributes and namespace declarations can still be added. Content, a
 * child or flush then closes the tag with '>', or leave closes it with '/>'. Namespace bindings
 * live in two maps kept as inverses. Each declaration made inside an element is logged so leave
 * can undo it when that element ends, and text and attribute values pass through one shared escape
 * buffer.
 */
package com.garnetor.xml;

import com.garnetor.debug.Category;
import com.garnetor.wasp.Constants;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.garnetor.xml.TokenWriter;

/**
 * A TokenWriter that writes XML text, declaring namespace prefixes as needed.
 */
public class XmlWriter implements TokenWriter {
  /**
   * Element and prefix stacks start with 8 slots and grow by 4 whenever depth reaches their
   * length.
   */
  private static final int INITIAL_STACK_SIZE = 8;
  private static final int STACK_SIZE_INCREMENT = 4;
  /**
   * Sets the starting length of the three undo logs and, times three, of namespaceStack.
   */
  private static final int INITIAL_NSR_STACK_SIZE = 8;
  private static final int NSR_STACK_INCREMENT = 8;

  /**
   * Indexed by depth: the local name and prefix (null when unprefixed) of each open element,
   * filled when its start tag is written and read back for its end tag; slot 0 stays unused
   * because enter increments depth before storing.
   */
  private String[] elementStack;
  private String[] prefixStack;
  /**
   * Three ints per depth, at depth*3, +1 and +2: the positions of localNamespaces,
   * overwrittenNamespaces and overwrittenPrefixes when that element was entered, which leave rolls
   * the logs back to.
   */
  private int[] namespaceStack;

  /**
   * Undo logs holding string pairs appended two at a time: (prefix, namespace) declared here,
   * (prefix, namespace it replaced), and (namespace, prefix it replaced).
   */
  private String[] localNamespaces;
  private String[] overwrittenNamespaces;
  private String[] overwrittenPrefixes;

  /**
   * namespaceMap maps namespace to prefix and prefixMap maps prefix to namespace; the empty prefix
   * stands for the default namespace.
   */
  private HashMap namespaceMap;
  private HashMap prefixMap;
  private int depth;
  private int localNamespacePos;
  private int overwrittenNamespacePos;
  private int overwrittenPrefixesPos;
  /**
   * True from enter until the start tag is closed by '>' or '/>'; declarations and attributes are
   * accepted only while it is set.
   */
  private boolean inElement;
  private Writer writer;
  private int nextPrefix;
  private String toWrite;
  /**
   * Name and namespace of an element that was entered but whose '<name' is not yet written;
   * elementName becomes null once it is written.
   */
  private String elementName;
  private String elementNamespace;
  /**
   * xmlns declarations gathered while the start tag is open, written just before it closes and so
   * after any attributes.
   */
  private StringBuffer extraAttributes;

  /**
   * Reused scratch array for copying extraAttributes to the writer; it grows only when a longer
   * declaration string arrives.
   */
  private char[] charArrayOfExtraAttributes;

  /**
   * When false, flush closes a pending start tag but does not flush the underlying writer.
   */
  private boolean flushWriter = true;

  /**
   * Allocates buffers, stacks and maps once; the public init only resets them, so one instance can
   * be reused for many documents.
   */
  private void init() {
    extraAttributes = new StringBuffer(256);
    charArrayOfExtraAttributes = new char[0];
    elementStack = new String[INITIAL_STACK_SIZE];
    prefixStack = new String[INITIAL_STACK_SIZE];
    namespaceStack = new int[INITIAL_NSR_STACK_SIZE * 3];

    localNamespaces = new String[INITIAL_NSR_STACK_SIZE];
    overwrittenNamespaces = new String[INITIAL_NSR_STACK_SIZE];
    overwrittenPrefixes = new String[INITIAL_NSR_STACK_SIZE];

    namespaceMap = new HashMap();
    prefixMap = new HashMap();
  }

  public void init(Writer wr, boolean generateXmlHeader) throws IOException {
    init(wr, generateXmlHeader, true);
  }

  /**
   * Clears all state so a reused writer starts at depth 0 with prefix numbering back at n0, then
   * attaches the new output.
   */
  public void init(Writer wr, boolean generateXmlHeader, boolean flushWriter) throws IOException {
    this.flushWriter = flushWriter;
    if (namespaceMap != null) {
      namespaceMap.clear();
    }
    if (prefixMap != null) {
      prefixMap.clear();
    }
    depth = 0;
    localNamespacePos = 0;
    overwrittenNamespacePos = 0;
    overwrittenPrefixesPos = 0;
    inElement = false;
    writer = null;
    nextPrefix = 0;
    toWrite = null;
    elementName = null;
    elementNamespace = null;
    extraAttributes.delete(0, extraAttributes.length());
    setOutput(wr, generateXmlHeader);
  }

  public XmlWriter() {
    init();
  }

  public XmlWriter(OutputStream os, boolean generateXmlHeader) throws IOException {
    init();
    setOutput(os, generateXmlHeader);
  }

  public XmlWriter(Writer wr, boolean generateXmlHeader) throws IOException {
    init();
    setOutput(wr, generateXmlHeader);
  }

  public XmlWriter(OutputStream os, Map initialPrefixToNamespaceMapping) throws IOException {
    init();
    setOutput(os, false);
    fillInitialNamespaceMapping(initialPrefixToNamespaceMapping);
  }

  public XmlWriter(Writer wr, Map initialPrefixToNamespaceMapping) throws IOException {
    init();
    setOutput(wr, false);
    fillInitialNamespaceMapping(initialPrefixToNamespaceMapping);
  }

  public void setOutput(OutputStream os, boolean generateXmlHeader) throws IOException {
    // Wraps the stream in a writer using the charset given by Constants.UTF_8.
    setOutput(new OutputStreamWriter(os, Constants.UTF_8), generateXmlHeader);
  }

  /**
   * Resets depth, prefix numbering and both maps, so any mapping set before this call is lost.
   */
  public void setOutput(Writer wr, boolean generateXmlHeader) throws IOException {
    writer = wr;

    depth = 0;
    inElement = false;
    nextPrefix = 0;
    namespaceMap.clear();
    prefixMap.clear();
    localNamespacePos = 0;
    overwrittenNamespacePos = 0;
    overwrittenPrefixesPos = 0;
    if (generateXmlHeader) {
      writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    }
  }

  /**
   * Set namespace-prefix mapping for writer. If nothing is mapped yet and no
   * element is open, the mapping is taken over directly; otherwise differing
   * entries are declared on the current element.
   */
  public void setNamespaceMap(Map definedNamespaces) throws IllegalStateException, IOException {
    // With no mapping and no open start tag there is nothing to declare yet, so the entries are
    // just adopted; otherwise each new or differently prefixed namespace is declared on the open
    // element, and setPrefixForNamespace throws IllegalStateException when none is open.
    if (namespaceMap.size() == 0 && !inElement) {
      for (Iterator i = definedNamespaces.entrySet().iterator(); i.hasNext();) {
        Map.Entry e = (Map.Entry) i.next();
        prefixMap.put(e.getValue(), e.getKey());
        namespaceMap.put(e.getKey(), e.getValue());
      }
      return;
    }
    for (Iterator i = definedNamespaces.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      if (namespaceMap.containsKey(e.getKey())) {
        if (!namespaceMap.get(e.getKey()).equals(e.getValue())) {
          setPrefixForNamespace((String) e.getValue(), (String) e.getKey());
        }
      } else {
        setPrefixForNamespace((String) e.getValue(), (String) e.getKey());
      }
    }

  }

  /**
   * Same as setNamespaceMap, but keys are prefixes and values namespaces.
   */
  public void setPrefixNamespaceMap(Map definedNamespaces) throws IllegalStateException, IOException {
    if (namespaceMap.size() == 0 && !inElement) {
      for (Iterator i = definedNamespaces.entrySet().iterator(); i.hasNext();) {
        Map.Entry e = (Map.Entry) i.next();
        namespaceMap.put(e.getValue(), e.getKey());
        prefixMap.put(e.getKey(), e.getValue());
      }
      return;
    }
    for (Iterator i = definedNamespaces.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      if (namespaceMap.containsKey(e.getValue())) {
        if (!namespaceMap.get(e.getValue()).equals(e.getKey())) {
          setPrefixForNamespace((String) e.getKey(), (String) e.getValue());
        }
      } else {
        setPrefixForNamespace((String) e.getKey(), (String) e.getValue());
      }
    }

  }

  public void addKnownPrefixForNamespace(String prefix, String namespace)
    throws IOException, IllegalStateException {
    // Records the binding without writing a declaration and without an undo entry, so leave never
    // removes it.
    namespaceMap.put(namespace, prefix);
    prefixMap.put(prefix, namespace);
  }

  public void setPrefixForNamespace(String prefix, String namespace)
    throws IllegalStateException, IOException {
    if (prefix == null) {
      prefix = "";
    }
    // Declarations can only go onto an open start tag, and each one is logged so leave can undo
    // it.
    if (inElement) {
      // Positions advance in steps of two and array lengths stay even (8, then plus 16), so one
      // free slot at an even position means two.
      if (localNamespacePos >= localNamespaces.length) {
        localNamespaces = resizeStringArray(localNamespaces, localNamespaces.length + 16);
      }
      if (overwrittenNamespacePos >= overwrittenNamespaces.length) {
        overwrittenNamespaces = resizeStringArray(overwrittenNamespaces, overwrittenNamespaces.length + 16);
      }
      if (overwrittenPrefixesPos >= overwrittenPrefixes.length) {
        overwrittenPrefixes = resizeStringArray(overwrittenPrefixes, overwrittenPrefixes.length + 16);
      }
      localNamespaces[localNamespacePos++] = prefix;
      localNamespaces[localNamespacePos++] = namespace;

      // If this prefix was bound to another namespace, that binding is saved for leave to restore.
      if (prefixMap.containsKey(prefix)) {
        overwrittenNamespaces[overwrittenNamespacePos++] = prefix;
        overwrittenNamespaces[overwrittenNamespacePos++] = (String) prefixMap.get(prefix);
        namespaceMap.remove(prefixMap.get(prefix));
      }

      // If this namespace already had a prefix, that pairing is saved for leave to restore.
      if (namespaceMap.containsKey(namespace)) {
        overwrittenPrefixes[overwrittenPrefixesPos++] = namespace;
        overwrittenPrefixes[overwrittenPrefixesPos++] = (String) namespaceMap.get(namespace);
        namespaceMap.remove(prefixMap.get(prefix));
      }

      // A named prefix always gets xmlns:p; the default prefix is declared only when its namespace
      // changes, e.g. with the default bound to urn:a, an empty namespace writes xmlns="" to drop
      // the inherited default.
      if (!prefix.equals("")) {
        extraAttributes.append(" xmlns:");
        extraAttributes.append(prefix);
        extraAttributes.append("=\"");
        normalize(namespace);
        extraAttributes.append(normalized_buffer, 0, normalized_buffer_used);
        extraAttributes.append('"');
      } else {
        String mappedNS = (String) prefixMap.get("");
        if (mappedNS != null && mappedNS.length() != 0) {
          if (namespace == null || namespace.length() == 0 || !mappedNS.equals(namespace)) {
            setXMLNS(namespace);
          }
        } else {
          if (namespace != null && namespace.length() > 0) {
            setXMLNS(namespace);
          }
        }
      }

      // The maps are updated last, so the default comparison above still sees the outer binding.
      namespaceMap.put(namespace, prefix);
      prefixMap.put(prefix, namespace);
    } else {
      throw new IllegalStateException("Cannot declare namespace if not creating element");
    }
  }

  /**
   * Appends xmlns="..." with the namespace escaped through the shared buffer.
   */
  private void setXMLNS(String namespace) {
    extraAttributes.append(" xmlns=\"");
    normalize(namespace);
    extraAttributes.append(normalized_buffer, 0, normalized_buffer_used);
    extraAttributes.append('"');
  }

  /**
   * Copies as many leading entries as fit in the new array.
   */
  private String[] resizeStringArray(String[] array, int newSize) {
    String[] newArr = new String[newSize];
    int oldSize = array.length;
    if (newSize < oldSize) {
      System.arraycopy(array, 0, newArr, 0, newSize);
    } else {
      System.arraycopy(array, 0, newArr, 0, oldSize);
    }
    return newArr;
  }

  /**
   * Closes a pending start tag with '>' and leaves the element open, so later content goes inside
   * it.
   */
  public void flush() throws IOException {
    if (inElement) {
      writeElementStart();
      writeElementAttributes();
      writer.write(">"); // Not closed
      inElement = false;
    }
    if (flushWriter)
      writer.flush();
  }

  /**
   * Add element mark.
   * @param namespace - namespace name
   * @param name - element name
   */
  public void enter(String namespace, String name) throws IOException, IllegalStateException {
    if (name == null) {
      throw new RuntimeException("Element name cannot be null");
    }
    // The pending parent's '<name', then its declarations, then '>' must be written before this
    // element's state replaces elementName.
    writeElementStart(); // Handle pending element
    writeElementAttributes();
    if (inElement) {
      writer.write(">");
    }
    inElement = true;
    depth++;
    // depth indexes the arrays directly, so they grow when it reaches their length; namespaceStack
    // grows by three slots per added level to stay in step.
    if (depth == elementStack.length) {
      String[] oldES = elementStack;
      elementStack = new String[oldES.length + STACK_SIZE_INCREMENT];
      System.arraycopy(oldES, 0, elementStack, 0, oldES.length);
      oldES = prefixStack;
      prefixStack = new String[oldES.length + STACK_SIZE_INCREMENT];
      System.arraycopy(oldES, 0, prefixStack, 0, oldES.length);

      int[] oldNS = namespaceStack;
      namespaceStack = new int[oldNS.length + STACK_SIZE_INCREMENT * 3];
      System.arraycopy(oldNS, 0, namespaceStack, 0, oldNS.length);
    }
    // The snapshot is taken after the parent's declarations are written, so this element's
    // declarations, made later, fall above it and are undone by its leave.
    namespaceStack[depth * 3] = localNamespacePos;
    namespaceStack[depth * 3 + 1] = overwrittenNamespacePos;
    namespaceStack[depth * 3 + 2] = overwrittenPrefixesPos;
    toWrite = null;
    elementName = name;
    elementNamespace = namespace;
  }

  /** Write an attribute. */
  public void writeAttribute(String namespace, String name, String value)
    throws IOException, IllegalStateException {
    //Handle pending element
    writeElementStart();

    // Once content or a child has closed the start tag, attributes can no longer be added.
    if (!inElement) {
      throw new IllegalStateException("Not in element");
    }

    if (namespace != null && namespace.length() > 0) {
      String prefix;
      // The reserved xml namespace always uses prefix xml without a declaration; the hash test
      // lets most other namespaces skip the string comparison.
      if (namespace.hashCode() == "http://www.w3.org/XML/1998/namespace".hashCode()
          && "http://www.w3.org/XML/1998/namespace".equals(namespace)) {
        prefix = "xml";
      } else {
        // Defaults are not allowed because an unprefixed attribute is in no namespace, so a
        // namespaced attribute needs a named prefix, declared via extraAttributes if new.
        prefix = getPrefixForNamespace(namespace, false);
      }
      writer.write(' ');
      if (!"".equals(prefix)) {
        writer.write(prefix);
        writer.write(':');
      }
    } else {
      writer.write(' ');
    }
    // The attribute goes straight to the writer, while any declaration it caused waits in
    // extraAttributes until the tag closes.
    writer.write(name);
    writer.write("=\"");
    normalize(value);
    writer.write(normalized_buffer, 0, normalized_buffer_used);
    writer.write('"');

  }

  /** Write an attribute in the xml namespace. */
  public void writeXmlAttribute(String name, String value) throws IOException, IllegalStateException {
    writeElementStart(); //Handle pending element

    if (!inElement) {
      throw new IllegalStateException("Not in element");
    }
    writer.write(" xml:");
    writer.write(name);
    writer.write("=\"");
    normalize(value);
    writer.write(normalized_buffer, 0, normalized_buffer_used);
    writer.write('"');
  }

  public void writeQNameAttr(String name, String namespace, String valueName, String valueNamespace)
    throws IOException {
    // Resolved with defaults allowed, so a value in the default namespace is written without
    // prefix or colon.
    String prefix = getPrefixForNamespace(valueNamespace);
    if ("".equals(prefix)) {
      writeAttribute(namespace, name, valueName);
    } else {
      writeAttribute(namespace, name, prefix + ":" + valueName);
    }
  }

  /** Write content of element, closing the start tag if it is still open. */
  public void writeContent(String content) throws IOException {
    writeElementStart();
    writeElementAttributes();
    // Text cannot go inside a start tag, so an open one is closed first and the element stays
    // open.
    if (inElement) {
      writer.write(">");
      inElement = false;
    }
    // normalize overwrites the shared buffer on each call, so its result is written straight away.
    normalize(content);
    writer.write(normalized_buffer, 0, normalized_buffer_used);
  }

  /** Exit from element. */
  public void leave() throws IOException, IllegalStateException {
    writeElementStart();
    writeElementAttributes();
    // No content or child was written, so the element ends with the empty-element form '/>'.
    if (inElement) {
      writer.write("/>");
    } else {
      try {
        writer.write("</");
        // Log the call stack where a null element name shows up
        if (elementStack[depth] == null) {
          // The exception is thrown and caught only to log the current call stack.
          try {
            throw new RuntimeException();
          } catch (RuntimeException e) {
            logger.error("Null name at ", e);
          }
        }
        if (prefixStack[depth] != null) {
          writer.write(prefixStack[depth]);
          writer.write(':');
        }
        writer.write(elementStack[depth]);
        writer.write(">");
      } catch (ArrayIndexOutOfBoundsException e) {
        // A negative depth, from more leave than enter calls, surfaces as an index error and is
        // reported as IllegalStateException.
        throw new IllegalStateException("Not inside element, cannot leave");
      }
    }

    // This element's declarations are removed first and the bindings they replaced restored
    // afterwards, so the restored outer bindings are not removed again.
    for (int i = namespaceStack[3 * (depth)]; i < localNamespacePos; i += 2) {
      prefixMap.remove(localNamespaces[i]);
      namespaceMap.remove(localNamespaces[i + 1]);
    }

    for (int i = namespaceStack[3 * (depth) + 1]; i < overwrittenNamespacePos; i += 2) {
      prefixMap.put(overwrittenNamespaces[i], overwrittenNamespaces[i + 1]);
      namespaceMap.put(overwrittenNamespaces[i + 1], overwrittenNamespaces[i]);
    }

    for (int i = namespaceStack[3 * (depth) + 2]; i < overwrittenPrefixesPos; i += 2) {
      namespaceMap.put(overwrittenPrefixes[i], overwrittenPrefixes[i + 1]);
      prefixMap.put(overwrittenPrefixes[i + 1], overwrittenPrefixes[i]);
    }
    // Truncates the logs to the entry snapshot so the parent continues with only its own entries.
    localNamespacePos = namespaceStack[3 * depth];
    overwrittenNamespacePos = namespaceStack[3 * depth + 1];
    overwrittenPrefixesPos = namespaceStack[3 * depth + 2];
    inElement = false;
    depth--;
  }

  // ----------------------------------------------------------------------
  // Protected Methods
  // ----------------------------------------------------------------------

  /**
   * Returns current prefix for given namespace, or a new one if not prefix
   * defined.
   * @param namespace namespace to get the prefix for
   * @throws IOException if having i/o problems.
   * @throws IllegalStateException
   */
  public String getPrefixForNamespace(String namespace) throws IOException, IllegalStateException {
    return getPrefixForNamespace(namespace, true);
  }

  /**
   * Ready-made names for the first ten generated prefixes.
   */
  static String[] nextPrefixTable = new String[] { "n0", "n1", "n2", "n3", "n4", "n5", "n6", "n7", "n8", "n9" };

  /**
   * Returns current prefix for given namespace, or a new one if not prefix
   * defined.
   * @param namespace - element namespace
   * @param allowDefault - allow default namespace?
   * @throws IOException if having i/o problems
   * @throws IllegalStateException
   */
  protected String getPrefixForNamespace(String namespace, boolean allowDefault)
    throws IOException, IllegalStateException {
    // Is default?
    if (namespace == null || namespace.length() == 0) {
      // An element with no namespace under a non-empty default needs xmlns="" so it does not
      // inherit that default.
      String mappedNS = (String) prefixMap.get("");
      if (mappedNS != null && !"".equals(mappedNS)) {
        setPrefixForNamespace("", "");
      }
      return "";
    }

    // Get from cache:
    String prefix = (String) namespaceMap.get(namespace);
    if (prefix != null) {
      // Attributes cannot use the default prefix, so a fresh named prefix is declared and both
      // maps are pointed back at the default; elements keep unprefixed names, and the new prefix
      // stays in prefixMap so getNewPrefix never reuses it.
      if (!allowDefault && prefix.equals("")) {
        // Declare a named prefix, but keep the namespace mapped to the default one
        String result = getNewPrefix();
        setPrefixForNamespace(result, namespace);
        namespaceMap.put(namespace, prefix);
        prefixMap.put(prefix, namespace);
        return result;
      }
      return prefix;
    }

    // Calculate new prefix:
    prefix = getNewPrefix();
    // Write a namespace declaration:
    setPrefixForNamespace(prefix, namespace);

    return prefix;
  }

  private String getNewPrefix() {
    // The first ten prefixes come from a table, later ones are built in hex
    String prefix;
    // Counter values 0 to 9 give n0 to n9 and later values are hex, e.g. 10 gives na and 16 gives
    // n10; prefixes already in prefixMap are skipped and the counter moves past them.
    do {
      if (nextPrefix < 10) {
        prefix = nextPrefixTable[nextPrefix];
      } else {
        prefix = "n" + Integer.toString(nextPrefix, 16);
      }
      nextPrefix++;
    } while (prefixMap.containsKey(prefix));

    return prefix;
  }

  /** Returns current namespace to prefix map. */
  public Map getCurrentNamespaceMap() {
    // A shallow copy mapping namespace to prefix, so callers cannot change the writer's own map.
    return (Map) namespaceMap.clone();
  }

  // ----------------------------------------------------------------------
  // Private Methods
  // ----------------------------------------------------------------------

  private void writeElementStart() throws IOException {
    // Acts only while an element's '<name' is pending; clearing elementName below turns later
    // calls into no-ops until the next enter, and resolving the prefix may add a declaration to
    // extraAttributes.
    if (elementName != null) {
      writer.write('<');
      if (elementNamespace != null && elementNamespace.length() > 0) {
        String prefix = getPrefixForNamespace(elementNamespace);
        if (!"".equals(prefix)) {
          writer.write(prefix);
          writer.write(':');
          // Stored so leave writes the same prefix in the end tag even if bindings change in
          // between.
          prefixStack[depth] = prefix;
        } else {
          prefixStack[depth] = null;
        }
      } else {
        // Called for its effect alone: it may declare xmlns="" under an inherited default.
        getPrefixForNamespace("");
        prefixStack[depth] = null;
      }
      writer.write(elementName);
      elementStack[depth] = elementName;
      if (toWrite != null) {
        writer.write(toWrite);
      }
      elementName = null;
    }
  }

  private void writeElementAttributes() throws IOException {
    // Writes and clears the gathered declarations, and does nothing when there are none.
    int l = extraAttributes.length();
    if (l == 0) {
      return;
    }
    if (l > charArrayOfExtraAttributes.length) {
      charArrayOfExtraAttributes = new char[l];
    }
    extraAttributes.getChars(0, l, charArrayOfExtraAttributes, 0);
    writer.write(charArrayOfExtraAttributes, 0, l);
    extraAttributes.delete(0, l);
  }

  /**
   * The four escaped characters all sort below 'A', so letters and many other characters pass with
   * a single comparison.
   */
  private static boolean needToNormalize(String s) {
    int l = s.length();
    for (int i = 0; i < l; i++) {
      char c = s.charAt(i);
      if (c >= 'A') {
        continue;
      } else if (c == '<' || c == '>' || c == '&' || c == '"') {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds the escaped form of the whole string, e.g. a<b&c becomes a&lt;b&amp;c, and copies it
   * into normalized_buffer.
   */
  private void normalizeByteByByte(String s) {
    StringBuffer sb = new StringBuffer();
    int len = s.length();
    for (int i = 0; i < len; i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '&':
          sb.append("&amp;");
          break;
        case '"':
          sb.append("&quot;");
          break;
        default:
          sb.append(c);
      }
    }
    copyChars(sb.toString());
  }

  private void copyChars(String s) {
    // Sets the used length first and grows the buffer only when it is too short.
    normalized_buffer_used = s.length();
    if (normalized_buffer_used > normalized_buffer.length)
      normalized_buffer = new char[normalized_buffer_used];
    s.getChars(0, normalized_buffer_used, normalized_buffer, 0);
  }

  /**
   * Shared output of normalize: the first normalized_buffer_used chars hold the latest result.
   */
  char[] normalized_buffer = new char[100];
  int normalized_buffer_used = 0;

  /** Escapes special characters of s into normalized_buffer. */
  private void normalize(String s) {
    // Strings of five or more chars are copied first and scanned in the buffer; at the first
    // special char the escaped form is built and replaces the copy; s must not be null.
    if (s.length() >= 5) {
      copyChars(s);
      for (int i = 0; i < normalized_buffer_used; i++) {
        switch (normalized_buffer[i]) {
          case '<':
          case '>':
          case '&':
          case '"':
            normalizeByteByByte(s);
            return;
        }
      }
    } else {
      if (needToNormalize(s)) {
        normalizeByteByByte(s);
      } else {
        copyChars(s);
      }
    }
  }

  /**
   * Fill initial namespace
   * @param mapping initial `namespaceMap`
   */
  public void fillInitialNamespaceMapping(Map mapping) {
    // Keys are prefixes and values namespaces; as with addKnownPrefixForNamespace, no declaration
    // is written and leave never undoes these bindings.
    for (Iterator i = mapping.entrySet().iterator(); i.hasNext();) {
      Map.Entry value = (Map.Entry) i.next();
      String prefix = (String) value.getKey();
      String namespace = (String) value.getValue();
      prefixMap.put(prefix, namespace);
      namespaceMap.put(namespace, prefix);
    }
  }

  /**
   * Used by leave to log the call stack when an element name is null.
   */
  private static final Category logger = Category.getCategory("com.garnetor.xml.XmlWriter");
}
