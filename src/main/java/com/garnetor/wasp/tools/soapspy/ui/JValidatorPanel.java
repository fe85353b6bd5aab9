/*
 * Puts a JValidatorTable in a scroll pane and hands each message array straight to it.
 */
package com.garnetor.wasp.tools.soapspy.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.garnetor.wasp.tools.validator.ValidatorMessage;

/**
 * Shows the validator messages of a call in a table.
 */
public class JValidatorPanel extends JPanel {
    private JValidatorTable validatorTable = null;

    public JValidatorPanel() {
        setLayout(new BorderLayout());
        validatorTable = new JValidatorTable();
        JScrollPane scrollPane = new JScrollPane(validatorTable);
        // The viewport takes the table's background, so the space below the last row matches the
        // rows.
        scrollPane.getViewport().setBackground(validatorTable.getBackground());
        add(scrollPane, BorderLayout.CENTER);
    }

    public void setItems(ValidatorMessage[] messages) {
        validatorTable.setItems(messages);
    }
}
