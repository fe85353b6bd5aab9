/*
 * Binds a policy element QName to an implementing class, given by class name and class space name.
 */
package com.garnetor.wasp.config;

import javax.xml.namespace.QName;

public interface PolicyElementConfig {

    public void setName(QName name);

    public QName getName();


    public String getClassName();

    public void setClassName(String className);


    public String getClassSpaceName();

    public void setClassSpaceName(String classSpaceName);


}
