/*
 * Streams a file through an MD5 MessageDigest and returns the digest as lower-case hex, or null
 * when the file can't be read.
 */
package com.zenlanor.cma.clauncher.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    // lower-case hex MD5 of the file, null when it can't be read
    public static String md5sum(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[Const.BUFFER_SIZE];
            int length;
            while ((length = in.read(buffer)) != -1) {
                // Only the first length bytes are fed in, so a short final read adds none of the
                // buffer's stale bytes.
                digest.update(buffer, 0, length);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps leading zeros, so each of the 16 digest bytes gives two digits: 0x0a
                // becomes "0a", not "a".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
