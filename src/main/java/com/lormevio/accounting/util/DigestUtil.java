/*
 * Computes message digests of strings and files and turns them into lowercase hex through toHex.
 * Both digest methods signal failure by returning null instead of throwing. The StringDef
 * annotation lets lint limit digestString's algorithm argument to the five named constants.
 */
package com.lormevio.accounting.util;

import android.support.annotation.StringDef;

import java.io.File;
import java.io.FileInputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.security.MessageDigest;

public class DigestUtil {
    public static final String md5Algorithm = "MD5";
    public static final String sha1Algorithm = "SHA-1";
    public static final String sha256Algorithm = "SHA-256";
    public static final String sha384Algorithm = "SHA-384";
    public static final String sha512Algorithm = "SHA-512";

    /**
     * @param algorithm Should be one of the {@link DigestUtil#md5Algorithm}
     *                  {@link DigestUtil#sha1Algorithm}, {@link DigestUtil#sha256Algorithm}
     *                  , {@link DigestUtil#sha384Algorithm}, {@link DigestUtil#sha512Algorithm}
     */
    public static String digestString(String source, @SourceOnlyMarker String algorithm) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance(algorithm);
            // getBytes() without a charset uses the platform default encoding. Any failure, such
            // as an unsupported algorithm name, is printed and returned as null.
            md5.update(source.getBytes());
            return toHex(md5.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @param algorithm Should be one of the {@link DigestUtil#md5Algorithm}
     *                  {@link DigestUtil#sha1Algorithm}, {@link DigestUtil#sha256Algorithm}
     *                  , {@link DigestUtil#sha384Algorithm}, {@link DigestUtil#sha512Algorithm}
     */
    public static String digestFile(File file, String algorithm) {
        FileInputStream fileInputStream = null;
        // Directories and missing paths return null without opening anything.
        if (file.isFile()) {
            byte[] buffer = new byte[1024];
            int len;
            MessageDigest md;
            try {
                md = MessageDigest.getInstance(algorithm);
                fileInputStream = new FileInputStream(file);
                // Reads the file in 1024-byte chunks and updates the digest with only the len
                // bytes actually read, so large files are never loaded whole.
                while ((len = fileInputStream.read(buffer, 0, 1024)) != -1) {
                    md.update(buffer, 0, len);
                }
                return toHex(md.digest());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // Runs after both success and failure; the stream is still null here if
                // getInstance threw first.
                MoneyUtils.closeQuietly(fileInputStream);
            }
        } else {
            return null;
        }
    }


    private static final char hexChars[] = "0123456789abcdef".toCharArray();

    /**
     * Writes two characters per byte, high nibble first. The byte 0xAB (-85 as a signed byte)
     * masks to 171, giving 'a' (171 >>> 4 = 10) then 'b' (171 & 0x0f = 11). Without & 0xff, sign
     * extension would produce a negative index.
     */
    public static String toHex(byte[] buffer) {
        char text[] = new char[buffer.length << 1];
        for (int i = 0; i < buffer.length; ++i) {
            int v = buffer[i] & 0xff;
            text[i << 1] = hexChars[v >>> 4];
            text[(i << 1) + 1] = hexChars[v & 0x0f];
        }
        return new String(text);
    }

    /**
     * With SOURCE retention the annotation only guides compile-time lint checks and is not present
     * in the compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            md5Algorithm,
            sha1Algorithm,
            sha256Algorithm,
            sha384Algorithm,
            sha512Algorithm
    })
    public @interface SourceOnlyMarker {
    }
}
