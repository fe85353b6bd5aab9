package org.ixretia.monitoring;

/**
 * Class Severities contains definitions of severity levels of events.
 */
public class Severities {

	/** Severity constant for detailed messages. */
	public static final int  FINE = 5000;

	/** Severity constant for detailed messages. */
	public static final String  FINE_TEXT = "FINE";
	/** Severity constant for informative messages. */
	public static final int  INFO = 4000;

	/** Severity constant for informative messages. */
	public static final String  INFO_TEXT = "INFO";
	/** Severity constant for warnings. */
	public static final int  WARN = 3000;

	/** Severity constant for warnings. */
	public static final String  WARN_TEXT = "WARN";
	/** Severity constant for errors. */
	public static final int  ERROR = 2000;

	/** Severity constant for errors. */
	public static final String  ERROR_TEXT = "ERROR";
	/** Severity constant for fatal errors. */
	public static final int  FATAL = 1000;

	/** Severity constant for fatal errors. */
	public static final String  FATAL_TEXT = "FATAL";
	/** Severity constant for switched off events. */
	public static final int  OFF = 0;

	/** Severity constant for switched off events. */
	public static final String  OFF_TEXT = "OFF";
	/**
	 * Matching ignores case; null or any unknown name falls back to INFO rather than failing.
	 */
	public static final int severityNameToInt(String severityName) {
		if("INFO".equalsIgnoreCase(severityName)) return INFO;
		if("WARN".equalsIgnoreCase(severityName)) return WARN;
		if("ERROR".equalsIgnoreCase(severityName)) return ERROR;
		if("FATAL".equalsIgnoreCase(severityName)) return FATAL;
		if("OFF".equalsIgnoreCase(severityName)) return OFF;
		if("FINE".equalsIgnoreCase(severityName)) return FINE;
		// Example: "warn" gives 3000, "verbose" gives 4000.
		return INFO;
	}

	/**
	 * Values outside the six constants, e.g. 2500, are named INFO, so name and number do not
	 * round-trip for them.
	 */
	public static final String getSeverityName(int severity) {
		switch(severity) {
			case FATAL: return FATAL_TEXT;
			case ERROR: return ERROR_TEXT;
			case WARN: return WARN_TEXT;
			case INFO: return INFO_TEXT;
			case FINE: return FINE_TEXT;
			case OFF: return OFF_TEXT;
			default: return INFO_TEXT;
		}
	}
}
