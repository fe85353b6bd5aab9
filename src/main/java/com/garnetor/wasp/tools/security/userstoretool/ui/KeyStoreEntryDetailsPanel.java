/*
 * Detail view for the selected keystore alias. It picks the visualizer card registered for the
 * alias's entry type, fills it with the entry's data read from the IKeyStore, and offers Apply
 * Changes and Restore buttons. The Apply action also listens for the card's PROP_VALUE_CHANGED
 * events, so it is enabled only while the card reports unsaved edits. setKeyStore must precede
 * setAliasEntry so that reads reach a store. saveValue writes the card's value back as a key entry
 * or a trusted-certificate entry, and loadValue rereads it; both end by clearing the changed flag.
 */
package com.garnetor.wasp.tools.security.userstoretool.ui;

import com.garnetor.debug.Category;
import com.garnetor.wasp.tools.security.userstoretool.IKeyStore;
import com.garnetor.wasp.tools.security.userstoretool.IVisualizerComponent;
import com.garnetor.wasp.tools.security.userstoretool.KeyEntryHolder;
import com.garnetor.wasp.tools.security.userstoretool.MainTool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.garnetor.security.pstore.AliasEntry;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyStoreException;

/*
 * Panel displayed when keystore element is selected.
 */

public class KeyStoreEntryDetailsPanel extends JPanel {

  private Category log = Category.getCategory(KeyStoreEntryDetailsPanel.class.getName());
  private IKeyStore keyStore;
  private AliasEntry aliasEntry;

  private VisualizerComponentsCardPanel visualizerComponentsCardPanel;
  /**
   * Created during field initialisation so that they exist when initComps builds the buttons; the
   * same instances are later enabled, disabled and registered as listeners.
   */
  private SaveValueAction storeValueAction = new SaveValueAction(KeyStoreEntryDetailsPanel.this);
  private LoadValueAction loadValueAction = new LoadValueAction(KeyStoreEntryDetailsPanel.this);

  public KeyStoreEntryDetailsPanel() {
    initComps();
  }

  private void initComps() {
    setLayout(new BorderLayout());

    // add visualizer
    visualizerComponentsCardPanel = new VisualizerComponentsCardPanel(MainTool.getKeyStoreEntryVisualizerRegistry());
    add(visualizerComponentsCardPanel, BorderLayout.CENTER);

    // add control buttons

    JPanel controlPanel = new JPanel();
    JButton storeValueButton = new JButton(storeValueAction);
    controlPanel.add(storeValueButton);
    JButton loadValueButton = new JButton(loadValueAction);
    controlPanel.add(loadValueButton);
    add(controlPanel, BorderLayout.SOUTH);

    Dimension size = new Dimension(300, 200);
    setPreferredSize(size);
    // The same size is used as preferred and minimum, so a containing split pane cannot shrink the
    // details below 300 by 200.
    setMinimumSize(size);
  }

  public void setKeyStore(IKeyStore keyStore) {
    this.keyStore = keyStore;
    // Clearing the store also clears the selection, so no card keeps showing data from the
    // previous store.
    if (keyStore == null) {
      setAliasEntry(null);
    }
  }

