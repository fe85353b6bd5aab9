/*
 * Builds a new key store entry from three inputs: an alias, an entry type chosen from exactly two
 * (key entry and trusted certificate entry), and a value. The value is edited in a card panel that
 * shows the editor registered for the selected type. Every type change goes through setEntryType.
 * It switches the card, moves the single value-change listener to the new editor, and for
 * trusted-certificate entries locks the alias field and fills it from the loaded chain. While that
 * type is selected, each PROP_VALUE_CHANGED event from the editor refreshes the alias again.
 */
package com.garnetor.wasp.tools.security.userstoretool.ui;

import com.garnetor.wasp.tools.security.userstoretool.IPropertyVisualizer;
import com.garnetor.wasp.tools.security.userstoretool.IPropertyVisualizerRegistry;
import com.garnetor.wasp.tools.security.userstoretool.MainTool;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import org.garnetor.security.pstore.AliasEntry;

public class AddKeyStoreEntryPanel extends JPanel{
  private JTextField aliasTextField;
  private JComboBox keyStoreEntryTypeComboBox;
  private KeyStoreEntryTypesModel keyStoreEntryTypesModel;
  private VisualizerComponentsCardPanel visualizerComponentsCardPanel;
  private ValueChangeListener valueChangeListener;


  public AddKeyStoreEntryPanel(){
    initComps();
  }

  private void initComps(){
    setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    // Created before the combo and setEntryType need it, since setEntryType attaches this same
    // instance to each editor it shows.
    valueChangeListener = new ValueChangeListener();

    add(new JLabel("Alias: "), c);
    aliasTextField = new JTextField();
    // REMAINDER ends the row, so the next component starts a new one.
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.weightx = 1.0f;
    c.fill = GridBagConstraints.HORIZONTAL;
    add(aliasTextField, c);

    // Fresh constraints so the Type label does not inherit the previous row's width and fill.
    c = new GridBagConstraints();
    add(new JLabel("Type: "), c);
    keyStoreEntryTypesModel = new KeyStoreEntryTypesModel(this);
    keyStoreEntryTypeComboBox = new JComboBox(keyStoreEntryTypesModel);
    keyStoreEntryTypeComboBox.addActionListener(new SelectinListener());
    keyStoreEntryTypeComboBox.setRenderer(new PropertyTypesRenderer(this));
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.weightx = 1.0f;
    c.fill = GridBagConstraints.HORIZONTAL;

    add(keyStoreEntryTypeComboBox, c);

    // Reuses the combo's REMAINDER constraints, so the card panel gets a full-width row of its
    // own.
    visualizerComponentsCardPanel = new VisualizerComponentsCardPanel(
        MainTool.getKeyStoreEntryVisualizerRegistry());
    add(visualizerComponentsCardPanel, c);

    // Selecting an item in the model fires no action event, so the first card is set up by hand
    // here. It must come after the card panel exists; the model starts on the key entry type, so
    // the alias starts editable and empty.
    setEntryType((String)keyStoreEntryTypeComboBox.getSelectedItem());
  }

  public String getSelectedPropertyName(){
    return (String) keyStoreEntryTypeComboBox.getSelectedItem();
  }

  public String getAlias(){
    return aliasTextField.getText();
  }

  /**
   * Whatever the current editor holds; for the certificate chain editor this is a Certificate
   * array.
   */
  public Object getPropertyValue(){
    return visualizerComponentsCardPanel.getCurrentVisualizerComponent().getValue();
  }

  /**
   * Maps the selected display name back to its numeric AliasEntry type code.
   */
  public int getEntryType(){
    return MainTool.getEntryTypeForName(
          (String)keyStoreEntryTypeComboBox.getSelectedItem());
  }

  /**
   * The listener is detached from the old editor before the card switches, so that editor's later
   * events cannot rewrite the alias. It is attached to the new editor only after the alias has
   * been set, and the new editor's changed flag is then cleared.
   */
  private void setEntryType(String entryType){
    if (visualizerComponentsCardPanel.getCurrentVisualizerComponent()!=null)
      visualizerComponentsCardPanel.getCurrentVisualizerComponent().removePropertyChangeListener(valueChangeListener);
    visualizerComponentsCardPanel.setCurrentVisualizerComponent(entryType);
    int intEntryType = MainTool.getEntryTypeForName(entryType);
    // certificate chain entries take their alias from the certificate subject
    if (AliasEntry.TRUSTED_CERTIFICATE_ENTRY == intEntryType){
      aliasTextField.setEditable(false);
      // Reads the new editor's current value, so a chain loaded earlier shows as the alias at
      // once.
      setAliasCertificate();
    } else {
      aliasTextField.setEditable(true);
      // Returning to an editable type discards any alias taken from a certificate.
      aliasTextField.setText("");
    }
    if (visualizerComponentsCardPanel.getCurrentVisualizerComponent()!=null)
      visualizerComponentsCardPanel.getCurrentVisualizerComponent().addPropertyChangeListener(valueChangeListener);
    visualizerComponentsCardPanel.getCurrentVisualizerComponent().setValueChanged(false);
  }

