package com.lanmetra.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for downloaded media.
 */
public class FileUtil {

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Moves the file into dir, keeping its name. Returns the new path, or null when the file could
     * not be moved.
     */
    public static String moveToDirectory(String path, String dir) {
        File source = new File(path);
        File target = new File(dir, source.getName());
        if (!source.isFile())
            return null;
        if (source.renameTo(target))
            return target.getAbsolutePath();

        // a rename fails across file systems: copy, then remove the original
        try {
            copy(new FileInputStream(source), target);
        } catch (IOException e) {
            target.delete();
            return null;
        }
        source.delete();
        return target.getAbsolutePath();
    }

    /**
     * Writes the whole stream into target and closes the stream.
     */
    public static void copy(InputStream in, File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
    }

    /**
     * Writes the whole stream into out and closes the stream.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0)
                out.write(buffer, 0, n);
        }
    }
}