  public void setAliasEntry(AliasEntry aliasEntry) {
    this.aliasEntry = aliasEntry;
    // select visualizer component

    String entryName = null;
    if (aliasEntry != null) {
      // entryName stays null when nothing is selected or when MainTool has no name for the type;
      // the card panel is then asked for the null name.
      entryName = MainTool.getNameForEntryType(aliasEntry.getEntryType());
    }
    if (entryName == null) {
      storeValueAction.setEnabled(false);
      loadValueAction.setEnabled(false);
    } else {
      // Apply starts disabled even for a known entry; only a later PROP_VALUE_CHANGED true from
      // the card enables it.
      storeValueAction.setEnabled(false);
      loadValueAction.setEnabled(true);
    }

    if (visualizerComponentsCardPanel.getCurrentVisualizerComponent() != null) {
      // The listener is removed from the old card before switching, so edits on a hidden card
      // cannot enable Apply.
      visualizerComponentsCardPanel.getCurrentVisualizerComponent().removePropertyChangeListener(storeValueAction);
    }

    visualizerComponentsCardPanel.setCurrentVisualizerComponent(entryName);

    if (aliasEntry != null) {
      Object value = null;
      try {
        if (aliasEntry.getEntryType() == AliasEntry.KEY_ENTRY) {
          KeyEntryHolder keyEntryHolder = new KeyEntryHolder();
          keyEntryHolder.setAlias(aliasEntry.getAlias());
          keyEntryHolder.setKeyStore(keyStore);
          // For key entries only the chain is read; the key needs a password and is fetched later
          // by Save Key or Apply.
          keyEntryHolder.setCertificateChain(keyStore.getCertificateChain(aliasEntry.getAlias()));
          value = keyEntryHolder;
        } else if (aliasEntry.getEntryType() == AliasEntry.TRUSTED_CERTIFICATE_ENTRY) {
          value = keyStore.getCertificateChain(aliasEntry.getAlias());
        }
      } catch (KeyStoreException e) {
        log.error("Reading alias entry details error", e);
        ErrorDialog.showError("Reading alias entry details error", e.toString());
      } catch (RuntimeException e) {
        log.error("Reading alias entry details error", e);
        ErrorDialog.showError("Reading alias entry details error", e.toString());
      }
      visualizerComponentsCardPanel.getCurrentVisualizerComponent().setValue(value);
    }

    if (visualizerComponentsCardPanel.getCurrentVisualizerComponent() != null) {
      // The listener is added after the value is loaded and before the flag is reset, so only
      // edits made from now on enable Apply.
      visualizerComponentsCardPanel.getCurrentVisualizerComponent().addPropertyChangeListener(storeValueAction);
    }
    // Resets the new card's flag, which may still be true from edits made when that card was last
    // shown.
    visualizerComponentsCardPanel.getCurrentVisualizerComponent().setValueChanged(false);
  }

  private Object getValue() {
    return visualizerComponentsCardPanel.getCurrentVisualizerComponent().getValue();
  }

  /**
   * Called before the selection changes. Yes stores the edits; No keeps them unsaved, and the next
   * setAliasEntry clears the flag.
   */
  public void checkValueChanged() {
    IVisualizerComponent visualizerComponent = visualizerComponentsCardPanel.getCurrentVisualizerComponent();
    if (visualizerComponent.isValueChanged()) {
      int ret = JOptionPane.showConfirmDialog(KeyStoreEntryDetailsPanel.this, "Save changes ?",
          "Save Value", JOptionPane.YES_NO_OPTION);
      if (JOptionPane.YES_OPTION == ret) {
        saveValue();
      }
    }

  }

  private void saveValue() {
    try {
      if (AliasEntry.KEY_ENTRY == aliasEntry.getEntryType()) {
        KeyEntryHolder keyEntryHolder = (KeyEntryHolder) getValue();
        java.security.Key key = keyEntryHolder.getKey();
        java.security.cert.Certificate[] certificateChain = keyEntryHolder.getCertificateChain();
        String alias = keyEntryHolder.getAlias();
        String password = keyEntryHolder.getPassword();
        // A password is present only when the holder came from a PKCS#12 import; otherwise the
        // user is asked, and cancelling leaves it null so nothing is written.
        if (password == null) {
          KeyEntryPasswordPanel keyEntryPasswordPanel = new KeyEntryPasswordPanel();
          int ret = JOptionPane.showConfirmDialog(KeyStoreEntryDetailsPanel.this,
              keyEntryPasswordPanel,
              "Get Key for" + alias, JOptionPane.OK_CANCEL_OPTION);
          if (JOptionPane.OK_OPTION == ret) {
            password = keyEntryPasswordPanel.getPassword();
          }
        }
        if (password != null) {
          if (key == null) {
            // When only the chain was edited, the stored key is read with the same password, so
            // the entry is rewritten with its existing key and the new chain.
            key = keyStore.getKey(alias, password);
          }

          try {
            keyStore.setKeyEntry(alias, password, key, certificateChain);
            visualizerComponentsCardPanel.getCurrentVisualizerComponent().setValue(keyEntryHolder);
          } catch (BadPasswordException e) {
            JOptionPane.showMessageDialog(KeyStoreEntryDetailsPanel.this,
                "Password for " + alias + " is not valid.", "Key Entry Error", JOptionPane.ERROR_MESSAGE);
          }
        }

      } else if (AliasEntry.TRUSTED_CERTIFICATE_ENTRY == aliasEntry.getEntryType()) {
        java.security.cert.Certificate[] certificate = (java.security.cert.Certificate[]) getValue();
        keyStore.setCertificateEntry(aliasEntry.getAlias(), certificate);
        visualizerComponentsCardPanel.getCurrentVisualizerComponent().setValue(certificate);
      }
    } catch (KeyStoreException e) {
      log.error("Reading alias entry details error", e);
      ErrorDialog.showError("Reading alias entry details error", e.toString());
    } catch (BadPasswordException e) {
      log.error("Reading alias entry details error", e);
      ErrorDialog.showError("Reading alias entry details error", e.toString());
    } catch (RuntimeException e) {
      log.error("Reading alias entry details error", e);
      ErrorDialog.showError("Reading alias entry details error", e.toString());
    }

    // Runs on every path, including a cancelled prompt or a caught error, so Apply is disabled
    // again in each case.
    visualizerComponentsCardPanel.getCurrentVisualizerComponent().setValueChanged(false);
  }

