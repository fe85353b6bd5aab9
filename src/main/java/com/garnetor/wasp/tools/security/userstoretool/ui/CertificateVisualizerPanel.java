/*
 * Shows an X509Certificate as a read-only text description in a scrollable editor pane, with
 * buttons to load a certificate from a file and to save the current one to a file. The load and
 * save actions are static nested classes that keep a reference to the panel and read its file
 * chooser and certificate fields directly. setValue stores the certificate and rebuilds the text
 * through CertificateHelper, and getValue hands back the stored certificate. A successful load
 * calls setValue and then setValueChanged(true), which fires PROP_VALUE_CHANGED so listeners learn
 * there is something to save. Load and save failures are shown in error dialogs, not thrown.
 */
package com.garnetor.wasp.tools.security.userstoretool.ui;

import com.garnetor.wasp.tools.security.userstoretool.CertificateHelper;
import com.garnetor.wasp.tools.security.userstoretool.IVisualizerComponent;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * <code>CertificateVisualizerPanel</code> is responsible to display 
 * <code>X509Certificate</code>.
 */
public class CertificateVisualizerPanel extends JPanel
    implements IVisualizerComponent {
    
    private JLabel titleLabel;
    /**
     * Not editable by the user; its whole text is replaced on each setValue call.
     */
    private JEditorPane shorDescriptionEditorPane;
    /**
     * A single chooser is created once and reused by both the load and save actions, so it keeps
     * its state, such as the current directory, between dialogs.
     */
    private JFileChooser fileChooser;
    /**
     * Null until setValue is first called; the constructor does not set it.
     */
    private X509Certificate certificate;
    /**
     * Starts false and is set to true by a successful load; programmatic setValue calls leave it
     * alone.
     */
    boolean valueChanged = false;
    
    /**
     * Creates a new CertificateVisualizerPanel object.
     */
    public CertificateVisualizerPanel() {
        // The buttons, editor pane and chooser must exist before setValue or either action can be
        // used.
        initComps();
    }
    
    private void initComps() {
        this.setLayout(new BorderLayout());
        
        titleLabel = new JLabel("Certificate Property Details");
        add(titleLabel, BorderLayout.NORTH);
        
        shorDescriptionEditorPane = new JEditorPane();
        shorDescriptionEditorPane.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(shorDescriptionEditorPane);
        add(scrollPane, BorderLayout.CENTER);
        
        JPanel controlPanel = new JPanel();
        // Each action gets this panel so it can reach fileChooser and certificate when its button
        // is clicked.
        controlPanel.add(new JButton(new LoadCertificate(this)));
        controlPanel.add(new JButton(new SaveCertificate(this)));
        add(controlPanel, BorderLayout.SOUTH);
        
        fileChooser = new JFileChooser();
        
    }
    
    /**
     * Gets the value of this IVisualizerComponent
     * @return the value of the <code>IVisualizerComponent</code>
     */
    
    public Object getValue() {
        return certificate;
    }
    
    /**
     * Sets the value of this IVisualizerComponent
     * @param value the new value that <code>IVisualizerComponent</code> needs 
     *        to display
     */
    
    public void setValue(Object value) {
        // Throws ClassCastException if the value is not an X509Certificate; the description text
        // is recomputed from the new certificate on every call.
        certificate = (X509Certificate)value;
        shorDescriptionEditorPane.setText(
                CertificateHelper.getCertificateDescription(certificate));
    }
    

    /**
     * Returns whether this <code>IVisualizerComponent</code> has been changed
     *         by user or not. If it returns 
     *         <code>true</code> your need to save changes
     * @return whether this <code>IVisualizerComponent</code> has been changed
     *         by user or not. If it returns  
     *         <code>true</code> your need to save changes
     */
    
    public boolean isValueChanged() {
        return valueChanged;
    }
    
    /**
     * Sets indicator whether this <code>IVisualizerComponent</code> has been 
     * changed by user or not or <code>IVisualizerComponent</code> should 
     * automatically fires property change for this property.
     * @param valueChanged whether this <code>IVisualizerComponent</code> has 
     *        been changed by user or not.
     */
    
    public void setValueChanged(boolean valueChanged) {
        boolean oldValue = this.valueChanged;
        this.valueChanged = valueChanged;
        // Component.firePropertyChange sends nothing when the old and new booleans are equal, so
        // setting true twice notifies listeners only once.
        firePropertyChange("PROP_VALUE_CHANGED",oldValue,valueChanged);
    }
    
    // Inner class
    static class LoadCertificate extends AbstractAction {
        private final CertificateVisualizerPanel panel;
        
        public LoadCertificate(CertificateVisualizerPanel panel) {
            super("Load Certificate");
            this.panel = panel;
        }
        
        public void actionPerformed(ActionEvent ev) {
            int ret = panel.fileChooser.showOpenDialog(panel);
            if (ret == JFileChooser.APPROVE_OPTION) {
                File certFile = panel.fileChooser.getSelectedFile();
                try {
                    // If deserialization throws, setValue is never reached and the panel keeps its
                    // previous certificate and text.
                    X509Certificate newCertificate = 
                        (X509Certificate)CertificateHelper.deserializeCertificate(certFile.getAbsolutePath());
                    // The value is stored before the flag is raised, so a listener reacting to
                    // PROP_VALUE_CHANGED already sees the new certificate through getValue.
                    panel.setValue(newCertificate);
                    panel.setValueChanged(true);
                }
                catch (CertificateException e) {
                    // Both failure types produce the same dialog, with the exception's toString
                    // appended to the message.
                    JOptionPane.showMessageDialog(panel, 
                            "Can't load certificate. " + e.toString(),
                            "Load Certificate", 
                            JOptionPane.ERROR_MESSAGE);
                } catch (IOException e) {
                    JOptionPane.showMessageDialog(panel, 
                            "Can't load certificate. " + e.toString(),
                            "Load Certificate", 
                            JOptionPane.ERROR_MESSAGE);
                }
                
            }
        }
    }
    
    static class SaveCertificate extends AbstractAction {
        private final CertificateVisualizerPanel panel;
        
        public SaveCertificate(CertificateVisualizerPanel panel) {
            super("Save Certificate");
            this.panel = panel;
        }
        
        public void actionPerformed(ActionEvent ev) {
            int ret = panel.fileChooser.showSaveDialog(panel);
            if (ret == JFileChooser.APPROVE_OPTION) {
                File certFile = panel.fileChooser.getSelectedFile();
                try {
                    // Writes whatever certificate the panel currently holds; the changed flag is
                    // not reset after saving.
                    CertificateHelper.serializeCertificate(panel.certificate,certFile.getAbsolutePath());
                }
                catch (CertificateEncodingException e) {
                    JOptionPane.showMessageDialog(panel, 
                            "Can't save certificate. " + e.toString(),
                            "Save Certificate", 
                            JOptionPane.ERROR_MESSAGE);
                } catch (IOException e) {
                    JOptionPane.showMessageDialog(panel, 
                            "Can't save certificate. " + e.toString(),
                            "Save Certificate", 
                            JOptionPane.ERROR_MESSAGE);
                }
                
            }
        }
    }
}
