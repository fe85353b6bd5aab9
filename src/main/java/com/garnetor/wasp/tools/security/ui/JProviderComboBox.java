/*
 * Combo box that lists security provider names taken from a SecurityModuleHelper. It can
 * optionally show an extra "<auto detect>" entry at index 0. The startIndex offset maps the
 * selected index back to the providers array, so getProvider and isAutoDetectSecurityProvider
 * depend on it staying in step with the inserted entry.
 */
package com.garnetor.wasp.tools.security.ui;

import com.garnetor.wasp.config.SecurityModuleConfig;
import com.garnetor.wasp.tools.common.ui.JNotifyPane;

import javax.swing.JComboBox;

public class JProviderComboBox extends JComboBox implements JNotifyPane.Custom {
	SecurityModuleConfig.SecurityProvider[] providers;

	/**
	 * 1 while the auto detect entry occupies index 0, otherwise 0.
	 */
	private int startIndex;

	private static final String AUTO_DETECT_STRING = "<auto detect>";

	public boolean canClose(int selection) {
		return true;
	}

	public JProviderComboBox() {
		super();

		startIndex = 0;
		SecurityModuleHelper helper = new SecurityModuleHelper();
		helper.setCurrentSecurityModuleConfig();
		initHelper(helper);
	}

	public JProviderComboBox(boolean autodetect) {
		super();

		startIndex = 0;
		SecurityModuleHelper helper = new SecurityModuleHelper();
		helper.setCurrentSecurityModuleConfig();
		initHelper(helper);
		setAllowsAutoDetectSecurityProvider(autodetect);
	}

	public JProviderComboBox(SecurityModuleHelper helper) {
		initHelper(helper);
	}

	public void initHelper(SecurityModuleHelper helper) {
		providers = helper.getSecurityProviders();
		if (providers == null) {
			providers = new SecurityModuleConfig.SecurityProvider[0];
		}
		for (int i = 0; i < providers.length; i++) {
			addItem(providers[i].getProviderName());
		}
		// Selects the first entry if there is one; when the auto detect entry is present, that
		// entry is the first one.
		if (providers.length > 0 || startIndex == 1) {
			setSelectedIndex(0);
		}
		setAllowsAutoDetectSecurityProvider(startIndex == 1);
	}

	public void setAllowsAutoDetectSecurityProvider(boolean allow) {
		if (allow) {
			if (startIndex == 1) return;
			insertItemAt(AUTO_DETECT_STRING, 0);
			setSelectedIndex(0);
			startIndex = 1;
		} else {
			if (startIndex == 0) return;
			removeItemAt(0);

			if (getItemCount() > 0) {
				setSelectedIndex(0);
			}
			startIndex = 0;
		}
	}

	public boolean isAutoDetectSecurityProvider() {
		if (startIndex == 1) {
			return (getSelectedIndex() == 0);
		} else {
			return false;
		}
	}

	public String getProvider() {
		int i = getSelectedIndex();
		// For example, with auto detect on and three providers, indices 1 to 3 map to providers 0
		// to 2, while index 0 (auto detect) or -1 (nothing selected) yields null.
		if (i < startIndex || i >= providers.length + startIndex) {
			return null;
		} else {
			return providers[i - startIndex].getProviderName();
		}
	}
}
