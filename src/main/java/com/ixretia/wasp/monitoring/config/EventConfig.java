package com.ixretia.wasp.monitoring.config;

/**
 * Configuration of one event type: its severity, log message, trap name, listeners and category.
 * Implementations are looked up by the type string.
 */
public interface EventConfig {
    /** Returns the event type.*/
    public String getType();
    /** Sets the event type.*/
    public void setType(String type);
    /** Returns the trap name.*/
    public String getTrapName();
    /** Sets the trap name.*/
    public void setTrapName(String trapName);
    /** Returns the message (type) that will describe
     * the event in the log files.
     */
    public String getMessage();
    /** Sets the message (type) that will describe
     * the event in the log files.
     */
    public void setMessage(String message);
    /** Returns the event severity. */
    public String getSeverity();
    /** Sets the event severity. */
    public void setSeverity(String severity);
    /** Returns the type of event listener that will be used for the event type.*/
    public String[] getEventListener();
    /** Sets the type of event listener that will be used for the event type.*/
    public void setEventListener(String[] eventListeners);
    /** Returns the category name used by the EventLogger. */
    public String getCategoryName();
    /** Sets the category name used by the EventLogger. */
    public void setCategoryName(String categoryName);
}
