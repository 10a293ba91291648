package com.brirario.testapplication1.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Each openEntry call opens a fresh stream over the same ZipFile. Callers close the streams they
 * get, or close this, which closes the file and every stream opened from it.
 */
public class ZipUtil {

    private final ZipFile zipFile;

    public ZipUtil(File file) throws IOException {
        zipFile = new ZipFile(file);
    }

    public InputStream openEntry(String name) throws IOException {
        // The name must match the entry path exactly, with no leading slash.
        ZipEntry zipEntry = zipFile.getEntry(name);
        if (zipEntry == null) {
            throw new FileNotFoundException(name + " not in " + zipFile.getName());
        }
        return zipFile.getInputStream(zipEntry);
    }

    public void close() throws IOException {
        zipFile.close();
    }
}
