/*
 * Swing panel that shows and edits one key entry held in a KeyEntryHolder. A KeyEntryEditorPane in
 * the centre displays the entry's certificate chain and key, and a row of buttons below loads or
 * saves them through one shared file chooser. Each button's action is a static nested class that
 * keeps a reference back to the panel. The loading actions change the holder in place, push it
 * back through setValue to refresh the editor, then call setValueChanged(true), which fires
 * PROP_VALUE_CHANGED so listeners learn that edits are pending. The saving actions only write
 * files and leave the changed flag untouched.
 */
package com.garnetor.wasp.tools.security.userstoretool.ui;

import com.garnetor.security.pstore.ext.PKCS8KeyPropertySerializer;
import com.garnetor.wasp.tools.security.userstoretool.CertificateHelper;
import com.garnetor.wasp.tools.security.userstoretool.IVisualizerComponent;
import com.garnetor.wasp.tools.security.userstoretool.KeyEntryHolder;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyStoreException;

/*
 *  visualizer component for KeyEntryHolder
 */

public class KeyEntryVisualizerPanel extends JPanel implements IVisualizerComponent {

  private JLabel titleLabel;
  private KeyEntryEditorPane keyEntryEditorPane;
  /**
   * One chooser is shared by every action, so each dialog opens in the directory any of them last
   * used.
   */
  private JFileChooser fileChooser;

  /**
   * Starts as an empty holder so getValue does not return null before the first setValue; the load
   * actions mutate this same object in place.
   */
  private KeyEntryHolder keyEntry = new KeyEntryHolder();
  /**
   * True while the holder has edits not yet applied; it is changed only through setValueChanged so
   * that listeners are notified.
   */
  private boolean valueChanged = false;

  public KeyEntryVisualizerPanel() {
    initComps();
  }

  private void initComps() {

    setLayout(new BorderLayout());

    titleLabel = new JLabel("Key Entry Details");
    add(titleLabel, BorderLayout.NORTH);

    keyEntryEditorPane = new KeyEntryEditorPane();
    add(keyEntryEditorPane, BorderLayout.CENTER);

    JPanel controlPanel = new JPanel();

    // add import/export buttons

    controlPanel.add(new JButton(new LoadCertificateChain(KeyEntryVisualizerPanel.this)));
    controlPanel.add(new JButton(new LoadKeyAction(KeyEntryVisualizerPanel.this)));

    JButton loadPkcs12btn = new JButton(new LoadPKCS12Action(KeyEntryVisualizerPanel.this));
    // PKCS#12 import needs the JDK 1.4+ KeyStore support
    if (System.getProperty("java.version", "1.3").startsWith("1.3")) {
      loadPkcs12btn.setToolTipText("Available on Java 2, version 1.4+");
      loadPkcs12btn.setEnabled(false);
    } else {
      loadPkcs12btn.setEnabled(true);
    }

    controlPanel.add(loadPkcs12btn);

    controlPanel.add(new JButton(new SaveCertificateChain(KeyEntryVisualizerPanel.this)));
    controlPanel.add(new JButton(new SaveKeyAction(KeyEntryVisualizerPanel.this)));

    add(controlPanel, BorderLayout.SOUTH);

    // initialize file chooser
    fileChooser = new JFileChooser();

  }

  public Object getValue() {
    return keyEntry;
  }

  /**
   * Stores the holder by reference and refreshes both editor fields from it, but leaves the
   * changed flag alone, so each caller decides whether the new value counts as an edit. A value
   * that is not a KeyEntryHolder fails the cast with ClassCastException.
   */
  public void setValue(Object value) {
    this.keyEntry = (KeyEntryHolder) value;
    keyEntryEditorPane.setCertificate(keyEntry.getCertificateChain());
    keyEntryEditorPane.setKey(keyEntry.getKey());
  }

  public boolean isValueChanged() {
    return valueChanged;
  }

  public void setValueChanged(boolean valueChanged) {
    boolean oldValue = this.valueChanged;
    this.valueChanged = valueChanged;
    // With boolean arguments firePropertyChange notifies only when old and new differ, so setting
    // true twice sends one event.
    firePropertyChange("PROP_VALUE_CHANGED", oldValue, valueChanged);
  }

  // control actions

  static class LoadCertificateChain extends AbstractAction {

    private final KeyEntryVisualizerPanel panel;

    public LoadCertificateChain(KeyEntryVisualizerPanel panel) {
      super("Load Certificate");
      this.panel = panel;
    }

