package org.ixretia.monitoring;

import java.util.Map;

/**
 * An event, which can be handled by {@link EventManager}.
 * Event's unique identification is {@link #getType type}. Implementations should override
 * {@link Object#equals(java.lang.Object)} and {@link Object#hashCode()} in proper relation.
 */
public interface Event {

	/**
	 * Return type of the event. It should have mapping to docId code in documentation.
	 * @return type of event
	 */
	String getType();

	/**
	 * Message of the event. It should have mapping to docId code in documentation.
	 * Eg: If event has higher order and well defined structure, then returned
	 * string should has this structure. For example:
	 * A.B.C message=[Type='logData'; Msg='Received log point data' ...]
	 * Bases on these values it should be identifiable in some LogDoc.
	 * @return a string representation of event
	 */
	String getMessage();

	/**
	 * Describes this log event. It is unstructured information and contains somehow the type and
	 * parameters of event. Hence string should be unique for given type and message parameter. It
	 * is something like (localized) log-message.
	 * @return a string representation of log event
	 */
	String getMessageText();

	/**
	 * Returns parameters of this event. There can be objects of diffetent classes according to event type.
	 * Parameters serves as arguments of {@link #getMessageText message text}.
	 * @return log message parameters
	 */
	Object[] getMessageParameters();

	/** Returns the thrown exception as <code>Throwable</code>.
	  *
	  * @return a throwable exception or <code>null</code>
	  */
	Throwable getThrowable();

	/**
	 * Level of severity for this event.
	 * @return a positive number
	 * @see Severities
	 */
	int getSeverity();

	/**
	 * Returns generic parameters of this event. It can contain informations about host environment
	 * or invoked services and can be used for filtering.
	 * @return a map which map names of parameter as key and appropriate value as value
	 */
	Map getEventParameters();

	/**
	 * Returns name of category (logger name) under this event was logged.
	 * @return name of category (logger name) under this event was logged.
	 */
	String getCategoryName();
}
