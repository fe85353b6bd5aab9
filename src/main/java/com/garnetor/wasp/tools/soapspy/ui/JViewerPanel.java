/*
 * Shows a captured HTTP call in tabs. The HTTP Request and HTTP Response tabs always stay last,
 * and extra tabs for WSDL, SOAP and validation results are inserted before them. viewCall picks a
 * layout from the call's type and from whether it has validator messages. setTab then swaps only
 * the extra tabs, using tabsStatus to know how many are at the front.
 */
package com.garnetor.wasp.tools.soapspy.ui;

import com.garnetor.wasp.tools.soapspy.HTTPCall;
import com.garnetor.wasp.tools.soapspy.SOAPCall;
import com.garnetor.wasp.tools.soapspy.SOAPRequest;
import com.garnetor.wasp.tools.soapspy.SOAPResponse;
import com.garnetor.wasp.tools.soapspy.WSDLCall;
import com.garnetor.wasp.tools.soapspy.WSDLResponse;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.garnetor.wasp.tools.validator.ValidatorMessage;

public class JViewerPanel extends JPanel {

    private JTabbedPane callPane = null;
    /**
     * All of these panes are created once in the constructor; the non-HTTP ones stay detached
     * until setTab inserts them.
     */
    private JRequestPanel requestPane = null;
    private JResponsePanel responsePane = null;
    private JHTTPRequestPanel httpRequestPane = null;
    private JHTTPResponsePanel httpResponsePane = null;
    private JWSDLResponsePanel wsdlResponsePane = null;
    private JValidatorPanel validatorPane = null;
    
    /**
     * Each value names a set of extra leading tabs: none, 1 (WSDL), 2 (SOAP), 2 (WSDL with
     * validator) or 3 (SOAP with validator).
     */
    private static final int TAB_HTTP_CALL = 0;
    private static final int TAB_WSDL_CALL = 1;
    private static final int TAB_SOAP_CALL = 2;
    private static final int TAB_WSDL_VALIDATOR = 3;
    private static final int TAB_SOAP_VALIDATOR = 4;
    
    /**
     * Must match the tabs actually shown, because setTab removes tabs from index 0 by the count
     * this state implies.
     */
    private int tabsStatus = TAB_HTTP_CALL;


    public JViewerPanel() {
        super();

        setLayout(new java.awt.BorderLayout());

        callPane = new JTabbedPane();
        add(callPane, java.awt.BorderLayout.CENTER);

        requestPane = new JRequestPanel();
        responsePane = new JResponsePanel();
        wsdlResponsePane = new JWSDLResponsePanel();
        httpRequestPane = new JHTTPRequestPanel();
        callPane.addTab("HTTP Request", httpRequestPane);
        httpResponsePane = new JHTTPResponsePanel();
        callPane.addTab("HTTP Response", httpResponsePane);
        
        validatorPane = new JValidatorPanel();

        tabsStatus = TAB_HTTP_CALL; // last state

        setPreferredSize(new java.awt.Dimension(480, 400));

    }

    /**
     * Removes the extra tabs of the current state, then inserts the tabs of state t, and does
     * nothing if t is already current.
     */
    private synchronized void setTab(int t) {

        if (tabsStatus != t) {

            // Repeated removal at index 0 strips only the leading extra tabs and leaves the two
            // HTTP tabs.
            if (tabsStatus != TAB_HTTP_CALL) {
                if (tabsStatus == TAB_WSDL_CALL) {
                    callPane.removeTabAt(0);
                } else if ((tabsStatus == TAB_SOAP_CALL) || (tabsStatus == TAB_WSDL_VALIDATOR)) {
                    callPane.removeTabAt(0);
                    callPane.removeTabAt(0);
                } else if (tabsStatus == TAB_SOAP_VALIDATOR) {
                    callPane.removeTabAt(0);
                    callPane.removeTabAt(0);
                    callPane.removeTabAt(0);
                }
            }

            // Tabs are inserted at index 0 in reverse order. For TAB_SOAP_VALIDATOR this gives
            // Validator, SOAP Request, SOAP Response, HTTP Request, HTTP Response.
            if (t != TAB_HTTP_CALL) {
                if (t == TAB_WSDL_CALL) {
                    callPane.insertTab("WSDL Response", null, wsdlResponsePane, null, 0);
                } else if (t == TAB_WSDL_VALIDATOR) {
                    callPane.insertTab("WSDL Response", null, wsdlResponsePane, null, 0);
                    callPane.insertTab("Validator", null, validatorPane, null, 0);
                } else if (t == TAB_SOAP_CALL) {
                    callPane.insertTab("SOAP Response", null, responsePane, null, 0);
                    callPane.insertTab("SOAP Request", null, requestPane, null, 0);
                } else if (t == TAB_SOAP_VALIDATOR) {
                    callPane.insertTab("SOAP Response", null, responsePane, null, 0);
                    callPane.insertTab("SOAP Request", null, requestPane, null, 0);
                    callPane.insertTab("Validator", null, validatorPane, null, 0);
                }
            }

            tabsStatus = t;

        }

    }

    /**
     * A null call resets the view to the HTTP tabs with empty text. Otherwise it picks the tab
     * layout first, then fills the type-specific panes and finally the raw HTTP panes.
     */
    public synchronized void viewCall(HTTPCall httpCall) {

        if (httpCall == null) {

            setTab(TAB_HTTP_CALL);
            httpRequestPane.setText("");
            httpResponsePane.setText("");

        } else {

            if (httpCall instanceof WSDLCall)
            {
            	
                // A non-null message array selects the layout with the Validator tab; the
                // validator pane is only refilled in that case.
                ValidatorMessage[] vm = httpCall.setValidatorMessages();
                if (vm != null) {
                	
                	setTab(TAB_WSDL_VALIDATOR);
                	
                } else {
                	
                	setTab(TAB_WSDL_CALL);

                }
                
                // Assumes a WSDLCall's response is a WSDLResponse; any other type throws
                // ClassCastException.
                wsdlResponsePane.setWSDLResponse((WSDLResponse) httpCall.getHTTPResponse());
                
                if (vm != null)
                	validatorPane.setItems(vm);

            } else if (httpCall instanceof SOAPCall) {

                ValidatorMessage[] vm = httpCall.setValidatorMessages();
                if (vm != null) {
                	
                	setTab(TAB_SOAP_VALIDATOR);
                	
                } else {
                	
                	setTab(TAB_SOAP_CALL);

                }
                
                requestPane.setSOAPRequest((SOAPRequest) httpCall.getHTTPRequest());
                responsePane.setSOAPResponse((SOAPResponse) httpCall.getHTTPResponse());

                if (vm != null)
                	validatorPane.setItems(vm);

            } else {
            	
                // Any other call type drops all extra tabs and shows only the raw HTTP data.
                setTab(TAB_HTTP_CALL);
            
            }

            // Shows the raw request and response data for every non-null call, so both
            // getHTTPRequest and getHTTPResponse must be non-null.
            httpRequestPane.setText(httpCall.getHTTPRequest().getData());
            httpResponsePane.setText(httpCall.getHTTPResponse().getData());
            
        }

    }

    private String hideHeader(String s) {

        if (s.trim().length() == 0)
            return s;
        String doubleEnter = "\r\n\r\n";
        int endHeader = s.indexOf(doubleEnter);
        if (endHeader < 0)
            return s;     
        return s.substring(endHeader + doubleEnter.length(), s.length());

    }
}
