/*
 * Wraps a fresh remote-connection form in a dialog owned by the given frame and exposes only the
 * URL typed into it; the other fields stay inside the private panel.
 */
package com.garnetor.wasp.tools.security.userstoretool.ui;

import java.awt.Frame;

import javax.swing.JDialog;

public class OpenRemoteUserStoreDialog extends JDialog {

    private OpenRemoteUserStorePanel openRemoteUserStorePanel;

    public OpenRemoteUserStoreDialog(Frame frame, String title) {
        super(frame, title);
        initComps();
    }

    private void initComps() {
        openRemoteUserStorePanel = new OpenRemoteUserStorePanel();
        getContentPane().add(openRemoteUserStorePanel);
    }

    public String getURL() {
        return openRemoteUserStorePanel.getURL();
    }
}
