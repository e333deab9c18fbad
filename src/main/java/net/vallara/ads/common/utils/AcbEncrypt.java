/*
 * Hashing helper that turns a string into its MD5 digest written as hex text.
 */
package net.vallara.ads.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class AcbEncrypt {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes (32 characters); "" for null input.
     */
    public static String md5(String text) {
        if (text == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff makes negative bytes print as two hex digits, e.g. byte -1
                // gives "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, such as MD5 being unavailable, gives "" just like null input.
            return "";
        }
    }
}
