/*
 * Wraps another URI and passes every part through unchanged, except the path, context path and
 * fragment. The x-wasp-path and x-wasp-fragment parameters can override the path and the fragment.
 * When x-wasp-path is present, the base URI's own path is reported as the context path, and the
 * parameter becomes the path.
 */
package com.garnetor.transport.mail;

import java.util.Set;

import org.garnetor.transport.URI;

public class MailURI implements URI {

    public MailURI(URI baseURI) {
	this.baseURI = baseURI;
    }
    
    private URI baseURI;

    public String getScheme() {
	return baseURI.getScheme();
    }
    public String getUserinfo() {
	return baseURI.getUserinfo();
    }
    public String getHost() {
	return baseURI.getHost();
    }
    public int getPort() {
	return baseURI.getPort();
    }
    public String getContextPath() {
	// For example, with base path /inbox and x-wasp-path=svc, the context path is /inbox and
	// getPath returns svc.
	if (getParameter(PATH_PARAMETER) != null) {
	    return baseURI.getPath();
	} else
	    return baseURI.getContextPath();
    }
    public String getLocation() {
	return baseURI.getLocation();
    }
    public String getPath() {
	if (getParameter(PATH_PARAMETER) != null) {
	    return getParameter(PATH_PARAMETER);
	} else
	    return baseURI.getPath();
    }
    public String getQuery() {
	return baseURI.getQuery();
    }
    public Set getParameterNames() {
	return baseURI.getParameterNames();
    }
    public String getParameter(String name) {
	return baseURI.getParameter(name);
    }
    public String[] getParameters(String name) {
	return baseURI.getParameters(name);
    }
    public String getFragment() {
	if (getParameter(FRAGMENT_PARAMETER) != null) {
	    return getParameter(FRAGMENT_PARAMETER);
	} else
	    return baseURI.getFragment();
    }
    public String toExternalForm() {
	return baseURI.toExternalForm();
    }

    /**
     * These are read as parameters of the base URI; Mail builds them from message headers or
     * writes them into the query.
     */
    public static final String PATH_PARAMETER = "x-wasp-path";
    public static final String FRAGMENT_PARAMETER = "x-wasp-fragment";
}
