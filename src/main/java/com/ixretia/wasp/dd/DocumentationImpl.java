/*
 * Holds the documentation values of a descriptor part as plain fields with getters and setters;
 * every value is null until set, and the URL is kept as an Endpoint rather than a string.
 */
package com.ixretia.wasp.dd;

import org.garnetor.transport.client.Endpoint;
import org.ixretia.wasp.dd.Documentation;

/**
 * Documentation section of a descriptor part: display name, description, icons and an external
 * documentation URL.
 */
public class DocumentationImpl implements Documentation {

    private String displayName;
    private String smallIcon;
    private String largeIcon;
    private String description;
    private Endpoint url;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public String getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(String url) {
        smallIcon = url;
    }

    public String getLargeIcon() {
        return largeIcon;
    }

    public void setLargeIcon(String url) {
        largeIcon = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the Endpoint given to setURL, or null when none was set; the two icons, by contrast,
     * are plain strings.
     */
    public Endpoint getURL() {
        return url;
    }

    public void setURL(Endpoint url) {
        this.url = url;
    }
}
