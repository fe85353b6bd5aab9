/*
 * Records who made the package as four plain values; name, email and company are strings and the
 * information URL is an Endpoint, all null until set.
 */
package com.ixretia.wasp.dd;

import org.garnetor.transport.client.Endpoint;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.Packager;

/**
 * Who made the package: name, email, company and an information URL.
 */
public class PackagerImpl extends DeploymentPartImpl implements Packager {

    private String name;
    private String email;
    private String company;
    private Endpoint url;

    public PackagerImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public PackagerImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }

    /**
     * An unset name reads as "".
     */
    public String getName() {
        // Only the name gets this fallback; setName(null) also reads back as "", while the other
        // getters return null unchanged.
        return name == null ? "" : name;
    }

    /**
     * The raw value is stored, so null stays null in the field and only getName hides it.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public Endpoint getUrl() {
        return url;
    }

    public void setUrl(Endpoint url) {
        this.url = url;
    }
}
