package org.garnetor.wasp.tools.validator;

/**
 * Result of a validation: the messages found.
 */
public interface ValidatorReport {

    /**
     * Each message in the report carries an OK, WARNING or ERROR label.
     */
    public ValidatorMessage[] getMessages();
}
