/*
 * Shows one user's property in the visualizer card that matches the property name, and lets the
 * user write edits back to the store or re-read the stored value. setProperty records the user,
 * property and value and moves the card panel to the matching visualizer. It then links that
 * visualizer's change events to the Apply action. saveValue, checkValueChanged and Restore all act
 * on the card that is current and on the user and property that were recorded last. The card panel
 * reads its visualizers from MainTool's registry once, when it is built.
 */
package com.garnetor.wasp.tools.security.userstoretool.ui;

import com.garnetor.debug.Category;
import com.garnetor.wasp.tools.security.userstoretool.IUserStore;
import com.garnetor.wasp.tools.security.userstoretool.IVisualizerComponent;
import com.garnetor.wasp.tools.security.userstoretool.MainTool;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ValueDetailsPanel extends JPanel
{
	private Category                log = Category.getCategory("com.garnetor.wasp.tools.security.userstoretool.ui.ValueDetailsPanel");
	private IUserStore              userStore;
	private String                  user;
	private String                  propertyName;
	private Object                  value;
	private IVisualizerComponent    visualizerComponent;
	private SaveValueAction         storeValueAction;
	private LoadValueAction         loadValueAction;
	private VisualizerComponentsCardPanel visualizerComponentsCardPanel;

	public ValueDetailsPanel()
	{
		storeValueAction = new SaveValueAction(this);
		loadValueAction = new LoadValueAction(this);
		initComps();
	}

	private void initComps()
	{
		setLayout(new BorderLayout());
		// Every registered visualizer becomes a card here, so visualizers registered later are not
		// shown.
		visualizerComponentsCardPanel = new VisualizerComponentsCardPanel(MainTool.getPropertyVisualizerRegistry());
		add(visualizerComponentsCardPanel, BorderLayout.CENTER);
		
		JPanel controlPanel = new JPanel();
		JButton storeValueButton = new JButton(storeValueAction);
		controlPanel.add(storeValueButton);
		JButton loadValueButton = new JButton(loadValueAction);
		controlPanel.add(loadValueButton);
		add(controlPanel, BorderLayout.SOUTH);
	}

	public void setUserStore(IUserStore userStore)
	{		
		this.userStore = userStore;
		// Dropping the store also clears the display and disables both buttons.
		if(userStore == null)
			setProperty(null, null, null);
	}

	/**
	 * Apply always starts disabled; it is enabled only later, by a PROP_VALUE_CHANGED event from
	 * the visualizer. Restore is enabled whenever a property is shown. A null propertyName, or one
	 * without a registered visualizer, shows the placeholder card.
	 */
	public void setProperty(String user, String propertyName, Object value)
	{
		this.user = user;
		this.propertyName = propertyName;
		this.value = value;
		if(propertyName == null)
		{
			storeValueAction.setEnabled(false);
			loadValueAction.setEnabled(false);
		}
		else
		{
			storeValueAction.setEnabled(false);
			loadValueAction.setEnabled(true);
		}
		// Detaches Apply from the card being left, so a hidden visualizer can no longer toggle it.
		if(visualizerComponentsCardPanel.getCurrentVisualizerComponent() != null)
			visualizerComponentsCardPanel.getCurrentVisualizerComponent().removePropertyChangeListener(storeValueAction);		
		visualizerComponentsCardPanel.setCurrentVisualizerComponent(propertyName);
		// A name with no registered card reads back as null, so the panel falls back to the
		// placeholder.
		if(visualizerComponentsCardPanel.getCurrentVisualizerComponent() == null)
			visualizerComponentsCardPanel.setCurrentVisualizerComponent(null);
		if(propertyName != null)
			visualizerComponentsCardPanel.getCurrentVisualizerComponent().setValue(value);
		if(visualizerComponentsCardPanel.getCurrentVisualizerComponent() != null)
			visualizerComponentsCardPanel.getCurrentVisualizerComponent().addPropertyChangeListener(storeValueAction);
		// Marks the value just loaded as unchanged, so Apply stays off until the user edits it.
		visualizerComponentsCardPanel.getCurrentVisualizerComponent().setValueChanged(false);	
	}
	
	private Object getValue()
	{
		return visualizerComponentsCardPanel.getCurrentVisualizerComponent().getValue();
	}

	public void checkValueChanged()
	{
		// The current card is never null here, because setProperty always falls back to the
		// placeholder, and the placeholder's flag is only cleared.
		IVisualizerComponent visualizerComponent = visualizerComponentsCardPanel.getCurrentVisualizerComponent();
		if(visualizerComponent.isValueChanged())
		{
			int ret = JOptionPane.showConfirmDialog(this, "Save changes ?", "Save Value", JOptionPane.YES_NO_OPTION);
			// Choosing No leaves the edited value and its changed flag as they are.
			if(JOptionPane.YES_OPTION == ret)
				saveValue();
		}
	}

	private void saveValue()
	{
		// Writes to the user and property from the last setProperty call, and then clears the flag
		// so a PROP_VALUE_CHANGED event can turn Apply off again.
		userStore.setUserProperty(user, propertyName, getValue());
		visualizerComponentsCardPanel.getCurrentVisualizerComponent().setValueChanged(false);
	}

	static class SaveValueAction extends AbstractAction implements PropertyChangeListener
	{
		private final ValueDetailsPanel valueDetailsPanel;

		public SaveValueAction(ValueDetailsPanel valueDetailsPanel)
		{
			super("Apply Changes");
			this.valueDetailsPanel = valueDetailsPanel;
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent ev)
		{
			try
			{
				valueDetailsPanel.saveValue();
			}
			catch(RuntimeException e)
			{
				valueDetailsPanel.log.error("Apply changes error", e);
				ErrorDialog.showError("Apply changes error", e.toString());
			}
		}

		public void propertyChange(PropertyChangeEvent ev)
		{
			// Other property events from the visualizer are ignored; this event's new value must
			// be a Boolean.
			if("PROP_VALUE_CHANGED".equals(ev.getPropertyName()))
			{
				Boolean b = (Boolean)ev.getNewValue();
				setEnabled(b.booleanValue());
			}
		}
	}

	static class LoadValueAction extends AbstractAction
	{
		private final ValueDetailsPanel valueDetailsPanel;

		public LoadValueAction(ValueDetailsPanel valueDetailsPanel)
		{
			super("Restore");
			this.valueDetailsPanel = valueDetailsPanel;
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent ev)
		{
			try
			{
				// Re-reads the stored value and shows it through setProperty, which discards any
				// unsaved edits.
				Object newValue = valueDetailsPanel.userStore.getUserProperty(valueDetailsPanel.user, valueDetailsPanel.propertyName);
				valueDetailsPanel.setProperty(valueDetailsPanel.user, valueDetailsPanel.propertyName, newValue);
				valueDetailsPanel.visualizerComponentsCardPanel.getCurrentVisualizerComponent().setValueChanged(false);
			}
			catch(RuntimeException e)
			{
				valueDetailsPanel.log.error("Restore value error", e);
				ErrorDialog.showError("Restore value error", e.toString());
			}			
		}
	}

}
