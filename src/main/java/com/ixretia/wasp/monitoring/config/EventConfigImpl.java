/*
 * Holds one event type's logging settings as plain mutable fields that are read when an event of
 * that type is built. An instance starts either from a type name alone or as a field-by-field copy
 * of another EventConfig. After that the setters change the settings, and no value is checked or
 * converted.
 */
package com.ixretia.wasp.monitoring.config;

public class EventConfigImpl implements EventConfig {
    String type;
    String trapName;
    String message;
    String severity;
    String[] listeners;
    String categoryName;

    public String getType() {
        return type;
    }

    /**
     * Only the type is set here; trap name, message, severity, listeners and category name stay
     * null until their setters run.
     */
    public EventConfigImpl(String type) {
        this.type = type;
    }

    /**
     * Copies all six settings from the given configuration; a null argument fails with a
     * NullPointerException on the first getter call.
     */
    public EventConfigImpl(EventConfig config) {
        this.type = config.getType();
        this.trapName = config.getTrapName();
        this.severity = config.getSeverity();
        // Keeps the array reference exactly as getEventListener returns it; no copy is made here.
        this.listeners = config.getEventListener();
        this.categoryName = config.getCategoryName();
        this.message = config.getMessage();
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTrapName() {
        return trapName;
    }

    public void setTrapName(String trapName) {
        this.trapName = trapName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String[] getEventListener() {
        return listeners;
    }

    public void setEventListener(String[] eventListeners) {
        this.listeners = eventListeners;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }
}
