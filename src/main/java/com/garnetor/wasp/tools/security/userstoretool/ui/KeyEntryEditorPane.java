/*
 * Shows a key entry as two read-only text areas stacked vertically, one describing the key and one
 * describing its certificate chain, each filled with text from CertificateHelper. Callers push
 * data in through setKey and setCertificate, and the pane keeps no other state.
 */
package com.garnetor.wasp.tools.security.userstoretool.ui;

import com.garnetor.wasp.tools.security.userstoretool.CertificateHelper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.security.Key;
import java.security.cert.Certificate;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * <code>KeyEntryEditorPane</code> is responsible to display information 
 * related to <code>KeyEntry</code>.
 */
class KeyEntryEditorPane extends JPanel {
    
    private JEditorPane keyEditorPane;
    private JEditorPane certificateChainEditorPane;
    
    
    /**
     * Creates a new KeyEntryEditorPane object.
     */
    
    public KeyEntryEditorPane() {
        initComps();
    }
    
    private void initComps() {
        this.setLayout(new GridBagLayout());
        
        GridBagConstraints c;
        GridBagConstraints c2;
        
        // c is used for the two header labels, each taking a full row and stretching only
        // horizontally.
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        
        // c2 is used for the two scroll panes, which fill their cells in both directions and take
        // a share of extra height.
        c2  = new GridBagConstraints();
        c2.fill = GridBagConstraints.BOTH;
        c2.weightx = 1.0;
        c2.weighty = 1.0;
        c2.gridwidth = GridBagConstraints.REMAINDER;
        
        add(new JLabel("Key:"),c);
        keyEditorPane = new JEditorPane();
        keyEditorPane.setEditable(false);
        add(new JScrollPane(keyEditorPane),c2);
        add(new JLabel("Certificate Chain:"),c);
        certificateChainEditorPane = new JEditorPane();
        certificateChainEditorPane.setEditable(false);
        // GridBagLayout copies constraints when a component is added, so the key pane keeps
        // weighty 1.0; extra height is split 1:2, giving the chain two thirds.
        c2.weighty = 2.0;
        add(new JScrollPane(certificateChainEditorPane),c2);
    }
    
    /**
     * Sets the Key represented this <code>KeyEntry</code>
     * @param key the Key of this <code>KeyEntry</code>
     */
    public void setKey(Key key) {
        // A null key shows placeholder text instead of leaving the pane blank.
        if (key == null) {
            keyEditorPane.setText("Key is hidden");
        }
        else {
            keyEditorPane.setText(CertificateHelper.getKeyDescription(key));
        }
    }
    
    /**
     * Sets the chain of certificates represented this <code>KeyEntry</code>
     * @param certificateChain the certificate Chain of this <code>KeyEntry</code>
     */
    public void setCertificate(Certificate[] certificateChain) {
        // A null chain clears the pane, so text from an earlier entry does not remain.
        if (certificateChain == null) {
            certificateChainEditorPane.setText("");
        }
        else {
            certificateChainEditorPane.setText(CertificateHelper.getCertificateChainDescription(certificateChain));
        }
    }
    
}
