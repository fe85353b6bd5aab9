package com.garnetor.wasp.tools.soapspy.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Read-only view of the raw HTTP request of a call, headers included.
 */
public class JHTTPRequestPanel extends JPanel {
    private JTextArea textPane = null;

    public JHTTPRequestPanel() {
        setLayout(new BorderLayout());
        textPane = new JTextArea();
        textPane.setEditable(false);
        add(new JScrollPane(textPane), BorderLayout.CENTER);
    }

    public void setText(String text) {
        textPane.setText(text);
        // Moves the caret to the start so the view shows the first line rather than the end of the
        // text.
        textPane.setCaretPosition(0);
    }
}
