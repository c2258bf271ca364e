/*
 * String helpers for file names and paths.
 */
package com.zenvivio.ui;

public class HostUtils {
    /**
     * The extension of a file name without the dot, lower case; "" when it has none.
     */
    public static String getFileExt(String name) {
        // "archive.tar.GZ" gives "gz", and a name ending in a dot gives "". A null name throws
        // NullPointerException.
        int dot = name.lastIndexOf('.');
        return (dot < 0) ? "" : name.substring(dot + 1).toLowerCase();
    }

    /**
     * The folder part of a path: "/photos/a.jpg" gives "/photos", "a.jpg" gives "".
     */
    public static String getFilePath(String relpath) {
        // Only the last slash counts, so "/a" gives "" and "a/b/c" gives "a/b".
        int slash = relpath.lastIndexOf('/');
        return (slash < 0) ? "" : relpath.substring(0, slash);
    }
}
