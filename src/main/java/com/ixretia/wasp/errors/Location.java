package com.ixretia.wasp.errors;

/**
 * Line and column where an element starts in a parsed document.
 */
public class Location {

    private int lineNumber;
    private int columnNumber;

    public Location(int lineNumber, int columnNumber) {
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public String toString() {
        return "(line " + lineNumber + ", column " + columnNumber + ")";
    }
}
