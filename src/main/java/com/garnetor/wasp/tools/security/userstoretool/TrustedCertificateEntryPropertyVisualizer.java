package com.garnetor.wasp.tools.security.userstoretool;

import com.garnetor.wasp.tools.security.userstoretool.ui.CertificateChainVisualizerPanel;

public class TrustedCertificateEntryPropertyVisualizer extends AbstractPropertyVisualizer {
	
	public TrustedCertificateEntryPropertyVisualizer() {
		// Named after entry type 2, so it is registered under "TRUSTED_CERTIFICATE_ENTRY".
		super(MainTool.getNameForEntryType(2),
		      "com/garnetor/wasp/tools/security/userstoretool/ui/trusted_certificate_entry_obj.gif");
	}
	
	protected IVisualizerComponent createVizualizerComponent() {
		return new CertificateChainVisualizerPanel();
	}
}