    public void actionPerformed(java.awt.event.ActionEvent ev) {
      int ret = panel.fileChooser.showOpenDialog(panel);
      if (ret == JFileChooser.APPROVE_OPTION) {
        File certFile = panel.fileChooser.getSelectedFile();
        // On a read or parse failure the holder is left unchanged and an error dialog shows the
        // exception text.
        try {
          java.security.cert.Certificate[] newCertificateChain =
              CertificateHelper.deserializeCertificateChain(
                  certFile.getAbsolutePath());
          // The holder is changed in place and then passed back through setValue only to refresh
          // the editor.
          panel.keyEntry.setCertificateChain(newCertificateChain);
          panel.setValue(panel.keyEntry);
          panel.setValueChanged(true);

        } catch (CertificateException e) {
          JOptionPane.showMessageDialog(panel,
              "Can't load certificate chain. " + e.toString(), "Load Certificate Chain", JOptionPane.ERROR_MESSAGE);
        } catch (IOException e) {
          JOptionPane.showMessageDialog(panel,
              "Can't load certificate chain. " + e.toString(), "Load Certificate Chain", JOptionPane.ERROR_MESSAGE);
        }

      }
    }
  }

  static class SaveCertificateChain extends AbstractAction {

    private final KeyEntryVisualizerPanel panel;

    public SaveCertificateChain(KeyEntryVisualizerPanel panel) {
      super("Save Certificate");
      this.panel = panel;
    }

