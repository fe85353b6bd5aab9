/*
 * Shows the property names stored for one user of a user store in a list and offers add, remove,
 * refresh, copy and paste actions, through a popup menu and through getActions. The owner first
 * calls setUserStore and then setUserId. PropertiesListModel then reads the key set of that user's
 * property map from the store, and UserStoreAdapter reloads it whenever the store reports an entry
 * change. Remove and copy enable themselves from the list selection, and paste enables itself from
 * the shared Clipboard. Copy puts name/value pairs under the clipboard name
 * "USER_STORE_USER_PROPERTY". Paste writes those pairs back, or for "KEY_STORE_ENTRY" data asks
 * whether to store the certificate chain, its first certificate, or both.
 */
package com.garnetor.wasp.tools.security.userstoretool.ui;

import com.garnetor.debug.Category;
import com.garnetor.wasp.tools.security.userstoretool.Clipboard;
import com.garnetor.wasp.tools.security.userstoretool.ClipboardData;
import com.garnetor.wasp.tools.security.userstoretool.IPropertyVisualizer;
import com.garnetor.wasp.tools.security.userstoretool.IPropertyVisualizerRegistry;
import com.garnetor.wasp.tools.security.userstoretool.IUserStore;
import com.garnetor.wasp.tools.security.userstoretool.IUserStoreListener;
import com.garnetor.wasp.tools.security.userstoretool.MainTool;
import com.garnetor.wasp.tools.security.userstoretool.PropertySerializerEvent;
import com.garnetor.wasp.tools.security.userstoretool.UserStoreEvent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PropertiesPanel extends JPanel {
    /**
     * Each action logs a caught RuntimeException here before it shows the error dialog.
     */
    private Category log = Category
            .getCategory("com.garnetor.wasp.tools.security.userstoretool.ui.PropertiesPanel");

    /**
     * Stays null until setUserStore is called; the list model and every action read this field
     * directly rather than through a getter.
     */
    private IUserStore userStore;
    /**
     * A null value means no user is selected: the list is emptied and all actions stay disabled,
     * so no action runs against a null user id.
     */
    private String userId;
    /**
     * Holds only add, remove and refresh, in that order; copy and paste are held in their own
     * fields and appear only in the popup menu.
     */
    private Action[] actions;
    private JPopupMenu popupMenu;
    /**
     * A single instance, so setUserStore can detach exactly the listener it attached to the
     * previous store.
     */
    private UserStoreAdapter userStoreAdapter = new UserStoreAdapter();

    private JList propertiesList;
    private PropertiesListModel propertiesListModel;

    private RemovePropertyAction removePropertyAction;
    private CopyPropertyAction copyPropertyAction;
    private PastePropertyAction pastePropertyAction;

    /**
     * The order matters: initComps creates propertiesList before initActions registers selection
     * listeners on it, and initMenus and disablePropertiesPanel need every action to exist. The
     * panel starts disabled because no user is set yet.
     */
    public PropertiesPanel() {
        initComps();
        initActions();

        initMenus();

        disablePropertiesPanel();
    }

    /**
     * Listeners are notified when the selected property name changes; UserStorePanel uses this to
     * show the selected value.
     */
    public void addListSelectionListener(ListSelectionListener listener) {
        propertiesList.addListSelectionListener(listener);
    }

    public void removeListSelectionListener(ListSelectionListener listener) {
        propertiesList.removeListSelectionListener(listener);
    }

    private void initComps() {
        setLayout(new BorderLayout());

        JLabel titleLabel = new JLabel("Properties");
        titleLabel.setBorder(BorderFactory.createEtchedBorder());
        add(titleLabel, BorderLayout.NORTH);

        propertiesListModel = new PropertiesListModel(this);
        propertiesList = new JList(propertiesListModel);
        propertiesList.setCellRenderer(new PropertyRenderer(this));
        propertiesList.addMouseListener(new PopupMenuAdapter(this));
        add(new JScrollPane(propertiesList), BorderLayout.CENTER);
    }

    /**
     * JList matches the name with equals against the model's entries, so it can only be selected
     * once the name is in propertyNames; true scrolls the list to it.
     */
    private void setSelectedProperty(String propertyName) {
        propertiesList.setSelectedValue(propertyName, true);
    }

    /**
     * Remove and copy listen to the list selection so they enable only while something is
     * selected; paste registers with the Clipboard in its own constructor instead.
     */
    private void initActions() {
        actions = new Action[3];
        actions[0] = new AddPropertyAction(this);
        removePropertyAction = new RemovePropertyAction(this);
        propertiesList.addListSelectionListener(removePropertyAction);
        actions[1] = removePropertyAction;
        actions[2] = new RefreshPropertiesAction(this);

        copyPropertyAction = new CopyPropertyAction(this);
        propertiesList.addListSelectionListener(copyPropertyAction);

        pastePropertyAction = new PastePropertyAction(this);
    }

    /**
     * Returns the internal array itself, so callers see the same Action objects whose enabled
     * state this panel toggles.
     */
    public Action[] getActions() {
        return actions;
    }

    /**
     * Menu items built from an Action follow its enabled state, so disabling an action also greys
     * out its popup entry.
     */
    private void initMenus() {
        popupMenu = new JPopupMenu();
        for (int i = 0; i < actions.length; i++) {
            popupMenu.add(actions[i]);
        }

        popupMenu.addSeparator();
        popupMenu.add(copyPropertyAction);
        popupMenu.add(pastePropertyAction);
    }

    /**
     * The listener is detached from the old store before the swap so that its events no longer
     * refresh this panel. setUserId(null) clears the list and disables the actions. With a
     * non-null store, refreshData then does nothing because no user is set; with a null store it
     * empties the names.
     */
    public void setUserStore(IUserStore userStore) {
        if (this.userStore != null) {
            this.userStore.removeUserStoreListener(userStoreAdapter);
        }

        this.userStore = userStore;

        setUserId(null);
        propertiesListModel.refreshData();

        if (this.userStore != null) {
            this.userStore.addUserStoreListener(userStoreAdapter);
        }
    }

    /**
     * Returns the first selected name, or null when nothing is selected; the cast holds because
     * the model only holds Strings.
     */
    public String getSelectedProperty() {
        return (String) propertiesList.getSelectedValue();
    }

    /**
     * Enabling is ignored while no user is selected, so a global enable cannot turn on actions
     * that would use a null userId.
     */
    public void enablePanelActions(boolean enable) {
        if (enable) {
            if (userId != null) {
                enablePropertiesPanel();
            }
        } else {
            disablePropertiesPanel();
        }
    }

    /**
     * Disables all five actions, including copy and paste, which are not in the actions array.
     */
    private void disablePropertiesPanel() {
        for (int i = 0; i < actions.length; i++) {
            actions[i].setEnabled(false);
        }

        copyPropertyAction.setEnabled(false);
        pastePropertyAction.setEnabled(false);
    }

    /**
     * Enables everything first and then re-runs each action's own check. Remove and copy are
     * re-tested against the current selection and paste against the clipboard. Passing null is
     * allowed because those handlers never read their event argument.
     */
    private void enablePropertiesPanel() {
        for (int i = 0; i < actions.length; i++) {
            actions[i].setEnabled(true);
        }
        // After enabling call actions states check procedure to disable
        // actions if it is needed
        removePropertyAction.valueChanged(null);
        copyPropertyAction.valueChanged(null);
        pastePropertyAction.propertyChange(null);
    }

    /**
     * Both branches pass the id on to the model; with null, the model clears its names instead of
     * reading the store.
     */
    public void setUserId(String userId) {
        this.userId = userId;

        if (userId != null) {
            enablePropertiesPanel();
            propertiesListModel.setUserId(userId);
        } else {
            disablePropertiesPanel();
            propertiesListModel.setUserId(userId);
        }
    }

    // -------------------------------------------------------------------------
    // Inner classes
    //

    // Provides listener to popup menu
    static class PopupMenuAdapter extends MouseAdapter {
        private final PropertiesPanel panel;

        PopupMenuAdapter(PropertiesPanel panel) {
            this.panel = panel;
        }

        /**
         * Only the release is handled; the popup opens at the click point, in the list's
         * coordinates.
         */
        @Override
        public void mouseReleased(MouseEvent ev) {
            if (isPopupTrigger(ev)) {
                panel.popupMenu.show(panel.propertiesList, ev.getX(), ev
                        .getY());
            }
        }

        /**
         * Checks if pop up should be invoked.<br>
         * Besides <code>isPopupTrigger()</code> of <code>MouseEvent</code>,
         * a release of the second or third mouse button also counts.
         * 
         * @param ev
         *            Mouse Event to check.
         * 
         * @return If this event is popup trigger return true otherwise false.
         */
        private boolean isPopupTrigger(MouseEvent ev) {
            // The platform's own popup flag on the release event is checked first.
            if (ev.isPopupTrigger()) {
                return true;
            }

            // Some platforms set the popup flag only on mouse press, so any release that carries
            // the middle or right button modifier also opens the menu here.
            if ((ev.getModifiers() & (InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK)) != 0) {
                return true;
            }

            return false;
        }
    }

    // Listens up changes in user store
    class UserStoreAdapter implements IUserStoreListener {
        /**
         * Added and removed entries are ignored; only a change event reloads the list.
         */
        public void userStoreEntryAdded(UserStoreEvent ev) {
        }

        public void userStoreEntryRemoved(UserStoreEvent ev) {
        }

        public void userStoreEntryChanged(UserStoreEvent ev) {
            // Reloads the whole name list for the panel's current user, whichever entry the event
            // refers to.
            if (ev.getType() == UserStoreEvent.ENTRY_CHANGED) {
                propertiesListModel.refreshData();
            }
        }

        public void propertySerializerChanged(PropertySerializerEvent ev) {
        }
    }

    // -------------------------------------------------------------------------
    static class PropertiesListModel extends AbstractListModel {
        /**
         * A snapshot of the map's keys in the map's own iteration order; the names are not sorted.
         */
        private String[] propertyNames;
        private final PropertiesPanel panel;

        PropertiesListModel(PropertiesPanel panel) {
            this.panel = panel;
            // Starts empty so getSize works before any user is set.
            propertyNames = new String[0];
        }

        /**
         * May return null; setUserId treats a null map as a user with no properties.
         */
        private Map readProperties(String userId) {
            return panel.userStore.getUserProperties(userId);
        }

        /**
         * Reads the store first, so an exception thrown there leaves the old names and list
         * untouched. It then reports removal of the old range, swaps the array, and reports the
         * new range as added. For example, switching from a user with 3 names to one with 2
         * removes the old range and then adds a range of 2.
         */
        public void setUserId(String userId) {
            Map propertiesMap;
            if (userId != null) {
                propertiesMap = readProperties(userId);
            } else {
                propertiesMap = new HashMap();
            }

            if (propertyNames.length > 0) {
                fireIntervalRemoved(this, 0, propertyNames.length);
            }

            if (userId != null) {
                // A null map from the store gives an empty list.
                if (propertiesMap != null) {
                    Set userNamesSet = propertiesMap.keySet();
                    propertyNames = (String[]) userNamesSet
                            .toArray(new String[userNamesSet.size()]);
                } else {
                    propertyNames = new String[0];
                }
            } else {
                propertyNames = new String[0];
            }

            if (propertyNames.length > 0) {
                fireIntervalAdded(this, 0, propertyNames.length);
            }
        }

        /**
         * With no store the names are cleared. With a store but no user nothing happens, and the
         * list stays as setUserId(null) left it, which is empty.
         */
        public void refreshData() {
            if (panel.userStore == null) {
                fireIntervalRemoved(this, 0, propertyNames.length);
                propertyNames = new String[0];
            } else if (panel.userId != null) {
                setUserId(panel.userId);
            }
        }

        public int getSize() {
            return propertyNames.length;
        }

        /**
         * No bounds check: JList asks only for indexes below getSize.
         */
        public Object getElementAt(int index) {
            return propertyNames[index];
        }
    }

    // -------------------------------------------------------------------------
    static class PropertyRenderer extends DefaultListCellRenderer {
        private final PropertiesPanel panel;

        public PropertyRenderer(PropertiesPanel panel) {
            this.panel = panel;
        }

        /**
         * Looks the icon up by property name in the tool-wide visualizer registry and returns null
         * when no visualizer is registered for that name.
         */
        private Icon getIcon(Object value) {
            String propertyName = (String) value;
            IPropertyVisualizerRegistry registry = MainTool
                    .getPropertyVisualizerRegistry();
            IPropertyVisualizer propertyVisualizer = registry
                    .getPropertyVisualizer(propertyName);
            if (propertyVisualizer != null) {
                return propertyVisualizer.getPropertyIcon();
            }
            return null;
        }

        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            // For a String value the super call sets the label's icon to null, so a reused label
            // never keeps the icon of a previous row.
            JLabel label = (JLabel) super.getListCellRendererComponent(list,
                    value, index, isSelected, cellHasFocus);
            String propertyName = (String) value;
            label.setText(propertyName);
            Icon icon = getIcon(value);
            // Names without a visualizer icon are shown as text only.
            if (icon != null) {
                label.setIcon(icon);
            }

            return label;
        }
    }

    // --------------------------------------------------------------------------
    static class AddPropertyAction extends AbstractAction {

        private final PropertiesPanel panel;

        public AddPropertyAction(PropertiesPanel panel) {
            // The icon image is loaded as a classpath resource through the panel class's loader.
            super("Add Property", new ImageIcon(panel.getClass()
                    .getClassLoader().getResource(
                            "com/garnetor/wasp/tools/security/"
                                    + "userstoretool/ui/"
                                    + "add_password_property_obj.gif")));
            this.panel = panel;
        }

        /**
         * Shows AddPropertyPanel in an OK/Cancel dialog. On OK it stores the value under the
         * chosen name for the current user and selects that name. A null value shows an error
         * instead of writing anything. A RuntimeException from the panel or the store is logged
         * and shown, and cancelling does nothing.
         */
        public void actionPerformed(ActionEvent ev) {
            AddPropertyPanel addPropertyPanel = new AddPropertyPanel();
            addPropertyPanel.setUserStore(panel.userStore);
            int ret = JOptionPane.showConfirmDialog(panel, addPropertyPanel,
                    "Add Property", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE, null);
            if (ret == JOptionPane.OK_OPTION) {
                String propertyName = addPropertyPanel.getSelectedPropertyName();
                try {
                    Object value = addPropertyPanel.getPropertyValue();
                    if (value != null) {
                        panel.userStore.setUserProperty(panel.userId,
                                propertyName, value);
                        // Selecting only after the write lets the new or overwritten property
                        // become the current selection.
                        panel.setSelectedProperty(propertyName);
                    } else {
                        ErrorDialog.showError("Adding properties error",
                                "Value must be specified.");
                    }
                } catch (RuntimeException e) {
                    panel.log.error("Adding properties error", e);
                    ErrorDialog.showError("Adding properties error", e
                            .toString());
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    static class RemovePropertyAction extends AbstractAction implements
            ListSelectionListener {

        private final PropertiesPanel panel;

        public RemovePropertyAction(PropertiesPanel panel) {
            super("Remove Property", new ImageIcon(panel.getClass()
                    .getClassLoader().getResource(
                            "com/garnetor/wasp/tools/security/"
                                    + "userstoretool/ui/"
                                    + "remove_password_property_obj.gif")));
            this.panel = panel;
        }

        /**
         * The selected names and the highest selected index are captured before clearSelection
         * erases them. Each name is removed separately, so one failure is reported and the loop
         * goes on with the rest.
         */
        public void actionPerformed(ActionEvent ev) {
            Object[] selectedProperties = panel.propertiesList
                    .getSelectedValues();
            int maxIndex = panel.propertiesList.getMaxSelectionIndex();
            panel.propertiesList.clearSelection();
            for (int i = 0; i < selectedProperties.length; i++) {
                String propertyName = (String) selectedProperties[i];
                try {
                    panel.userStore.removeUserProperty(panel.userId,
                            propertyName);
                } catch (RuntimeException e) {
                    panel.log.error("Removing property error", e);
                    ErrorDialog.showError("Removing property error", e
                            .toString());
                }
            }

            // Tries to select the row that followed the removed block. For example, with 6 names
            // and rows 2 and 3 removed, maxIndex is 3 and the new index is 3-2+1=2. With rows 4
            // and 5 removed from 6, the index becomes 4, and if the model then has 4 rows it steps
            // back to 3, the last row. The size is read from the list model as it stands after the
            // removals.
            int size = panel.propertiesList.getModel().getSize();
            if (size > 0) {
                int newSelectedIndex = maxIndex - selectedProperties.length + 1;
                if (newSelectedIndex >= size) {
                    newSelectedIndex -= 1;
                }
                panel.propertiesList.setSelectedIndex(newSelectedIndex);
            }
        }

        // -----------------------------------------------------------------
        // Implementing ListSelectionListener interface method
        //

        public void valueChanged(ListSelectionEvent ev) {
            // The event is not read, so enablePropertiesPanel can call this with null.
            setEnabled(panel.propertiesList.getSelectedValues().length > 0);
        }
    }

    // -------------------------------------------------------------------------
    static class CopyPropertyAction extends AbstractAction implements
            ListSelectionListener {

        private final PropertiesPanel panel;

        public CopyPropertyAction(PropertiesPanel panel) {
            super("Copy", new ImageIcon(panel.getClass().getClassLoader()
                    .getResource("com/garnetor/wasp/tools/security/userstoretool/"
                            + "ui/copy.gif")));
            this.panel = panel;
            // It stays disabled until a selection exists.
            setEnabled(false); // disabled at the beginning.
        }

        /**
         * Builds one Properties object per selected name, with the keys "propertyName" and
         * "propertyValue". Properties is a Hashtable, so a null value makes put throw; that name
         * is then reported and left out. The clipboard is replaced even when every item failed and
         * the list is empty.
         */
        public void actionPerformed(ActionEvent ev) {
            Object[] selectedProperties = panel.propertiesList
                    .getSelectedValues();
            ArrayList items = new ArrayList();
            for (int i = 0; i < selectedProperties.length; i++) {
                String propertyName = (String) selectedProperties[i];
                try {
                    Object propertyValue = (panel.userStore.getUserProperty(
                            panel.userId, propertyName));

                    Properties props = new Properties();
                    props.put("propertyName", propertyName);
                    props.put("propertyValue", propertyValue);
                    items.add(props);

                } catch (RuntimeException e) {
                    panel.log.error("Copy property error", e);
                    ErrorDialog.showError("Copy property error", e
                            .toString());
                }
            }

            // This name must match the one PastePropertyAction checks for a property paste.
            ClipboardData clipboardData = new ClipboardData(
                    "USER_STORE_USER_PROPERTY", items);
            Clipboard.getInstance().setData(clipboardData);
        }

        public boolean isCopyAcceptable() {
            return panel.propertiesList.getSelectedValues().length > 0;
        }

        // -----------------------------------------------------------------
        // Implementing ListSelectionListener interface method
        //

        public void valueChanged(ListSelectionEvent ev) {
            // The event is ignored, so null is accepted.
            setEnabled(isCopyAcceptable());
        }
    }

    // --------------------------------------------------------------------------
    static class PastePropertyAction extends AbstractAction implements
            PropertyChangeListener {

        /**
         * Reused for every key-store paste; its checkboxes are reset before each dialog.
         */
        PasteCertificateChooserPanel pasteCertChooser;

        private final PropertiesPanel panel;

        public PastePropertyAction(PropertiesPanel panel) {
            super("Paste", new ImageIcon(panel.getClass().getClassLoader()
                    .getResource("com/garnetor/wasp/tools/security/userstoretool/"
                            + "ui/paste.gif")));
            this.panel = panel;
            pasteCertChooser = new PasteCertificateChooserPanel(this.panel);
            setEnabled(false); // disabled at the beginning.
            // Registering here makes the enabled state follow every clipboard change for as long
            // as this action exists.
            Clipboard.getInstance().addPropertyChangeListener(this);
        }

        public void actionPerformed(ActionEvent ev) {
            try {
                ClipboardData clipboardData = Clipboard.getInstance().getData();
                // With no user selected, nothing is pasted.
                if (panel.userId == null) {
                    return;
                }
                if ("USER_STORE_USER_PROPERTY".equals(clipboardData
                        .getName())) {
                    // Each item is written under its stored name, overwriting any property of that
                    // name, and then selected. isPasteAcceptable enables this action for this
                    // clipboard type only when there is exactly one item.
                    Iterator items = clipboardData.getItems().iterator();
                    while (items.hasNext()) {
                        Properties props = (Properties) items.next();
                        final String propertyName;
                        String key = (String) props.get("propertyName");
                        Object propertyValue = props.get("propertyValue");

                        panel.userStore.setUserProperty(panel.userId, key,
                                propertyValue);
                        propertyName = key;
                        panel.setSelectedProperty(propertyName);
                    }
                } else if ("KEY_STORE_ENTRY".equals(clipboardData
                        .getName())) {
                    Iterator items = clipboardData.getItems().iterator();
                    while (items.hasNext()) {
                        Properties props = (Properties) items.next();
                        String key, propertyName = null;
                        Object propertyValue = null;
                        boolean isCert = false, isCertChain = false;

                        // set initial values of certificate choosers
                        for (int i = 0; i < panel.propertiesListModel.getSize(); i++) {
                            if (panel.propertiesListModel.getElementAt(i)
                                    .equals("X509Certificate")) {
                                isCert = true;
                            } else if (panel.propertiesListModel.getElementAt(i)
                                    .equals("X509CertificateChain")) {
                                isCertChain = true;
                            }
                        }
                        pasteCertChooser.setCertChainSelected(!isCertChain);
                        pasteCertChooser.setCertSelected(!isCert);

                        // ask user what he wants
                        int retVal = JOptionPane
                                .showConfirmDialog(panel, pasteCertChooser,
                                        "Paste As",
                                        JOptionPane.OK_CANCEL_OPTION,
                                        JOptionPane.QUESTION_MESSAGE);

                        // depending on user choice paste into user store
                        if (retVal == JOptionPane.OK_OPTION) {
                            if (pasteCertChooser.getCertChainSelected()) {
                                key = "X509CertificateChain";
                                // The chain is stored exactly as it appears under
                                // "certificateChain".
                                propertyValue = props.get("certificateChain");

                                propertyName = key;
                                panel.userStore.setUserProperty(panel.userId,
                                        key, propertyValue);
                            }
                            if (pasteCertChooser.getCertSelected()) {
                                key = "X509Certificate";
                                propertyValue = props.get("certificateChain");

                                // When the chain is an array, only its first element is stored as
                                // the single certificate; any other value is stored whole.
                                if (propertyValue instanceof Object[])
                                    propertyValue = ((Object[]) propertyValue)[0];

                                propertyName = key;
                                panel.userStore.setUserProperty(panel.userId,
                                        key, propertyValue);
                            }

                            // When both boxes are checked, the certificate is written last, so it
                            // is the one that ends up selected.
                            if (propertyName != null) {
                                panel.setSelectedProperty(propertyName);
                            }
                        }
                    }
                }
            } catch (RuntimeException e) {
                panel.log.error("Paste property error", e);
                ErrorDialog.showError("Paste property error", e
                        .toString());
            }
        }

        /**
         * Property data counts as pasteable only with exactly one item, while key-store data
         * counts with any number of items; any other name, or an empty clipboard, disables paste.
         */
        public boolean isPasteAcceptable() {
            ClipboardData clipboardData = Clipboard.getInstance().getData();
            if (clipboardData != null) {
                if ("USER_STORE_USER_PROPERTY".equals(clipboardData
                        .getName())) {
                    return clipboardData.getItems().size() == 1;
                } else if ("KEY_STORE_ENTRY".equals(clipboardData
                        .getName())) {
                    return true;
                }
            }
            return false;
        }

        // -----------------------------------------------------------------
        // Implementing PropertyChangeListener interface method
        //

        public void propertyChange(PropertyChangeEvent ev) {
            // The event is not read, which lets enablePropertiesPanel pass null.
            setEnabled(isPasteAcceptable());
        }
    }

    // ------------------------------------------------------------------------
    // Simple panel to select Certificate or Certificate Chain
    static class PasteCertificateChooserPanel extends JPanel {
        JCheckBox chckCertChain;

        JCheckBox chckCert;

        private final PropertiesPanel panel;

        public PasteCertificateChooserPanel(PropertiesPanel panel) {
            // Two rows: the certificate checkbox on top and the chain checkbox below.
            super(new GridLayout(2, 1));
            this.panel = panel;

            chckCert = new JCheckBox("Paste as X509Certificate");
            chckCertChain = new JCheckBox("Paste as X509CertificateChain");

            add(chckCert);
            add(chckCertChain);
        }

        public void setCertChainSelected(boolean selected) {
            chckCertChain.setSelected(selected);
        }

        public boolean getCertChainSelected() {
            return chckCertChain.isSelected();
        }

        public void setCertSelected(boolean selected) {
            chckCert.setSelected(selected);
        }

        public boolean getCertSelected() {
            return chckCert.isSelected();
        }
    }

    // --------------------------------------------------------------------------
    static class RefreshPropertiesAction extends AbstractAction {
        private final PropertiesPanel panel;

        public RefreshPropertiesAction(PropertiesPanel panel) {
            super("Refresh Properties", new ImageIcon(panel.getClass()
                    .getClassLoader().getResource(
                            "com/garnetor/wasp/tools/security/userstoretool/"
                                    + "ui/"
                                    + "refresh_password_property_obj.gif")));
            this.panel = panel;
        }

        /**
         * Reloads the current user's names from the store; a failure is logged and shown, and the
         * list is left unchanged.
         */
        public void actionPerformed(ActionEvent ev) {
            try {
                panel.propertiesListModel.refreshData();
            } catch (RuntimeException e) {
                panel.log.error("Refresh properties error", e);
                ErrorDialog.showError("Refresh properties error", e.toString());
            }
        }
    }
}
