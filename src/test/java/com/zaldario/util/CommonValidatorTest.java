package com.zaldario.util;

import static org.junit.Assert.assertEquals;

import com.zaldario.protocol.CsProtocol.ErrorCode;

import org.junit.Test;

public class CommonValidatorTest {

    @Test
    public void mobileNumberNeedsElevenCharsStartingWithOne() {
        assertEquals(ErrorCode.ERR_MOBILE_NUMBER_EMPTY, CommonValidator.verifyMobileNumber(null));
        assertEquals(ErrorCode.ERR_MOBILE_NUMBER_EMPTY, CommonValidator.verifyMobileNumber(""));
        assertEquals(ErrorCode.ERR_INVALID_MOBILE_NUMBER, CommonValidator.verifyMobileNumber("1380013800"));
        assertEquals(ErrorCode.ERR_INVALID_MOBILE_NUMBER, CommonValidator.verifyMobileNumber("23800138000"));
        assertEquals(ErrorCode.SUCCEED, CommonValidator.verifyMobileNumber("13800138000"));
    }

    @Test
    public void passwordNeedsEightChars() {
        assertEquals(ErrorCode.ERR_PASSWORD_EMPTY, CommonValidator.verifyPassword(""));
        assertEquals(ErrorCode.ERR_INVALID_PASSWORD, CommonValidator.verifyPassword("1234567"));
        assertEquals(ErrorCode.SUCCEED, CommonValidator.verifyPassword("12345678"));
    }

    @Test
    public void verifycodeNeedsSixChars() {
        assertEquals(ErrorCode.ERR_VERIFYCODE_EMPTY, CommonValidator.verifyVerifycode(null));
        assertEquals(ErrorCode.ERR_INVALID_VERIFYCODE, CommonValidator.verifyVerifycode("12345"));
        assertEquals(ErrorCode.ERR_INVALID_VERIFYCODE, CommonValidator.verifyVerifycode("1234567"));
        assertEquals(ErrorCode.SUCCEED, CommonValidator.verifyVerifycode("123456"));
    }
}
