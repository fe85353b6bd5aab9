/*
 * Visualizer for trusted certificate entries. It is registered under the name MainTool gives that
 * entry type, so lookups by entry-type name find it.
 */
package com.garnetor.wasp.tools.security.userstoretool;

import com.garnetor.wasp.tools.security.userstoretool.ui.CertificateChainVisualizerPanel;

import org.garnetor.security.pstore.AliasEntry;

public class TrustedCertificateEntryPropertyVisualizer extends AbstractPropertyVisualizer {
	
	public TrustedCertificateEntryPropertyVisualizer() {
		// Named after this entry type, so it is registered under "TRUSTED_CERTIFICATE_ENTRY".
		super(MainTool.getNameForEntryType(AliasEntry.TRUSTED_CERTIFICATE_ENTRY),
		      "com/garnetor/wasp/tools/security/userstoretool/ui/trusted_certificate_entry_obj.gif");
	}
	
	/**
	 * This reuses the certificate chain panel instead of a separate panel for trusted entries.
	 */
	protected IVisualizerComponent createVizualizerComponent() {
		return new CertificateChainVisualizerPanel();
	}
}
