/*
 * Turns the raw text of a proxied request and response into typed objects. createHTTPCall passes
 * both strings to parseHTTPCall, which runs parseHTTPRequest and parseHTTPResponse separately and
 * then picks the call type: a WSDL response comes first, then a SOAP request, otherwise a plain
 * HTTPCall. Both parsers share one header scan. It splits on CRLF, skips the first line, collects
 * trimmed lines until a blank one, and picks out Content-type, Content-length and, for requests,
 * SOAPAction by a case-insensitive prefix. Classification rests on those headers plus substring
 * tests on the body.
 */
package com.garnetor.wasp.tools.soapspy;

import java.util.ArrayList;

public class HTTPCallFactory {
    /**
     * Created on the first getInstance call and shared from then on; the private constructor
     * leaves getInstance as the only way to obtain it.
     */
    private static HTTPCallFactory defaultInstance = null;


    public static HTTPCallFactory getInstance() {
        if (defaultInstance == null) {
            defaultInstance = new HTTPCallFactory();
        }
        return defaultInstance;
    }

    private HTTPCallFactory() {
    }

    /**
     * Examines requestData and responseData and returns either WSDLCall,
     * SOAPCall or generic HTTPCall.
     */
    protected HTTPCall parseHTTPCall(String requestData, String responseData, String callURL) {
        HTTPRequest request = parseHTTPRequest(requestData);
        HTTPResponse response = parseHTTPResponse(responseData);

        // The WSDL check comes before the SOAP check, so a SOAP request paired with a WSDL
        // response is recorded as a WSDLCall.
        if (response instanceof WSDLResponse) {
            WSDLRequest wsdlRequest = new WSDLRequest();
            // The request parser never produces a WSDLRequest, so the parsed request is carried
            // into one through set.
            wsdlRequest.set(request);
            WSDLCall wsdlCall = new WSDLCall(wsdlRequest, (WSDLResponse) response, callURL, System.currentTimeMillis());
            // The value passed to setValid is the AND of the request's and the response's
            // validity; the other two branches do the same.
            wsdlCall.setValid(wsdlCall.getHTTPRequest().getValid() && wsdlCall.getHTTPResponse().getValid());
            return wsdlCall;
        } else if (request instanceof SOAPRequest) {
            SOAPRequest soapRequest = (SOAPRequest) request;
            // Only SOAP requests keep the call URL on the request object; the other branches store
            // it on the call alone.
            soapRequest.setCallURL(callURL);
            SOAPCall soapCall = null;
            if (response instanceof SOAPResponse) {
                soapCall = new SOAPCall(soapRequest, (SOAPResponse) response, callURL, System.currentTimeMillis());
            } else {
                // A SOAP request whose reply did not parse as SOAP, such as an HTML page or an
                // empty reply, still yields a SOAPCall. The reply is rewrapped with an empty
                // envelope and marked invalid.
                SOAPResponse soapResponse = new SOAPResponse();
                soapResponse.set(response);
                soapResponse.setEnvelope("");
                soapResponse.setValid(false);
                soapCall = new SOAPCall(soapRequest, soapResponse, callURL, System.currentTimeMillis());
            }

            soapCall.setValid(soapCall.getHTTPRequest().getValid() && soapCall.getHTTPResponse().getValid());
            return soapCall;
        } else {
            HTTPCall call = new HTTPCall(request, response, callURL, System.currentTimeMillis());
            call.setValid(call.getHTTPRequest().getValid() && call.getHTTPResponse().getValid());
            return call;
        }
    }

