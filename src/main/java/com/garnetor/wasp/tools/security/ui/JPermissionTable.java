/*
 * Shows java.security.Permission objects in a single-selection, three-column table of type label,
 * name and actions, and lets the user edit the name and actions. Per-row PermissionData is cached
 * in an array that setRenderItems fills from the AuthorizationPolicyHelper by permission class
 * name. setAuthorizationPolicy must therefore be called before items are set; otherwise no row is
 * editable and column 0 falls back to class names. An edit builds a replacement Permission through
 * the helper, swaps it into the user or role policy according to mode, and stores it in the row.
 */
package com.garnetor.wasp.tools.security.ui;

import com.garnetor.wasp.tools.common.ui.JObjectTable;
import com.garnetor.wasp.tools.common.ui.ObjectTableModel;

import java.lang.reflect.InvocationTargetException;
import java.security.Permission;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * JPermissionTable is table to display java.security.Permission
 */
public class JPermissionTable extends JObjectTable {

    /**
     * Mode values for setAuthorizationPolicy; they decide whether edits go to the helper's user
     * permissions or to its role permissions.
     */
    public static int USER = 1;
    public static int ROLE = 2;

    AuthorizationPolicyHelper helper = null;
    /**
     * Starts at 0, which matches neither USER nor ROLE, so any edit throws until
     * setAuthorizationPolicy sets a valid mode.
     */
    int mode = 0;

    /**
     * Parallel to the render items: datas[i] describes the class of row i. It is null when no
     * helper was set or the helper has no entry for that class. It starts empty so the model can
     * be queried before any items are set.
     */
    PermissionData[] datas = new PermissionData[0];

    public JPermissionTable() {
        super();
        // Installs a plain renderer for every column whose class is Object, resolving that Class
        // once into the shared static objectClass.
        this.setDefaultRenderer(
            objectClass == null
                ? (objectClass = classForName("java.lang.Object"))
                : objectClass,
            new DefaultTableCellRenderer());

        // Column 0 gets its own renderer that draws the permission icon in front of the label.
        this
            .getColumnModel()
            .getColumn(0)
            .setCellRenderer(new IconCellRenderer(this));
        this.getColumnModel().getColumn(0).setMinWidth(150);
        this.getColumnModel().getColumn(2).setMinWidth(100);

        //Set Selection policy
        this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.setRowSelectionAllowed(true);

        this.setShowHorizontalLines(true);
        this.setShowVerticalLines(false);

    }

