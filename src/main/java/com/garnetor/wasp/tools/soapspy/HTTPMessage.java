package com.garnetor.wasp.tools.soapspy;

/**
 * Captured HTTP request or response: the raw text, its header lines, body, content type and
 * length, and whether it parsed as a well-formed message.
 */
public class HTTPMessage {
    /**
     * Starts empty rather than null, so a message built with the no-argument constructor returns
     * "" from getData.
     */
    private String data = "";
    private String[] headers = null;
    private String body = null;
    private String contentType = null;
    /**
     * -1 stands for no content length set.
     */
    private int contentLength = -1;
    /**
     * A message counts as valid until setValid(false) is called.
     */
    private boolean valid = true;

    public HTTPMessage() {
    }

    public HTTPMessage(String data) {
        this.data = data;
    }

    /**
     * Copies every field of the given message into this one.
     */
    public void set(HTTPMessage other) {
        data = other.getData();
        // The headers array is shared, not copied, so changing its elements shows in both
        // messages.
        headers = other.getHeaders();
        body = other.getBody();
        contentType = other.getContentType();
        contentLength = other.getContentLength();
        valid = other.getValid();
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String[] getHeaders() {
        return headers;
    }

    public void setHeaders(String[] headers) {
        this.headers = headers;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public int getContentLength() {
        return contentLength;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    public boolean getValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
