/*
 * Validation messages collected for one request. An event adds to it while it validates; an empty
 * Errors means the event is valid.
 */
package org.virtuas.tm2.errors;

import java.util.Vector;

public class Errors {
	private Vector messages = new Vector();

	public void add(String message) {
		messages.addElement(message);
	}

	public boolean isEmpty() {
		return messages.isEmpty();
	}

	public void clear() {
		messages.removeAllElements();
	}

	public String toString() {
		return messages.toString();
	}
}
