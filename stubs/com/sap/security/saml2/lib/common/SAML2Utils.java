/*
 * Stand-in for a SAML 2.0 library that can't be had: hashing and hex helpers.
 */
package com.sap.security.saml2.lib.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SAML2Utils {
    private SAML2Utils() {
    }

    public static byte[] calculateSha1Hash(String text) throws SAML2Exception {
        try {
            return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new SAML2Exception("SHA-1 is not available.", e);
        }
    }

    public static String byteArrayToHEXString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
