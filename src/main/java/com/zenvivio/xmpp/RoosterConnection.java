/*
 * Availability comes only from Application's online id list, so a device reads as unavailable
 * until its id has been added there.
 */
package com.zenvivio.xmpp;

import com.zenvivio.me.v4.Application;

public class RoosterConnection {
    /**
     * Whether the device is reachable over XMPP: its presence keeps it in the online list.
     */
    public static boolean isAvailable(String deviceId) {
        return Application.getInstance().mHostOnlineList.contains(deviceId);
    }
}
