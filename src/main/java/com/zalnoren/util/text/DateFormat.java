/*
 * Dates in the form that HTTP headers use (RFC 1123, GMT).
 */
package com.zalnoren.util.text;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class DateFormat {
	/**
	 * The current time, for example "Thu, 24 Dec 2026 15:35:46 GMT".
	 */
	public static String format() {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
	}
}
