/*
 * An application event. Its parameters are filled from the request before its handlers run;
 * applications subclass it to check them in validate.
 */
package org.virtuas.tm2.event;

import java.util.Hashtable;

import org.virtuas.tm2.errors.Errors;

public class Event {
	private Hashtable parameters = new Hashtable();

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	/**
	 * Null when the request did not carry the parameter.
	 */
	public String getParameter(String name) {
		return (String) parameters.get(name);
	}

	/**
	 * Adds a message to errors for each parameter that is not valid. This one accepts all.
	 */
	public void validate(Errors errors) {
	}
}
