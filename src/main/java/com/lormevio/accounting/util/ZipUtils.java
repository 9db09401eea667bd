/*
 * zip and unzip share copy, which streams in 8 KB chunks and closes neither stream. Each caller
 * therefore closes what it opened in finally blocks, even when a copy throws. zip writes a flat
 * archive: entries are named by file name alone, so two files with the same name make
 * ZipOutputStream throw for a duplicate entry.
 */
package com.lormevio.accounting.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs the sync file for the server and unpacks its answer.
 */
public class ZipUtils {

    /**
     * Writes the files into zipFile, each as an entry under its own name, with the comment given.
     */
    public static void zip(File zipFile, String comment, File... files) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            out.setComment(comment);
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
        } finally {
            out.close();
        }
    }

    /**
     * Writes each file entry of zipFile into dir. A file that is not a zip archive, or an entry that
     * would land outside dir, throws.
     */
    public static void unzip(File zipFile, File dir) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        try {
            ZipEntry entry = in.getNextEntry();
            // Checking the first entry also rejects an archive with no entries, such as one that
            // zip built from no files.
            if (entry == null) {
                throw new IOException("not a zip file: " + zipFile);
            }
            for (; entry != null; entry = in.getNextEntry()) {
                File file = new File(dir, entry.getName());
                // Canonical paths resolve .. and symbolic links, so a name such as ../x is refused
                // before anything is written. The separator suffix keeps a sibling such as dir2
                // from passing as inside dir.
                String dirPath = dir.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                if (!filePath.equals(dirPath) && !filePath.startsWith(dirPath + File.separator)) {
                    throw new IOException("entry outside target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Entries need not list their directories first, so each file's parent is made on
                // demand.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    // Reads from in return -1 at the end of the current entry, not of the archive,
                    // so copy writes exactly one entry.
                    copy(in, out);
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