    /**
     * Examines String data and returns either SOAPRequest or generic
     * HTTPRequest depending if SOAP envelope exists or not.
     */
    protected HTTPRequest parseHTTPRequest(String requestData) {
        // Surrounding whitespace is removed first, so every offset below refers to the trimmed
        // text, and the data stored on the result is the trimmed form.
        String data = requestData.trim();
        String body = null;   //XML body
        String headers[] = null;
        String contentType = "";
        int contentLength = -1;
        //SOAP 12 request flag
        boolean type12 = false;
        //SOAPAction value
        String soapAction = null;

        // Empty or whitespace-only input yields an invalid plain request with empty data and
        // content type and no headers or body.
        if (data.length() == 0) {
            HTTPRequest httpRequest = new HTTPRequest();
            httpRequest.setData("");
            httpRequest.setContentType("");
            httpRequest.setValid(false);
            return httpRequest;
        }

        String enter = "\r\n";
        // headerIndex starts at the end of the request line, so that line never enters the header
        // list. With no CRLF at all, headers and body stay null and the result is a plain
        // HTTPRequest.
        int headerIndex = data.indexOf(enter);
        boolean isHeader = true;

        ArrayList headersArray = new ArrayList();
        //There are one or more headers
        if (headerIndex != -1) {
            while (isHeader) {
                // Each pass finds the next CRLF after the current one, and the text between the
                // two is one header line.
                int newHeaderIndex = data.indexOf(enter, headerIndex + enter.length());
                // With no further CRLF, the last line runs to the end of the text; it is still
                // handled as a header, and the body becomes "".
                if (newHeaderIndex == -1) {
                    newHeaderIndex = data.length();
                    isHeader = false;
                }
                // Two CRLFs in a row (a distance of 2) form the blank line that ends the headers.
                // headerIndex is left on the second CRLF, so the body keeps a leading line break,
                // which the trim removes for the envelope.
                if (newHeaderIndex - headerIndex == enter.length()) {
                    //It was empty string line - that was end of headers. Exit from the cycle.
                    //Now headerIndex pointing to first character of body
                    isHeader = false;
                    headerIndex = newHeaderIndex;
                    break;
                }
                String currentHeader = data.substring(headerIndex, newHeaderIndex).trim();
                // A line of only spaces or tabs also ends the headers, since it trims to empty.
                if ("".equals(currentHeader.trim())) {
                    //It was empty string line - that was end of headers. Exit from the cycle.
                    //Now headerIndex pointing to first character of body
                    isHeader = false;
                    headerIndex = newHeaderIndex;
                    break;
                }

                headerIndex = newHeaderIndex;
                headersArray.add(currentHeader);
                // The match includes the space after the colon. "CONTENT-TYPE: text/xml" is
                // recognised, but "Content-type:text/xml" is only kept in the header list.
                if (startsWithIgnoreCase(currentHeader, "Content-type: ")) {
                    contentType = currentHeader.substring("Content-type: ".length());
                } else if (startsWithIgnoreCase(currentHeader, "Content-length: ")) {
                    String tmp = currentHeader.substring("Content-length: ".length());
                    try {
                        // A non-numeric value leaves contentLength at -1, the same as a missing
                        // header. A repeated header overwrites the earlier value.
                        contentLength = Integer.parseInt(tmp);
                    } catch (NumberFormatException nfe) {
                        contentLength = -1;
                    }
                } else if (startsWithIgnoreCase(currentHeader, "SOAPAction: ")) {
                    soapAction = currentHeader.substring("SOAPAction: ".length());
                }
            }
            body = data.substring(headerIndex);
            // The namespace test on the body sets the SOAP 1.2 flag whatever the content type
            // says; the content type is checked later.
            if (body.indexOf("http://www.w3.org/2003/05/soap-envelope") > -1) {
                type12 = true;
                //Trying to find SOAPAction value in Content-type header
                int actionPos = contentType.indexOf("action=\"");
                // For SOAP 1.2 the action parameter in Content-type replaces any SOAPAction
                // header. With action="urn:a", actionPos is at the 'a' of action and endpos at the
                // closing quote, so the substring from actionPos+7 to endpos+1 is "urn:a" with
                // both quotes kept.
                if (actionPos != -1) {
                    int endpos = contentType.indexOf('\"', actionPos + 8);
                    soapAction = contentType.substring(actionPos + 7, endpos + 1);
                }
            }
            headers = (String[]) headersArray.toArray(new String[headersArray.size()]);

        }

        //If valid SOAP request
        if (contentType != null) {
            // contentType is "" when no header was seen, so both tests fail. SOAP 1.1 needs
            // text/xml plus a SOAPAction header, even an empty one.
            if (contentType.indexOf("text/xml") != -1 &&
                    soapAction != null) {
                SOAPRequest soapRequest = new SOAPRequest();
                soapRequest.setData(data);
                soapRequest.setHeaders(headers);
                soapRequest.setBody(body);
                soapRequest.setContentType(contentType);
                soapRequest.setContentLength(contentLength);
                soapRequest.setSOAPAction(soapAction);
                soapRequest.setEnvelope(body.trim());
                return soapRequest;
            } else if (type12 &&
                    (contentType.indexOf("application/soap+xml") != -1)) {
                // SOAP 1.2 needs both the namespace in the body and application/soap+xml in the
                // content type; a missing action becomes "".
                if (soapAction == null) soapAction = "";
                SOAPRequest soapRequest = new SOAPRequest();
                soapRequest.setData(data);
                soapRequest.setHeaders(headers);
                soapRequest.setBody(body);
                soapRequest.setContentType(contentType);
                soapRequest.setContentLength(contentLength);
                soapRequest.setSOAPAction(soapAction);
                soapRequest.setEnvelope(body.trim());
                soapRequest.setSoapType(SOAPRequest.TYPE_SOAP12);
                return soapRequest;
            }
        }

        // This is the result for anything not recognised as SOAP; headers and body are null when
        // the text had no CRLF.
        HTTPRequest httpRequest = new HTTPRequest();
        httpRequest.setData(data);
        httpRequest.setHeaders(headers);
        httpRequest.setBody(body);
        httpRequest.setContentType(contentType);
        httpRequest.setContentLength(contentLength);

        return httpRequest;
    }

