package com.ixretia.util;

/**
 * Simple designed string helper base on StringBuffer.
 */
public final class StringHelper {

	/**
	 *  Prevents instantiation of this utility class.
	 */
	private StringHelper() {
	}

	/**
	 * Replaces all occurences of old value by new value in a string.
	 *
	 * @param  text           Refers to a String which will be searching for a old value.
	 * @param  previousValue  Refers to a String which will be finded in a original text string.
	 * @param  newValue  	  Refers to a String which will be replace old value in a text string.
	 * @return                Returns a String with replaces all findings.
	 */
	public static final String replaceAll(
		String text,
		String previousValue,
		String newValue) {

		if (text != null && previousValue != null && newValue != null) {

			StringBuffer result = new StringBuffer();
			int s = 0;// starting search position
			int e = 0;// ending search position

			// an empty search value would never advance the position
			while(previousValue.length() > 0 && (e = text.indexOf(previousValue, s)) >= 0) {
				result.append(text.substring(s, e));
				result.append(newValue);
				s = e + previousValue.length();
			}

			// Appends the tail after the last match, or the whole text when nothing matched.
			result.append(text.substring(s));

			return result.toString();
		} else {

			throw new IllegalArgumentException (
				"Input parameters can't be null");
		}
	}

	/**
	 * Replaces first occurence of old value by new value in a string.
	 *
	 * @param  text           Refers to a String which will be searching for a old value.
	 * @param  previousValue  Refers to a String which will be finded in a original text string.
	 * @param  newValue  	  Refers to a String which will be replace old value in a text string.
	 * @return                Returns a String with first finding.
	 */
	public static final String replaceFirst(
		String text,
		String previousValue,
		String newValue) {
			
		if (text != null && previousValue != null && newValue != null) {
				
			StringBuffer result = new StringBuffer();
			int s = 0;// starting search position
			int e = 0;// ending search position
			
			// With an empty previousValue the match is at 0, so newValue is prepended.
			if ((e = text.indexOf(previousValue, s)) >= 0) {
				result.append(text.substring(s, e));
				result.append(newValue);
				s = e + previousValue.length();
			}

			result.append(text.substring(s));

			return result.toString();
		} else {
			throw new IllegalArgumentException (
				"Input parameters can't be null");
		}
	}

	/**
	 * Replaces last occurence of old value by new value in a string.
	 *
	 * @param  text           Refers to a String which will be searching for a old value.
	 * @param  previousValue  Refers to a String which will be finded in a original text string.
	 * @param  newValue  	  Refers to a String which will be replace old value in a text string.
	 * @return                Returns a String with last finding.
	 */
	public static final String replaceLast(
		String text,
		String previousValue,
		String newValue) {
			
		if (text != null && previousValue != null && newValue != null) {
				
			StringBuffer result = new StringBuffer();
			int s = 0;// starting search position
			// Starting the search at the text's length lets lastIndexOf find a match ending at the
			// last character.
			int e = text.length();// ending search position
			
			// Example: replaceLast("aXbX", "X", "-") gives "aXb-".
			if ((e = text.lastIndexOf(previousValue, e)) >= 0) {
				result.append(text.substring(s, e));
				result.append(newValue);
				s = e + previousValue.length();
			}

			result.append(text.substring(s));

			return result.toString();
		} else {
			throw new IllegalArgumentException (
				"Input parameters can't be null");
		}
	}

}
