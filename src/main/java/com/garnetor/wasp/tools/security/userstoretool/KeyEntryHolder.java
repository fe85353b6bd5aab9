/*
 * Mutable carrier that keeps a key entry's parts together: certificate chain, key, password, alias
 * and owning key store. Any field may be null.
 */
package com.garnetor.wasp.tools.security.userstoretool;

import java.security.Key;
import java.security.cert.Certificate;

public class KeyEntryHolder
{
  
  private Certificate[] certificateChain;
  private Key key;
  private String password;
  private String alias;
  /**
   * Set only through setKeyStore, since no constructor assigns it.
   */
  private IKeyStore keyStore;

  public KeyEntryHolder()
  {
    this(null,null,null,null);
  }

  public KeyEntryHolder(Certificate[] certificateChain)
  {
    // Only the chain is set here; key, password and alias stay null.
    this(certificateChain,null,null,null);
  }
  
  public KeyEntryHolder(Certificate[] certificateChain, Key key, String password, String alias)
  {
    this.certificateChain = certificateChain;
    this.key = key;
    this.password = password;
    this.alias = alias;
  }
  
  public Certificate[] getCertificateChain()
  {
    return certificateChain;
  }

  public Key getKey()
  {
    return key;
  }

  public String getPassword()
  {
    return password;
  }

  public void setCertificateChain(Certificate[] certificate)
  {
    this.certificateChain = certificate;
  }

  public void setKey(Key key)
  {
    this.key = key;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public String getAlias()
  {
    return alias;
  }
  
  public void setAlias(String alias)
  {
    this.alias = alias;
  }
  
  public IKeyStore getKeyStore()
  {
    return keyStore;
  }

  public void setKeyStore(IKeyStore keyStore)
  {
    this.keyStore = keyStore;
  }
}
