/*
 * Narrows HTTPCall to WSDL request and response types. The constructor and setters store them in
 * the inherited fields, and the getters cast those fields back.
 */
package com.garnetor.wasp.tools.soapspy;

/**
 * Dedicated implementation of the HTTPCall bean.
 *
 */
public class WSDLCall extends HTTPCall
{
    public WSDLCall()
    {
        super();
    }

    public WSDLCall(
        WSDLRequest wsdlRequest,
        WSDLResponse wsdlResponse,
        String url,
        long timestamp)
    {
        super(wsdlRequest, wsdlResponse, url, timestamp);        
    }

    public WSDLRequest getWSDLRequest()
    {
        // The cast throws ClassCastException if the inherited request holds another HTTPRequest
        // subtype; a null request comes back as null.
        return (WSDLRequest)getHTTPRequest();
    }

    public void setWSDLRequest(WSDLRequest wsdlRequest)
    {
        setHTTPRequest(wsdlRequest);
    }

    public WSDLResponse getWSDLResponse()
    {
        return (WSDLResponse)getHTTPResponse();
    }    
    
    public void setWSDLResponse(WSDLResponse wsdlResponse)
    {
        setHTTPResponse(wsdlResponse);
    }

}
