/*
 * Encrypts and decrypts strings with DES, using Base64 text on the outside and one static key
 * built in the static initializer.
 */
package org.dorderio.moonvpn.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher {
    private static MessageDigest md5Digest = null;

    private static SecretKey secretKey;

    static {
        try {
            md5Digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // If building the key fails, secretKey stays null. Every later init then throws, and
            // encrypt and decrypt return null.
            byte b[] = Base64.decode(
            				"6cGDH63lEyY=",
            				Base64.DEFAULT);
            
            secretKey = new SecretKeySpec(b, 0, b.length, "DES");
        } catch (Exception e) {
        }
    }

    public static String encrypt(String s) {
        try {
            // "DES" names no mode or padding, so the provider default applies. Both methods must
            // keep the same string for their output to round-trip.
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte ret[] = cipher.doFinal(s.getBytes());
            
            // Base64.DEFAULT wraps lines and adds a trailing newline, which decrypt's DEFAULT
            // decode accepts.
            return Base64.encodeToString(ret, Base64.DEFAULT);
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null on bad Base64, bad padding or a different key.
     */
    public static String decrypt(String s) {
        try {
        	byte b[] = Base64.decode(s, Base64.DEFAULT);
        	
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return new String( cipher.doFinal(b), "utf-8");
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return null;
    }
}
