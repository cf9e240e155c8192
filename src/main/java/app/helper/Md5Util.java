/*
 * Returns the MD5 digest of a string's default-charset bytes as 32 lowercase hex digits, or null
 * if MD5 is unavailable.
 */
package app.helper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    public static String md5Hex(String message) {
        try {
            MessageDigest md =
                    MessageDigest.getInstance("MD5");
            String hexNumber = new BigInteger(1, md.digest(message.getBytes())).toString(16);
            // BigInteger drops leading zero digits, so a digest whose first byte is 0x0f prints
            // starting with "f" and must be padded back to 32 characters.
            while (hexNumber.length() < 32) {
                hexNumber = "0" + hexNumber;
            }
            return hexNumber;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
