/*
 * Adds a property chosen from the attribute names a user store supports, with its value entered in
 * a card panel. The card panel shows the editor that the property visualizer registry gives for
 * the selected name. The combo stays empty until setUserStore fills it; that call selects the
 * first name and shows its editor. After that, each combo action switches the card to the chosen
 * name. Callers read the chosen name and the current editor's value.
 */
package com.garnetor.wasp.tools.security.userstoretool.ui;

import com.garnetor.wasp.tools.security.userstoretool.IPropertyVisualizer;
import com.garnetor.wasp.tools.security.userstoretool.IPropertyVisualizerRegistry;
import com.garnetor.wasp.tools.security.userstoretool.IUserStore;
import com.garnetor.wasp.tools.security.userstoretool.MainTool;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class AddPropertyPanel extends JPanel {
  private JComboBox propertyTypeComboBox;
  private PropertyTypesModel propertyTypesModel;
  private IUserStore userStore;
  private VisualizerComponentsCardPanel visualizerComponentsCardPanel;



  public AddPropertyPanel(){
    initComps();
  }

  private void initComps(){
    setLayout(new BorderLayout());
    propertyTypesModel = new PropertyTypesModel(this);
    propertyTypeComboBox = new JComboBox(propertyTypesModel);
    propertyTypeComboBox.addActionListener(new SelectinListener());
    propertyTypeComboBox.setRenderer(new PropertyTypesRenderer(this));
    add(propertyTypeComboBox, BorderLayout.NORTH);
    visualizerComponentsCardPanel = new VisualizerComponentsCardPanel(
        MainTool.getPropertyVisualizerRegistry());
    add(visualizerComponentsCardPanel, BorderLayout.CENTER);
  }

  /**
   * The model selects its first entry without firing an event, so the card is switched here
   * directly. If the store reports no attributes, the selection is left as it was.
   */
  public void setUserStore(IUserStore userStore){
    this.userStore = userStore;
    propertyTypesModel.setPropertyTypes(userStore);
    visualizerComponentsCardPanel.setCurrentVisualizerComponent(
      (String)propertyTypeComboBox.getSelectedItem());
  }

  public String getSelectedPropertyName(){
    return (String) propertyTypeComboBox.getSelectedItem();
  }

  public Object getPropertyValue(){
    return visualizerComponentsCardPanel.getCurrentVisualizerComponent().getValue();
  }

  /**
   * Keeps the visible editor in step with each selection the user makes in the combo.
   */
  class SelectinListener implements ActionListener{
    public void actionPerformed(ActionEvent ev){
       visualizerComponentsCardPanel.setCurrentVisualizerComponent(
           (String)propertyTypeComboBox.getSelectedItem());
    }
  }



  /**
   * Vector-backed list, rebuilt from the user store each time setUserStore runs.
   */
  static class PropertyTypesModel extends AbstractListModel
    implements ComboBoxModel {
    private Vector propertyTypes;
    private Object selectedItem;
    private final AddPropertyPanel panel;


    public PropertyTypesModel(AddPropertyPanel panel) {
      this.panel = panel;
      propertyTypes = new Vector();
    }

    /**
     * Listeners are told the old range is removed, then the new range is added. For example, 3 old
     * names and 2 new ones fire a removal of 0..2, then an addition of 0..1. An empty old or new
     * list fires nothing for that side. Elements are used as Strings by the panel and the
     * renderer.
     */
    private void setPropertyTypes(IUserStore userStore){
      if (propertyTypes.size() > 0)
          fireIntervalRemoved(this, 0, propertyTypes.size() - 1);
      propertyTypes = new Vector();
      Iterator iter = userStore.getSupportedAttributes();
      while (iter.hasNext())
        propertyTypes.add(iter.next());
      if (propertyTypes.size() > 0)
          fireIntervalAdded(this, 0, propertyTypes.size() - 1);

      // The first supported attribute becomes the starting selection.
      if (getSize() > 0) setSelectedItem(getElementAt(0));

    }

    public int getSize() {
      return propertyTypes.size();
    }

    public Object getElementAt(int index) {
      return propertyTypes.elementAt(index);
    }

    public void setSelectedItem(Object selectedItem) {
      this.selectedItem = selectedItem;
    }

    public Object getSelectedItem() {
      return selectedItem;
    }


  }

  /**
   * Shows each attribute name with its registry icon when one is registered; otherwise the name is
   * shown as plain text.
   */
  static class PropertyTypesRenderer extends BasicComboBoxRenderer{
    private final AddPropertyPanel panel;

    PropertyTypesRenderer(AddPropertyPanel panel){
      this.panel = panel;
    }

    private Icon getIcon(Object value){
      String propertyName = (String) value;
      IPropertyVisualizerRegistry registry =
        MainTool.getPropertyVisualizerRegistry();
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
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                Icon icon = getIcon(value);
                if (icon != null){
                        label.setIcon(icon);
                }

                return label;
        }

  }



}
