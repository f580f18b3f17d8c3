/*
 * Writes the listed files into one new zip archive at zipPath. Each file is copied in 6144-byte
 * chunks through a single buffer reused for every file.
 */
package util.codec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    private static int BUFFER_SIZE = 6144;

    public static void zipFiles(String[] filesToZip, String zipPath) throws IOException {
        ZipOutputStream output = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipPath)));
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            for (int index = 0; index < filesToZip.length; index++) {
                FileInputStream fileInput = new FileInputStream(filesToZip[index]);
                BufferedInputStream reader = new BufferedInputStream(fileInput, BUFFER_SIZE);
                try {
                    // Entries are named by the text after the last '/', so folders are dropped.
                    // Two inputs with the same file name make putNextEntry throw a ZipException
                    // for a duplicate entry.
                    ZipEntry entry = new ZipEntry(filesToZip[index].substring(filesToZip[index].lastIndexOf("/") + 1));
                    output.putNextEntry(entry);
                    while (true) {
                        int count = reader.read(buffer, 0, BUFFER_SIZE);
                        if (count == -1) {
                            break;
                        }
                        output.write(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
            }
        } finally {
            // Closing runs in finally, so the archive stream is released even when opening or
            // reading an input throws.
            output.close();
        }
    }
}
