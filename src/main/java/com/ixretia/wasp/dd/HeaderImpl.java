package com.ixretia.wasp.dd;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.Header;

/**
 * A header handled by a handler or header processor: its element name, schema type, Java class
 * and the directions (in, out) it travels in; both directions are on until set.
 */
public class HeaderImpl extends DeploymentPartImpl implements Header {

    private QName name;
    private QName type;
    /**
     * Named clazz because class is a Java keyword; it holds a class name as a string.
     */
    private String clazz;
    /**
     * Both directions start true, so a header whose directions are never set reports both in and
     * out.
     */
    private boolean in = true;
    private boolean out = true;

    public HeaderImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public HeaderImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }

    public QName getName() {
        return name;
    }

    public void setName(QName qName) {
        name = qName;
    }

    public QName getType() {
        return type;
    }

    public void setType(QName qName) {
        type = qName;
    }

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public boolean isIn() {
        return in;
    }

    public void setIn(boolean in) {
        this.in = in;
    }

    public boolean isOut() {
        return out;
    }

    public void setOut(boolean out) {
        this.out = out;
    }
}
