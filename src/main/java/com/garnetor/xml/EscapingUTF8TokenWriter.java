package com.garnetor.xml;

import java.io.IOException;

import org.garnetor.xml.TokenWriter;

/**
 * EscapingUTF8TokenWriter
 */
public class EscapingUTF8TokenWriter implements TokenWriter {

  // Attributes
  private TokenWriter writer;



  // Constructors
  /**
   * Constructs new instance of EscapingUTF8TokenWriter.
   * All operations will follow into writer parameter with escaping of '0x00' character.
   *
   * @param writer the underlying writer which receives the escaped output.
   */
  public EscapingUTF8TokenWriter(TokenWriter writer) {
    if ( writer == null ) {
      throw new RuntimeException( "No TokenWriter is available." );
    }

    this.writer = writer;
  }


  // Implementation of TokenWriter interface
  /**
   * @see org.garnetor.xml.TokenWriter#flush()
   */
  public void flush() throws IOException {
    writer.flush();
  }


  /**
   * @see org.garnetor.xml.TokenWriter#enter(java.lang.String, java.lang.String)
   */
  public void enter(String namespace,
                    String name) throws IOException, IllegalStateException {
    writer.enter( namespace, name );
  }


  /**
   * @see org.garnetor.xml.TokenWriter#writeAttribute(java.lang.String, java.lang.String, java.lang.String)
   */
  public void writeAttribute(String namespace,
                             String name,
                             String value) throws IOException, IllegalStateException {
    value = escape( value );
    writer.writeAttribute( namespace, name, value );
  }


  /**
   * @see org.garnetor.xml.TokenWriter#writeXmlAttribute(java.lang.String, java.lang.String)
   */
  public void writeXmlAttribute(String name,
                                String value) throws IOException, IllegalStateException {
    writer.writeXmlAttribute( name, value );
  }


  /**
   * @see org.garnetor.xml.TokenWriter#writeContent(java.lang.String)
   */
  public void writeContent(String content) throws IOException, IllegalStateException {
    content = escape( content );
    writer.writeContent( content );
  }


  /**
   * @see org.garnetor.xml.TokenWriter#leave()
   */
  public void leave() throws IOException, IllegalStateException {
    writer.leave();
  }


  /**
   * @see org.garnetor.xml.TokenWriter#getPrefixForNamespace(java.lang.String)
   */
  public String getPrefixForNamespace(String namespace) throws IOException,
                                                               IllegalStateException {
    return writer.getPrefixForNamespace( namespace );
  }


  /**
   * @see org.garnetor.xml.TokenWriter#setPrefixForNamespace(java.lang.String, java.lang.String)
   */
  public void setPrefixForNamespace(String prefix,
                                    String namespace) throws IOException, IllegalStateException {
    writer.setPrefixForNamespace( prefix, namespace );
  }


  // Replaces NUL characters by spaces and removes "&#0;" references
  private String escape(String s) {
    if ( s == null ) {
      return null;
    }

    s = s.replace( '\u0000', ' ' );

    StringBuffer sb = new StringBuffer( s.length() );
    int position = 0;
    int index = s.indexOf( "&#0;", position );

    while ( index >= 0 ) {
      sb.append( s.substring( position, index ) );
      position = index + 4;
      index = s.indexOf( "&#0;", position );
    }

    sb.append( s.substring( position ) );
    return sb.toString();
  }
}