    /**
     * With ignoreCase set, regionMatches compares only the first prefix.length() characters and is
     * false when value is shorter than prefix.
     */
    private boolean startsWithIgnoreCase(String value, String prefix) {
        return value.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * Accepts any three-character code starting with 2 or 5. For "HTTP/1.1 200 OK" the spaces are
     * at 8 and 12, the code is "200", and the result is true. "HTTP/1.1 404 Not Found" gives
     * false, and so does "HTTP/1.1 200", because there is no second space.
     */
    private boolean is200orStatus500(String statusLine) {
/* RFC 2616, 6.1
Status-Line = HTTP-Version SP Status-Code SP Reason-Phrase CRLF
...
Status-Code    = 3DIGIT
*/
        int firstIndex = statusLine.indexOf(' ');
        if (firstIndex == -1 || firstIndex + 1 >= statusLine.length()) return false;
        int lastIndex = statusLine.indexOf(' ', firstIndex + 1);
        if (lastIndex == -1) return false;
        String statusCode = statusLine.substring(firstIndex + 1, lastIndex);
        if (statusCode.length() != 3) return false;
        char c1 = statusCode.charAt(0);
        return c1 == '2' || c1 == '5';
    }

    /**
     * Examines String data and returns either WSDLResponse, SOAPResponse or generic
     * HTTPResponse depending if WSDL or SOAP envelope exists or not.
     */
    protected HTTPResponse parseHTTPResponse(String responseData) {
        // Unlike the request parser, the empty case and both fallbacks store the untrimmed
        // responseData.
        String data = responseData.trim();
        String body = null;
        String[] headers = null;
        String contentType = null;
        int contentLength = -1;
        boolean onlyOneLine = false;

        if (data.length() == 0) {
            HTTPResponse httpResponse = new HTTPResponse();
            httpResponse.setData(responseData);
            httpResponse.setValid(false);
            return httpResponse;
        }

        String enter = "\r\n";

        int headerIndex = data.indexOf(enter);
        boolean isHeader = true;

        String status = null;
        // A reply with no CRLF is treated as a bare status line; it still goes through the status
        // test but has no headers.
        if (headerIndex == -1) {
            onlyOneLine = true;
            status = data;
        } else {
            status = data.substring(0, headerIndex);
        }
        //The status line is not a 2xx or 5xx one
        if (!is200orStatus500(status)) {
            // Replies that are not 2xx or 5xx, such as redirects or 404s, are stored raw and
            // flagged valid without any header parsing, so headers, body and content type stay
            // unset.
            HTTPResponse httpResponse = new HTTPResponse();
            httpResponse.setData(responseData);
            httpResponse.setBody(body);
            httpResponse.setValid(true);
            return httpResponse;
        } else {

            // This is the same header scan as in the request parser, except that SOAPAction is not
            // looked for.
            if (!onlyOneLine) {
                ArrayList headersArray = new ArrayList();
                while (isHeader) {
                    int newHeaderIndex = data.indexOf(enter, headerIndex + enter.length());
                    if (newHeaderIndex == -1) {
                        newHeaderIndex = data.length();
                        isHeader = false;
                    }
                    if (newHeaderIndex - headerIndex == enter.length()) {
                        //It was empty string line - that was end of headers. Exit from the cycle.
                        //Now headerIndex pointing to first character of body
                        isHeader = false;
                        headerIndex = newHeaderIndex;
                        break;
                    }
                    String currentHeader = data.substring(headerIndex, newHeaderIndex).trim();
                    if ("".equals(currentHeader.trim())) {
                        //It was empty string line - that was end of headers. Exit from the cycle.
                        //Now headerIndex pointing to first character of body
                        isHeader = false;
                        headerIndex = newHeaderIndex;
                        break;
                    }

                    headerIndex = newHeaderIndex;
                    headersArray.add(currentHeader);
                    if (startsWithIgnoreCase(currentHeader, "Content-type: ")) {
                        contentType = currentHeader.substring("Content-type: ".length());
                    } else if (startsWithIgnoreCase(currentHeader, "Content-length: ")) {
                        String tmp = currentHeader.substring("Content-length: ".length());
                        try {
                            contentLength = Integer.parseInt(tmp);
                        } catch (NumberFormatException nfe) {
                            contentLength = -1;
                        }
                    }
                }
                body = data.substring(headerIndex);
                headers = (String[]) headersArray.toArray(new String[headersArray.size()]);
            }
        }

        //If valid WSDL or SOAP response
        if (contentType != null) {
            // contentType is null when there was no Content-type header or the reply was a single
            // line; both cases reach the invalid result at the end.
            if (contentType.indexOf("text/xml") != -1) {
                // The WSDL test runs first, so a text/xml body containing both "definitions" and
                // ":Envelope" becomes a WSDLResponse. The envelope test accepts any prefix, for
                // example "soap:Envelope" or "env:Envelope".
                if (body.indexOf("definitions") != -1) {
                    WSDLResponse wsdlResponse = new WSDLResponse();
                    wsdlResponse.setData(data);
                    wsdlResponse.setHeaders(headers);
                    wsdlResponse.setBody(body);
                    wsdlResponse.setContentType(contentType);
                    wsdlResponse.setContentLength(contentLength);
                    wsdlResponse.setWSDL(body.trim());
                    return wsdlResponse;
                } else if (body.indexOf(":Envelope") != -1) {
                    SOAPResponse soapResponse = new SOAPResponse();
                    soapResponse.setData(data);
                    soapResponse.setHeaders(headers);
                    soapResponse.setBody(body);
                    soapResponse.setContentType(contentType);
                    soapResponse.setContentLength(contentLength);
                    soapResponse.setEnvelope(body.trim());
                    return soapResponse;
                }
            } else if ((contentType.indexOf("application/soap+xml") != -1) &&
                    (body.indexOf("http://www.w3.org/2003/05/soap-envelope") != -1)) {
                // A SOAP 1.2 reply needs application/soap+xml and the 1.2 namespace, and it reuses
                // the request class's TYPE_SOAP12 code.
                SOAPResponse soapResponse = new SOAPResponse();
                soapResponse.setData(data);
                soapResponse.setHeaders(headers);
                soapResponse.setBody(body);
                soapResponse.setContentType(contentType);
                soapResponse.setContentLength(contentLength);
                soapResponse.setEnvelope(body.trim());
                soapResponse.setSoapType(SOAPRequest.TYPE_SOAP12);
                return soapResponse;
            }

            // A 2xx or 5xx reply whose Content-type matched none of the tests above, such as
            // text/html, becomes a plain response.
            HTTPResponse httpResponse = new HTTPResponse();
            httpResponse.setData(data);
            httpResponse.setHeaders(headers);
            httpResponse.setBody(body);
            httpResponse.setContentType(contentType);
            httpResponse.setContentLength(contentLength);
            return httpResponse;
        }

        // Reached only when contentType stayed null.
        HTTPResponse httpResponse = new HTTPResponse();
        httpResponse.setData(responseData);
        httpResponse.setValid(false);
        return httpResponse;
    }

    /**
     * The spy's proxy listener calls this; it adds nothing beyond parseHTTPCall.
     */
    public HTTPCall createHTTPCall(String requestData, String responseData, String callURL) {
        return parseHTTPCall(requestData, responseData, callURL);
    }


}
