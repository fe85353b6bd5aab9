package com.garnetor.wasp.tools.soapspy.ui;

import com.garnetor.wasp.tools.soapspy.WSDLResponse;
import com.garnetor.wasp.tools.soapspy.XMLFormatter;

import java.awt.BorderLayout;
import java.awt.FontMetrics;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class JWSDLResponsePanel extends JPanel {

    private JTextArea responsePane = null;

    public JWSDLResponsePanel() {
        setLayout(new BorderLayout());
        responsePane = new JTextArea();
        add(new JScrollPane(responsePane), BorderLayout.CENTER);
    }

    private String formateWSDLReponse(String in) {
        // Text that is already formatted is returned as it is.
        if (!XMLFormatter.isFormatted(in)) {
            XMLFormatter xmlFormatter = XMLFormatter.getInstance();
            // Fixed formatting: 80 columns with an indent of 4. This overrides the width that
            // setWSDLResponse set on the shared formatter.
            xmlFormatter.setLineWidth(80);
            xmlFormatter.setIndent(4);
            return xmlFormatter.serialize(in);
        }
        return in;
    }

    public void setWSDLResponse(WSDLResponse wsdlResponse) {
        XMLFormatter xmlFormatter = XMLFormatter.getInstance();
        FontMetrics fontMetrics = responsePane.getFontMetrics(responsePane.getFont());
        // The width of "n" serves as the average character width. The area is 0 wide before its
        // first layout, so in that case the line width comes out as 0.
        int w = SwingUtilities.computeStringWidth(fontMetrics, "n");
        int counted = (int) (((float) responsePane.getSize().width) / ((float) w));
        xmlFormatter.setLineWidth(counted);
        responsePane.setText(formateWSDLReponse(wsdlResponse.getWSDL()));
    }

}
