package com.garnetor.wasp.tools.ant;

/**
 * This class implements ANT task for WSDL to Java interfaces and structures compiler.
 */
public class WSDLCompilerTask extends WSDL2JavaTask {}
