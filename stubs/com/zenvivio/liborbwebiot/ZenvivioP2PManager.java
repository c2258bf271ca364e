/*
 * Stand-in for the P2P tunnel library (not the real library). Where device <sid> is reached is
 * the setting p2p.<sid> (a system property: the local port of the device stand-in). Without the
 * setting the device is unreachable: onConnect gets a non-zero error code and nothing is mapped.
 */
package com.zenvivio.liborbwebiot;

import android.content.Context;

import com.zenvivio.m2m.P2PManager;

import java.util.HashMap;
import java.util.List;

public class ZenvivioP2PManager {
    public static final int ERROR_UNREACHABLE = -1;

    public interface P2P_OnConnectionReadyListener {
        void onConnect(int errorCode, P2PManager manager);
    }

    private static ZenvivioP2PManager instance;
    private final HashMap<String, P2PManager> mManagers = new HashMap<String, P2PManager>();

    public static synchronized ZenvivioP2PManager getInstance() {
        if (instance == null)
            instance = new ZenvivioP2PManager();
        return instance;
    }

    /**
     * Opens a tunnel to the device sid, mapping remotePorts, and reports it to listener.
     */
    public void CreateP2PManagerFromID(Context context, String sid, int type, String relay,
                                       List<Integer> remotePorts, P2P_OnConnectionReadyListener listener, Object tag) {
        String port = (sid != null) ? System.getProperty("p2p." + sid) : null;
        P2PManager manager = null;
        if (port != null) {
            manager = new P2PManager(type, remotePorts, Integer.parseInt(port));
            synchronized (this) {
                mManagers.put(sid, manager);
            }
        }
        if (listener != null)
            listener.onConnect((manager != null) ? 0 : ERROR_UNREACHABLE, manager);
    }

    public synchronized P2PManager getP2PManagerFromID(String sid) {
        return mManagers.get(sid);
    }

    /**
     * Closes the tunnel of that type to sid, if one is open.
     */
    public synchronized void freeP2PManager(String sid, int type) {
        P2PManager manager = mManagers.get(sid);
        if (manager != null && manager.type == type) {
            manager.StopConnectHost(true);
            mManagers.remove(sid);
        }
    }
}
