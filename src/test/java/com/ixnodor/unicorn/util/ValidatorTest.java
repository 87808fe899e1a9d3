/*
 * Fixes Validator's input rules with paired accepted and rejected examples for phones, password
 * lengths, codes, digits, email, names and money amounts, and checks how phone numbers are masked.
 * Each assertion calls a single static method on a literal, so the tests share no state.
 */
package com.ixnodor.unicorn.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The input rules the account and wallet screens rest on. */
public class ValidatorTest {

    @Test
    public void phoneAndPasswordAndCode() {
        assertTrue(Validator.isMobile("13812345678"));
        assertFalse(Validator.isMobile("12812345678"));
        // This one has ten digits, so its rejection shows that the length is checked and not only
        // the prefix.
        assertFalse(Validator.isMobile("1381234567"));
        assertTrue(Validator.isPasswordLength("123456"));
        assertFalse(Validator.isPasswordLength("12345"));
        // Six characters pass while five and thirteen fail; lengths seven to twelve are not pinned
        // here.
        assertFalse(Validator.isPasswordLength("1234567890123"));
        assertTrue(Validator.isVerifyCode("1234"));
        assertFalse(Validator.isVerifyCode("12a4"));
        assertTrue(Validator.isDigits("2024"));
        assertFalse(Validator.isDigits("20 24"));
        assertTrue(Validator.isEmailOrMobile("a.b@c.com"));
        assertFalse(Validator.isEmailOrMobile("a@"));
    }

    @Test
    public void nameMoneyAndMask() {
        assertTrue(Validator.isChineseName("张三"));
        assertFalse(Validator.isChineseName("张"));
        assertFalse(Validator.isChineseName("Zhang"));
        assertTrue(Validator.isMoneyAmount("0"));
        assertTrue(Validator.isMoneyAmount("12.34"));
        // A leading zero is refused unless it is the whole integer part, and three decimals are
        // refused.
        assertFalse(Validator.isMoneyAmount("012"));
        assertFalse(Validator.isMoneyAmount("1.234"));
        // The first three and last four digits stay, with four stars between them.
        assertEquals("138****5678", Validator.maskPhone("13812345678"));
        // Null gives the unbound-phone message rather than throwing.
        assertEquals("未绑定手机号", Validator.maskPhone(null));
    }
}
