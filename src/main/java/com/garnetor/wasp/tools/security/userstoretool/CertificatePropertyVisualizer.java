/*
 * Visualizer for the property named X509Certificate. It shows the single-certificate icon and
 * hands out a new certificate panel on each request.
 */
package com.garnetor.wasp.tools.security.userstoretool;

import com.garnetor.wasp.tools.security.userstoretool.ui.CertificateVisualizerPanel;

public class CertificatePropertyVisualizer extends AbstractPropertyVisualizer
{

  public CertificatePropertyVisualizer()
  {
    super("X509Certificate", "com/garnetor/wasp/tools/security/userstoretool/ui/certificate_property_obj.gif");
  }

  protected IVisualizerComponent createVizualizerComponent()
  {
    
    return new CertificateVisualizerPanel();
  }

}
