/*
 * Holds one CardLayout card per property name that the registry supports, plus a placeholder card
 * for having no property. Each visualizer's component is added once, when the panel is built, and
 * is kept in a table under the same key as its card. setCurrentVisualizerComponent chooses the
 * card, and getCurrentVisualizerComponent returns the component stored under that key. For an
 * unregistered name the lookup returns null.
 */
package com.garnetor.wasp.tools.security.userstoretool.ui;

import com.garnetor.wasp.tools.security.userstoretool.IPropertyVisualizer;
import com.garnetor.wasp.tools.security.userstoretool.IPropertyVisualizerRegistry;
import com.garnetor.wasp.tools.security.userstoretool.IVisualizerComponent;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class VisualizerComponentsCardPanel extends JPanel
{
	private CardLayout             cardLayout;
	private JPanel                 detailsViewPanel;
	/**
	 * The key for the placeholder card, used whenever a null property name is given.
	 */
	private final static String    NULL_PROPERTY = "Xnull";
	private String                 propertyName; 
	private Hashtable              visualizersTable;
	private IPropertyVisualizerRegistry registry;


	public VisualizerComponentsCardPanel(IPropertyVisualizerRegistry registry)
	{
		this.registry = registry;
		visualizersTable = new Hashtable();
		initComps();
	}

	private void initComps()
	{
		setLayout(new BorderLayout());
		detailsViewPanel = prepareDetailsViewPanel();
		add(detailsViewPanel, BorderLayout.CENTER);
		setPreferredSize(new Dimension(350, 230));
		setCurrentVisualizerComponent(null);
	}

	private JPanel prepareDetailsViewPanel()
	{
		JPanel panel = new JPanel();
		cardLayout = new CardLayout();
		panel.setLayout(cardLayout);
		String[] registeredTypes = registry.getSupportedProperties();
		for(int i = 0; i < registeredTypes.length; i++)
		{
			String propertyName = registeredTypes[i];
			IPropertyVisualizer propertyVisualizer = registry.getPropertyVisualizer(propertyName);
			// Each visualizer's component must be both an AWT Component, to serve as a card, and
			// an IVisualizerComponent, for getCurrentVisualizerComponent to cast.
			Component comp = (Component)propertyVisualizer.getVizualizerComponent();
			panel.add(comp, propertyName);
			visualizersTable.put(propertyName, comp);
		}
		NoDetailPanel noDetailPanel = new NoDetailPanel(this);
		visualizersTable.put(NULL_PROPERTY, noDetailPanel);
		panel.add(noDetailPanel, NULL_PROPERTY);
		return panel;
	}

	public void setCurrentVisualizerComponent(String propertyName)
	{
		// The name is stored even when no card exists for it; CardLayout then keeps the previous
		// card visible, while the lookup returns null.
		if(propertyName != null)
			this.propertyName = propertyName;
		else
			this.propertyName = NULL_PROPERTY;		
		cardLayout.show(detailsViewPanel, this.propertyName);
	}

	public IVisualizerComponent getCurrentVisualizerComponent() 
	{
		return (IVisualizerComponent)visualizersTable.get(propertyName);
	}

	/**
	 * Placeholder card that ignores the values it is given and returns null, but still tracks the
	 * changed flag and reports it as a PROP_VALUE_CHANGED event.
	 */
	static class NoDetailPanel extends JPanel implements IVisualizerComponent
	{
		private boolean                  valueChanged;
		private final VisualizerComponentsCardPanel cardPanel;
		
		public NoDetailPanel(VisualizerComponentsCardPanel cardPanel)
		{
			this.cardPanel = cardPanel;
			valueChanged = false;
			initComps();
		}
		
		private void initComps()
		{
			setLayout(new BorderLayout());
			add(new JLabel("Detail is not available"), BorderLayout.NORTH);			
		}
		
		public void setValue(Object value)
		{
		}

		public Object getValue()
		{
			return null;
		}

		public boolean isValueChanged()
		{
			return valueChanged;
		}

		public void setValueChanged(boolean valueChanged)
		{
			boolean oldValue = this.valueChanged;
			this.valueChanged = valueChanged;			
			// A property change event fires only when the flag really changes, so resetting false
			// to false sends nothing.
			firePropertyChange("PROP_VALUE_CHANGED", oldValue, valueChanged);
		}
		
		
	}

}
