/*
 * Deletes a path depth-first, emptying each directory before removing it, since File.delete only
 * removes empty directories.
 */
package com.dalnorix.senwei.app.utils;

import java.io.File;

public class FileTools {

    /**
     * Deletes a file, or a folder with everything in it. True when nothing is left at the path.
     */
    public static boolean deleteFolder(String path) {
        if (path == null) {
            return false;
        }
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        // A child that fails to delete leaves its parent in place, so the call returns false; a
        // path that was never there returns true.
        return file.delete() || !file.exists();
    }
}