  class SelectinListener implements ActionListener{
    public void actionPerformed(ActionEvent ev){

       setEntryType((String)keyStoreEntryTypeComboBox.getSelectedItem());

    }
  }

  /**
   * Takes element 0 of the editor's chain as an X509Certificate and uses its subject DN name as
   * the alias; a subject of "CN=Test" gives the alias "CN=Test". A null chain clears the field.
   */
  private void setAliasCertificate(){
    Certificate[] certificateChain =
        (Certificate[]) visualizerComponentsCardPanel.getCurrentVisualizerComponent().getValue();
    if (certificateChain != null){
      X509Certificate c = (X509Certificate) certificateChain[0];
      String alias = c.getSubjectDN().getName();
      aliasTextField.setText(alias);
    } else {
      aliasTextField.setText("");
    }
  }

  class ValueChangeListener implements PropertyChangeListener{
    public void propertyChange(PropertyChangeEvent ev){
      // Only the editor's change-flag events are handled; other property changes are ignored.
      if ("PROP_VALUE_CHANGED".equals(ev.getPropertyName())){
        if (AliasEntry.TRUSTED_CERTIFICATE_ENTRY == getEntryType()){
          setAliasCertificate();
          // The flag goes back to false, so the next load that sets it to true is a real change
          // and fires again.
          visualizerComponentsCardPanel.getCurrentVisualizerComponent().setValueChanged(false);
        }
      }
    }
  }


  /**
   * Fixed two-item model; the list never changes, so no list events are fired.
   */
  static class KeyStoreEntryTypesModel extends AbstractListModel
    implements ComboBoxModel {
    private String []entryTypes;
    private Object selectedItem;
    private final AddKeyStoreEntryPanel panel;


    public KeyStoreEntryTypesModel(AddKeyStoreEntryPanel panel) {
      this.panel = panel;
      initEntryTypes();
    }

    private void initEntryTypes() {
      entryTypes = new String[2];
      entryTypes[0] = MainTool.getNameForEntryType(AliasEntry.KEY_ENTRY);
      entryTypes[1] = MainTool.getNameForEntryType(AliasEntry.TRUSTED_CERTIFICATE_ENTRY);
      // Always true with a two-slot array, so the key entry type is always the start value.
      if(entryTypes.length > 0) selectedItem = entryTypes[0];
    }

    public int getSize() {
      return entryTypes.length;
    }

    public Object getElementAt(int index) {
      return entryTypes[index];
    }

    public void setSelectedItem(Object selectedItem) {
      this.selectedItem = selectedItem;
    }

    public Object getSelectedItem() {
      return selectedItem;
    }


  }

  /**
   * Adds the registry icon for each type name to the default text label; a name with no registered
   * visualizer is shown as text only.
   */
  static class PropertyTypesRenderer extends BasicComboBoxRenderer{
    private final AddKeyStoreEntryPanel panel;

    PropertyTypesRenderer(AddKeyStoreEntryPanel panel){
      this.panel = panel;
    }

    private Icon getIcon(Object value){
      String propertyName = (String) value;
      IPropertyVisualizerRegistry registry =
        MainTool.getKeyStoreEntryVisualizerRegistry();
      IPropertyVisualizer propertyVisualizer =
        registry.getPropertyVisualizer(propertyName);
      if (propertyVisualizer != null){
        return propertyVisualizer.getPropertyIcon();
      }
      return null;
    }

    public Component getListCellRendererComponent(JList list, Object value,
                                                  int index, boolean isSelected,
                                                  boolean cellHasFocus) {
                // BasicComboBoxRenderer is itself a JLabel and returns itself, so the cast holds.
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                Icon icon = getIcon(value);
                if (icon != null){
                        label.setIcon(icon);
                }

                return label;
        }

  }
}
