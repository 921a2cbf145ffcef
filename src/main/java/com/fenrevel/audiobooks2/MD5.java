/*
 * Hashes a string's bytes, in the platform default charset, with MD5. Returns 32 lowercase hex
 * digits, or null if MD5 is unavailable.
 */
package com.fenrevel.audiobooks2;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    public static String getMd5(String s) {

        String md5key = null;

        try{
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(s.getBytes());
            md5key = new BigInteger(1, md5.digest()).toString(16);

            // BigInteger drops leading zeros. A digest whose first byte is 0x0f gives 31 digits
            // here and is padded back to 32.
            while (md5key.length() < 32)
                md5key = "0" + md5key;

        }catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return md5key;
    }

}
