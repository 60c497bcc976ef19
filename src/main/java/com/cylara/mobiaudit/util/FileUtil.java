package com.cylara.mobiaudit.util;

import android.os.Environment;
import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small file helpers. A relative path is taken relative to external storage, the way the data
 * directory path ("Android/data/<package>/") is used throughout the app; an absolute path, such as
 * a picked gallery file, is used as it is. No method throws: failures are logged and reported
 * through the return value.
 */
public final class FileUtil {

    private static final String TAG = FileUtil.class.getName();

    private FileUtil() {
    }

    /**
     * Maps a path as the callers pass it to a file: absolute paths are kept, relative ones are
     * resolved against the external storage directory.
     */
    private static File resolve(String path) {
        File file = new File(path);
        if (file.isAbsolute()) {
            return file;
        }
        // Example: "Android/data/pkg/x.json" becomes that path under the external storage root.
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    public static boolean fileExists(String path) {
        if (path == null) {
            return false;
        }
        return resolve(path).exists();
    }

    /**
     * Returns the whole file as UTF-8 text, or null when it is missing or cannot be read.
     */
    public static String readFile(String path) {
        if (path == null) {
            return null;
        }
        File file = resolve(path);
        // isFile also rejects a directory at the path, not only a missing file.
        if (!file.isFile()) {
            return null;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            // The whole file is read into memory as one String.
            return IOUtils.toString(is, "UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + file, e);
            return null;
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Writes the text as UTF-8, creating missing parent folders. With append false the file is
     * replaced. Returns false when the write failed.
     */
    public static boolean writeToFile(String path, String text, boolean append) {
        if (text == null) {
            // Null text writes an empty file, or appends nothing.
            text = "";
        }
        try {
            return write(path, text.getBytes("UTF-8"), append);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + path, e);
            return false;
        }
    }

    /**
     * The same as writeToFile.
     */
    public static boolean writeFile(String path, String text, boolean append) {
        return writeToFile(path, text, append);
    }

    /**
     * Replaces the file with the given bytes, creating missing parent folders.
     */
    public static boolean writeBytes(String path, byte[] data) {
        // Null data truncates the file to zero bytes.
        return write(path, data != null ? data : new byte[0], false);
    }

    private static boolean write(String path, byte[] data, boolean append) {
        if (path == null) {
            return false;
        }
        File file = resolve(path);
        // The result is not checked here. If the folders cannot be made, opening the stream throws
        // and write returns false.
        ensureParentDirs(file);
        OutputStream os = null;
        try {
            // With append false an existing file is truncated as soon as it is opened.
            os = new FileOutputStream(file, append);
            os.write(data);
            os.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + file, e);
            return false;
        } finally {
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * Deletes a single file; returns true if it is gone afterwards.
     */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = resolve(path);
        // A file that is already missing counts as success.
        return !file.exists() || file.delete();
    }

    /**
     * Deletes a folder with everything in it; returns true if it is gone afterwards.
     */
    public static boolean deleteDirectory(String path) {
        if (path == null) {
            return false;
        }
        File dir = resolve(path);
        if (!dir.exists()) {
            return true;
        }
        deleteRecursively(dir);
        return !dir.exists();
    }

    private static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            // listFiles gives null when the folder cannot be listed. The delete of the folder
            // itself then fails and is logged.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Children go first, because File.delete removes only empty directories.
                    deleteRecursively(child);
                }
            }
        }
        if (!file.delete()) {
            Log.w(TAG, "Cannot delete " + file);
        }
    }

    /**
     * Creates the folders above the given file path, so the file itself can then be written.
     */
    public static boolean ensureParentDirs(String path) {
        if (path == null) {
            return false;
        }
        return ensureParentDirs(resolve(path));
    }

    private static boolean ensureParentDirs(File file) {
        File parent = file.getParentFile();
        // isDirectory is checked before mkdirs because mkdirs returns false for a folder that
        // already exists. A file with no parent needs nothing.
        return parent == null || parent.isDirectory() || parent.mkdirs();
    }

    /**
     * Size in bytes; 0 when the file does not exist.
     */
    public static long getFileSize(String path) {
        if (path == null) {
            return 0L;
        }
        // File.length returns 0 for a missing file.
        return resolve(path).length();
    }
}