    /**
     * Writes whatever chain the holder has now; the changed flag is not touched, because the
     * holder itself is unchanged.
     */
    public void actionPerformed(java.awt.event.ActionEvent ev) {
      int ret = panel.fileChooser.showSaveDialog(panel);
      if (ret == JFileChooser.APPROVE_OPTION) {
        File certFile = panel.fileChooser.getSelectedFile();
        try {
          CertificateHelper.serializeCertificateChain(panel.keyEntry.getCertificateChain(),
              certFile.getAbsolutePath());
        } catch (CertificateEncodingException e) {
          JOptionPane.showMessageDialog(panel,
              "Can't save certificate chain. " + e.toString(),
              "Save Certificate Chain", JOptionPane.ERROR_MESSAGE);
        } catch (IOException e) {
          JOptionPane.showMessageDialog(panel,
              "Can't save certificate chain. " + e.toString(),
              "Save Certificate Chain", JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }

  static class LoadKeyAction extends AbstractAction {

    private final KeyEntryVisualizerPanel panel;

    public LoadKeyAction(KeyEntryVisualizerPanel panel) {
      super("Load Key");
      this.panel = panel;
    }

    /**
     * Sizes the buffer from the file length and fills it with a single read call, for the PKCS#8
     * decoder.
     */
    private byte[] getBytes(File file) throws IOException {
      byte[] tmp = new byte[(int) file.length()];
      FileInputStream in = new FileInputStream(file);
      in.read(tmp);
      in.close();
      return tmp;
    }

    public void actionPerformed(java.awt.event.ActionEvent ev) {
      int ret = panel.fileChooser.showOpenDialog(panel);
      if (ret == JFileChooser.APPROVE_OPTION) {
        File file = panel.fileChooser.getSelectedFile();
        try {
          PKCS8KeyPropertySerializer keyPropertySerializer = new PKCS8KeyPropertySerializer();
          // Decodes the file bytes as a PKCS#8 key; only IOException is turned into an error
          // dialog here.
          java.security.Key key = (java.security.Key) keyPropertySerializer
              .decode(getBytes(file));
          panel.keyEntry.setKey(key);
          panel.setValue(panel.keyEntry);
          panel.setValueChanged(true);

        } catch (IOException e) {
          JOptionPane.showMessageDialog(panel,
              "Can't load key. " + e.toString(), "Load Key", JOptionPane.ERROR_MESSAGE);
        }

      }
    }
  }

  static class LoadPKCS12Action extends AbstractAction {

    private final KeyEntryVisualizerPanel panel;

    public LoadPKCS12Action(KeyEntryVisualizerPanel panel) {
      super("Load PKCS#12");
      this.panel = panel;
    }

    public void actionPerformed(java.awt.event.ActionEvent ev) {
      int ret = panel.fileChooser.showOpenDialog(panel);
      if (ret == JFileChooser.APPROVE_OPTION) {
        // The password is asked for only after a file is chosen; cancelling either dialog leaves
        // the holder unchanged.
        KeyEntryPasswordPanel keyEntryPasswordPanel = new KeyEntryPasswordPanel("Private key is protected with password.");
        ret = JOptionPane.showConfirmDialog(panel, keyEntryPasswordPanel, "PKCS#12 Import",
            JOptionPane.OK_CANCEL_OPTION);
        if (JOptionPane.OK_OPTION == ret) {
          File file = panel.fileChooser.getSelectedFile();
          try {
            char[] password = keyEntryPasswordPanel.getPassword().toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            // The absolute path is URL-decoded before opening, so any percent escapes in it are
            // turned back into characters.
            ks.load(new FileInputStream(URLDecoder.decode(file.getAbsolutePath())), password);
            // Any count other than exactly one, an empty store included, leaves the holder
            // unchanged and shows the error message.
            if (ks.size() == 1) {  // only one entry allowed
              Enumeration enumeration = ks.aliases();
              while (enumeration.hasMoreElements()) {
                String alias = enumeration.nextElement().toString();
                if (ks.isKeyEntry(alias)) {
                  // A certificate-only entry keeps whatever key the holder already had; the chain
                  // and the password are replaced in either case.
                  panel.keyEntry.setKey(ks.getKey(alias, password));
                }
                panel.keyEntry.setCertificateChain(ks.getCertificateChain(alias));
                // The import password is kept on the holder so that a later Apply of this entry
                // can reuse it instead of prompting.
                panel.keyEntry.setPassword(keyEntryPasswordPanel.getPassword());
                panel.setValue(panel.keyEntry);
                panel.setValueChanged(true);
              }
            } else {
              JOptionPane.showMessageDialog(panel,
                  "Too many entries in PKCS#12 file.", "Load PKCS#12 Error", JOptionPane.ERROR_MESSAGE);
            }
          } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(panel,
                "Can't load PKCS#12. " + e.toString(), "Load PKCS#12", JOptionPane.ERROR_MESSAGE);
          }

        }

      }
    }
  }

  static class SaveKeyAction extends AbstractAction {

    private final KeyEntryVisualizerPanel panel;

    public SaveKeyAction(KeyEntryVisualizerPanel panel) {
      super("Save Key");
      this.panel = panel;
    }

    /**
     * Creates the file or overwrites it with exactly the given bytes.
     */
    private void writeBytes(byte[] data, File file) throws IOException {
      FileOutputStream out = new FileOutputStream(file);
      out.write(data);
      out.close();
    }

    public void actionPerformed(java.awt.event.ActionEvent ev) {

      // ask for password when the key has not been loaded yet
      if (panel.keyEntry.getKey() == null) {

        // When an entry is selected only its chain is read, so the key is fetched from the backing
        // keystore with the typed password before it can be written.
        KeyEntryPasswordPanel keyEntryPasswordPanel = new KeyEntryPasswordPanel();
        int ret = JOptionPane.showConfirmDialog(panel, keyEntryPasswordPanel,
            "Password for " + panel.keyEntry.getAlias(), JOptionPane.OK_CANCEL_OPTION);
        if (JOptionPane.OK_OPTION == ret) {
          try {
            java.security.Key key = panel.keyEntry.getKeyStore().getKey(
                panel.keyEntry.getAlias(),
                keyEntryPasswordPanel.getPassword());
            panel.keyEntry.setKey(key);
            // This refreshes the editor but does not set the changed flag, since the stored entry
            // itself is unchanged.
            panel.setValue(panel.keyEntry);

          } catch (BadPasswordException e) {
            JOptionPane.showMessageDialog(panel,
                "Password for " + panel.keyEntry.getAlias() + " is not valid.",
                "Get Key Error", JOptionPane.ERROR_MESSAGE);
          } catch (KeyStoreException e) {
            JOptionPane.showMessageDialog(panel,
                "Can't save key. " + e.toString(),
                "Get Key Error", JOptionPane.ERROR_MESSAGE);
          }
        }

      }


      // Checked again after the prompt: a cancelled prompt or a failed lookup leaves the key null,
      // and the save dialog is skipped.
      if (panel.keyEntry.getKey() != null) {
        int ret = panel.fileChooser.showSaveDialog(panel);
        if (ret == JFileChooser.APPROVE_OPTION) {
          File file = panel.fileChooser.getSelectedFile();
          try {
            PKCS8KeyPropertySerializer keyPropertySerializer = new PKCS8KeyPropertySerializer();
            byte[] encodedKey = keyPropertySerializer.encode(panel.keyEntry.getKey());
            writeBytes(encodedKey, file);
          } catch (IOException e) {
            JOptionPane.showMessageDialog(panel,
                "Can't save key. " + e.toString(), "Save key", JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    }
  }

}
