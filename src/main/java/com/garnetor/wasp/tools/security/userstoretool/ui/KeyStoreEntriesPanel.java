/*
 * Shows the aliases of one key store as a sorted list and offers actions on them: new identity,
 * import, remove, trust, change password, certificate request, copy and paste. setKeyStore
 * attaches the store, registers a listener whose add and remove events rebuild the list model, and
 * enables or disables the actions. The nested actions and the renderer hold a back reference to
 * the panel and read its key store, list and log directly. Actions whose availability depends on
 * the selection listen to the list, while Paste listens to the shared Clipboard singleton.
 * Failures are reported through ErrorDialog or message boxes rather than thrown to the caller.
 */
package com.garnetor.wasp.tools.security.userstoretool.ui;

import com.garnetor.debug.Category;
import com.garnetor.security.util.CertReqGenerator;
import com.garnetor.security.util.IdentityGenerator;
import com.garnetor.security.x509.X500Name;
import com.garnetor.wasp.tools.security.userstoretool.Clipboard;
import com.garnetor.wasp.tools.security.userstoretool.ClipboardData;
import com.garnetor.wasp.tools.security.userstoretool.IKeyStore;
import com.garnetor.wasp.tools.security.userstoretool.IKeyStoreListener;
import com.garnetor.wasp.tools.security.userstoretool.IPropertyVisualizer;
import com.garnetor.wasp.tools.security.userstoretool.IPropertyVisualizerRegistry;
import com.garnetor.wasp.tools.security.userstoretool.KeyEntryHolder;
import com.garnetor.wasp.tools.security.userstoretool.KeyStoreEvent;
import com.garnetor.wasp.tools.security.userstoretool.MainTool;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.garnetor.security.pstore.AliasEntry;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyStoreException;

public class KeyStoreEntriesPanel extends JPanel {

    /**
     * Shared logger that the nested actions use to record failures before showing an error dialog.
     */
    private Category log = Category.getCategory("com.garnetor.wasp.tools.security.userstoretool.ui.KeyStoreEntriesPanel");
    private JList entriesList;
    private KeyEntriesModel keyEntriesModel;
    private IKeyStore keyStore;
    /**
     * The seven toolbar and popup actions, in menu order; Copy and Paste are kept outside this
     * array and handled separately.
     */
    private Action[] actions;
    private JPopupMenu popupMenu;
    /**
     * One adapter instance for the panel's whole life, so removing it from an old store matches
     * the earlier registration.
     */
    private KeyStoreAdapter keyStoreAdapter = new KeyStoreAdapter();
    private RemoveKeyStoreEntryAction removeKeyStoreEntryAction;
    private TrustKeyEntryAction trustKeyEntryAction;
    private CopyPropertyAction copyPropertyAction;
    private PastePropertyAction pastePropertyAction;
    private ChangePasswordKeyEntryAction changePasswordKeyEntryAction;
    private CertRequestEntryAction certRequestEntryAction;

    /**
     * Order matters: initComps creates entriesList before initActions registers listeners on it,
     * and initMenus needs the filled actions array.
     */
    public KeyStoreEntriesPanel()
    {
        super();
        initComps();
        initActions();
        initMenus();
        setPreferredSize(new Dimension(300, 200));
    }

    public void addListSelectionListener(ListSelectionListener listener)
    {
        entriesList.addListSelectionListener(listener);
    }

    public void removeListSelectionListener(ListSelectionListener listener)
    {
        entriesList.removeListSelectionListener(listener);
    }

    /**
     * Detaches the listener from the previous store before switching, so its events no longer
     * refresh this list. The field is assigned before refreshData because the model reads
     * panel.keyStore; the listener is added only after the list is filled. Passing null empties
     * the list and disables every action.
     */
    public void setKeyStore(IKeyStore keyStore)
    {
        if (this.keyStore != null) {
            this.keyStore.removeKeyStoreListener(keyStoreAdapter);
        }
        this.keyStore = keyStore;
        if (keyStore == null) {
            disablePanel();
        } else {
            enablePanel();
        }
        keyEntriesModel.refreshData();
        if (keyStore != null) {
            keyStore.addKeyStoreListener(keyStoreAdapter);
        }
    }

    /**
     * Returns the first selected entry, or null when nothing is selected.
     */
    public AliasEntry getSelectedAliasEntry()
    {
        return ((AliasEntry) entriesList.getSelectedValue());
    }

    /**
     * Selects the entry and scrolls the list so it is visible.
     */
    private void setSelectedAliasEntry(AliasEntry aliasEntry)
    {
        entriesList.setSelectedValue(aliasEntry, true);
    }

    /**
     * Selects an entry by alias in the current model; if no entry with that alias is in the list,
     * the selection is left unchanged. Actions call this right after writing to the store, so it
     * finds the entry only once the model has been refreshed.
     */
    private void setSelectedAlias(String alias)
    {
        AliasEntry aliasEntry = keyEntriesModel.findEntry(alias);
        if (aliasEntry != null) {
            setSelectedAliasEntry(aliasEntry);
        }
    }

    /**
     * Enabling has no effect while no store is attached, so actions stay disabled until
     * setKeyStore receives a store.
     */
    public void enablePanelActions(boolean enable)
    {
        if (enable) {
            if (keyStore != null) {
                enablePanel();
            }
        } else {
            disablePanel();
        }
    }

    /**
     * Copy and Paste are not in the actions array, so they are disabled explicitly.
     */
    private void disablePanel()
    {
        for (int i = 0; i < actions.length; i++) {
            actions[i].setEnabled(false);
        }
        copyPropertyAction.setEnabled(false);
        pastePropertyAction.setEnabled(false);
    }

