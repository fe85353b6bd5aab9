package com.garnetor.wasp.tools.wsdlc;

/**
 * Main class for wsdl2java utility.
 *
 */
public class Main {

    /**
     * Main utility method.
     */
    public static void main(String args[]) throws Exception {
        // All arguments go unchanged to the wsdl2java tool, so both entry points accept the same
        // command line.
        com.garnetor.wasp.tools.wsdl2java.Main.main(args);
    }
}
