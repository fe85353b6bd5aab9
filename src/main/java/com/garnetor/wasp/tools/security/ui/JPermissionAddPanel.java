/*
 * Form panel for adding a permission: a combo box of PermissionData types, name and actions
 * fields, and a description label below them. Choosing a type looks up an HTML description in a
 * map keyed by the type's class and enables only the fields that type accepts. It then repacks the
 * enclosing dialog. setDescriptionMap supplies the descriptions and setPermissionDatas fills the
 * combo box; afterwards getPermissionData and getParameters return the chosen type and its
 * arguments.
 */
package com.garnetor.wasp.tools.security.ui;

import com.garnetor.wasp.tools.common.ui.JNotifyPane;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class JPermissionAddPanel extends JPanel implements JNotifyPane.Custom
{

	public JPermissionAddPanel()
	{
		initComponents();
	}

	/**
	 * The panel always allows closing; the only check on the input is the parameter shape applied
	 * in getParameters.
	 */
	public boolean canClose(int selection)
	{
		return true;
	}

	private void initComponents()
	{
		typeLabel = new JLabel();
		typeComboBox = new JComboBox();
		nameLabel = new JLabel();
		nameTextField = new JTextField();
		actionsLabel = new JLabel();
		actionsTextField = new JTextField();
		descriptionLabel = new JLabel();
		setLayout(new GridBagLayout());
		setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
		setMaximumSize(new Dimension(360, 500));
		typeLabel.setText("Permission Type: ");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.ipadx = 5;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		add(typeLabel, gridBagConstraints);
		typeComboBox.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt)
			{
				typeComboBoxActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0D;
		add(typeComboBox, gridBagConstraints);
		nameLabel.setText("Name: ");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		add(nameLabel, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0D;
		add(nameTextField, gridBagConstraints);
		actionsLabel.setText("Actions: ");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		add(actionsLabel, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0D;
		add(actionsTextField, gridBagConstraints);
		descriptionLabel.setText("Description Label ...");
		descriptionLabel.setMaximumSize(new Dimension(360, 200));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 2;
		// Filling both ways lets the description span both columns and grow vertically.
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		add(descriptionLabel, gridBagConstraints);
	}

	/**
	 * A type change refreshes the description first and then the enabled state of the fields.
	 */
	private void typeComboBoxActionPerformed(ActionEvent evt)
	{
		setDescription();
		updateParameters();
	}

	private void setDescription()
	{
		// The label is cleared when no map is set, nothing is selected, or the selected type has
		// no class.
		if(descriptions == null)
		{
			setDescription("");
			return;
		}
		PermissionData permissionData = getPermissionData();
		if(permissionData == null || permissionData.clazz == null)
		{
			setDescription("");
			return;
		}
		String text = (String)descriptions.get(permissionData.clazz);
		// Wrapping the text in <html> makes the JLabel render it as HTML. A class missing from the
		// map shows an empty label.
		String description = text != null ? "<html>" + text + "</html>" : "";
		setDescription(description);
		pack();
	}

	public void setDescription(String description)
	{
		descriptionLabel.setText(description);
		pack();
	}

	private void pack()
	{
		// This climbs the parent chain to the nearest JDialog and packs it, so the dialog resizes
		// to fit the new description. Outside a dialog it does nothing.
		for(Container container = this; (container = container.getParent()) != null;)
			if(container instanceof JDialog)
			{
				((JDialog)container).pack();
				return;
			}

	}

	public void updateParameters()
	{
		PermissionData permissionData = getPermissionData();
		// The name field is enabled for one- or two-parameter types; the actions field only for
		// two-parameter types.
		nameLabel.setEnabled(permissionData.paramOne | permissionData.paramTwo);
		nameTextField.setEnabled(permissionData.paramOne | permissionData.paramTwo);
		actionsLabel.setEnabled(permissionData.paramTwo);
		actionsTextField.setEnabled(permissionData.paramTwo);
	}

	public void setPermissionDatas(PermissionData permissionDatas[])
	{
		for(int i = 0; i < permissionDatas.length; i++)
			typeComboBox.addItem(permissionDatas[i]);

		// The array must not be empty: with zero entries, JComboBox.setSelectedIndex(0) throws
		// IllegalArgumentException.
		typeComboBox.setSelectedIndex(0);
		updateParameters();
	}

	public PermissionData getPermissionData()
	{
		return (PermissionData)typeComboBox.getSelectedItem();
	}

	public void setDescriptionMap(Map descriptions)
	{
		// The map is read on each type change, so setting it later affects only the changes that
		// follow.
		this.descriptions = descriptions;
	}

	public Object[] getParameters()
	{
		PermissionData permissionData = getPermissionData();
		String name = nameTextField.getText();
		String actions = actionsTextField.getText();
		// Shapes are tried from two parameters down to none. A type with paramTwo and paramOne and
		// actions "read" gives {name, "read"}; with empty actions it falls through to {name}. A
		// type with only paramTwo and empty actions still gives {name, ""}.
		if(permissionData.paramTwo && actions.length() > 0 || permissionData.paramTwo && actions.length() == 0 && !permissionData.paramNone && !permissionData.paramOne)
			return (new Object[] {
					name, actions
			});
		// An empty name still counts as one parameter, unless the type also accepts none; then it
		// falls through to the empty array.
		if(permissionData.paramOne && name.length() > 0 || permissionData.paramOne && name.length() == 0 && !permissionData.paramNone)
			return (new Object[] {
				name
			});
		if(permissionData.paramNone)
			return new Object[0];
		else
			throw new RuntimeException("Permission must have either 0, 1 or 2 parameters");
	}

	private Map descriptions;
	private JLabel nameLabel;
	private JTextField actionsTextField;
	private JLabel typeLabel;
	private JLabel actionsLabel;
	private JLabel descriptionLabel;
	private JComboBox typeComboBox;
	private JTextField nameTextField;
}
