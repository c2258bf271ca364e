/*
 * Carries one share request through the create, security, mail and list calls. The caller stores
 * the hash returned by create in hashkey, and the later calls use it.
 */
package com.zenvivio.model;

import com.zenvivio.me.v4.Zenvivio_url;

/**
 * One share-link request: the shared item, its security settings and the mail to send.
 */
public class ShareURLReq {
    public String DeviceId;
    public String path;
    public String resource;
    public String jid;
    public boolean is_dir;
    public boolean is_security;
    public String file_name;
    public String file_type;
    public long file_size;
    public String file_thumbnail;
    public String hashkey;
    public String expired_date;
    public String password;
    public String SendEmails;
    public String SendMessage;
    public String SendFile;

    /**
     * The link that the generate call returned for this hash.
     */
    public String getShareLink() {
        return "https://" + Zenvivio_url.getGenShareUrl() + "/s/" + hashkey;
    }
}
