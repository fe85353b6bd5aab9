/*
 * Wraps a pstore key store and forwards every call to it, adding change notification. Read calls
 * pass straight through. The delete and set methods first change the wrapped store and only then
 * tell listeners, so a call that throws sends no event. Events carry this wrapper as their source,
 * not the wrapped store.
 */
package com.garnetor.wasp.tools.security.userstoretool;

import java.security.Key;
import java.security.cert.Certificate;
import java.util.Vector;

import org.garnetor.security.pstore.AliasEntry;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyEntry;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.KeyStoreException;

public class KeyStoreImpl implements IKeyStore
{
  protected KeyStore keyStore = null;
  /**
   * Holds listeners in registration order. The Vector allows duplicates, so a listener added twice
   * is notified twice.
   */
  private Vector listeners = new Vector();

  public KeyStoreImpl(KeyStore keyStore)
  {
    // The wrapped store is kept as given, and subclasses can reach it because the field is
    // protected.
    this.keyStore = keyStore;
  }

  public void addKeyStoreListener(IKeyStoreListener l)
  {
    listeners.add(l);
  }

  public void removeKeyStoreListener(IKeyStoreListener l)
  {
    listeners.remove(l);
  }

  protected void fireKeyStoreEntryAdded(String alias)
  {
    // The empty check skips building an event when nobody is listening.
    if(!listeners.isEmpty())
    {
      // Iterating over a snapshot array means a listener that adds or removes listeners during its
      // callback does not disturb the current round.
      Object[] list = listeners.toArray();
      // One event object is built and shared by all listeners in the round.
      KeyStoreEvent event = new KeyStoreEvent(this, KeyStoreEvent.ENTRY_ADDED,alias);
      for(int i = 0; i < list.length; i++)
      {
        ((IKeyStoreListener) list[i]).keyStoreEntryAdded(event);
      }
    }
  }

  protected void fireKeyStoreEntryChanged(String alias)
  {
    if(!listeners.isEmpty())
    {
      Object[] list = listeners.toArray();
      KeyStoreEvent event = new KeyStoreEvent(this, KeyStoreEvent.ENTRY_CHANGED,alias);
      for(int i = 0; i < list.length; i++)
      {
        ((IKeyStoreListener) list[i]).keyStoreEntryChanged(event);
      }
    }
  }

  protected void fireKeyStoreEntryRemoved(String alias)
  {
    if(!listeners.isEmpty())
    {
      Object[] list = listeners.toArray();
      KeyStoreEvent event = new KeyStoreEvent(this, KeyStoreEvent.ENTRY_REMOVED,alias);
      for(int i = 0; i < list.length; i++)
      {
        ((IKeyStoreListener) list[i]).keyStoreEntryRemoved(event);
      }
    }
  }

  /**
   * @see org.garnetor.security.pstore.KeyStore#containsAlias()
   */
  public boolean containsAlias(String alias)
  {
    return keyStore.containsAlias(alias);
  }

  /**
   * @see org.garnetor.security.pstore.KeyStore#deleteEntry()
   */
  public void deleteEntry(String alias) throws KeyStoreException
  {
    keyStore.deleteEntry(alias);
    fireKeyStoreEntryRemoved(alias);
  }

  /**
   * @see org.garnetor.security.pstore.KeyStore#getCertificateChain()
   */
  public Certificate[] getCertificateChain(String alias) throws KeyStoreException
  {
    return keyStore.getCertificateChain(alias);
  }

  /**
   * @see org.garnetor.security.pstore.KeyStore#getKeyEntry()
   */
  public KeyEntry getKeyEntry(String alias) throws KeyStoreException
  {
    return keyStore.getKeyEntry(alias);
  }

  /**
   * @see org.garnetor.security.pstore.KeyStore#getAlias()
   */
  public String getAlias(Certificate cer)
  {
    return keyStore.getAlias(cer);
  }

  /**
   * @see org.garnetor.security.pstore.KeyStore#getAliases()
   */
  public String[] getAliases()
  {
    return keyStore.getAliases();
  }

  /**
   * @see org.garnetor.security.pstore.KeyStore#getAliasEntries()
   */
  public AliasEntry[] getAliasEntries()
  {
    return keyStore.getAliasEntries();
  }

  /**
   * @see org.garnetor.security.pstore.KeyStore#getKey()
   */
  public Key getKey(String alias, String password) throws KeyStoreException, BadPasswordException
  {
    return keyStore.getKey(alias, password);
  }

  /**
   * @see org.garnetor.security.pstore.KeyStore#isKeyEntry()
   */
  public boolean isKeyEntry(String alias)
  {
    return keyStore.isKeyEntry(alias);
  }

  /**
   * @see org.garnetor.security.pstore.KeyStore#setCertificateEntry()
   */
  public void setCertificateEntry(String alias, Certificate[] chain)
      throws KeyStoreException, BadPasswordException
  {
    // The alias must be checked before the write, because afterwards it is always present. For
    // example, storing under a new alias fires an added event, and storing again under the same
    // alias fires a changed event.
    boolean isContained = keyStore.containsAlias(alias);
    keyStore.setCertificateEntry(alias, chain);
    if(isContained)
    {
      fireKeyStoreEntryChanged(alias);
    }
    else
    {
      fireKeyStoreEntryAdded(alias);
    }
  }

  /**
   * @see org.garnetor.security.pstore.KeyStore#setKeyEntry()
   */
  public void setKeyEntry(String alias, String password, Key key, Certificate[] chain)
      throws KeyStoreException, BadPasswordException
  {
    // Uses the same before-and-after check as setCertificateEntry, so replacing a certificate
    // entry with a key entry under one alias counts as a change.
    boolean isContained = keyStore.containsAlias(alias);
    keyStore.setKeyEntry(alias, password, key, chain);
    if(isContained)
    {
      fireKeyStoreEntryChanged(alias);
    }
    else
    {
      fireKeyStoreEntryAdded(alias);
    }
  }

}
