/*
 * Shows the WSDL text of a WSDLResponse in a scrolling text area, pretty-printed by the formatter
 * that XMLFormatter.getInstance returns.
 */
package com.garnetor.wasp.tools.soapspy.ui;

import com.garnetor.wasp.tools.soapspy.WSDLResponse;
import com.garnetor.wasp.tools.soapspy.XMLFormatter;

import java.awt.FontMetrics;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class JWSDLResponsePanel extends JPanel
{

    private JTextArea responsePane = null;

    /**
     * Wraps the text area in a scroll pane that fills the center of a BorderLayout.
     */
    public JWSDLResponsePanel()
    {
        super();
        setLayout(new java.awt.BorderLayout());
        responsePane = new JTextArea();
        add(new JScrollPane(responsePane), java.awt.BorderLayout.CENTER);
    }

    /**
     * Sets a line width of 80 and an indent of 4 on the formatter from getInstance, then returns
     * that formatter's serialized form of the input.
     */
    private String formateWSDLReponse(String in)
    {
        XMLFormatter xmlFormatter = XMLFormatter.getInstance();
        xmlFormatter.setLineWidth(80);
        xmlFormatter.setIndent(4);
        return xmlFormatter.serialize(in);
    }

    public void setWSDLResponse(WSDLResponse wsdlResponse)
    {
        XMLFormatter xmlFormatter = XMLFormatter.getInstance();
        FontMetrics fontMetrics = responsePane.getFontMetrics(responsePane.getFont());
        int w = SwingUtilities.computeStringWidth(fontMetrics, "n");
        int counted = (int) ((float) responsePane.getSize().width / w);
        xmlFormatter.setLineWidth(counted);
        responsePane.setText(formateWSDLReponse(wsdlResponse.getWSDL()));
    }
}
