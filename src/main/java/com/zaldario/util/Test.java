/*
 * Prints a labelled line with a check's outcome and returns that outcome unchanged.
 */
package com.zaldario.util;

public class Test {
	public static final boolean test(String desp, boolean result) {
		System.out.println("[TEST] " + desp + " : " + result);
		return result;
	}
}
