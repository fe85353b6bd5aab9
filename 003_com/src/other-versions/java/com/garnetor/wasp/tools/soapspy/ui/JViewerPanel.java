package com.garnetor.wasp.tools.soapspy.ui;

import com.garnetor.wasp.tools.soapspy.HTTPCall;
import com.garnetor.wasp.tools.soapspy.SOAPCall;
import com.garnetor.wasp.tools.soapspy.SOAPRequest;
import com.garnetor.wasp.tools.soapspy.SOAPResponse;
import com.garnetor.wasp.tools.soapspy.WSDLCall;
import com.garnetor.wasp.tools.soapspy.WSDLResponse;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Shows one call with a set of tabs that depends on its type. The two HTTP tabs are always
 * present, and the WSDL or SOAP tabs are inserted in front of them.
 */
public class JViewerPanel extends JPanel {

    private JTabbedPane callPane = null;
    private JRequestPanel requestPane = null;
    private JResponsePanel responsePane = null;

    private JHTTPRequestPanel httpRequestPane = null;
    private JHTTPResponsePanel httpResponsePane = null;
    private JWSDLResponsePanel wsdlResponsePane = null;

    private static final int TAB_HTTP_CALL = 0;
    private static final int TAB_WSDL_CALL = 1;
    private static final int TAB_SOAP_CALL = 2;

    private int tabsStatus = TAB_HTTP_CALL;

    public JViewerPanel() {
        setLayout(new BorderLayout());
        callPane = new JTabbedPane();
        add(callPane, BorderLayout.CENTER);
        requestPane = new JRequestPanel();
        responsePane = new JResponsePanel();
        wsdlResponsePane = new JWSDLResponsePanel();

        httpRequestPane = new JHTTPRequestPanel();
        callPane.addTab("HTTP Request", httpRequestPane);
        httpResponsePane = new JHTTPResponsePanel();
        callPane.addTab("HTTP Response", httpResponsePane);

        tabsStatus = TAB_HTTP_CALL;
        setPreferredSize(new Dimension(480, 400));
    }

    /**
     * The tabs of the current state are removed at index 0 before the new ones are inserted there,
     * so tabsStatus must always match what is actually shown. A SOAP view holds two extra tabs and
     * a WSDL view holds one.
     */
    private synchronized void setTab(int t) {
        if (tabsStatus != t) {
            if (tabsStatus != TAB_HTTP_CALL) {
                if (tabsStatus == TAB_WSDL_CALL) {
                    callPane.removeTabAt(0);
                } else if (tabsStatus == TAB_SOAP_CALL) {
                    callPane.removeTabAt(0);
                    callPane.removeTabAt(0);
                }
            }
            // open
            if (t != TAB_HTTP_CALL) {
                if (t == TAB_WSDL_CALL) {
                    callPane.insertTab("WSDL Response", null, wsdlResponsePane, null, 0);
                } else if (t == TAB_SOAP_CALL) {
                    callPane.insertTab("SOAP Response", null, responsePane, null, 0);
                    // Inserting at 0 twice puts Request before Response.
                    callPane.insertTab("SOAP Request", null, requestPane, null, 0);
                }
            }
            tabsStatus = t;
        }

    }

    /**
     * A null call clears both HTTP panes and returns to the bare HTTP tabs.
     */
    public synchronized void viewCall(HTTPCall httpCall) {
        if (httpCall == null) {
            setTab(TAB_HTTP_CALL);
            httpRequestPane.setText("");
            httpResponsePane.setText("");
            return;
        }

        // set tab
        if (httpCall instanceof WSDLCall) {
            setTab(TAB_WSDL_CALL);
            wsdlResponsePane.setWSDLResponse((WSDLResponse) httpCall.getHTTPResponse());
        } else if (httpCall instanceof SOAPCall) {
            setTab(TAB_SOAP_CALL);
            requestPane.setSOAPRequest((SOAPRequest) httpCall.getHTTPRequest());
            responsePane.setSOAPResponse((SOAPResponse) httpCall.getHTTPResponse());

        } else {
            setTab(TAB_HTTP_CALL);
        }

        // The raw HTTP text is shown for every type of call, in addition to any typed view.
        httpRequestPane.setText(httpCall.getHTTPRequest().getData());
        httpResponsePane.setText(httpCall.getHTTPResponse().getData());
    }

    private String hideHeader(String message) {
        // A blank message is returned unchanged; otherwise everything up to and including the
        // first blank line is dropped, and a message without one is kept whole.
        if (message.trim().length() == 0) {
            return message;
        }
        String doubleEnter = "\r\n\r\n";
        int endHeader = message.indexOf(doubleEnter);
        if (endHeader < 0) return message;
        return message.substring(endHeader + doubleEnter.length(), message.length());
    }

}
