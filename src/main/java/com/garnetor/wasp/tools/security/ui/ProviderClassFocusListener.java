/*
 * Focus listener that passes each focus-lost event from the provider class text field on to its
 * property panel.
 */
package com.garnetor.wasp.tools.security.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class ProviderClassFocusListener extends FocusAdapter {

    private final JExtendedPropertyPanel panel;

    ProviderClassFocusListener(JExtendedPropertyPanel panel) {
        this.panel = panel;
    }

    public void focusLost(FocusEvent evt) {
        panel.providerClassTextFieldFocusLost(evt);
    }
}