    /**
     * First enables everything, then lets each selection- or clipboard-dependent action recompute
     * its own state. Their listener methods ignore the event argument and read the current
     * selection or clipboard, so passing null is enough.
     */
    private void enablePanel()
    {
        for (int i = 0; i < actions.length; i++) {
            actions[i].setEnabled(true);
        }
        removeKeyStoreEntryAction.valueChanged(null);
        trustKeyEntryAction.valueChanged(null);
        changePasswordKeyEntryAction.valueChanged(null);
        certRequestEntryAction.valueChanged(null);
        copyPropertyAction.valueChanged(null);
        pastePropertyAction.propertyChange(null);
    }

    /**
     * Builds a titled, scrollable list backed by KeyEntriesModel, with a custom renderer and a
     * mouse listener that opens the popup menu.
     */
    private void initComps()
    {
        setLayout(new BorderLayout());

        JLabel titleLabel = new JLabel("Aliases");
        titleLabel.setBorder(BorderFactory.createEtchedBorder());

        add(titleLabel, "North");
        keyEntriesModel = new KeyEntriesModel(this);
        entriesList = new JList(keyEntriesModel);
        entriesList.setCellRenderer(new KeyStoreEntryRenderer(this));
        entriesList.addMouseListener(new PopupMenuAdapter(this));
        add(new JScrollPane(entriesList), "Center");
    }

    /**
     * Array indexes set the order used by getActions and the popup menu. Actions whose enablement
     * depends on the selection are also registered as list selection listeners.
     */
    private void initActions()
    {
        actions = new Action[7];

        actions[0] = new NewIdentityAction(this);

        changePasswordKeyEntryAction = new ChangePasswordKeyEntryAction(this);
        entriesList.addListSelectionListener(changePasswordKeyEntryAction);
        actions[1] = changePasswordKeyEntryAction;

        trustKeyEntryAction = new TrustKeyEntryAction(this);
        entriesList.addListSelectionListener(trustKeyEntryAction);
        actions[2] = trustKeyEntryAction;

        actions[3] = new AddKeyStoreEntryAction(this);

        removeKeyStoreEntryAction = new RemoveKeyStoreEntryAction(this);
        entriesList.addListSelectionListener(removeKeyStoreEntryAction);
        actions[4] = removeKeyStoreEntryAction;

        actions[5] = new RefreshKeyStoreEntryAction(this);

        certRequestEntryAction = new CertRequestEntryAction(this);
        entriesList.addListSelectionListener(certRequestEntryAction);
        actions[6] = certRequestEntryAction;

        copyPropertyAction = new CopyPropertyAction(this);
        entriesList.addListSelectionListener(copyPropertyAction);

        // Paste is not a selection listener; it tracks the clipboard through its own constructor.
        pastePropertyAction = new PastePropertyAction(this);
    }

    /**
     * Returns the internal array itself, so callers share the same action objects whose enabled
     * state this panel controls.
     */
    public Action[] getActions()
    {
        return (actions);
    }

    /**
     * The popup lists the seven main actions, then a separator, then Copy and Paste.
     */
    private void initMenus()
    {
        popupMenu = new JPopupMenu();
        for (int i = 0; i < actions.length; i++) {
            popupMenu.add(actions[i]);
        }
        popupMenu.addSeparator();
        popupMenu.add(copyPropertyAction);
        popupMenu.add(pastePropertyAction);
    }

    /**
     * Opens the panel's popup menu at the pointer when a mouse release counts as a popup trigger.
     */
    static class PopupMenuAdapter extends MouseAdapter {

        private final KeyStoreEntriesPanel panel;

        PopupMenuAdapter(KeyStoreEntriesPanel panel)
        {
            this.panel = panel;
        }

        public void mouseReleased(MouseEvent ev)
        {
            if (isPopupTrigger(ev)) {
                panel.popupMenu.show(panel.entriesList, ev.getX(), ev.getY());
            }
        }

