/*
 * Wraps a Tokenizer in a SAX InputSource; TokenizerXMLReader.parse accepts only this type and
 * reads the tokenizer back through getTokenizer.
 */
package org.ixretia.xml;

import org.garnetor.xml.Tokenizer;
import org.xml.sax.InputSource;

/**
 * TokenizerInputSource class
 *
 */
public class TokenizerInputSource extends InputSource
{
  private Tokenizer tokenizer;


  public TokenizerInputSource(Tokenizer tokenizer)
  {
    super();
    this.tokenizer = tokenizer;
  }
  
  public Tokenizer getTokenizer()
  {
    return tokenizer;
  }
}
