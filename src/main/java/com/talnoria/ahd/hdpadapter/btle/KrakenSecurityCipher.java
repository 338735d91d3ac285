package com.talnoria.ahd.hdpadapter.btle;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the blocks a Kraken medication manager notifies. The device's own cipher is not part of
 * this code: blocks are taken as AES-128 in 16-byte units under a key made from the device's serial
 * number (the first 16 bytes of its SHA-256).
 */
final class KrakenSecurityCipher {
    private final SecretKeySpec key;

    KrakenSecurityCipher(byte[] serialNumber) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(serialNumber);
            key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("no key can be made for the device", e);
        }
    }

    /**
     * The decrypted block, or null when the notification is not a whole number of blocks or does
     * not decrypt; such a notification is dropped.
     */
    byte[] responseBuffer(byte[] notification) {
        if (notification == null || notification.length == 0 || notification.length % 16 != 0) {
            return null;
        }
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, key);
            return aes.doFinal(notification);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
