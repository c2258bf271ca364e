/*
 * A plain holder. Both fields stay null in the object Application.SID_get returns for an unknown
 * device.
 */
package com.zenvivio.model;

/**
 * A known device: its P2P id and the access token its servers ask for.
 */
public class HostInfo {
    public String sid;
    public String token;
}
