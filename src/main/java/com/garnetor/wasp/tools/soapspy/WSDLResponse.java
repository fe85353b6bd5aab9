/*
 * Adds a WSDL text to the inherited response data; getWSDL returns an empty string until setWSDL
 * stores one.
 */
package com.garnetor.wasp.tools.soapspy;

/**
 *  Dedicated implementation of the HTTPResponse bean.
 * 
 */
public class WSDLResponse extends HTTPResponse
{
    private String wsdl = "";

    public WSDLResponse()
    {
        super();
        
    }

    public String getWSDL()
    {
        return this.wsdl;
    }

    public void setWSDL(String wsdl)
    {
        this.wsdl = wsdl;
    }

 }
