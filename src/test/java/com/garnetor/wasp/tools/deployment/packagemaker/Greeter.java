package com.garnetor.wasp.tools.deployment.packagemaker;

/** Service class packed by the package maker test. */
public class Greeter {
    /**
     * The test only checks that this class file is packed; the method is never called.
     */
    public String greet(String name) {
        return "Hello " + name;
    }
}
