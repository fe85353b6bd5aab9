package org.garnetor.wasp.tools.validator;

import com.garnetor.wasp.tools.soapspy.SOAPCall;

/**
 * Checks captured messages and WSDL documents against a policy held by a validation server.
 */
public interface Validator {

    /**
     * Connection settings. A validation that cannot be carried out ends in ValidatorException.
     */
    public void setServer(String server);

    public void setPolicy(String policy);

    public void setUser(String user);

    public void setPass(String pass);

    public ValidatorReport validateSOAPMessage(SOAPCall call) throws ValidatorException;

    /**
     * Takes the WSDL location as a URL string, not the document content.
     */
    public ValidatorReport validateWSDL(String url) throws ValidatorException;
}
