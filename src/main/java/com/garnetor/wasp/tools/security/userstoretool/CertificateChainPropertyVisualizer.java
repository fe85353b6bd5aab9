/*
 * Visualizer for the property named X509CertificateChain. It shows the certificate-chain icon and
 * hands out a new chain panel on each request.
 */
package com.garnetor.wasp.tools.security.userstoretool;

import com.garnetor.wasp.tools.security.userstoretool.ui.CertificateChainVisualizerPanel;

public class CertificateChainPropertyVisualizer extends AbstractPropertyVisualizer
{

  public CertificateChainPropertyVisualizer()
  {
    super("X509CertificateChain", "com/garnetor/wasp/tools/security/userstoretool/ui/certificate_chain_property_obj.gif");
  }

  protected IVisualizerComponent createVizualizerComponent()
  {
    
    return new CertificateChainVisualizerPanel();
  }

}
