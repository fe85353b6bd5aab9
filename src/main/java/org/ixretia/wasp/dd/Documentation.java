package org.ixretia.wasp.dd;

import org.garnetor.transport.client.Endpoint;

/**
 * Contains presentation data inendet for WASP Console.
 */
public interface Documentation {

    /**
     * Returns deployment parts nice name.
     *
     * @return Nick
     */
    String getDisplayName();

    /**
     * Sets the deployment parts nice name.
     *
     * @param name nice name
     */
    void setDisplayName(String name);

    /**
    * Returns small icon URL. The primary intention is using the
    * icon as a visual parnter of service name, service category
    * and a short service description in the service lists.
    *
    * <br><br>Icon in ALIS 2 had no specified shape. Most of the UDDI browser
    * used 24*24 icons, therefore the same shape is recommened for
    * small icons in WASP. The real icon showed to user may be generated
    * automatically from provided icon, therefore any size incon may be
    * used.
    *
    * <br><br>Icon may represent the real service instance, for example
    * image of the museum build where the service is deployed, or
    * conveys the service type, for example the generic icon for J2EE
    * services in Console.
    *
    * @return Resource URL
    */
    String getSmallIcon();

    /**
     * Sets the small icon URL.
     *
     * @param url Image URL.
     */
    void setSmallIcon(String url);


    /**
    * Returns large icon URL. The large icon is intended for the usage on
    * the pages describing one service.
    * <br><br> The height of the large icon in ALIS 2 shall be 70 px,
    * reflecting the common width of the typical web site window.
    *
    * <br><br> Large icon in WASP has no specified shape. It may be offered
    * either in the full size or in the standard size, therefore publishers
    * should carefully stick to proportions of original icon used in ALIS.
    *
    * @return Image URL
    */
    String getLargeIcon();

    /**
     * Sets the large icon URL.
     *
     * @param url Image URL.
     */
    void setLargeIcon(String url);


    /**
     * Returns the human-readable short description of the deployment parts.
     *
     * @return Description
     */
    String getDescription();

    /**
     * Sets the description of the deployment parts.
     *
     * @param description Description fo depl parts.
     */
    void setDescription(String description);


    /**
    * Returns the external documentation reference. The content
    * model is not restricted.
    *
    * @return Resource endpoint
    */
     Endpoint getURL();

    /**
     * Sets the external documentation  URL reference.
     *
     * @param url external documentation reference.
     */
    void setURL(Endpoint url);


}
