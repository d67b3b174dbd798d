/*
 * Failure of the application framework itself, such as a view missing from the configuration.
 */
package org.virtuas.tm2;

public class TM2Exception extends Exception {
	public TM2Exception(String message) {
		super(message);
	}
}
