/*
 * Holds a set of operation mappings together with one unwrapped flag that applies to the set as a
 * whole.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

public class XMapMapping {

	OperationMapping[] operationMapping;
	
	boolean unwrapped = false;
	
	public XMapMapping(OperationMapping[] operationMapping, boolean unwrapped) {
		// The array is stored as given, so later changes to its elements are seen through
		// getOperationMapping.
		this.operationMapping = operationMapping;
		this.unwrapped = unwrapped;
	}

	public OperationMapping[] getOperationMapping() {
		return operationMapping;
	}

	public boolean isUnwrapped() {
		return unwrapped;
	}
}
