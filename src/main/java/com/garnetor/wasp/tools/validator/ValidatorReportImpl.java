/*
 * Collects ValidatorMessage objects in insertion order, alongside a severity that the caller sets
 * separately.
 */
package com.garnetor.wasp.tools.validator;

import java.util.ArrayList;
import java.util.List;

import org.garnetor.wasp.tools.validator.ValidatorMessage;
import org.garnetor.wasp.tools.validator.ValidatorReport;

public class ValidatorReportImpl implements ValidatorReport {

    /**
     * Is not derived from the messages; it stays 0 until setSeverity is called.
     */
    private int severity;
    private List messages = new ArrayList();

    public ValidatorReportImpl() {
    }

    public void addMessage(ValidatorMessage message) {

	messages.add(message);

    }

    public int getSeverity() {
	return severity;
    }

    public void setSeverity(int severity) {
	this.severity = severity;
    }

    /**
     * Returns a new array on each call, so changing it does not alter the stored list.
     */
    public ValidatorMessage[] getMessages() {

	return (ValidatorMessage[]) messages.toArray(new ValidatorMessage[messages.size()]);

    }

}
