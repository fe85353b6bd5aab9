/*
 * Points at a WSDL document by a file string and names a service by QName.
 */
package com.garnetor.wasp.server.config;

import javax.xml.namespace.QName;

public interface WSDLConfig {

    public String getFile();

    public void setFile(String value);

    public QName getService();

    public void setService(QName value);

}
