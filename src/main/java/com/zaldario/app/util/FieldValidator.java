/*
 * Validates mobile number, password and verification code fields, returning a protocol ErrorCode
 * that tells an empty value apart from a malformed one; each isValid method only compares the
 * matching verify result with SUCCEED. It also strips whitespace from a nickname.
 */
package com.zaldario.app.util;

import android.text.TextUtils;

import com.zaldario.protocol.CsProtocol.ErrorCode;

import java.util.regex.Pattern;

public class FieldValidator
{
	public static ErrorCode verifyMobileNumber(String mobileNumber)
	{
		// Checks run in order, so a null or empty value reports the empty code before any format
		// check.
		if (TextUtils.isEmpty(mobileNumber))
		{
			return ErrorCode.ERR_MOBILE_NUMBER_EMPTY;
		}
		// Only the length and the first character are checked, e.g. "13800000000" passes; the
		// other characters are not inspected.
		if (mobileNumber.length() != 11)
		{
			return ErrorCode.ERR_INVALID_MOBILE_NUMBER;
		}
		if (!mobileNumber.startsWith("1"))
		{
			return ErrorCode.ERR_INVALID_MOBILE_NUMBER;
		}
		return ErrorCode.SUCCEED;
	}

	public static boolean isValidMobileNumber(String mobileNumber)
	{
		return verifyMobileNumber(mobileNumber) == ErrorCode.SUCCEED;
	}

	public static ErrorCode verifyPassword(String password)
	{
		if (TextUtils.isEmpty(password))
		{
			return ErrorCode.ERR_PASSWORD_EMPTY;
		}
		// Only a minimum of eight characters is enforced.
		if (password.length() < 8)
		{
			return ErrorCode.ERR_INVALID_PASSWORD;
		}
		return ErrorCode.SUCCEED;
	}

	public static boolean isValidPassword(String password)
	{
		return verifyPassword(password) == ErrorCode.SUCCEED;
	}

	public static ErrorCode verifyVerifycode(String verifycode)
	{
		if (TextUtils.isEmpty(verifycode))
		{
			return ErrorCode.ERR_VERIFYCODE_EMPTY;
		}
		if (verifycode.length() != 6)
		{
			return ErrorCode.ERR_INVALID_VERIFYCODE;
		}
		return ErrorCode.SUCCEED;
	}

	public static boolean isValidVerifycode(String verifycode)
	{
		return verifyVerifycode(verifycode) == ErrorCode.SUCCEED;
	}

	/**
	 * Delete the whitespace characters
	 * 
	 * @param nick
	 * @return
	 */
	public static String replaceUnInvisibleChar(String nick)
	{
		// \s* matches any run of whitespace, tabs and newlines included, so every whitespace
		// character is removed, e.g. " a b\n" becomes "ab".
		Pattern p = Pattern.compile("\\s*|\t|\r|\n");
		String str = p.matcher(nick).replaceAll("");
		return str;
	}
}
