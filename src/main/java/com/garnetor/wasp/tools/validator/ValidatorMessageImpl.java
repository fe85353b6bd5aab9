/*
 * Holds one validation finding: a numeric result, an assertion, a description, a source, a
 * reference type and a line and column. All of these are set in a constructor and only read
 * afterwards.
 */
package com.garnetor.wasp.tools.validator;

import org.garnetor.wasp.tools.validator.ValidatorMessage;

public class ValidatorMessageImpl implements ValidatorMessage {

    private int result;
    private String description;
    private String assertion;
    private String source;
    private int line, column, referenceType;

    /**
     * Delegates with referenceType, line and column all 0.
     */
    public ValidatorMessageImpl(
	int result,
	String assertion,
	String description,
	String source) {

	this(result, assertion, description, source, 0, 0, 0);

    }
    
    /**
     * Passes referenceType in the fifth position, before line and column, both of which default to
     * 0.
     */
    public ValidatorMessageImpl(
	    int result,
	    String assertion,
	    String description,
	    String source,
	    int referenceType) {

	this(result, assertion, description, source, referenceType, 0, 0);

    }

    public ValidatorMessageImpl(
	int result,
	String assertion,
	String description,
	String source,
	int referenceType,
	int line,
	int column) {

	this.result = result;
	this.assertion = assertion;
	this.description = description;
	this.source = source;
	this.line = line;
	this.referenceType = referenceType;
	this.column = column;

    }

    public int getResult() {
	return result;
    }

    /**
     * Maps result 0, 1 and 2 to OK, WARNING and ERROR; any other value, such as 3 or -1, gives
     * N/A.
     */
    public String getResultLabel() {

	if (result == 0)
	    return "OK";
	else if (result == 1)
	    return "WARNING";
	else if (result == 2)
	    return "ERROR";
	else
	    return "N/A";
    }

    public String getAssertion() {
	return assertion;
    }

    public String getDescription() {
	return description;
    }

    public String getSource() {
	return source;
    }

    public int getLine() {
	return line;
    }

    public int getColumn() {
	return column;
    }

    public int getReferenceType() {
	return referenceType;
    }

}
