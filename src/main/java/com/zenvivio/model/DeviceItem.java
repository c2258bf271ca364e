/*
 * One row of HostManager's list: a device id and its state, which HostManager sets only to Online
 * or Offline.
 */
package com.zenvivio.model;

import com.zenvivio.me.v4.zenvivio_config;

public class DeviceItem {
    public String deviceId;
    public zenvivio_config.deviceState status;
}
