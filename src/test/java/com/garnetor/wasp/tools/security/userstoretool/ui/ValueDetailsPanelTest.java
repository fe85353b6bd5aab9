package com.garnetor.wasp.tools.security.userstoretool.ui;

import org.junit.Test;

/**
 * The user store tool's editor of one property value.
 */
public class ValueDetailsPanelTest {

    @Test
    public void showsAPropertyWithoutAVisualizerAsNoDetail() {
        ValueDetailsPanel panel = new ValueDetailsPanel();
        panel.setProperty("alice", "nickname", "Al");
        panel.checkValueChanged(); // nothing was edited on the no-detail card, so no question is asked
    }
}