    protected TableModel createDefaultDataModel() {
        return new ObjectTableModel() {
            String[] names = new String[] { "Permission", "Name", "Actions" };
            // Sort keys per clicked column: each array lists the column indexes compared in turn,
            // so ties when sorting by name or actions are broken by the permission label.
            private final int ORDER_BY_PERM[] = new int[] { 0, 1 };
            private final int ORDER_BY_NAME[] = new int[] { 1, 0 };
            private final int ORDER_BY_ACTION[] = new int[] { 2, 0 };
            /*
             * Gets column name
             * @index column index
             * @return column name
             */
            public String getColumnName(int column) {
                return names[column];
            }

            /*
             * Gets order columns for given column
             * @index column index
             * @return order columns
             */
            public int[] getOrderOf(int col) {
                switch (col) {
                    case 0 :
                        return ORDER_BY_PERM;
                    case 1 :
                        return ORDER_BY_NAME;
                    case 2 :
                        return ORDER_BY_ACTION;
                    default :
                        return ORDER_BY_NONE;
                }
            }

            /*
             * Gets cell value at
             * @object row object
             * @param col column index
             * @return cell value
             */
            public Object getValueOf(Object object, int col) {
                // Unlike getValueAt, this looks the label up in the helper's map on every call,
                // because it receives an object rather than a row, so helper must already be set.
                // A class with no entry or no name shows its fully qualified class name, e.g.
                // java.io.FilePermission.
                Permission ps = (Permission) object;

                switch (col) {
                    case 0 :
                        String clazz = ps.getClass().getName();
                        Map map =
                            JPermissionTable.this.helper.getPermissionDataMap();
                        if (map == null)
                            return clazz;
                        PermissionData data =
                            (PermissionData) map.get(clazz);
                        if (data == null || data.name == null)
                            return clazz;
                        else
                            return data.name;

                    case 1 :
                        return ps.getName();

                    case 2 :
                        return ps.getActions();

                    default :
                        return "";
                }
            }

            /*
             * Gets value at
             * @param row row index
             * @param col column index
             * @return cell value
             */
            public Object getValueAt(int row, int col) {
                // Takes the permission from the render items and the label from datas at the same
                // index, so datas must stay aligned with the render items.
                Permission ps = (Permission) getRenderItems()[row];

                switch (col) {
                    case 0 :
                        if (datas[row] == null || datas[row].name == null)
                            return ps.getClass().getName();
                        else
                            return datas[row].name;

                    case 1 :
                        return ps.getName();

                    case 2 :
                        return ps.getActions();

                    default :
                        return "";
                }
            }

            /*
             * Sets value at
             * @param value value to set
             * @param row row index
             * @param col column index
             */
            public void setValueAt(Object value, int row, int col) {
                String actions;
                Permission permission;
                // Permission has no setters, so an edit creates a new instance through the helper,
                // using the row's PermissionData to choose the constructor arguments.
                switch (col) {
                    case 1 :
                        // If newPermission throws InvocationTargetException, nothing has been
                        // removed yet and the catch below drops the exception, so the row keeps
                        // its old permission.
                        try {
                            // Keeps the current actions so a two-argument class gets the new name
                            // with the old actions, e.g. name /tmp with actions read gives
                            // {"/tmp", "read"}; a one-argument class gets only {value}.
                            actions = ((Permission) getRenderItems()[row]).getActions();
                            permission =
                                helper.newPermission(
                                    datas[row],
                                    datas[row].paramTwo
                                        ? new Object[] { value, actions }
                                        : new Object[] { value });

                            // The old object is removed before the new one is added. With any mode
                            // other than USER or ROLE, the exception is thrown before the policy
                            // is touched.
                            if (mode == JPermissionTable.USER) {
                                helper.removePermission(
                                    (Permission) getRenderItems()[row]);
                                helper.addPermission(permission);
                            } else if (mode == JPermissionTable.ROLE) {
                                helper.removePermissionFromRole(
                                    (Permission) getRenderItems()[row]);
                                helper.addPermissionToRole(permission);
                            } else
                                throw new RuntimeException(
                                    "AuthorizationPolicyHelper must be set");
                            // Replaces the row object so later reads and edits work on the new
                            // permission; datas[row] is left as it is.
                            getRenderItems()[row] = permission;
                        } catch (InvocationTargetException ignore) {
                        }
                        break;

                    case 2 :
                        try {
                            // An actions edit always passes {name, value}: the current name with
                            // the new actions.
                            String name =
                                ((Permission) getRenderItems()[row]).getName();
                            permission =
                                helper.newPermission(
                                    datas[row],
                                    new Object[] { name, value });

                            if (mode == JPermissionTable.USER) {
                                helper.removePermission(
                                    (Permission) getRenderItems()[row]);
                                helper.addPermission(permission);
                            } else if (mode == JPermissionTable.ROLE) {
                                helper.removePermissionFromRole(
                                    (Permission) getRenderItems()[row]);
                                helper.addPermissionToRole(permission);
                            } else
                                throw new RuntimeException(
                                    "AuthorizationPolicyHelper must be set");
                            getRenderItems()[row] = permission;
                        } catch (InvocationTargetException ignore) {
                        }
                        break;
                }
            }

            // Only rows with PermissionData are editable, and column 0 never is. Name is editable
            // when the class takes one or two parameters and is not
            // org.ixretia.security.perm.WASPRole. Actions is editable only when paramTwo is set.
            public boolean isCellEditable(int row, int column) {
                // Editability comes only from the datas lookup done in setRenderItems, so rows set
                // while helper was null stay read-only.
                return (
                    datas[row] != null && (column == 1 || column == 2)
                        ? (
                            column == 1
                                && datas[row] != null
                                && (datas[row].paramOne || datas[row].paramTwo)
                                ? (
                                    datas[row]
                                        .clazz
                                        .equals(
                                            "org.ixretia.security.perm.WASPRole")
                                        ? false
                                        : true)
                                : (
                                    column == 2
                                        && datas[row] != null
                                        && datas[row].paramTwo
                                        ? true
                                        : false))
                        : false);
            }

            public int getColumnCount() {
                return names.length;
            }

            public int getRowCount() {
                return getRenderItems().length;
            }
        };
    }

    /**
     * Call this before setRenderItems: the helper is used there to fill datas, and mode selects
     * the user or role path in setValueAt.
     */
    public void setAuthorizationPolicy(
        AuthorizationPolicyHelper helper,
        int mode) {
        this.helper = helper;
        this.mode = mode;
    }

    protected void setRenderItems(Object[] items) {
        // Rebuilds the cache at the same length as items; null items give an empty cache.
        datas = new PermissionData[items != null ? items.length : 0];
        if (items != null)
            for (int i = 0; i < items.length; i++)
                datas[i] =
                    (helper != null)
                        ? helper.getPermissionDataByClass(
                            items[i].getClass().getName())
                        : null;
        super.setRenderItems(items);
    }

    /**
     * Shared cache for the Object class used by the constructor's default renderer; it is filled
     * on first construction.
     */
    static Class objectClass;

    /*
     * returns a Class instance for the given fully qualified name
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /**
     * Draws the column 0 label with a permission icon. The icon is loaded from the classpath on
     * the first setValue and reused after that by this renderer.
     */
    private static final class IconCellRenderer
        extends DefaultTableCellRenderer {

        private final JPermissionTable table;

        private IconCellRenderer(JPermissionTable table) {
            this.table = table;
            permissionIcon = null;
        }

        private void installIcons() {
            if (permissionIcon == null)
                permissionIcon =
                    new ImageIcon(
                        getClass().getResource(
                            "/com/garnetor/wasp/tools/security/resource/permission.gif"));
        }

        public void setValue(Object value) {
            installIcons();
            if (permissionIcon != null)
                this.setIcon(permissionIcon);
            // With a null value, setText is skipped, so the text from the previous cell this
            // renderer drew stays.
            if (value != null)
                this.setText(value.toString());
        }

        Icon permissionIcon;
    }
}
