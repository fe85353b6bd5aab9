package com.ixretia.wasp.ejb;

/** The plain Java bean behind the test EJB. */
public class CalcBean {
    /**
     * A plain class whose add matches Calc.add without RemoteException.
     */
    public int add(int a, int b) {
        return a + b;
    }
}
