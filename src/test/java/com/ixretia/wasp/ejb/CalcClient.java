package com.ixretia.wasp.ejb;

/** Client view of the EJB web service. */
public interface CalcClient {
    /**
     * Client view with only add. It has no EJBObject methods and no RemoteException.
     */
    int add(int a, int b);
}
