package org.ixretia.wasp.dd;

import javax.xml.namespace.QName;

/**
 * Part of deployment descriptor that can be identified by name.
 * Name is used for
 * resolving preferences in a configuration notation, as identification of all
 * object for object removal from deployment descriptor, etc.
 */
public interface NamedPart extends DeploymentPart {
    /**
     * Returns name of deployment descriptor part as a QName.
     * If namespace is not specified the xmlTargetNamespace is assumed.
     * If XML target namespace is not known, the local name only is
     * returned. The name should be unique among classes at least.
     * <br><br>
     * Name can be used also as an identifier by registry or packager.
     *
     * @return QName - namespace + name
     */
    QName getName();

    /**
     * Sets local name of deployment descriptor part. The name is unique
     * among parts at least. Name can be used also as an identifier by registry
     * or packager.
     * <br><br>
     * Name can be also used as a symbolic link to local service variant (usable for localhost).
     *
     * @param name The name to set.
     */
    void setName(String name) throws DuplicatedNameException;

}
