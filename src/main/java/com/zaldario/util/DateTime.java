/*
 * Formats the current time to millisecond precision through one shared formatter.
 */
package com.zaldario.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTime {
	private static SimpleDateFormat formater = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");

	public static String currentToString() {
		// SimpleDateFormat keeps internal state, so concurrent callers take turns on its lock.
		synchronized (formater) {
			return formater.format(new Date());
		}
	}
}
