package com.ixretia.wasp.admin;

/** Interface of the test service deployed in packages. */
public interface Hello {
    /**
     * Greets the given name; HelloService returns "Hello " + name.
     */
    String hello(String name);
}
