/*
 * Edits a certificate chain value in a read-only text pane that shows CertificateHelper's
 * description of the chain. Buttons load a chain from a chosen file or save the current one to a
 * file. A successful load replaces the value and then raises the changed flag, which fires
 * PROP_VALUE_CHANGED to registered listeners. Load and save share one file chooser, so the folder
 * last used carries over between them. A failed load or save is reported in an error dialog, and
 * the current value stays as it was.
 */
package com.garnetor.wasp.tools.security.userstoretool.ui;

import com.garnetor.wasp.tools.security.userstoretool.CertificateHelper;
import com.garnetor.wasp.tools.security.userstoretool.IVisualizerComponent;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class CertificateChainVisualizerPanel
    extends JPanel
    implements IVisualizerComponent{

  private JLabel titleLabel;
  private JEditorPane shorDescriptionEditorPane;
  /**
   * Shared by both actions, which reach it through the panel.
   */
  private JFileChooser fileChooser;

  private Certificate []certificateChain;
  /**
   * Changed flag; listeners learn of changes through PROP_VALUE_CHANGED.
   */
  private boolean valueChanged = false;

  public CertificateChainVisualizerPanel(){
    initComps();
  }

  private void initComps(){
    setLayout(new BorderLayout());
    titleLabel = new JLabel("Certificate Chain Property Details");
    add(titleLabel, BorderLayout.NORTH);
    shorDescriptionEditorPane = new JEditorPane();
    shorDescriptionEditorPane.setEditable(false);
    add(new JScrollPane(shorDescriptionEditorPane), BorderLayout.CENTER);
    JPanel controlPanel = new JPanel();
    controlPanel.add(new JButton(new LoadCertificateChain(this)));
    controlPanel.add(new JButton(new SaveCertificateChain(this)));
    add(controlPanel, BorderLayout.SOUTH);

    fileChooser = new JFileChooser();
  }

  public Object getValue(){
    return certificateChain;
  }

  /**
   * Replaces the chain and refreshes the description, but leaves the changed flag for the caller
   * to set.
   */
  public void setValue(Object value){
    certificateChain = (Certificate []) value;
    shorDescriptionEditorPane.setText(
      CertificateHelper.getCertificateChainDescription(certificateChain));
  }

  public boolean isValueChanged(){
    return valueChanged;
  }

  /**
   * Boolean property events fire only when old and new differ. Setting true twice therefore
   * notifies once, and a listener must reset the flag to false to hear about the next change.
   */
  public void setValueChanged(boolean valueChanged){
    boolean oldValue = this.valueChanged;
    this.valueChanged = valueChanged;
    firePropertyChange("PROP_VALUE_CHANGED", oldValue, valueChanged);
  }


  static class LoadCertificateChain extends AbstractAction{

    private final CertificateChainVisualizerPanel panel;
    public LoadCertificateChain(CertificateChainVisualizerPanel panel){

      super("Load Certificate Chain");
      this.panel = panel;
    }

    public void actionPerformed(ActionEvent ev){
      int ret = panel.fileChooser.showOpenDialog(panel);
      if (ret == JFileChooser.APPROVE_OPTION){
        File certFile = panel.fileChooser.getSelectedFile();
        try{
          // On either exception, neither the value nor the flag is touched.
          Certificate [] newCertificateChain = CertificateHelper.deserializeCertificateChain(certFile.getAbsolutePath());
          panel.setValue(newCertificateChain);
          // The value is set before the flag, so listeners reacting to the event already see the
          // new chain.
          panel.setValueChanged(true);
        } catch (CertificateException e){
          JOptionPane.showMessageDialog(this.panel,
                                        "Can't load certificate chain. "+e.toString(),
                                        "Load Certificate Chain",
                                        JOptionPane.ERROR_MESSAGE);
        } catch (IOException e){
          JOptionPane.showMessageDialog(this.panel,
                                        "Can't load certificate chain. "+e.toString(),
                                        "Load Certificate Chain",
                                        JOptionPane.ERROR_MESSAGE);
        }
      }

    }
  }

  static class SaveCertificateChain extends AbstractAction{

    private final CertificateChainVisualizerPanel panel;
    public SaveCertificateChain(CertificateChainVisualizerPanel panel){

      super("Save Certificate Chain");
      this.panel = panel;
    }

    public void actionPerformed(ActionEvent ev){
      int ret = panel.fileChooser.showSaveDialog(panel);
      if (ret == JFileChooser.APPROVE_OPTION){
        File certFile = panel.fileChooser.getSelectedFile();
        try{
          // Writes the panel's current chain to the chosen path; the displayed value is not
          // changed.
          CertificateHelper.serializeCertificateChain(panel.certificateChain, certFile.getAbsolutePath());
        } catch (CertificateEncodingException e){
          JOptionPane.showMessageDialog(this.panel,
                                        "Can't save certificate chain. "+e.toString(),
                                        "Save Certificate Chain",
                                        JOptionPane.ERROR_MESSAGE);
        } catch (IOException e){
          JOptionPane.showMessageDialog(this.panel,
                                        "Can't save certificate chain. "+e.toString(),
                                        "Save Certificate Chain",
                                        JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }


}
