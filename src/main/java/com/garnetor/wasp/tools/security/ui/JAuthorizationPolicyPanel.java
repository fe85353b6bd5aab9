/*
 * Shows the policy in a Users tab and a Roles tab, and both tabs are bound to one shared
 * AuthorizationPolicyHelper that holds the loaded policy. The constructor builds the tabs and
 * collects each tab's menus and toolbar into the menus and tools arrays for a host frame. It then
 * hands the helper to both tabs. setPolicyFile and setPolicyService load through the helper, set
 * the status label and refresh both tabs. A tab switch calls synchControls, which shows only the
 * selected tab's menus and toolbar and refreshes that tab.
 */
package com.garnetor.wasp.tools.security.ui;

import com.garnetor.wasp.tools.common.ui.JNotifyPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicToolBarUI;

import org.garnetor.util.RuntimeWrappedException;

/**
 * GUI display of server authorization policies, light container for
 * JAuthorizationPolicyUserPanel and JAuthorizationPolicyRolePanel
 */
public class JAuthorizationPolicyPanel extends JPanel {
    /**
     * Replaced by initHelper. The constructor passes this same instance back in so both tabs share
     * it.
     */
    private AuthorizationPolicyHelper helper = new AuthorizationPolicyHelper();
    /**
     * Holds the first two menus of the user tab followed by the first two of the role tab. They
     * are built once, and the host adds all of them.
     */
    JMenu[] menus;
    JToolBar[] tools;

    public JAuthorizationPolicyPanel() {
        this(true);
    }

    /**
     * When status is false, the label is never added to the panel, though the methods below still
     * set its text.
     */
    public JAuthorizationPolicyPanel(boolean status) {
        // Order matters: initComponents creates the two tab panels that initControls and
        // initHelper read.
        initComponents();
        initControls();
        initHelper(helper);

        tabbedPane.addChangeListener(new ChangeListener() {
            @Override
			public void stateChanged(ChangeEvent e) {
                synchControls();
            }
        });
        if (status) add(statusLabel, BorderLayout.SOUTH);
        // Sets the initial visibility. The Users tab was added first and so starts selected, which
        // means the role tab's menus and toolbar begin hidden.
        synchControls();
    }

    /**
     * The status label shows the file only after the helper accepts it. The finally block
     * refreshes both tabs even when loading fails and the exception is rethrown.
     */
    public void setPolicyFile(String filename) {
        try {
            helper.setPolicyFile(filename);
            statusLabel.setText(filename != null ? "policy " + filename
                    : "using default policy file ...");
        } catch (RuntimeWrappedException e) {
            statusLabel.setText("(rwe) policy not available ...");
            throw e;
        } finally {
            updateContent();
        }
    }

    public void setPolicyService(String server, String username,
            String password, String provider) {
        try {
            helper.setPolicyService(server, username, password, provider);
            // On success the tabs are refreshed before the status shows the server. The finally
            // block refreshes them once more.
            updateContent();
            statusLabel.setText("config @ " + server);
        } catch (RuntimeWrappedException e) {
            // A failed login resets the helper to an empty policy so the tabs no longer show data
            // from the service.
            helper.setPolicyEmpty();
            statusLabel.setText("(rwe) policy not available ...");
            throw e;
        } catch (RuntimeException e) {
            helper.setPolicyEmpty();
            statusLabel.setText("(rwe) policy not available ...");
            throw new RuntimeWrappedException(
                    "Non Specific Error(RuntimeException-update), Login failed: \n"
                            + e.getMessage());
        } finally {
            updateContent();
        }
    }

    public void setPolicyEmpty() {
        helper.setPolicyEmpty();
        updateContent();
    }

