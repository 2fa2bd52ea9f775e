/*
 * Saves one Serializable object per file with Java object streams and restores it later. Failures
 * are logged and returned as null or false instead of thrown, so callers must check the result.
 */
package com.dalnorix.senwei.app.utils;

import com.dalnorix.xulapp.utils.XulLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization of small objects to files (the search history).
 */
public class IoTools {
    private static final String TAG = IoTools.class.getSimpleName();

    /**
     * The object stored in the file, or null when it cannot be read.
     */
    public static Object readObject(File file) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // The result is not type-checked here; a missing, truncated or class-incompatible file
            // ends in null.
            return in.readObject();
        } catch (Exception e) {
            XulLog.e(TAG, "readObject " + file + " failed", e);
            return null;
        }
    }

    public static boolean writeObject(File file, Serializable object) {
        // Opening the stream truncates any existing file, so a failed write can leave a partial
        // file whose next read returns null.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
            return true;
        } catch (Exception e) {
            XulLog.e(TAG, "writeObject " + file + " failed", e);
            return false;
        }
    }
}
