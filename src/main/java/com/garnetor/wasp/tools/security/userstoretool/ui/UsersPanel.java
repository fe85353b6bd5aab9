/*
 * Shows the user ids of the current IUserStore as a sorted list and offers actions to add, remove,
 * refresh, copy and paste users. The list model reads ids from the store shared through the
 * panel's userStore field, and UserStoreAdapter re-reads them whenever the store reports an added
 * or removed entry. The actions reach back into the panel's fields to read the selection and call
 * the store. Their enabled state is recomputed from the list selection and the shared Clipboard.
 * setUserStore must be called before any action can work.
 */
package com.garnetor.wasp.tools.security.userstoretool.ui;

import com.garnetor.debug.Category;
import com.garnetor.wasp.tools.security.userstoretool.Clipboard;
import com.garnetor.wasp.tools.security.userstoretool.ClipboardData;
import com.garnetor.wasp.tools.security.userstoretool.CloneHelper;
import com.garnetor.wasp.tools.security.userstoretool.IUserStore;
import com.garnetor.wasp.tools.security.userstoretool.IUserStoreListener;
import com.garnetor.wasp.tools.security.userstoretool.PropertySerializerEvent;
import com.garnetor.wasp.tools.security.userstoretool.UserStoreEvent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class UsersPanel extends JPanel
{
	/**
	 * Used by every action to log a failure before showing it in an error dialog.
	 */
	private Category                log = Category.getCategory("com.garnetor.wasp.tools.security.userstoretool.ui.UsersPanel");
	private IUserStore              userStore;
	private JList                   usersList;
	private UsersListModel          usersListModel;
	private UserStoreAdapter        userStoreAdapter;
	private Action[]                actions;
	private JPopupMenu              popupMenu;
	/**
	 * Kept apart from the actions array because enablePanel must recompute its state from the
	 * selection instead of leaving it plainly enabled.
	 */
	private RemoveUserAction        removeUserAction;
	/**
	 * Copy and paste live outside the actions array, so only the popup menu offers them and
	 * disablePanel and enablePanel handle them separately.
	 */
	private CopyPropertyAction      copyPropertyAction;
	private PastePropertyAction     pastePropertyAction;

	public UsersPanel()
	{
		// The order matters: initActions attaches listeners to usersList, which initComps creates,
		// and initMenus reads the actions array, which initActions fills.
		initComps();
		initActions();
		initMenus();
		userStoreAdapter = new UserStoreAdapter();
		setPreferredSize(new Dimension(200, 200));
	}

	public void addListSelectionListener(ListSelectionListener listener)
	{
		usersList.addListSelectionListener(listener);
	}

	public void removeListSelectionListener(ListSelectionListener listener)
	{
		usersList.removeListSelectionListener(listener);
	}

	public String getSelectedUserId()
	{
		// Returns the first selected id, or null when nothing is selected.
		return (String)usersList.getSelectedValue();
	}

	/**
	 * Scrolls to the user as well as selecting it; an id that is not in the list leaves the
	 * selection unchanged.
	 */
	private void setSelectedUser(String user)
	{
		usersList.setSelectedValue(user, true);
	}

	private void initActions()
	{
		// Holds add, remove and refresh in that order; these three are the ones exposed through
		// getActions.
		actions = new Action[3];
		actions[0] = new AddUserAction(this);
		removeUserAction = new RemoveUserAction(this);
		// Remove and copy track the selection so they are enabled only while at least one user is
		// selected.
		usersList.addListSelectionListener(removeUserAction);
		actions[1] = removeUserAction;
		actions[2] = new RefreshUsersAction(this);
		copyPropertyAction = new CopyPropertyAction(this);
		usersList.addListSelectionListener(copyPropertyAction);
		pastePropertyAction = new PastePropertyAction(this);
	}

	public Action[] getActions()
	{
		return actions;
	}

	private void initComps()
	{
		setLayout(new BorderLayout());
		JLabel titleLabel = new JLabel("Users");
		titleLabel.setBorder(BorderFactory.createEtchedBorder());
		add(titleLabel, BorderLayout.NORTH);
		usersListModel = new UsersListModel(this);
		usersList = new JList(usersListModel);
		usersList.setCellRenderer(new UserRenderer(this));
		PopupMenuAdapter popupMenuAdapter = new PopupMenuAdapter(this);
		usersList.addMouseListener(popupMenuAdapter);
		add(new JScrollPane(usersList), BorderLayout.CENTER);
	}

	private void initMenus()
	{
		popupMenu = new JPopupMenu();
		for(int i = 0; i < actions.length; i++)
			popupMenu.add(actions[i]);
		popupMenu.addSeparator();
		popupMenu.add(copyPropertyAction);
		popupMenu.add(pastePropertyAction);
	}


	static class PopupMenuAdapter extends MouseAdapter
	{
		private final UsersPanel usersPanel;

		PopupMenuAdapter(UsersPanel usersPanel)
		{
			this.usersPanel = usersPanel;
		}

		public void mouseReleased(MouseEvent ev)
		{
			// Only the release is handled, so the button-mask test in isPopupTrigger still opens
			// the menu on platforms that report the trigger on press.
			if(isPopupTrigger(ev))
				usersPanel.popupMenu.show(usersPanel.usersList, ev.getX(), ev.getY());
		}

		private boolean isPopupTrigger(MouseEvent ev)
		{
			if(ev.isPopupTrigger())
				return true;
			// A middle or right button release counts as a trigger even when the platform does not
			// flag it.
			if((ev.getModifiers() & (InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK)) != 0)
				return true;
			return false;
		}

	}

	public void setUserStore(IUserStore userStore)
	{
		// The listener is detached from the old store first, so that store's later events no
		// longer refresh this list.
		if(this.userStore != null)
			this.userStore.removeUserStoreListener(userStoreAdapter);
		this.userStore = userStore;
		if(userStore == null)
			disablePanel();
		else
			enablePanel();
		// The list is re-read before the listener is attached, so it shows the new store's ids, or
		// none when the store is null.
		usersListModel.refreshData();
		if(this.userStore != null)
			this.userStore.addUserStoreListener(userStoreAdapter);
	}

	public void enablePanelActions(boolean enable)
	{
		// Enabling is ignored while no store is set, so the actions stay off until setUserStore
		// supplies one.
		if(enable)
		{
			if(userStore != null)
				enablePanel();
		}
		else
			disablePanel();
	}

	private void disablePanel()
	{
		for(int i = 0; i < actions.length; i++)
			actions[i].setEnabled(false);
		copyPropertyAction.setEnabled(false);
		pastePropertyAction.setEnabled(false);
	}

	private void enablePanel()
	{
		for(int i = 0; i < actions.length; i++)
			actions[i].setEnabled(true);
		// These calls pass null events only to recompute state: remove and copy follow the current
		// selection, and paste follows the clipboard contents.
		removeUserAction.valueChanged(null);
		copyPropertyAction.valueChanged(null);
		pastePropertyAction.propertyChange(null);
	}

	class UserStoreAdapter implements IUserStoreListener
	{
		public void userStoreEntryAdded(UserStoreEvent ev)
		{
			usersListModel.refreshData();
		}

		public void userStoreEntryRemoved(UserStoreEvent ev)
		{
			usersListModel.refreshData();
		}

		/**
		 * Changes to an entry's properties do not alter the list of ids, so no refresh is needed.
		 */
		public void userStoreEntryChanged(UserStoreEvent ev)
		{
		}

		public void propertySerializerChanged(PropertySerializerEvent ev)
		{
		}
	}

	static class UsersListModel extends AbstractListModel
	{
		private UserEntryComparator userEntryComparator;
		private String[]            users;
		private final UsersPanel    usersPanel;

		UsersListModel(UsersPanel usersPanel)
		{
			this.usersPanel = usersPanel;
			userEntryComparator = new UserEntryComparator();
			users = new String[0];
		}

		/**
		 * Replaces the whole id array with a freshly sorted copy from the store; with no store the
		 * list becomes empty.
		 */
		private void readUsers()
		{
			if(usersPanel.userStore != null)
			{
				users = usersPanel.userStore.getUserIds();
				Arrays.sort(users, userEntryComparator);
			}
			else
				users = new String[0];
		}

		public void refreshData()
		{
			// The old range is announced as removed before the array is swapped, and the new range
			// as added afterwards, so views drop every old row and read all rows again.
			fireIntervalRemoved(this, 0, users.length);
			readUsers();
			fireIntervalAdded(this, 0, users.length);
		}

		public int getSize()
		{
			return users.length;
		}

		public Object getElementAt(int index)
		{
			return users[index];
		}
	}

	static class UserRenderer extends DefaultListCellRenderer
	{
		private Icon        userIcon;
		private final UsersPanel    usersPanel;

		public UserRenderer(UsersPanel usersPanel)
		{
			this.usersPanel = usersPanel;
			URL userIconURL = getClass().getClassLoader().getResource("com/garnetor/wasp/tools/security/userstoretool/ui/userstore_entry_obj.gif");
			userIcon = new ImageIcon(userIconURL);
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			// The superclass supplies the selection and focus colours; only the text and the icon
			// are set here.
			JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			String user = (String)value;
			label.setText(user);
			label.setIcon(userIcon);
			return label;
		}

	}

	static class AddUserAction extends AbstractAction
	{
		private final UsersPanel usersPanel;

		public AddUserAction(UsersPanel usersPanel)
		{
			super("Add User", new ImageIcon(usersPanel.getClass().getClassLoader().getResource("com/garnetor/wasp/tools/security/userstoretool/ui/add_userstore_entry_obj.gif")));
			this.usersPanel = usersPanel;
		}

		public void actionPerformed(ActionEvent ev)
		{
			AddUserPanel addUserPanel = new AddUserPanel();
			int ret = JOptionPane.showConfirmDialog(usersPanel, addUserPanel, "Add User", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null);
			if(ret == JOptionPane.OK_OPTION)
			{
				String name = addUserPanel.getUserName();
				// Null and empty names are rejected before the store is touched.
				if((name == null) || ("".equals(name)))
				{
					ErrorDialog.showError("Add User Error", "Username cannot be empty.");
					return;
				}
				try
				{
					// An empty property map is what creates the entry; the new user is then
					// selected, which relies on the store's added event having refreshed the list.
					usersPanel.userStore.setUserProperties(name, new HashMap());
					usersPanel.setSelectedUser(name);
				}
				catch(RuntimeException e)
				{
					usersPanel.log.error("Add user error", e);
					ErrorDialog.showError("Add user error", e.toString());
				}
			}
		}
	}

	static class RemoveUserAction extends AbstractAction implements ListSelectionListener
	{
		private final UsersPanel usersPanel;

		public RemoveUserAction(UsersPanel usersPanel)
		{
			super("Remove User", new ImageIcon(usersPanel.getClass().getClassLoader().getResource("com/garnetor/wasp/tools/security/userstoretool/ui/remove_userstore_entry_obj.gif")));
			this.usersPanel = usersPanel;
		}

		public void actionPerformed(ActionEvent ev)
		{
			// The selection is read before it is cleared, and the deletes then fire refreshes that
			// rebuild the list.
			Object[] selectedUsers = usersPanel.usersList.getSelectedValues();
			int maxIndex = usersPanel.usersList.getMaxSelectionIndex();
			usersPanel.usersList.clearSelection();
			for(int i = 0; i < selectedUsers.length; i++)
			{
				String user = (String)selectedUsers[i];
				try
				{
					// A failing user is reported and skipped, so the rest of the selection is
					// still deleted.
					usersPanel.userStore.deleteUser(user);
				}
				catch(RuntimeException e)
				{
					usersPanel.log.error("Remove user error", e);
					ErrorDialog.showError("Remove user error", e.toString());
				}
			}
			// Selects the row that now sits where the deleted block ended. Example: with 5 users
			// and rows 3 and 4 removed, maxIndex 4 gives 4 - 2 + 1 = 3, and since the size is now
			// 3 the index drops to 2, the last row.
			int size = usersPanel.usersList.getModel().getSize();
			if(size > 0)
			{
				int newSelectedIndex = maxIndex - selectedUsers.length + 1;
				if(newSelectedIndex >= size)
					newSelectedIndex--;
				usersPanel.usersList.setSelectedIndex(newSelectedIndex);
			}
		}

		public void valueChanged(ListSelectionEvent ev)
		{
			setEnabled(usersPanel.usersList.getSelectedValues().length > 0);
		}
	}

	static class CopyPropertyAction extends AbstractAction implements ListSelectionListener
	{
		private final UsersPanel usersPanel;

		public CopyPropertyAction(UsersPanel usersPanel)
		{
			super("Copy", new ImageIcon(usersPanel.getClass().getClassLoader().getResource("com/garnetor/wasp/tools/security/userstoretool/ui/copy.gif")));
			this.usersPanel = usersPanel;
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent ev)
		{
			Object[] selectedUsers = usersPanel.usersList.getSelectedValues();
			// Each item is a Properties holding the user name and that user's property object,
			// which is the layout PastePropertyAction reads back.
			ArrayList items = new ArrayList();
			for(int i = 0; i < selectedUsers.length; i++)
			{
				String userName = (String)selectedUsers[i];
				try
				{
					Object userProperties = usersPanel.userStore.getUserProperties(userName);
					Properties props = new Properties();
					props.put("userName", userName);
					props.put("userProperties", userProperties);
					items.add(props);
				}
				catch(RuntimeException e)
				{
					usersPanel.log.error("Copy property error", e);
					ErrorDialog.showError("Copy property error", e.toString());
				}
			}
			// The clipboard is set even when every user failed, in which case the item list is
			// empty.
			ClipboardData clipboardData = new ClipboardData("USER_STORE_ENTRY", items);
			Clipboard.getInstance().setData(clipboardData);
		}

		public void valueChanged(ListSelectionEvent ev)
		{
			setEnabled(usersPanel.usersList.getSelectedValues().length > 0);
		}
	}

	static class PastePropertyAction extends AbstractAction implements PropertyChangeListener
	{
		private final UsersPanel usersPanel;

		public PastePropertyAction(UsersPanel usersPanel)
		{
			super("Paste", new ImageIcon(usersPanel.getClass().getClassLoader().getResource("com/garnetor/wasp/tools/security/userstoretool/ui/paste.gif")));
			this.usersPanel = usersPanel;
			setEnabled(false);
			// Registers on the shared Clipboard so that any later clipboard change re-evaluates
			// whether paste is allowed.
			Clipboard.getInstance().addPropertyChangeListener(this);
		}

		public void actionPerformed(ActionEvent ev)
		{
			try
			{
				ClipboardData clipboardData = Clipboard.getInstance().getData();
				// Clipboard data under any other name is ignored without an error.
				if("USER_STORE_ENTRY".equals(clipboardData.getName()))
				{
					Iterator items = clipboardData.getItems().iterator();
					while(items.hasNext())
					{
						Properties props = (Properties)items.next();
						String userName = (String)props.get("userName");
						// The stored map goes through CloneHelper.cloneModifiableMap instead of
						// being passed to the store directly.
						Map userProperties = CloneHelper.cloneModifiableMap((Map)props.get("userProperties"));
						usersPanel.userStore.setUserProperties(userName, userProperties);
						usersPanel.setSelectedUser(userName);
					}
				}
			}
			catch(RuntimeException e)
			{
				usersPanel.log.error("Paste property error", e);
				ErrorDialog.showError("Paste property error", e.toString());
			}
		}

		private boolean isContentAcceptable()
		{
			ClipboardData clipboardData = Clipboard.getInstance().getData();
			if(clipboardData != null)
			{
				return "USER_STORE_ENTRY".equals(clipboardData.getName());
			}
			else
				return false;
		}

		public void propertyChange(PropertyChangeEvent ev)
		{
			setEnabled(isContentAcceptable());
		}
	}

	static class RefreshUsersAction extends AbstractAction
	{
		private final UsersPanel usersPanel;

		public RefreshUsersAction(UsersPanel usersPanel)
		{
			super("Refresh Users", new ImageIcon(usersPanel.getClass().getClassLoader().getResource("com/garnetor/wasp/tools/security/userstoretool/ui/refresh_userstore_entry_obj.gif")));
			this.usersPanel = usersPanel;
		}

		public void actionPerformed(ActionEvent ev)
		{
			try
			{
				usersPanel.usersListModel.refreshData();
			}
			catch(RuntimeException e)
			{
				usersPanel.log.error("Refresh users panel error", e);
				ErrorDialog.showError("Refresh users panel error", e.getMessage());
				// After the dialog the exception is rethrown to the caller.
				throw e;
			}
		}
	}
}
