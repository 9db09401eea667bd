/*
 * Checks DigestUtil's lowercase hex digests of a string and of a file, comparing them with a known
 * value and with the JDK's own MessageDigest. It also checks that a missing file or an unknown
 * algorithm name gives null rather than an exception.
 */
package com.lormevio.accounting.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DigestUtilTest {

    @Test
    public void digestsStringsAndFilesAsLowercaseHex() throws Exception {
        // The expected value is the known MD5 of "abc", so this pins both the algorithm constant
        // and the lowercase hex output.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DigestUtil.digestString("abc", DigestUtil.md5Algorithm));
        // More than one 1024-byte read, so the chunked loop is exercised.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "digest.bin");
        // 2500 bytes means two full 1024-byte reads plus a 452-byte tail; the cast makes byte i
        // hold i mod 256.
        byte[] data = new byte[2500];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
        // The expected digest comes from one MessageDigest call over the same bytes, so any byte
        // that is lost or repeated between chunks changes the result.
        assertEquals(DigestUtil.toHex(md.digest(data)), DigestUtil.digestFile(file, DigestUtil.sha256Algorithm));
        // 0 gives 00, -1 gives ff and 10 gives 0a: each byte becomes two digits with a leading
        // zero, and negative bytes are read as unsigned.
        assertEquals("00ff0a", DigestUtil.toHex(new byte[]{0, -1, 10}));
    }

    @Test
    public void missingFileOrUnknownAlgorithmGivesNull() {
        assertNull(DigestUtil.digestFile(new File("/nonexistent/file"), DigestUtil.md5Algorithm));
        assertNull(DigestUtil.digestString("abc", "NO-SUCH-ALGORITHM"));
    }
}
