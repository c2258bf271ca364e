/*
 * A singleton that rebuilds its device list on the main thread from Application's known devices
 * and online ids, then tells one listener through its handler. The same list object is cleared and
 * refilled in place, so the listener and getHostList see the same contents. The order follows
 * HashMap iteration, not a fixed order.
 */
package com.zenvivio.ui.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenvivio.me.v4.Application;
import com.zenvivio.me.v4.zenvivio_config;
import com.zenvivio.model.DeviceItem;

import java.util.ArrayList;

/**
 * The list of the user's devices and their states.
 */
public class HostManager {
    public interface HostListListener {
        void OnHostListChanged(ArrayList<DeviceItem> list);
    }

    private static HostManager instance;
    private final ArrayList<DeviceItem> mHostList = new ArrayList<DeviceItem>();
    private HostListListener mListener;

    /**
     * Message 0: the host list has changed; the listener of the last refresh is told.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0 && mListener != null)
                mListener.OnHostListChanged(mHostList);
        }
    };

    public static synchronized HostManager getInstance() {
        if (instance == null)
            instance = new HostManager();
        return instance;
    }

    public ArrayList<DeviceItem> getHostList() {
        return mHostList;
    }

    /**
     * After delayMs, rebuilds the list from the known devices, each online while it is in the
     * online list, and sends message 0. A non-null l becomes the listener.
     */
    public void doRefreshHostList(long delayMs, HostListListener l) {
        // Passing null keeps the previous listener, so a refresh with null still notifies whoever
        // registered last.
        if (l != null)
            mListener = l;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Application app = Application.getInstance();
                // The handler runs on the main looper, so the clear and refill happen on the main
                // thread. A listener reading the list there never sees it half built.
                mHostList.clear();
                for (String deviceId : app.mHostInfoList.keySet()) {
                    DeviceItem item = new DeviceItem();
                    item.deviceId = deviceId;
                    // Only Online or Offline is ever set here: a known id is Online exactly while
                    // the online list contains it.
                    item.status = app.mHostOnlineList.contains(deviceId)
                            ? zenvivio_config.deviceState.Online : zenvivio_config.deviceState.Offline;
                    mHostList.add(item);
                }
                // Sending message 0 instead of calling the listener directly runs the notification
                // as a later main-thread message, after this refill is complete.
                mHandler.sendEmptyMessage(0);
            }
        }, delayMs);
    }
}
