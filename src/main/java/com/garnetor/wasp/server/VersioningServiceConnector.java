/*
 * Service connector that also carries a list of versions, set and read as is.
 */
package com.garnetor.wasp.server;

import java.util.List;

public class VersioningServiceConnector extends ServiceConnector {

    public List versions;

    public List getVersions() {
        return versions;
    }

    public void setVersions(List versions) {
        this.versions = versions;
    }


}
