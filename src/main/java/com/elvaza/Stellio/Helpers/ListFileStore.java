/*
 * Saves one ArrayList per class as a Java-serialized file in the app's external Android/data files
 * directory, with the file named after that class. The constructor resolves the path once and
 * creates its directory. writeList replaces the file, and readList deserializes it back, returning
 * null when the file is absent or cannot be read. Reading checks every class name in the stream.
 * Only java.lang, java.util, primitive arrays and classes under the application's package resolve,
 * and proxy classes are refused.
 */
package com.elvaza.Stellio.Helpers;

import android.os.Environment;

import com.elvaza.Stellio.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.ArrayList;

public class ListFileStore {
    private final File file;

    public ListFileStore(final Class clazz) {
        this.file = getFile(clazz, true);
    }

    /**
     * Builds <external storage>/Android/data/<package name>/files/<fully qualified class name>.
     * mkdirs creates only the parent directory, never the file, and its result is ignored.
     */
    public static File getFile(final Class clazz, final boolean mkdirs) {
        final String dir = String.format("%s/Android/data/%s/files/",
                Environment.getExternalStorageDirectory().getPath(),
                MyApplication.getInstance().getPackageName());
        final File file = new File(dir, clazz.getName());
        if (mkdirs) {
            file.getParentFile().mkdirs();
        }
        return file;
    }

    /**
     * Synchronized on this store, so two writes through the same instance run one after the other.
     */
    public synchronized void writeList(final ArrayList list) {
        // Deleting first means a failed write leaves no file or a partial one instead of the old
        // list, and readList then returns null.
        if (this.file.exists()) {
            this.file.delete();
        }
        FileOutputStream fos = null;
        ObjectOutputStream os = null;
        // Any IOException is swallowed, so the caller gets no signal that the list was not saved.
        try {
            fos = new FileOutputStream(this.file);
            os = new ObjectOutputStream((OutputStream) fos);
            os.writeObject(list);
        } catch (IOException ex) {
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException ex2) {
                }
            }
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException ex3) {
                }
            }
        }
    }

    /**
     * Returns null both for a missing file and for a failed read, so callers cannot tell the two
     * apart.
     */
    public ArrayList readList() {
        if (!this.file.exists()) {
            return null;
        }
        FileInputStream fis = null;
        ObjectInputStream is = null;
        ArrayList arrayList;
        try {
            fis = new FileInputStream(this.file);
            is = new ObjectInputStream(fis) {
                @Override
                protected Class<?> resolveClass(final ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    // Runs for each class descriptor in the stream, including ArrayList itself and
                    // every element type. One class outside the allowed prefixes aborts the whole
                    // read with InvalidClassException, which the IOException catch turns into
                    // null.
                    if (!isListClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName());
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(final String[] interfaces)
                        throws IOException, ClassNotFoundException {
                    // Dynamic proxy classes are never resolved, and the same exception path yields
                    // null.
                    throw new InvalidClassException("proxy");
                }
            };
            arrayList = (ArrayList) is.readObject();
        } catch (IOException ex) {
            arrayList = null;
        } catch (ClassNotFoundException ex2) {
            arrayList = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex3) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex4) {
                }
            }
        }
        return arrayList;
    }

    private static boolean isListClass(final String name) {
        String n = name;
        final boolean array = n.startsWith("[");
        while (n.startsWith("[")) {
            n = n.substring(1);
        }
        if (array) {
            if (n.length() == 1) {
                return true;
            }
            if (n.startsWith("L") && n.endsWith(";")) {
                n = n.substring(1, n.length() - 1);
            }
        }
        final String appClass = MyApplication.class.getName();
        // Keeps the trailing dot, so com.elvaza.Stellio.MyApplication gives the prefix
        // com.elvaza.Stellio. and classes in its subpackages, such as
        // com.elvaza.Stellio.Datas.Audio, also match.
        final String appPackage = appClass.substring(0, appClass.lastIndexOf('.') + 1);
        return n.startsWith("java.lang.") || n.startsWith("java.util.") || n.startsWith(appPackage);
    }
}
