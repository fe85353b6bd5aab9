/*
 * Holds a message's header fields as an ordered array of name/value pairs with case-insensitive
 * lookup, and reads and writes them in line form. Entries live in headers[0..size); remove nulls a
 * slot and trims trailing nulls, so every scan skips null slots. getNames caches an unmodifiable
 * name set, and dirtyNames invalidates it when entries are appended, removed or cleared. read
 * parses lines from a ReadLine until a blank line, merging continuation lines and repeated names;
 * write sends each complete entry to a WriteLine and then closes the block.
 */
package com.garnetor.transport.util;

import com.garnetor.wasp.Constants;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class Headers {
  class Header {
    public String name;
    public String value;

    public Header(String name, String value) {
      this.name = name;
      this.value = value;
    }
  }

  private Header[] headers;
  private int size;
  private Set names;
  /**
   * Starts true so the first getNames builds the set; once built, the set stays valid until an
   * entry is appended, removed or cleared.
   */
  private boolean dirtyNames = true;

  public static byte HT    = 0x9;
  public static byte SPACE = 0x20;
  public static byte COLON = 0x3A;

  /**
   * Copies map entries in iteration order; keys and values must be Strings or the casts throw
   * ClassCastException.
   */
  public Headers(Map fromMap) {
    headers = new Header[fromMap.size()];
    size = 0;

    for (Iterator i = fromMap.entrySet().iterator(); i.hasNext(); size++) {
      Map.Entry entry = (Map.Entry)i.next();

      headers[size] = new Header((String)entry.getKey(), (String)entry.getValue());
    }
  }

  public Headers(int initialSize) {
    headers = new Header[initialSize];
    size = 0;
  }

  public Set getNames() {
    if (!dirtyNames) {
      return names;
    }

    names = new HashSet(size);

    for (int i = 0; i < size; i++) {
      if (headers[i] != null) {
        names.add(headers[i].name);
      }
    }

    // The cached set is made unmodifiable because the same instance is returned on every call
    // until the next change.
    names = Collections.unmodifiableSet(names);
    dirtyNames = false;

    return names;
  }

  /**
   * Scans linearly and returns the first entry that matches ignoring case, or null if there is
   * none.
   */
  public String get(String name) {
    for (int i = 0; i < size; i++) {
      if (headers[i] != null && headers[i].name.equalsIgnoreCase(name)) {
        return headers[i].value;
      }
    }

    return null;
  }

  /**
   * Drops anything from the first ';' onward, then parses with the deprecated Date.parse, which
   * throws IllegalArgumentException on text it cannot read. A missing header yields -1.
   */
  public static long parseDate(String s) {
    if (s == null) {
      return -1L;
    }

    int i = s.indexOf(';');

    if (i < 0) {
        return Date.parse(s);
    } else {
        return Date.parse(s.substring(0, i));
    }
  }

  public long getDate(String name) {
    return parseDate(get(name));
  }

  /**
   * -1 marks an absent header; a value that is present but not numeric throws
   * NumberFormatException.
   */
  public int getInt(String name) {
    String value = get(name);

    if (value == null) {
      return -1;
    } else {
      return Integer.parseInt(value);
    }
  }

  /**
   * Replaces the value of the first entry that matches ignoring case and keeps that entry's stored
   * spelling; only a new name is appended and invalidates the name cache.
   */
  public void set(String name, String value) {
    for (int i = 0; i < size; i++) {
      if (headers[i] != null && headers[i].name.equalsIgnoreCase(name)) {
        headers[i].value = value;
        return;
      }
    }

    checkBufferSize();
    headers[size++] = new Header(name, value);
    dirtyNames = true;
  }

  public static String createDate(long value) {
    // Builds a fresh formatter on each call. English names keep the output independent of the
    // default locale, and the GMT zone matches the literal suffix.
    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));

    return format.format(new Date(value));
  }

  public void setDate(String name, long value) {
    set(name, createDate(value));
  }

  public void setInt(String name, int value) {
    set(name, String.valueOf(value));
  }

  /**
   * Nulls only the first match. The trailing loop then shrinks size past any null slots at the
   * end, so later appends reuse those slots.
   */
  public void remove(String name) {
    for (int i = 0; i < size; i++) {
      if (headers[i] != null && headers[i].name.equalsIgnoreCase(name)) {
        headers[i] = null;
        dirtyNames = true;
        break;
      }
    }

    for (int i = size - 1; i >= 0 && headers[i] == null; i--, size--);
  }

  /**
   * Old entries stay in the array but are ignored once size is 0, and later appends overwrite
   * them.
   */
  public void clear() {
    size = 0;
    dirtyNames = true;
  }

  
  /**
   * Searches from the last entry backward. On a match, the new text is appended to that value,
   * with CRLF in between when appendNewLine is set and directly otherwise; with no match, a new
   * entry is appended.
   */
  private void add(String name, String value, boolean appendNewLine) {
    for (int i = size - 1; i >= 0; i--) {
      if (headers[i] != null && headers[i].name.equalsIgnoreCase(name)) {
        StringBuffer buffer = new StringBuffer(headers[i].value.length() + 2 + value.length());

        buffer.append(headers[i].value);

        if (appendNewLine) {
          buffer.append('\r');
          buffer.append('\n');
        }

        buffer.append(value);

        value = buffer.toString();
        headers[i].value = value;
        return;
      }
    }

    checkBufferSize();
    headers[size++] = new Header(name, value);
    dirtyNames = true;
  }

  private void checkBufferSize() {
    if (size >= headers.length) {
      // Grows by ten slots and copies the existing entries in order.
      Header[] newHeaders = new Header[headers.length + 10];

      for (int i = 0; i < headers.length; i++) {
        newHeaders[i] = headers[i];
      }
      
      headers = newHeaders;
    }
  }

  /**
   * A continuation line (one starting with space or tab) that arrives before any header throws
   * IOException, as does a line without a colon.
   */
  public void read(ReadLine reader) throws IOException {
    String name = null, value = null;

    clear();

    while (true) {
      reader.read();

      if (reader.count == 0) {
        // empty line
        break;
      }

      if (reader.buffer[0] == SPACE || reader.buffer[0] == HT) {
        // multi-line
        if (name == null) {
          throw new IOException("Malformed header line: '" + new String(reader.buffer, Constants.UTF_8) + "'");
        }

        // Each byte becomes the char with the same code, since the high byte is zero. The
        // continuation keeps its leading whitespace and is joined to the value without CRLF.
        value = new String(reader.buffer, /*hibyte*/0, /*offset*/0, /*length*/reader.count);

        // append to current header
        add(name, value, /*appendNewLine*/false);
        
        continue;
      }

      // add new header
      int i = 0;

      // For "Content-Length:  42" the colon sits at index 14, so the name is the first 14 bytes,
      // the skip loop stops at index 17 and the value is "42". A repeated name is joined to the
      // earlier value with CRLF.
      for (i = 0; i < reader.count && reader.buffer[i] != COLON; i++) ;

      if (i >= reader.count) {
        throw new IOException("Malformed header line: '" + new String(reader.buffer, Constants.UTF_8) + "'");
      }
      
      name = new String(reader.buffer, /*hibyte*/0, /*offset*/0, /*length*/i);
      
      // skip spaces
      for (i = i + 1; i < reader.count && (reader.buffer[i] == SPACE || reader.buffer[i] == HT); i++);

      value = new String(reader.buffer, /*hibyte*/0, /*offset*/i, /*length*/reader.count - i);

      // add the new header
      add(name, value, /*appendNewLine*/true);
    }
  }

  public void write(WriteLine writer) throws IOException {
    for (int i = 0; i < size; i++) {
      // Entries with a null name or value are skipped rather than written.
      if (headers[i] != null && headers[i].name != null && headers[i].value != null) {
        writer.writeHeader(headers[i].name, headers[i].value);
      }
    }

    // write empty line
    writer.write((byte[])null, true);
  }

}
