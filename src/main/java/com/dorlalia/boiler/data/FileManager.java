/*
 * Stores and loads single objects by name in the app's private files folder through Java
 * serialization. It finds the folder through MyApplication's context, so both calls need that
 * context to be set first.
 */
package com.dorlalia.boiler.data;

import com.dorlalia.boiler.modbus.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Saves objects with Java serialization, one file per name in the app's private files folder.
 */
public class FileManager {

    /** Returns the object saved under name, or null when nothing was saved. */
    public static Object readObjectFromFile(String name) throws IOException {
        File file = new File(MyApplication.getContext().getFilesDir(), name);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            // Wrapping leaves callers one checked exception type to handle, for example when a
            // saved class no longer exists.
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    /**
     * Replaces any earlier file of the same name; write errors are only printed, and the caller is
     * not told of them.
     */
    public static void writeObjectToFile(String name, Object o) {
        File file = new File(MyApplication.getContext().getFilesDir(), name);
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(o);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
