/*
 * Builds the 32-character lowercase hex MD5 digest of a string.
 */
package com.syrelio.veset.helper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashMD5 {
    // function for generate hash
    public static String getHash(String hashOriginal) {
        MessageDigest mdEnc;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
            byte[] digest = mdEnc.digest(hashOriginal.getBytes());

            // Signum 1 keeps the number positive. toString drops leading zeros, so a digest
            // starting with 0x0f gives 31 digits, and the loop pads it back to 32.
            BigInteger number = new BigInteger(1, digest);
            String hashString = number.toString(16);

            while (hashString.length() < 32) {
                hashString = "0" + hashString;
            }
            return hashString;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
