/*
 * Places a users list on the left and, on the right, a properties panel above a value details
 * panel, using nested split panes. Selecting a user passes its id to the properties panel and
 * clears the details. Selecting a property reads its value from the store and shows it in the
 * details. setUserStore passes the store on to all three children. checkValueChanged runs before
 * each selection switch.
 */
package com.garnetor.wasp.tools.security.userstoretool.ui;

import com.garnetor.wasp.tools.security.userstoretool.IUserStore;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class UserStorePanel extends JPanel {
    private UsersPanel usersPanel;
	private PropertiesPanel propertiesPanel;
	private ValueDetailsPanel valueDetailsPanel;

    private IUserStore userStore;

    public UserStorePanel() {
        initComps();
    }
    
    private void initComps() {
        setLayout(new BorderLayout());
        
        usersPanel = new UsersPanel();
        usersPanel.addListSelectionListener(new UserSelectionListener());
        
        propertiesPanel = new PropertiesPanel();
		valueDetailsPanel = new ValueDetailsPanel();
        
        JSplitPane mainPane = new JSplitPane();
        add(mainPane, BorderLayout.CENTER);
        // set left part of panel - users
        mainPane.setLeftComponent(usersPanel);

        // set right part of panel - properties and value details
        JSplitPane rightPanel = 
				new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        mainPane.setRightComponent(rightPanel);
        
        // expandable
        mainPane.setOneTouchExpandable(true);
        // On resize, the users side gets 40% of the extra width.
        mainPane.setResizeWeight(0.4);
       
        // This second instance is the one placed in the split pane, the one wired to
        // PropertySelectionListener, and the one reached by every later call through the field.
        propertiesPanel = new PropertiesPanel();
		propertiesPanel.addListSelectionListener(new PropertySelectionListener());
		
		rightPanel.setTopComponent(propertiesPanel);
		rightPanel.setBottomComponent(valueDetailsPanel);
		// The 300x200 size serves as both the preferred and the minimum size of the right-hand
		// split.
		Dimension size = new Dimension(300, 200);
		rightPanel.setPreferredSize(size);
		rightPanel.setMinimumSize(size);
    }

	public Action[] getUsersPanelActions() {
		return usersPanel.getActions();
	}
    
	public Action[] getPropertiesPanelActions() {
		return propertiesPanel.getActions();
	}
	
	/**
	 * The store is kept here because PropertySelectionListener reads property values from it
	 * directly.
	 */
	public void setUserStore(IUserStore userStore) {
		this.userStore = userStore;
		usersPanel.setUserStore(userStore);
		propertiesPanel.setUserStore(userStore);
		valueDetailsPanel.setUserStore(userStore);
	}

	public void enablePanelActions(boolean enable) {
		usersPanel.enablePanelActions(enable);
		propertiesPanel.enablePanelActions(enable);
	}
    
    class UserSelectionListener implements ListSelectionListener {
    	
    	int hackCount = 0;
    	public void valueChanged(ListSelectionEvent ev) {
			// This runs first, while the details panel still holds the previous property, and only
			// then does the user change.
			valueDetailsPanel.checkValueChanged();
			// A null id when no user is selected clears and disables the properties panel.
			propertiesPanel.setUserId(usersPanel.getSelectedUserId());
			valueDetailsPanel.setProperty(null, null, null);
		}
    }
    
    class PropertySelectionListener implements ListSelectionListener {

        public void valueChanged(ListSelectionEvent ev) {
			valueDetailsPanel.checkValueChanged();
			String propertyName = propertiesPanel.getSelectedProperty();
            String userId = usersPanel.getSelectedUserId();
            // When the property selection is cleared, the details are reset but the user id is
            // kept. A read error shows its message and also resets the details.
            if (propertyName != null) {
                try {
                    Object propertyValue = userStore.getUserProperty(userId,
										propertyName);
					valueDetailsPanel.setProperty(userId, propertyName,
						propertyValue);
                } catch(RuntimeException e) {
					ErrorDialog.showError("Reading user property error", e.getMessage());
					valueDetailsPanel.setProperty(userId, null, null);
                }
            } else {
				valueDetailsPanel.setProperty(userId, null, null);
			}
        }
    }
}
