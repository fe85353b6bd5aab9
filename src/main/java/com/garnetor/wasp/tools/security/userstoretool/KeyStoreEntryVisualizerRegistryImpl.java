/*
 * Registry of key store entry visualizers: one for key entries and one for trusted certificate
 * entries.
 */
package com.garnetor.wasp.tools.security.userstoretool;

public class KeyStoreEntryVisualizerRegistryImpl extends PropertyVisualizerRegistryImpl
{
  protected void registerPropertyVisualizers()
  {
    addPropertyVisualizer( new KeyEntryPropertyVisualizer() );
    addPropertyVisualizer( new TrustedCertificateEntryPropertyVisualizer() );
  }
}
