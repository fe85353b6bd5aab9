package com.garnetor.wasp.tools.security.userstoretool;

import com.garnetor.wasp.tools.security.userstoretool.ui.KeyEntryVisualizerPanel;

public class KeyEntryPropertyVisualizer extends AbstractPropertyVisualizer
{

  public KeyEntryPropertyVisualizer()
  {
    // The name comes from MainTool for entry type 1.
    super(MainTool.getNameForEntryType(1),
          "com/garnetor/wasp/tools/security/userstoretool/ui/key_entry_obj.gif");
  }

  protected IVisualizerComponent createVizualizerComponent()
  {
    
    return new KeyEntryVisualizerPanel();
  }

}
