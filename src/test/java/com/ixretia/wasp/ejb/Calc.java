package com.ixretia.wasp.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/** Remote interface of the test bean. */
public interface Calc extends EJBObject {
    /**
     * Remote methods declare RemoteException, as EJBObject requires.
     */
    int add(int a, int b) throws RemoteException;
}
