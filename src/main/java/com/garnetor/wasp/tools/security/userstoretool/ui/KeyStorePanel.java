/*
 * Shows one keystore as a split pane, with the entries list on the left and the selected alias's
 * details on the right. setKeyStore hands the same store to both halves. Each list selection first
 * lets the details panel offer to save pending edits, then shows the newly selected entry.
 */
package com.garnetor.wasp.tools.security.userstoretool.ui;

import com.garnetor.wasp.tools.security.userstoretool.IKeyStore;

import java.awt.BorderLayout;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/*
 *  Visualizes one single keystore.
 */

public class KeyStorePanel extends JPanel {


   private KeyStoreEntriesPanel keyStoreEntriesPanel;
   private KeyStoreEntryDetailsPanel keyStoreEntryDetailsPanel;


  public KeyStorePanel() {
    initComps();
  }

  public void setKeyStore(IKeyStore keyStore) {
    keyStoreEntriesPanel.setKeyStore(keyStore);
    keyStoreEntryDetailsPanel.setKeyStore(keyStore);
  }

  public void enablePanelActions(boolean enable) {
    // Enabling and the exposed actions come only from the entries list; the details panel's
    // buttons are unaffected.
    keyStoreEntriesPanel.enablePanelActions(enable);
  }

  public Action[] getActions() {
    return keyStoreEntriesPanel.getActions();
  }

  private void initComps() {

    setLayout(new BorderLayout());

    JSplitPane mainPane = new JSplitPane();

    add(mainPane, BorderLayout.CENTER);

    keyStoreEntriesPanel = new KeyStoreEntriesPanel();
    keyStoreEntriesPanel.addListSelectionListener(new UserSelectionListener());
    mainPane.setLeftComponent(keyStoreEntriesPanel);

    keyStoreEntryDetailsPanel = new KeyStoreEntryDetailsPanel();
    mainPane.setRightComponent(keyStoreEntryDetailsPanel);

    mainPane.setOneTouchExpandable(true);
    // The left side receives 40% of any extra width when the pane is resized.
    mainPane.setResizeWeight(0.4);
  }

  class UserSelectionListener implements ListSelectionListener {

    public void valueChanged(ListSelectionEvent ev) {
      // Order matters: checkValueChanged must run while the old entry is still shown, because
      // saving uses the details panel's current alias entry and card.
      keyStoreEntryDetailsPanel.checkValueChanged();
      keyStoreEntryDetailsPanel.setAliasEntry(keyStoreEntriesPanel.getSelectedAliasEntry());
    }
  }

}
