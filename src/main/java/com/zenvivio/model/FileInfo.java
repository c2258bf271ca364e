/*
 * A plain mutable holder, filled from a listing or by V4DatabaseManager. id is the upload row id,
 * and uploadStatus, progress and httpcode mirror that row's columns. The permission flags default
 * to readable and writable but not executable.
 */
package com.zenvivio.model;

import com.zenvivio.enumeration.FileExtensionType;

/**
 * One entry of a device listing, or one row of the upload queue.
 */
public class FileInfo {
    public long id;
    public String name;
    public String relpath;
    public String abspath;
    public String api_url;
    public String download_url;
    public String upload_url;
    public String ext;
    public FileExtensionType extension;
    public boolean is_dir;
    public String mime;
    public String mtime;
    public long size;
    public boolean readable = true;
    public boolean writeable = true;
    public boolean executable = false;
    public int uploadStatus;
    public int progress;
    public int httpcode;
    public String mDeviceID;
    public String sid;
}
