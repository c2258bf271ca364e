/*
 * Holds process-wide state that onCreate sets up: the singleton reference, the map of known
 * devices, a copy-on-write list of online ids, the tunnel port list seeded with the file-server
 * port, and a high-performance Wi-Fi lock that callers acquire and release. getInstance returns
 * null until onCreate has run.
 */
package com.zenvivio.me.v4;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.zenvivio.model.HostInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's Application, named in the manifest: holds the known devices, which of them are
 * online, and the user's sort choice.
 */
public class Application extends android.app.Application {
    public static boolean GLOBAL_DEBUG = false;
    private static final String[] SORT_TYPES = {"name", "size", "mtime"};
    private static Application instance;

    /**
     * Known devices by device id.
     */
    public final HashMap<String, HostInfo> mHostInfoList = new HashMap<String, HostInfo>();
    /**
     * Ids of the devices that are online.
     */
    public final CopyOnWriteArrayList<String> mHostOnlineList = new CopyOnWriteArrayList<String>();
    /**
     * Device ports that a P2P tunnel maps.
     */
    public final ArrayList<Integer> remotePortList = new ArrayList<Integer>();
    /**
     * The user's sort choice, an index into name, size and mtime.
     */
    public int mSortType = 0;
    public WifiManager.WifiLock mWifiLock;

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        remotePortList.add(zenvivio_config.fileExplorerPort);
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "FileXplorerUpload");
    }

    /**
     * The known device's HostInfo; an empty one (no sid, no token) for an unknown device.
     */
    public HostInfo SID_get(String deviceId) {
        HostInfo info = mHostInfoList.get(deviceId);
        // An unknown id gets a fresh HostInfo on every call, and that object is never put into the
        // map, so changes to it are not kept.
        return (info != null) ? info : new HostInfo();
    }

    public String getSortTypeString() {
        // mSortType must stay within 0 to 2. For example 1 gives "size", while 3 throws
        // ArrayIndexOutOfBoundsException.
        return SORT_TYPES[mSortType];
    }

    public void aquireWIFIWakelock() {
        mWifiLock.acquire();
    }

    public void releaseWIFIWakelock() {
        // The isHeld check lets this be called without a matching acquire, or twice, without the
        // release throwing.
        if (mWifiLock.isHeld())
            mWifiLock.release();
    }
}
