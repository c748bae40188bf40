/*
 * Checks user-entered mobile numbers, passwords and verification codes. Each verify method tests
 * emptiness (null or zero length) first, then format, and returns the first failing
 * CsProtocol.ErrorCode, or SUCCEED. Each boolean wrapper only compares that result to SUCCEED.
 */
package com.zaldario.util;

import com.zaldario.protocol.CsProtocol;

public class CommonValidator {

	public final static boolean isEmpty(String string) {
		return (string == null || string.isEmpty());
	}

	// 手机号码格式: 共11位，第1位为1
	public final static CsProtocol.ErrorCode verifyMobileNumber(String number) {
		if (isEmpty(number)) {
			return CsProtocol.ErrorCode.ERR_MOBILE_NUMBER_EMPTY;
		}
		// Only the length and the first character are tested, so "1abcdefghij" returns SUCCEED
		// because the other characters are never checked.
		if (number.length() != 11) {
			return CsProtocol.ErrorCode.ERR_INVALID_MOBILE_NUMBER;
		}
		if (!number.startsWith("1")) {
			return CsProtocol.ErrorCode.ERR_INVALID_MOBILE_NUMBER;
		}
		return CsProtocol.ErrorCode.SUCCEED;
	}

	public final static boolean isValidMobileNumber(String mobileNumber) {
		return verifyMobileNumber(mobileNumber) == CsProtocol.ErrorCode.SUCCEED;
	}

	public final static CsProtocol.ErrorCode verifyPassword(String password) {
		if (isEmpty(password)) {
			return CsProtocol.ErrorCode.ERR_PASSWORD_EMPTY;
		}
		// Only a minimum length is enforced: "12345678" gives SUCCEED, while "1234567" gives
		// ERR_INVALID_PASSWORD.
		if (password.length() < 8) {
			return CsProtocol.ErrorCode.ERR_INVALID_PASSWORD;
		}
		return CsProtocol.ErrorCode.SUCCEED;
	}

	public static boolean isValidPassword(String password) {
		return verifyPassword(password) == CsProtocol.ErrorCode.SUCCEED;
	}

	public final static CsProtocol.ErrorCode verifyVerifycode(String verifyCode) {
		if (isEmpty(verifyCode)) {
			return CsProtocol.ErrorCode.ERR_VERIFYCODE_EMPTY;
		}
		// Exactly 6 characters are required; nothing checks that they are digits.
		if (verifyCode.length() != 6) {
			return CsProtocol.ErrorCode.ERR_INVALID_VERIFYCODE;
		}
		return CsProtocol.ErrorCode.SUCCEED;
	}

	public final static boolean isValidVerifycode(String verifyCode) {
		return verifyVerifycode(verifyCode) == CsProtocol.ErrorCode.SUCCEED;
	}
}
