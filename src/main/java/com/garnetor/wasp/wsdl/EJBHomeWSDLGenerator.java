package com.garnetor.wasp.wsdl;

import org.garnetor.transport.Connection;
import org.ixretia.wasp.webservice.RawService;

/**
 * Handles GET {endpoint}?wsdl requests for EJB services
 * by publishing WSDL for the home interface.
 * 
 */
public class EJBHomeWSDLGenerator implements RawService{

    /**
     * Same shared generator as the remote variant; true selects the home interface.
     */
    public void process(Connection con) {
        EJBWSDLGenerator.process(con, true);
    }
}
