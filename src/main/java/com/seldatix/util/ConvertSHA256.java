/*
 * Hashes the UTF-8 bytes of a string with SHA-256 and returns the 32-byte digest as lowercase hex.
 */
package com.seldatix.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 비밀번호를 서버로 보내기 전에 SHA-256 해시(소문자 16진수 64자)로 바꾼다.
 */
public class ConvertSHA256 {

    public String convert_SHA256(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // b & 0xff maps a signed byte to 0 to 255, so byte -1 prints as "ff", and %02x
                // pads 10 to "0a", giving 64 characters in all.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
