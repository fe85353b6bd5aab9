/*
 * Shows a SOAP response envelope in a scrollable text area that fills the panel; setSOAPResponse
 * pretty-prints the envelope through the shared XMLFormatter at 80 columns and replaces all
 * earlier text.
 */
package com.garnetor.wasp.tools.soapspy.ui;

import com.garnetor.wasp.tools.soapspy.SOAPResponse;
import com.garnetor.wasp.tools.soapspy.XMLFormatter;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class JResponsePanel extends JPanel
{
   private JTextArea responsePane = null;
   
   public JResponsePanel()
   {
      this.setLayout(new BorderLayout());
      this.responsePane = new JTextArea();
      this.add(new JScrollPane(responsePane),BorderLayout.CENTER);
   }
   
   /**
    * Sets the width on every call because JRequestPanel uses the same formatter instance.
    */
   private String formateSOAPReponse(String in)
   {
      XMLFormatter xmlFormatter = XMLFormatter.getInstance();
      xmlFormatter.setLineWidth(80);
      
      return xmlFormatter.serialize(in);
   }
   
   public void setSOAPResponse(SOAPResponse soapResponse)
   {
      XMLFormatter xmlFormatter = XMLFormatter.getInstance();
      
      
      Font f = this.responsePane.getFont();
      FontMetrics fm = this.responsePane.getFontMetrics(f);
      
      
      int w = SwingUtilities.computeStringWidth(fm,"n");
      int counted = (int)((float)this.getSize().width/w);
      xmlFormatter.setLineWidth(80);
      
      // The old response text is replaced, not appended.
      this.responsePane.setText(this.formateSOAPReponse(soapResponse.getEnvelope()));
   }
}
