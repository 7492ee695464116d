// Stand-in for the native library behind com.utils.JNIUtils (the .so and its algorithm are not
// available). It computes a signature from its arguments in Java; it is not the original
// algorithm, and the stand-in server does not check it.
package com.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class JNIUtils {

    /**
     * The encode_sign of a signed url: hex SHA-1 of the decoded url and the stamp.
     */
    public static String getEncrpt(String url, String stamp) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest((url + "|" + stamp).getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
