/*
 * Fixed settings: the file-server port that Application adds to its tunnel port list, and the
 * device states.
 */
package com.zenvivio.me.v4;

public class zenvivio_config {
    /**
     * The device-side port of the file server, reached through the P2P tunnel.
     */
    public static Integer fileExplorerPort = 36480;

    public enum deviceState {
        Online, Sleeping, Shutting, Restarting, Offline
    }
}
