/*
 * Hashes a byte array with the platform's MD5 digest and renders it as hex.
 */
package com.xiaomi.gamecenter.sdk.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    // The lowercase hex digest, 32 characters
    public static String getMD5(byte[] bytes) {
        try {
            // Sign 1 keeps the digest positive, and %032x restores leading zero digits that
            // BigInteger drops, so a digest whose first byte is 0a still gives 32 characters, not
            // 31.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