        /**
         * Only releases are checked, so besides the platform trigger flag a release with the
         * middle or right button modifier also counts; this covers platforms that report the
         * trigger on press rather than release.
         */
        private boolean isPopupTrigger(MouseEvent ev)
        {
            if (ev.isPopupTrigger()) {
                return true;
            } else if ((ev.getModifiers() & (InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK)) != 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Rebuilds the list when entries are added or removed; change events leave the list as it is
     * because the alias set does not change.
     */
    class KeyStoreAdapter implements IKeyStoreListener {

        public void keyStoreEntryAdded(KeyStoreEvent ev)
        {
            keyEntriesModel.refreshData();
        }

        public void keyStoreEntryRemoved(KeyStoreEvent ev)
        {
            keyEntriesModel.refreshData();
        }

        public void keyStoreEntryChanged(KeyStoreEvent ev)
        {
        }
    }

    /**
     * List model holding a sorted snapshot of the store's alias entries; it starts empty so
     * getSize is zero before any store is attached.
     */
    static class KeyEntriesModel extends AbstractListModel {

        private AliasEntryComparator aliasEntryComparator;
        private AliasEntry[] entries;
        private final KeyStoreEntriesPanel panel;

        public KeyEntriesModel(KeyStoreEntriesPanel panel)
        {
            this.panel = panel;
            aliasEntryComparator = new AliasEntryComparator();
            entries = new AliasEntry[0];
        }

        /**
         * Linear search by alias over the current snapshot; returns null when absent. The name
         * must not be null because equals is called on it.
         */
        public AliasEntry findEntry(String name)
        {
            for (int i = 0; i < entries.length; i++) {
                if (name.equals(entries[i].getAlias())) {
                    return (entries[i]);
                }
            }
            return (null);
        }

        /**
         * Reads a fresh array from the store and sorts it with AliasEntryComparator; with no store
         * the snapshot becomes an empty array.
         */
        private void readEntries()
        {
            if (panel.keyStore == null) {
                entries = new AliasEntry[0];
            } else {
                entries = panel.keyStore.getAliasEntries();
                Arrays.sort(entries, aliasEntryComparator);
            }
        }

        /**
         * Notifies the list that the old rows are gone, replaces the snapshot, then notifies that
         * the new rows were added. Events are skipped for empty arrays, so an empty store produces
         * no notifications.
         */
        public void refreshData()
        {
            if (entries.length > 0) {
                fireIntervalRemoved(this, 0, entries.length);
            }
            readEntries();
            if (entries.length > 0) {
                fireIntervalAdded(this, 0, entries.length);
            }
        }

        public int getSize()
        {
            return (entries.length);
        }

        public Object getElementAt(int index)
        {
            return (entries[index]);
        }
    }

    /**
     * Shows each entry as its alias, with an icon chosen by entry type.
     */
    static class KeyStoreEntryRenderer extends DefaultListCellRenderer {

        private final KeyStoreEntriesPanel panel;

        public KeyStoreEntryRenderer(KeyStoreEntriesPanel panel)
        {
            this.panel = panel;
        }

        /**
         * Maps the entry type to a property name and asks the shared visualizer registry for a
         * matching visualizer; returns null when none is registered for that name.
         */
        private Icon getIcon(AliasEntry aliasEntry)
        {
            String propertyName = MainTool.getNameForEntryType(aliasEntry.getEntryType());
            IPropertyVisualizerRegistry registry = MainTool.getKeyStoreEntryVisualizerRegistry();
            IPropertyVisualizer propertyVisualizer = registry.getPropertyVisualizer(propertyName);
            if (propertyVisualizer != null) {
                return (propertyVisualizer.getPropertyIcon());
            }
            return (null);
        }

        /**
         * The superclass sets no icon for a non-Icon value, so an entry without a registered
         * visualizer is drawn as text only.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            AliasEntry aliasEntry = (AliasEntry) value;
            label.setText(aliasEntry.getAlias());
            Icon icon = getIcon(aliasEntry);
            if (icon != null) {
                label.setIcon(icon);
            }
            return (label);
        }
    }

    /**
     * Creates a new key entry from a generated key pair and certificate chain under a user-chosen
     * alias and password.
     */
    static class NewIdentityAction extends AbstractAction {

        private final KeyStoreEntriesPanel panel;

        public NewIdentityAction(KeyStoreEntriesPanel panel)
        {
            super("New Identity", new ImageIcon(panel.getClass().getClassLoader().getResource("com/garnetor/wasp/tools/security/userstoretool/ui/new_key_store_entry_obj.gif")));
            this.panel = panel;
        }

        /**
         * Uses the alias-only generator when no distinguished name was given, otherwise passes the
         * name as well. Generation errors and runtime errors from the store are logged and shown
         * here; KeyStoreException and BadPasswordException from setKeyEntry propagate to
         * actionPerformed.
         */
        public void addIdentity(String alias, X500Name x500DN, String password) throws KeyStoreException, BadPasswordException
        {
            IdentityGenerator identityGenerator = null;
            try {
                if (x500DN == null) {
                    identityGenerator = new IdentityGenerator(alias);
                } else {
                    identityGenerator = new IdentityGenerator(alias, x500DN);
                }
                identityGenerator.generate();
                try {
                    panel.keyStore.setKeyEntry(alias, password, identityGenerator.getPrivateKey(), identityGenerator.getCertificateChain());
                } catch (RuntimeException e) {
                    panel.log.error("Adding new identity error", e);
                    ErrorDialog.showError("Adding new identity error", e.toString());
                }
            } catch (SignatureException e) {
                panel.log.error("Adding new identity error", e);
                ErrorDialog.showError("Adding new identity error", e.toString());
            } catch (NoSuchAlgorithmException e) {
                panel.log.error("Adding new identity error", e);
                ErrorDialog.showError("Adding new identity error", e.toString());
            } catch (CertificateException e) {
                panel.log.error("Adding new identity error", e);
                ErrorDialog.showError("Adding new identity error", e.toString());
            }
        }

        /**
         * Any parse failure yields null, which actionPerformed treats as an invalid name.
         */
        private X500Name checkDistinguishedName(String distinguishedName)
        {
            try {
                return (new X500Name(distinguishedName));
            } catch (Exception e) {
                return (null);
            }
        }

        /**
         * The same AddIdentityPanel is shown again after each validation error, so the user's
         * typed values are kept. Checks run in order: distinguished name, matching passwords,
         * non-empty alias, no spaces in the alias. Cancel, a successful add or a store error all
         * reach doAddIdentity = false and end the loop.
         */
        public void actionPerformed(ActionEvent ev)
        {
            boolean doAddIdentity = true;
            int ret;
            AddIdentityPanel addIdentityPanel = new AddIdentityPanel();
            // invalid input shows the dialog again
            while (doAddIdentity) {
                ret = JOptionPane.showConfirmDialog(panel, addIdentityPanel, "Add Key Store Entry", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null);
                if (ret == JOptionPane.OK_OPTION) {
                    String alias = addIdentityPanel.getAlias();
                    String distinguishedName = addIdentityPanel.getDistinguishedName();
                    X500Name x500Name = null;
                    // An empty distinguished name is not parsed; x500Name stays null and
                    // addIdentity uses the alias-only generator.
                    if (distinguishedName != null && !"".equals(distinguishedName)) {
                        x500Name = checkDistinguishedName(distinguishedName);
                        if (x500Name == null) {
                            JOptionPane.showMessageDialog(panel, "Invalid Distinguished Name :" + distinguishedName, "Add Alias", JOptionPane.ERROR_MESSAGE);
                            continue;
                        }
                    }
                    String password = addIdentityPanel.getPassword();
                    String confirmPassword = addIdentityPanel.getConfirmPassword();
                    if (!(password.equals(confirmPassword))) {
                        JOptionPane.showMessageDialog(panel, "Passwords you typed do not match.", "Add Alias", JOptionPane.ERROR_MESSAGE);
                        continue;
                    } else if (alias == null | "".equals(alias)) {
                        JOptionPane.showMessageDialog(panel, "Alias can not be empty.", "Add Alias", JOptionPane.ERROR_MESSAGE);
                        continue;
                    } else if (alias.indexOf(' ') != -1) {
                        JOptionPane.showMessageDialog(panel, "Alias can not contain spaces.", "Add Alias", JOptionPane.ERROR_MESSAGE);
                        continue;
                    } else {
                        try {
                            addIdentity(alias, x500Name, password);
                            // Selects the new alias so the user sees the created entry.
                            panel.setSelectedAlias(alias);
                        } catch (KeyStoreException e) {
                            JOptionPane.showMessageDialog(panel, "Can't add alias: " + alias + "  " + e.toString(), "Add alias", JOptionPane.ERROR_MESSAGE);
                        } catch (BadPasswordException e) {
                            JOptionPane.showMessageDialog(panel, "Can't add alias: " + alias + "  " + e.toString(), "Add alias", JOptionPane.ERROR_MESSAGE);
                        }

                    }
                }
                doAddIdentity = false;
            }
        }
    }

    /**
     * Copies the certificate chain of a selected key entry into a trusted certificate entry.
     */
    static class TrustKeyEntryAction extends AbstractAction implements ListSelectionListener {

        private final KeyStoreEntriesPanel panel;

        public TrustKeyEntryAction(KeyStoreEntriesPanel panel)
        {
            super("Trust", new ImageIcon(panel.getClass().getClassLoader().getResource("com/garnetor/wasp/tools/security/userstoretool/ui/trust_key_store_entry_obj.gif")));
            this.panel = panel;
        }

        /**
         * The new alias is the subject name of the first certificate in the chain, so the trusted
         * entry is stored beside the key entry rather than replacing it, then selected.
         */
        public void actionPerformed(ActionEvent ev)
        {
            AliasEntry aliasEntry = (AliasEntry) panel.entriesList.getSelectedValue();
            String alias = aliasEntry.getAlias();
            try {
                Certificate[] certs = panel.keyStore.getCertificateChain(alias);
                X509Certificate c = (X509Certificate) certs[0];
                String newAlias = c.getSubjectDN().getName();
                panel.keyStore.setCertificateEntry(newAlias, certs);
                panel.setSelectedAlias(newAlias);
            } catch (KeyStoreException e) {
                panel.log.error("Trust identity error", e);
                ErrorDialog.showError("Trust identity error", e.getMessage());
            } catch (BadPasswordException e) {
                panel.log.error("Trust identity error", e);
                ErrorDialog.showError("Trust identity error", e.getMessage());
            } catch (RuntimeException e) {
                panel.log.error("Trust identity error", e);
                ErrorDialog.showError("Trust identity error", e.toString());
            }
        }

        /**
         * Enabled only when the selected entry is a key entry; no selection or a trusted
         * certificate disables it.
         */
        public void valueChanged(ListSelectionEvent ev)
        {
            AliasEntry aliasEntry = (AliasEntry) panel.entriesList.getSelectedValue();
            if (aliasEntry != null) {
                setEnabled(aliasEntry.getEntryType() == AliasEntry.KEY_ENTRY);
            } else {
                setEnabled(false);
            }
        }
    }

    /**
     * Re-stores a key entry under the same alias with a new password.
     */
    static class ChangePasswordKeyEntryAction extends AbstractAction implements ListSelectionListener {

        private final KeyStoreEntriesPanel panel;

        public ChangePasswordKeyEntryAction(KeyStoreEntriesPanel panel)
        {
            super("Change Password", new ImageIcon(panel.getClass().getClassLoader().getResource("com/garnetor/wasp/tools/security/userstoretool/ui/change_password.gif")));
            this.panel = panel;
        }

        /**
         * Reads the key with the old password, then writes the same key and chain back with the
         * new password. A BadPasswordException, either directly or as the target of an
         * InvocationTargetException, is reported as an invalid old password instead of being
         * logged; other failures are logged and shown.
         */
        public void actionPerformed(ActionEvent ev)
        {
            AliasEntry aliasEntry = (AliasEntry) panel.entriesList.getSelectedValue();
            String alias = aliasEntry.getAlias();
            ChangePasswordPanel changePasswordPanel = new ChangePasswordPanel();
            int ret;
            ret = JOptionPane.showConfirmDialog(panel, changePasswordPanel, "Change Password", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (ret == JOptionPane.OK_OPTION) {
                try {
                    Key key = panel.keyStore.getKey(alias, changePasswordPanel.getOldPassword());
                    Certificate[] certs = panel.keyStore.getCertificateChain(alias);
                    panel.keyStore.setKeyEntry(alias, changePasswordPanel.getNewPassword(), key, certs);
                } catch (KeyStoreException e) {
                    panel.log.error("Change password error", e);
                    ErrorDialog.showError("Change password error", e.getMessage());
                } catch (BadPasswordException e) {
                    ErrorDialog.showError("Change Password Error", "Old password is not valid");
                } catch (RuntimeException e) {
                    panel.log.error("Change password error", e);
                    ErrorDialog.showError("Change password error", e.toString());
                } catch (Exception ex) {
                    if (ex instanceof InvocationTargetException) {
                        InvocationTargetException e = (InvocationTargetException) ex;
                        if (e.getTargetException() instanceof BadPasswordException) {
                            ErrorDialog.showError("Change Password Error", "Old password is not valid");
                        } else {
                            panel.log.error("Change password error", ex);
                            ErrorDialog.showError("Change password error", ex.toString());
                        }

                    } else {
                        panel.log.error("Change password error", ex);
                        ErrorDialog.showError("Change password error", ex.toString());
                    }
                }
            }
        }

        /**
         * Same rule as Trust: enabled only for a selected key entry.
         */
        public void valueChanged(ListSelectionEvent ev)
        {
            AliasEntry aliasEntry = (AliasEntry) panel.entriesList.getSelectedValue();
            if (aliasEntry != null) {
                setEnabled(aliasEntry.getEntryType() == AliasEntry.KEY_ENTRY);
            } else {
                setEnabled(false);
            }
        }
    }

    /**
     * Imports a key entry or a trusted certificate entry described in an AddKeyStoreEntryPanel
     * dialog.
     */
    static class AddKeyStoreEntryAction extends AbstractAction {

        private final KeyStoreEntriesPanel panel;

        public AddKeyStoreEntryAction(KeyStoreEntriesPanel panel)
        {
            super("Import Alias", new ImageIcon(panel.getClass().getClassLoader().getResource("com/garnetor/wasp/tools/security/userstoretool/ui/add_key_store_entry_obj.gif")));
            this.panel = panel;

        }

        /**
         * For a key entry, alias, key and certificate chain must all be present, otherwise an
         * error is shown and nothing is stored. Only when the holder carries no password is the
         * user asked for one. The trusted-certificate branch expects the panel's property value to
         * be a Certificate array; any other entry type stores nothing.
         */
        public void actionPerformed(ActionEvent ev)
        {
            AddKeyStoreEntryPanel addKeyStoreEntryPanel = new AddKeyStoreEntryPanel();
            int ret = JOptionPane.showConfirmDialog(panel, addKeyStoreEntryPanel, "Add Key Store Entry", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null);
            if (ret == JOptionPane.OK_OPTION) {
                String alias = addKeyStoreEntryPanel.getAlias();
                if (addKeyStoreEntryPanel.getEntryType() == AliasEntry.KEY_ENTRY) {
                    if (alias == null || "".equals(alias)) {
                        JOptionPane.showMessageDialog(panel, "Alias must be specified.", "Key Entry Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    KeyEntryHolder keyEntryHolder = (KeyEntryHolder) addKeyStoreEntryPanel.getPropertyValue();
                    Key key = keyEntryHolder.getKey();
                    if (key == null) {
                        JOptionPane.showMessageDialog(panel, "Key must be specified.", "Key Entry Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    Certificate[] certificateChain = keyEntryHolder.getCertificateChain();
                    if (certificateChain == null) {
                        JOptionPane.showMessageDialog(panel, "Certificate chain must be specified.", "Key Entry Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    String password = keyEntryHolder.getPassword();
                    if (password == null) {
                        KeyEntryPasswordPanel keyEntryPasswordPanel = new KeyEntryPasswordPanel();
                        int ret2 = JOptionPane.showConfirmDialog(panel, keyEntryPasswordPanel, "Password for " + alias, JOptionPane.OK_CANCEL_OPTION);
                        // Any answer other than OK abandons the import.
                        if (JOptionPane.OK_OPTION != ret2) {
                            return;
                        }
                        password = keyEntryPasswordPanel.getPassword();
                    }
                    try {
                        panel.keyStore.setKeyEntry(alias, password, key, certificateChain);
                        panel.setSelectedAlias(alias);
                    } catch (KeyStoreException e) {
                        panel.log.error("Import alias error", e);
                        ErrorDialog.showError("Import alias error", e.toString());
                    } catch (BadPasswordException e) {
                        panel.log.error("Import alias error", e);
                        ErrorDialog.showError("Import alias error", e.toString());
                    } catch (RuntimeException e) {
                        panel.log.error("Import alias error", e);
                        ErrorDialog.showError("Import alias error", e.toString());
                    }
                } else if (addKeyStoreEntryPanel.getEntryType() == AliasEntry.TRUSTED_CERTIFICATE_ENTRY) {
                    try {
                        panel.keyStore.setCertificateEntry(alias, (Certificate[]) addKeyStoreEntryPanel.getPropertyValue());
                        panel.setSelectedAlias(alias);
                    } catch (KeyStoreException e) {
                        panel.log.error("Import alias error", e);
                        ErrorDialog.showError("Import alias error", e.toString());
                    } catch (BadPasswordException e) {
                        panel.log.error("Import alias error", e);
                        ErrorDialog.showError("Import alias error", e.toString());
                    } catch (RuntimeException e) {
                        panel.log.error("Import alias error", e);
                        ErrorDialog.showError("Import alias error", e.toString());
                    }
                }
            }
        }
    }

    /**
     * Deletes every selected entry, then selects the row that follows the removed block.
     */
    static class RemoveKeyStoreEntryAction extends AbstractAction implements ListSelectionListener {

        private final KeyStoreEntriesPanel panel;

        public RemoveKeyStoreEntryAction(KeyStoreEntriesPanel panel)
        {
            super("Remove Alias", new ImageIcon(panel.getClass().getClassLoader().getResource("com/garnetor/wasp/tools/security/userstoretool/ui/remove_key_store_entry_obj.gif")));
            this.panel = panel;
        }

        /**
         * The selection and its highest index are captured before clearing, because clearing fires
         * selection events. A failed delete is reported and the loop goes on with the remaining
         * aliases.
         */
        public void actionPerformed(ActionEvent ev)
        {
            Object selectedAliases[] = panel.entriesList.getSelectedValues();
            int maxIndex = panel.entriesList.getMaxSelectionIndex();
            panel.entriesList.clearSelection();
            AliasEntry aliasEntry;
            String alias;
            for (int i = 0; i < selectedAliases.length; i++) {
                aliasEntry = (AliasEntry) selectedAliases[i];
                alias = aliasEntry.getAlias();
                try {
                    panel.keyStore.deleteEntry(alias);
                } catch (KeyStoreException e) {
                    panel.log.error("Remove alias error", e);
                    ErrorDialog.showError("Remove alias error", e.toString());
                } catch (RuntimeException e) {
                    panel.log.error("Remove alias error", e);
                    ErrorDialog.showError("Remove alias error", e.toString());
                }
            }
            // The size is read after the deletions. Example: five rows, rows 1 and 3 removed,
            // maxIndex 3; newSelectedIndex is 3 - 2 + 1 = 2 and the size is 3, so row 2, formerly
            // row 4, is selected. Removing only the last row of five gives 4, which equals the
            // size 4, so it falls back to row 3.
            int size = panel.entriesList.getModel().getSize();
            if (size > 0) {
                int newSelectedIndex = maxIndex - selectedAliases.length + 1;
                if (newSelectedIndex >= size) {
                    newSelectedIndex--;
                }
                panel.entriesList.setSelectedIndex(newSelectedIndex);
            }
        }

        /**
         * Enabled whenever at least one entry is selected.
         */
        public void valueChanged(ListSelectionEvent ev)
        {
            setEnabled(panel.entriesList.getSelectedValues().length > 0);
        }
    }

    /**
     * Generates a certificate signing request for a selected key entry and saves it to a file the
     * user picks.
     */
    static class CertRequestEntryAction extends AbstractAction implements ListSelectionListener {

        private final KeyStoreEntriesPanel panel;

        public CertRequestEntryAction(KeyStoreEntriesPanel panel)
        {
            super("Certificate Request", new ImageIcon(panel.getClass().getClassLoader().getResource("com/garnetor/wasp/tools/security/userstoretool/ui/certificate_request_obj.gif")));
            this.panel = panel;
        }

        /**
         * With several entries selected, a warning is shown but each selected entry is still
         * processed in turn. Trusted certificate entries are rejected one by one, since they hold
         * no private key.
         */
        public void actionPerformed(ActionEvent ev)
        {
            Object selectedAliases[] = panel.entriesList.getSelectedValues();
            int maxIndex = panel.entriesList.getMaxSelectionIndex();
            AliasEntry aliasEntry;
            String alias;
            if (selectedAliases.length > 1) {
                JOptionPane.showMessageDialog(panel, "Multiple selection not supported.", "Certificate request error", JOptionPane.ERROR_MESSAGE);
            }
            panel.entriesList.clearSelection();
            for (int i = 0; i < selectedAliases.length; i++) {
                aliasEntry = (AliasEntry) selectedAliases[i];
                if (AliasEntry.TRUSTED_CERTIFICATE_ENTRY == aliasEntry.getEntryType()) {
                    JOptionPane.showMessageDialog(panel, "Unsupported entry type.", "Certificate request error", JOptionPane.ERROR_MESSAGE);
                } else {
                    alias = aliasEntry.getAlias();
                    String password = null;
                    KeyEntryPasswordPanel keyEntryPasswordPanel = new KeyEntryPasswordPanel();
                    int ret2 = JOptionPane.showConfirmDialog(panel, keyEntryPasswordPanel, "Password for " + alias, JOptionPane.OK_CANCEL_OPTION);
                    // Cancelling skips this entry without error.
                    if (JOptionPane.OK_OPTION == ret2) {
                        password = keyEntryPasswordPanel.getPassword();
                        try {
                            // The request subject is rebuilt from the subject name of the first
                            // certificate, and the key pair combines that certificate's public key
                            // with the stored private key. The request is written to memory first,
                            // so nothing is written to disk if generation fails. Any failure is
                            // shown but not logged.
                            PrivateKey privateKey = (PrivateKey) panel.keyStore.getKey(alias, password);
                            Certificate[] certificateChain = panel.keyStore.getCertificateChain(alias);
                            X509Certificate X509certificate = (X509Certificate) certificateChain[0];
                            Principal subjectDN = X509certificate.getSubjectDN();
                            String nameString = subjectDN.getName();
                            X500Name X500name = new X500Name(nameString);
                            CertReqGenerator certReqGenerator = new CertReqGenerator(X500name);
                            certReqGenerator.setKeyPair(new KeyPair(X509certificate.getPublicKey(), privateKey));
                            certReqGenerator.generate();
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            certReqGenerator.writeRequest(new PrintStream(baos));
                            JFileChooser fileChooser = new JFileChooser();
                            // Cancelling the save dialog discards the generated request.
                            if (JFileChooser.APPROVE_OPTION == fileChooser.showSaveDialog(panel)) {
                                File file = fileChooser.getSelectedFile();
                                FileOutputStream fos = new FileOutputStream(file);
                                fos.write(baos.toByteArray());
                                fos.close();
                            }
                        } catch (Exception e) {
                            ErrorDialog.showError("Certificate request error", e.toString());
                        }
                    }
                }
            }
            // No entries are removed here, so the selection is restored: a single entry at row 2
            // gives 2 - 1 + 1 = 2, the same row.
            int size = panel.entriesList.getModel().getSize();
            if (size > 0) {
                int newSelectedIndex = maxIndex - selectedAliases.length + 1;
                if (newSelectedIndex >= size) {
                    newSelectedIndex--;
                }
                panel.entriesList.setSelectedIndex(newSelectedIndex);
            }
        }

        /**
         * Enabled whenever at least one entry is selected.
         */
        public void valueChanged(ListSelectionEvent ev)
        {
            setEnabled(panel.entriesList.getSelectedValues().length > 0);
        }
    }

    /**
     * Puts selected entries on the application clipboard as Properties items tagged
     * KEY_STORE_ENTRY; it starts disabled until a selection exists.
     */
    static class CopyPropertyAction extends AbstractAction implements ListSelectionListener {

        private final KeyStoreEntriesPanel panel;

        public CopyPropertyAction(KeyStoreEntriesPanel panel)
        {
            super("Copy", new ImageIcon(panel.getClass().getClassLoader().getResource("com/garnetor/wasp/tools/security/userstoretool/ui/copy.gif")));
            this.panel = panel;
            setEnabled(false);
        }

        /**
         * Items accumulate in one list, and the clipboard is reset after each accepted entry with
         * all items so far, so it ends up holding every accepted entry. A key entry whose dialog
         * is cancelled adds nothing. A failure on one entry is reported and the loop continues.
         */
        public void actionPerformed(ActionEvent ev)
        {
            Object selectedAliasses[] = panel.entriesList.getSelectedValues();
            ClipboardData clipboardData;
            Properties props;
            ArrayList items = new ArrayList();
            AliasEntry aliasEntry;
            for (int i = 0; i < selectedAliasses.length; i++) {
                aliasEntry = (AliasEntry) selectedAliasses[i];
                try {
                    if (aliasEntry.getEntryType() == AliasEntry.KEY_ENTRY) {
                        KeyEntryCopyPanel keyEntryCopyPanel = new KeyEntryCopyPanel();
                        int ret = JOptionPane.showConfirmDialog(panel, keyEntryCopyPanel, "Copy Key Entry " + aliasEntry.getAlias(), JOptionPane.OK_CANCEL_OPTION);
                        if (JOptionPane.OK_OPTION == ret) {
                            // With the key, the item keeps the original alias, the chain, the key
                            // read with the given password, and that password, so Paste can
                            // recreate the key entry.
                            if (keyEntryCopyPanel.isWithKey()) {
                                props = new Properties();
                                props.put("alias", aliasEntry.getAlias());
                                props.put("entryType", "KEY_ENTRY");
                                props.put("certificateChain", panel.keyStore.getCertificateChain(aliasEntry.getAlias()));
                                props.put("key", panel.keyStore.getKey(aliasEntry.getAlias(), keyEntryCopyPanel.getPassword()));
                                props.put("password", keyEntryCopyPanel.getPassword());
                                items.add(props);
                            } else {
                                Certificate[] certificateChain = panel.keyStore.getCertificateChain(aliasEntry.getAlias());
                                props = new Properties();
                                X509Certificate c = (X509Certificate) certificateChain[0];
                                String newAlias = c.getSubjectDN().getName();
                                props.put("alias", newAlias);
                                props.put("entryType", "TRUSTED_CERTIFICATE_ENTRY");
                                props.put("certificateChain", certificateChain);
                                items.add(props);
                            }
                            clipboardData = new ClipboardData("KEY_STORE_ENTRY", items);
                            Clipboard.getInstance().setData(clipboardData);
                        }
                    } else {
                        // Trusted certificate entries are copied as they are, under their own
                        // alias.
                        Object certificateChain = panel.keyStore.getCertificateChain(aliasEntry.getAlias());
                        props = new Properties();
                        props.put("alias", aliasEntry.getAlias());
                        props.put("entryType", "TRUSTED_CERTIFICATE_ENTRY");
                        props.put("certificateChain", certificateChain);
                        items.add(props);
                        clipboardData = new ClipboardData("KEY_STORE_ENTRY", items);
                        Clipboard.getInstance().setData(clipboardData);
                    }
                } catch (RuntimeException e) {
                    panel.log.error("Copy property error", e);
                    ErrorDialog.showError("Copy property error", e.toString());
                } catch (Exception e) {
                    panel.log.error("Copy property error", e);
                    ErrorDialog.showError("Copy property error", e.toString());
                }
            }
        }

        /**
         * Enabled whenever at least one entry is selected.
         */
        public void valueChanged(ListSelectionEvent ev)
        {
            setEnabled(panel.entriesList.getSelectedValues().length > 0);
        }
    }

    /**
     * Stores clipboard content as new entries and enables itself only when the clipboard holds
     * something it can paste.
     */
    static class PastePropertyAction extends AbstractAction implements PropertyChangeListener {

        private final KeyStoreEntriesPanel panel;

        /**
         * Registering with the Clipboard singleton keeps the enabled state in line with every
         * clipboard change.
         */
        public PastePropertyAction(KeyStoreEntriesPanel panel)
        {
            super("Paste", new ImageIcon(panel.getClass().getClassLoader().getResource("com/garnetor/wasp/tools/security/userstoretool/ui/paste.gif")));
            this.panel = panel;
            setEnabled(false);
            Clipboard.getInstance().addPropertyChangeListener(this);
        }

        /**
         * KEY_STORE_ENTRY items are stored as trusted certificate or key entries according to
         * their entryType; items with another type are skipped. A user-store property is accepted
         * only when it is the single item, and its certificate or chain is stored under the
         * subject name of the first certificate. An exception stops the remaining items and is
         * logged and shown.
         */
        public void actionPerformed(ActionEvent ev)
        {
            try {
                ClipboardData clipboardData = Clipboard.getInstance().getData();
                Properties props;
                if ("KEY_STORE_ENTRY".equals(clipboardData.getName())) {
                    Iterator items = clipboardData.getItems().iterator();
                    while (items.hasNext()) {
                        props = (Properties) items.next();
                        String alias = (String) props.get("alias");
                        String entryType = (String) props.get("entryType");
                        if ("TRUSTED_CERTIFICATE_ENTRY".equals(entryType)) {
                            Certificate[] certificateChain = (Certificate[]) props.get("certificateChain");
                            panel.keyStore.setCertificateEntry(alias, certificateChain);
                            panel.setSelectedAlias(alias);
                        } else if ("KEY_ENTRY".equals(entryType)) {
                            Certificate[] certificateChain = (Certificate[]) props.get("certificateChain");
                            Key key = (Key) props.get("key");
                            String password = (String) props.get("password");
                            panel.keyStore.setKeyEntry(alias, password, key, certificateChain);
                            panel.setSelectedAlias(alias);
                        }
                    }
                } else if ("USER_STORE_USER_PROPERTY".equals(clipboardData.getName()) && clipboardData.getItems().size() == 1) {
                    props = (Properties) clipboardData.getItems().get(0);
                    String propertyName = (String) props.get("propertyName");
                    if ("X509Certificate".equals(propertyName)) {
                        // A single certificate is wrapped in a one-element chain because
                        // setCertificateEntry takes an array.
                        Certificate[] certificateChain = new Certificate[1];
                        certificateChain[0] = (Certificate) props.get("propertyValue");
                        X509Certificate c = (X509Certificate) certificateChain[0];
                        String alias = c.getSubjectDN().getName();
                        panel.keyStore.setCertificateEntry(alias, certificateChain);
                        panel.setSelectedAlias(alias);
                    } else if ("X509CertificateChain".equals(propertyName)) {
                        Certificate[] certificateChain = (Certificate[]) props.get("propertyValue");
                        X509Certificate c = (X509Certificate) certificateChain[0];
                        String alias = c.getSubjectDN().getName();
                        panel.keyStore.setCertificateEntry(alias, certificateChain);
                        panel.setSelectedAlias(alias);
                    }
                }
            } catch (RuntimeException e) {
                panel.log.error("Paste property error", e);
                ErrorDialog.showError("Paste property error", e.toString());
            } catch (Exception e) {
                panel.log.error("Paste property error", e);
                ErrorDialog.showError("Paste property error", e.toString());
            }
        }

        /**
         * Applies the same acceptance rules as actionPerformed: any KEY_STORE_ENTRY data, or
         * exactly one user-store property named X509Certificate or X509CertificateChain. An empty
         * clipboard is not acceptable.
         */
        private boolean isContentAcceptable()
        {
            ClipboardData clipboardData = Clipboard.getInstance().getData();
            if (clipboardData == null) {
                return (false);
            }
            if ("KEY_STORE_ENTRY".equals(clipboardData.getName())) {
                return (true);
            } else if ("USER_STORE_USER_PROPERTY".equals(clipboardData.getName()) && clipboardData.getItems().size() == 1) {
                Properties props = (Properties) clipboardData.getItems().get(0);
                String propertyName = (String) props.get("propertyName");
                return ("X509Certificate".equals(propertyName) || "X509CertificateChain".equals(propertyName));
            } else {
                return (false);
            }
        }

        /**
         * Ignores the event and rechecks the clipboard, which is why enablePanel can pass null.
         */
        public void propertyChange(PropertyChangeEvent ev)
        {
            setEnabled(isContentAcceptable());
        }
    }

    /**
     * Rereads the alias list from the store on demand.
     */
    static class RefreshKeyStoreEntryAction extends AbstractAction {

        private final KeyStoreEntriesPanel panel;

        public RefreshKeyStoreEntryAction(KeyStoreEntriesPanel panel)
        {
            super("Refresh Aliases", new ImageIcon(panel.getClass().getClassLoader().getResource("com/garnetor/wasp/tools/security/userstoretool/ui/refresh_key_store_entry_obj.gif")));
            this.panel = panel;
        }

        /**
         * Runtime errors from reading the store are logged and shown instead of reaching the Swing
         * event thread.
         */
        public void actionPerformed(ActionEvent ev)
        {
            try {
                panel.keyEntriesModel.refreshData();
            } catch (RuntimeException e) {
                panel.log.error("Refresh aliases error", e);
                ErrorDialog.showError("Refresh aliases error", e.toString());
            }
        }
    }

}
