/*
 * Holds a country code and a national number as numbers. It prints them as "+code-number" and
 * valueOf parses that form back. The constructor replaces a code of zero or less with 86, but the
 * parser rejects one.
 */
package com.zaldario.util;

public class PhoneNumber {
	public static final int DEFAULT_COUNTRY_CODE = 86; // 默认国家代码为中国
	
	int m_countryCode; // country code, e.g., 86
	/**
	 * Kept as a long, so any leading zeros of the number are lost.
	 */
	long m_number; // phone number, e.g 139xxxxxxx
	
	public PhoneNumber(int countryCode, long number) {
		if(countryCode <= 0) {
			m_countryCode = DEFAULT_COUNTRY_CODE;
		} else {
			m_countryCode = countryCode;
		}
		m_number = number;
	}
	
	public int getCountryCode() {
		return m_countryCode;
	}
	
	public long getNumber() {
		return m_number;
	}
	
	/** format: +86-139xxxxxx */
	@Override
	public String toString() {
		return String.format("+%d-%d", m_countryCode, m_number);
	}
	
	/** 
	 * parse specify text like '+86-139xxx' or '86-139xxx' to PhoneNumber object
	 */
	public static PhoneNumber valueOf(String account) {
		// "+86-1391234567" splits into "+86" and "1391234567"; Integer.valueOf accepts the leading
		// plus sign. Any extra '-' gives more than two parts and throws. Non-numeric parts throw
		// NumberFormatException from valueOf.
		String[] array = account.split("-");
		if(array.length != 2) {
			throw new NumberFormatException("Wrong phone number format: " + account);
		}
		int countryCode = Integer.valueOf(array[0]);
		if(countryCode <= 0) {
			throw new NumberFormatException("Wrong phone number format: " + account);
		}
		long number = Long.valueOf(array[1]);
		return new PhoneNumber(countryCode, number);
	}
}
