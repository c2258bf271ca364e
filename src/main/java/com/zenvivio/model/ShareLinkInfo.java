package com.zenvivio.model;

/**
 * One existing share link as listed: its hash, the shared path and item details, and an expiry
 * date that stays null when none is set.
 */
public class ShareLinkInfo {
    public boolean is_security;
    public boolean is_dir;
    public String jid;
    public String expiry_date;
    public String hash_key;
    public String path;
    public String resource;
    public String create_date;
    public String master_countrycode;
    public String file_name;
    public String file_type;
    public long file_size;
    public String file_thumbnail;
}
