/*
 * Visualizer for the key entry type. It shows the key entry icon and hands out a new key entry
 * panel on each request.
 */
package com.garnetor.wasp.tools.security.userstoretool;

import com.garnetor.wasp.tools.security.userstoretool.ui.KeyEntryVisualizerPanel;

import org.garnetor.security.pstore.AliasEntry;

public class KeyEntryPropertyVisualizer extends AbstractPropertyVisualizer
{

  public KeyEntryPropertyVisualizer()
  {
    // The name comes from MainTool for the key entry type.
    super(MainTool.getNameForEntryType(AliasEntry.KEY_ENTRY),
          "com/garnetor/wasp/tools/security/userstoretool/ui/key_entry_obj.gif");
  }

  protected IVisualizerComponent createVizualizerComponent()
  {
    
    return new KeyEntryVisualizerPanel();
  }

}
