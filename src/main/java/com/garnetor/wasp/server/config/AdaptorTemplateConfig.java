/*
 * Holds class names for four adaptor kinds (raw, XML, encoding and Java), each paired with a
 * class-space name, all as plain strings. Every value has its own getter and setter, and the
 * interface applies no validation to them.
 */
package com.garnetor.wasp.server.config;

public interface AdaptorTemplateConfig {

    public String getRawAdaptorClass();

    public void setRawAdaptorClass(String value);

    public String getRawAdaptorClassSpace();

    public void setRawAdaptorClassSpace(String value);

    public String getXmlAdaptorClass();

    public void setXmlAdaptorClass(String value);

    public String getXmlAdaptorClassSpace();

    public void setXmlAdaptorClassSpace(String value);

    public String getEncodingAdaptorClass();

    public void setEncodingAdaptorClass(String value);

    public String getEncodingAdaptorClassSpace();

    public void setEncodingAdaptorClassSpace(String value);

    public String getJavaAdaptorClass();

    public void setJavaAdaptorClass(String value);

    public String getJavaAdaptorClassSpace();

    public void setJavaAdaptorClassSpace(String value);

}
