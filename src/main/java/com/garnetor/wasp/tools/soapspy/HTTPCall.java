package com.garnetor.wasp.tools.soapspy;

import org.garnetor.wasp.tools.validator.ValidatorMessage;

/**
 * Bean representing an HTTP call: request, response, the URL to which the request was sent, and the timestamp when the request was sent. 
 *
 */
public class HTTPCall
{
    private HTTPRequest httpRequest = null;
    private HTTPResponse httpResponse = null;
    /**
     * Starts empty, so a call built with the no-argument constructor prints as an empty string
     * rather than null.
     */
    private String url = "";
    /**
     * Stays 0 unless set by the full constructor or setTimestamp.
     */
    private long timestamp;

    //In order to keep backwards compatibility, make valid be always true.
    public boolean isValid()
    {
        return valid;
    }
    
    private boolean valid = true;
    /**
     * Null until setValidatorMessages is called, so readers of the stored messages must allow for
     * null.
     */
    private ValidatorMessage[] validatorMessages = null;
    // Despite its name, this returns the stored validator messages.
    public ValidatorMessage[] setValidatorMessages()
    {
        return validatorMessages;
    }  

    public void setValidatorMessages(ValidatorMessage[] validatorMessages)
    {
        this.validatorMessages = validatorMessages;
    } 
    
    public HTTPCall()
    {
    	super();
    }

    /**
     * Stores the arguments as given, with no null checks.
     */
    public HTTPCall(HTTPRequest httpRequest, HTTPResponse httpResponse, String url, long timestamp)
    {
        super();

        this.httpRequest = httpRequest;
        this.httpResponse = httpResponse;
        this.url = url;
        this.timestamp = timestamp;
   
    }

    public HTTPRequest getHTTPRequest()
    {
        return httpRequest;
    }
    
    public void setHTTPRequest(HTTPRequest request)
    {
        this.httpRequest = request;
    }

    public HTTPResponse getHTTPResponse()
    {
        return httpResponse;
    }
    
    public void setHTTPResponse(HTTPResponse response)
    {
        this.httpResponse = response;
    }

    public String getURL()
    {
        return this.url;
    }
    
    public void setURL(String url)
    {
        this.url = url;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    // Ignored: the call is always reported as valid.
    public void setValid(boolean valid)
    {
    }
 
    /**
     * A list showing calls shows each one by its URL, which is null if setURL(null) was called.
     */
    public String toString()
    {
        return this.getURL();
    }

}
