package org.garnetor.wasp.tools.validator;

/**
 * One finding of a validation.
 */
public interface ValidatorMessage {

    /**
     * OK, WARNING or ERROR.
     */
    public String getResultLabel();

    /**
     * Text of the finding; getResultLabel gives its severity.
     */
    public String getDescription();
}
