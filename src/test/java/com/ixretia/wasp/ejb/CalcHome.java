package com.ixretia.wasp.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/** Home of the test stateless session bean. */
public interface CalcHome extends EJBHome {
    /**
     * Returns the remote interface Calc, as an EJB home's create does.
     */
    Calc create() throws CreateException, RemoteException;
}
