/*
 * Hashes strings to MD5 hex, as used for cache file names.
 */
package com.daldato.library.dxbase;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DXBHashUtils {
    /** The MD5 of the string's UTF-8 bytes, in lower-case hex. */
    public static String getStringMD5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps a negative byte as two hex digits, for example -1
                // becomes "ff". The result is always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5, so this path is not expected.
            throw new IllegalStateException(e);
        }
    }
}
