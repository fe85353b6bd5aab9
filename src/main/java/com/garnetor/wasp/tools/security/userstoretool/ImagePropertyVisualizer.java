/*
 * Visualizer for the property named image. It shows the image icon and hands out a new image panel
 * on each request.
 */
package com.garnetor.wasp.tools.security.userstoretool;

import com.garnetor.wasp.tools.security.userstoretool.ui.ImageVisualizerPanel;

public class ImagePropertyVisualizer extends AbstractPropertyVisualizer
{

  public ImagePropertyVisualizer()
  {
    super("image", "com/garnetor/wasp/tools/security/userstoretool/ui/image_property_obj.gif");
  }

  protected IVisualizerComponent createVizualizerComponent()
  {
    
    return new ImageVisualizerPanel();
  }

}
