/*
 * Sorts a listed entry into a kind. Anything whose type is "folder" is always FOLDER. Otherwise
 * the lower-cased extension is looked up in each constant's list in declaration order, and an
 * extension that matches no list gives OTHER.
 */
package com.zenvivio.enumeration;

import java.util.Arrays;
import java.util.List;

/**
 * The kind of a listed entry, chosen from its extension.
 */
public enum FileExtensionType {
    FOLDER(),
    IMAGE("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic"),
    VIDEO("mp4", "mkv", "avi", "mov", "wmv", "m4v", "3gp", "ts"),
    MUSIC("mp3", "wav", "flac", "aac", "m4a", "ogg", "wma"),
    DOCUMENT("pdf", "txt", "doc", "docx", "xls", "xlsx", "ppt", "pptx"),
    OTHER();

    private final List<String> extensions;

    FileExtensionType(String... extensions) {
        this.extensions = Arrays.asList(extensions);
    }

    /**
     * type is "folder" or "file"; a file's extension is matched without regard to case.
     */
    public static FileExtensionType getFileTypeForExtensionAndType(String ext, String type) {
        if ("folder".equals(type))
            return FOLDER;
        for (FileExtensionType t : values()) {
            // A null extension never matches, so a file without one falls through to OTHER. "JPG"
            // matches IMAGE because it is lower-cased first.
            if (ext != null && t.extensions.contains(ext.toLowerCase()))
                return t;
        }
        return OTHER;
    }
}
