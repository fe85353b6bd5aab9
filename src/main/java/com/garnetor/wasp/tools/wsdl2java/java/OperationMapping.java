/*
 * Holds how one WSDL operation maps to one Java method: the operation name, its input and output
 * message names, the Java method name and signature, the faults with the Java type each maps to,
 * and whether the operation is unwrapped. All fields are public and mutable, so callers fill them
 * either directly after the no-argument constructor or through the full constructors. The
 * six-argument constructor passes unwrapped as false to the seven-argument one.
 */
package com.garnetor.wasp.tools.wsdl2java.java;

public class OperationMapping {
	        
	public String wsdlOperationName;
	
	public String wsdlInputName;
	public String wsdlOutputName;
	
	public String javaMethodName;
	public String javaMethodSignature;
	
	/**
	 * One entry per fault; may be null when the six- or seven-argument constructor is given null.
	 */
	public FaultMapping[] faults;
	
	public boolean unwrapped = false;
	        
	 /**
	  * Pairs a fault name with the Java type it maps to.
	  */
	 public static class FaultMapping {
		          
	  public String name;
	  
	  public String javaType;
	          
	  public FaultMapping() {}
		        
	  public FaultMapping(String name, String javaType) {
		  this.name = name;
		  this.javaType = javaType;
	  }
	 }
	        
	 public OperationMapping() {}
	        
	 public OperationMapping(String wsdlOperationName,
			String wsdlInputName, 
			String wsdlOutputName,
	        String javaMethodName,
	        String javaMethodSignature,
	        FaultMapping[] faults) {
		 
		 // Delegates so that a mapping built without an unwrapped flag behaves as wrapped.
		 this(wsdlOperationName, wsdlInputName, wsdlOutputName,
			javaMethodName, javaMethodSignature, faults, false);
	 }
	        
	 public OperationMapping(String wsdlOperationName, 
			String wsdlInputName, 
			String wsdlOutputName,
	        String javaMethodName,
	        String javaMethodSignature,
	        FaultMapping[] faults,
	        boolean unwrapped) {
	        
		 this.wsdlOperationName = wsdlOperationName;
		 this.wsdlInputName = wsdlInputName;
		 this.wsdlOutputName = wsdlOutputName;          
		 this.javaMethodName = javaMethodName;
		 this.javaMethodSignature = javaMethodSignature;
		 this.faults = faults;          
		 this.unwrapped = unwrapped;
	}
}
