package com.garnetor.wasp.tools;

public class ToolStyle {
  public static void setupLookAndFeel(){
    //Setting the Metal control font
    System.setProperty("swing.plaf.metal.controlFont", "sansserif-plain-12");
  }

}
