package com.garnetor.wasp.tools.soapspy;

/**
 * Dedicated implementation of the HTTPRequest bean.
 * 
 */
public class WSDLRequest extends HTTPRequest
{

    public WSDLRequest()
    {
        super();
    }

    /**
     * Adds no fields or behaviour. Only its type sets it apart from HTTPRequest.
     */
    public WSDLRequest(String data)
    {
        super(data);    
    }

}
