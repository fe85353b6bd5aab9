/*
 * When run, sends the edited request through SOAPSpy on the port JSpyPanel reports, and shows any
 * IOException in an error dialog with no parent window.
 */
package com.garnetor.wasp.tools.soapspy.ui;

import com.garnetor.wasp.tools.common.ui.JNotifyPane;
import com.garnetor.wasp.tools.soapspy.SOAPSpy;

import java.io.IOException;

/**
 * Resends an edited SOAP request through the spy proxy, so the new call is recorded too.
 */
class ResendRequestTask implements Runnable {
    private final String requestString;
    private final String address;
    private final String soapAction;

    ResendRequestTask(JRequestPanel.SendRequestAction action, String requestString, String address, String soapAction) {
        this.requestString = requestString;
        this.address = address;
        this.soapAction = soapAction;
    }

    public void run() {
        try {
            // The port is read when run executes, not when the task is made.
            SOAPSpy.resendRequest(requestString, address, soapAction, JSpyPanel.getPort());
        } catch (IOException e) {
            JNotifyPane.showMessageDialog(null, "Resend IO Error: \n" + e.getMessage(), "Invocation Error", JNotifyPane.ERROR_MESSAGE);
        }
    }
}
