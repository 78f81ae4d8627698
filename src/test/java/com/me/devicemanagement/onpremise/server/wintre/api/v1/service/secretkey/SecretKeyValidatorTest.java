/*
 * Checks that SecretKeyValidator.Decoder rejects a null key and keys of 12 and 14 characters,
 * through both isValid and verifyKey.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.secretkey;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

class SecretKeyValidatorTest {

    @Test
    void refusesAMissingKeyAndKeysOfTheWrongLength() {
        assertFalse(SecretKeyValidator.Decoder.isValid(null));
        assertFalse(SecretKeyValidator.Decoder.verifyKey(null));
        assertFalse(SecretKeyValidator.Decoder.isValid("123456789012"));
        assertFalse(SecretKeyValidator.Decoder.verifyKey("12345678901234"));
    }
}
