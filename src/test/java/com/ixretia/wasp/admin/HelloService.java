package com.ixretia.wasp.admin;

/** Java service of the test packages. */
public class HelloService implements Hello {
    /**
     * Callers pass "you" and expect "Hello you".
     */
    public String hello(String name) {
        return "Hello " + name;
    }
}