    /**
     * Returns true at once when the helper reports no empty user and no empty role. Otherwise it
     * asks for confirmation and returns true only for a result of 1.
     */
    public boolean queryOnExit() {
        if (!(helper.existsEmptyUser() || helper.existsEmptyRole()))
            return true;

        // The message names only what is empty. With both empty it reads "Empty user(s) and
        // role(s) will not be saved, exit anyway?".
        int resultValue = JNotifyPane.showConfirmDialog(this, "Empty "
                + (helper.existsEmptyUser() ? "user(s) " : "")
                + (helper.existsEmptyUser() && helper.existsEmptyRole() ? "and "
                        : "")
                + (helper.existsEmptyRole() ? "role(s) " : "")
                + "will not be saved, exit anyway?",
                "Authorization Policy - Confirmation",
                JNotifyPane.YES_NO, JNotifyPane.WARNING_MESSAGE);

        if (resultValue == 1) {
            return true;
        }
        return false;
    }

    public JMenu[] getMenu() {
        return menus;
    }

    public JToolBar[] getToolBar() {
        return tools;
    }

    /**
     * Hides the other tab's controls before showing the selected tab's controls, then refreshes
     * only the selected tab. If neither tab is selected, nothing changes.
     */
    public void synchControls() {
        Component selected = tabbedPane.getSelectedComponent();
        if (userPanel == selected) {
            setVisible(rolePanel.getMenu(), rolePanel.getToolBar(), false);
            setVisible(userPanel.getMenu(), userPanel.getToolBar(), true);
            userPanel.updateContent();
        } else if (rolePanel == selected) {
            setVisible(userPanel.getMenu(), userPanel.getToolBar(), false);
            setVisible(rolePanel.getMenu(), rolePanel.getToolBar(), true);
            rolePanel.updateContent();
        }
    }

    public void hideControls() {
        setVisible(rolePanel.getMenu(), rolePanel.getToolBar(), false);
        setVisible(userPanel.getMenu(), userPanel.getToolBar(), false);
    }

    private void setVisible(JMenu[] menus, JToolBar toolBar, boolean visible) {
        for (int i = 0; i < menus.length; i++)
            menus[i].setVisible(visible);
        // A floating toolbar is docked back before it is hidden, so hiding acts on it in its
        // docked place rather than in its own floating window.
        if (!visible && toolBar.getUI() instanceof BasicToolBarUI) {
            if (((BasicToolBarUI) toolBar.getUI()).isFloating()) {
                ((BasicToolBarUI) toolBar.getUI()).setFloating(false, null);
            }
        }
        toolBar.setVisible(visible);
    }

    /**
     * Takes only the first two menus of each tab, so each tab's getMenu must return at least two.
     */
    private void initControls() {
        menus = new JMenu[] { userPanel.getMenu()[0], userPanel.getMenu()[1],
                rolePanel.getMenu()[0], rolePanel.getMenu()[1] };
        tools = new JToolBar[] { userPanel.getToolBar(), rolePanel.getToolBar() };
    }

    /**
     * Rebinds both tabs and this panel to the given helper, so all three work on the same policy
     * state.
     */
    public void initHelper(AuthorizationPolicyHelper helper) {
        this.helper = helper;
        userPanel.setHelper(helper);
        rolePanel.setHelper(helper);
    }

    private void initComponents()
    {

        statusLabel = new JLabel();
        tabbedPane = new JTabbedPane();
        userPanel = new JAuthorizationPolicyUserPanel();
        rolePanel = new JAuthorizationPolicyRolePanel();

        statusLabel.setText("policy not available ...");

        setLayout(new BorderLayout());
        userPanel.setPreferredSize(new Dimension(412, 268));
        userPanel.setMinimumSize(new Dimension(262, 93));
        userPanel.setFont(new Font("Dialog", Font.PLAIN, 11));
        tabbedPane.addTab("Users", userPanel);
        rolePanel.setPreferredSize(new Dimension(412, 268));
        rolePanel.setMinimumSize(new Dimension(262, 93));
        rolePanel.setFont(new Font("Dialog", Font.PLAIN, 11));
        tabbedPane.addTab("Roles", rolePanel);
        add(tabbedPane, BorderLayout.CENTER);
    }

	private JTabbedPane tabbedPane;
	private JAuthorizationPolicyRolePanel rolePanel;
	private JAuthorizationPolicyUserPanel userPanel;
	private JLabel statusLabel;

	/**
	 * Refreshes both tabs whether or not they are selected.
	 */
	public void updateContent() {
		userPanel.updateContent();
		rolePanel.updateContent();
	}
}
