package org.ixretia.wasp.dd;

import org.garnetor.transport.client.Endpoint;

/**
 * Last chance to avoid human-made errors is fixing names with person names
 * we have made errors. We can contact programmer (we will send and email to
 * a packager in every newsletter).
 */

public interface Packager extends DeploymentPart {

    /**
     * Returns name of the packager.
     *
     * @return String Name
     */
    String getName();

    /**
     * Sets the name of a packager.
     *
     * @param name Packager name.
     */
    void setName(String name);

    /**
     * Returns email of the packager.
     *
     * @return String Email
     */
    String getEmail();

    /**
     * Sets the email of a packager. This should be unique identification,
     * at least locally.
     *
     * @param email packager email.
     */
    void setEmail(String email);


    /**
     * Returns company.
     *
     * @return Company
     */
    String getCompany();

    /**
     * Sets company.
     *
     * @param company Company name.
     */
    void setCompany(String company);

    /**
     * Returns URL of packager information.
     *
     * @return Packager URL
     */
    Endpoint getUrl();

    /**
     * Sets URL of packager information.
     *
     * @param url packager url.
     */
    void setUrl(Endpoint url);

}
