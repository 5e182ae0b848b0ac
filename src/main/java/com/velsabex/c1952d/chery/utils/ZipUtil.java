/*
 * Compresses a file or a whole directory tree into one zip archive. The two-argument doZip opens
 * the destination, wraps it in a ZipOutputStream and hands it to the recursive doZip with an empty
 * relative path. That overload writes one entry per directory and per file, and writeFileToZip
 * streams each file's bytes. Errors are printed and reported as false instead of being thrown.
 */
package com.velsabex.c1952d.chery.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    public static boolean doZip(File sourceFile, File destFile) {
        boolean result = false;
        FileOutputStream fileOut = null;
        ZipOutputStream zipOutFile = null;
        try {
            fileOut = new FileOutputStream(destFile);
            zipOutFile = new ZipOutputStream(fileOut);
            result = doZip(zipOutFile, sourceFile, "");
            // Closing the zip stream after the recursion is what finishes the archive.
            zipOutFile.close();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public static boolean doZip(ZipOutputStream zipOutFile, File file, String relativeFilePath) {
        boolean result = false;
        try {
            if (file.isDirectory()) {
                File[] fileList = file.listFiles();

                String DirectoryPath = relativeFilePath + "/";
                ZipEntry zipentry = new ZipEntry(DirectoryPath);
                zipOutFile.putNextEntry(zipentry);
                // Children of the top directory get bare names and deeper ones get the parent path
                // plus "/", so a source holding sub/a.txt yields entries "sub/" and "sub/a.txt".
                relativeFilePath = relativeFilePath.length() == 0 ? "" : relativeFilePath + "/";
                for (int i = 0; i < fileList.length; i++) {
                    boolean temp = doZip(zipOutFile, fileList[i], relativeFilePath + fileList[i].getName());
                    // Stops at the first child that fails and returns false; entries already
                    // written remain in the stream.
                    if (!temp) return result;
                }
            } else {
                if (relativeFilePath == "")
                    relativeFilePath = file.getName();
                ZipEntry zipentry = new ZipEntry(relativeFilePath);
                zipOutFile.putNextEntry(zipentry);
                writeFileToZip(zipOutFile, file);
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void writeFileToZip(ZipOutputStream zipFile, File file) throws IOException {
        FileInputStream instream = new FileInputStream(file);
        try {
            // Copies in 4096-byte chunks until read returns -1; finally closes the input file even
            // if a write fails, while the zip stream stays open for the caller.
            byte[] buffer = new byte[4096];
            int lenRead = 0;
            while (true) {
                lenRead = instream.read(buffer);
                if (lenRead == -1) break;
                zipFile.write(buffer, 0, lenRead);
            }
        } finally {
            instream.close();
        }
    }
}
