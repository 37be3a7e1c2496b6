package com.valnetra.server.dao.functions;

import com.valnetra.server.services.EncryptionService;

/**
 * Decrypts the secrets that callers store encrypted inside the JSON parameter columns.
 */
public class Cipher {
    public static String decrypt(String value) {
        return EncryptionService.decryptDbValueWithBackwardCompatibility(value);
    }
}
