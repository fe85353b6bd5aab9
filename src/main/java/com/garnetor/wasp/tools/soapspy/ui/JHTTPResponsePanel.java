package com.garnetor.wasp.tools.soapspy.ui;

/**
 * Read-only view of the raw HTTP response of a call, headers included.
 */
public class JHTTPResponsePanel extends JHTTPRequestPanel {
}