  /**
   * Re-reads the stored chain and discards edits; for key entries the fresh holder gets the alias
   * and keystore again.
   */
  private void loadValue() {

    try {
      if (AliasEntry.KEY_ENTRY == aliasEntry.getEntryType()) {
        KeyEntryHolder keyEntryHolder = new KeyEntryHolder();
        keyEntryHolder.setAlias(aliasEntry.getAlias());
        keyEntryHolder.setKeyStore(keyStore);
        keyEntryHolder.setCertificateChain(keyStore.getCertificateChain(aliasEntry.getAlias()));
        visualizerComponentsCardPanel.getCurrentVisualizerComponent().setValue(keyEntryHolder);
      } else if (AliasEntry.TRUSTED_CERTIFICATE_ENTRY == aliasEntry.getEntryType()) {
        Object certificate = keyStore.getCertificateChain(aliasEntry.getAlias());
        visualizerComponentsCardPanel.getCurrentVisualizerComponent().setValue(certificate);
      }
    } catch (KeyStoreException e) {
      log.error("Reading alias entry details error", e);
      ErrorDialog.showError("Reading alias entry details error", e.toString());
    } catch (RuntimeException e) {
      log.error("Reading alias entry details error", e);
      ErrorDialog.showError("Reading alias entry details error", e.toString());
    }

    // Restoring discards the edits, so the flag is cleared and Apply becomes disabled.
    visualizerComponentsCardPanel.getCurrentVisualizerComponent().setValueChanged(false);
  }

  // control actions


  static class SaveValueAction extends AbstractAction implements PropertyChangeListener {

    private final KeyStoreEntryDetailsPanel panel;

    public SaveValueAction(KeyStoreEntryDetailsPanel panel) {
      super("Apply Changes");
      this.panel = panel;
      setEnabled(false);
    }

    public void actionPerformed(java.awt.event.ActionEvent ev) {
      panel.saveValue();
    }

    public void propertyChange(PropertyChangeEvent ev) {
      if ("PROP_VALUE_CHANGED".equals(ev.getPropertyName())) {
        // The boolean sent by setValueChanged arrives boxed as a Boolean; Apply follows it
        // exactly.
        Boolean b = (Boolean) ev.getNewValue();
        setEnabled(b.booleanValue());
      }
    }

  }


  static class LoadValueAction extends AbstractAction {

    private final KeyStoreEntryDetailsPanel panel;

    public LoadValueAction(KeyStoreEntryDetailsPanel panel) {
      super("Restore");
      this.panel = panel;
      // Stays disabled until setAliasEntry sees an entry type that MainTool can name.
      setEnabled(false);
    }

    public void actionPerformed(java.awt.event.ActionEvent ev) {
      panel.loadValue();
    }
  }

}
