/*
 * Key store operations used by the tool, mirroring the pstore key store, plus listener
 * registration. The implementation in this package forwards each call to a wrapped store. It tells
 * registered listeners, with the affected alias, after deleteEntry, setCertificateEntry and
 * setKeyEntry succeed.
 */
package com.garnetor.wasp.tools.security.userstoretool;

import java.security.Key;
import java.security.cert.Certificate;

import org.garnetor.security.pstore.AliasEntry;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyEntry;
import org.garnetor.security.pstore.KeyStoreException;

public interface IKeyStore
{

  /**
   * Registered listeners receive added, removed and changed events. In the implementation, a
   * listener added twice is called twice.
   */
  void addKeyStoreListener( IKeyStoreListener l );

  /**
   * In the implementation, this drops one registration of the listener, and a listener that was
   * never added is ignored.
   */
  void removeKeyStoreListener( IKeyStoreListener l );

  /**
   * @see org.garnetor.security.pstore.KeyStore#containsAlias()
   */

  boolean containsAlias( String alias );

  /**
   * @see org.garnetor.security.pstore.KeyStore#deleteEntry()
   */
  void deleteEntry( String alias ) throws KeyStoreException;

  /**
   * @see org.garnetor.security.pstore.KeyStore#getCertificateChain()
   */
  Certificate[] getCertificateChain( String alias ) throws KeyStoreException;

  /**
   * @see org.garnetor.security.pstore.KeyStore#getKeyEntry()
   */
  KeyEntry getKeyEntry( String alias ) throws KeyStoreException;

  /**
   * @see org.garnetor.security.pstore.KeyStore#getAlias()
   */
  String getAlias( Certificate cer );

  /**
   * @see org.garnetor.security.pstore.KeyStore#getAliases()
   */
  String[] getAliases();

  /**
   * @see org.garnetor.security.pstore.KeyStore#getAliasEntries()
   */
  AliasEntry[] getAliasEntries();

  /**
   * @see org.garnetor.security.pstore.KeyStore#getKey()
   */
  Key getKey( String alias, String password ) throws KeyStoreException, BadPasswordException;

  /**
   * @see org.garnetor.security.pstore.KeyStore#isKeyEntry()
   */
  boolean isKeyEntry( String alias );

  /**
   * @see org.garnetor.security.pstore.KeyStore#setCertificateEntry()
   */
  void setCertificateEntry( String alias, Certificate[] certificateChain )
      throws KeyStoreException, BadPasswordException;

  /**
   * @see org.garnetor.security.pstore.KeyStore#setKeyEntry()
   */
  void setKeyEntry( String alias, String keyPassword, Key key, Certificate[] certificateChain )
      throws BadPasswordException, KeyStoreException;

}
