/*
 * Stand-in for the P2P tunnel library's connection to one device (not the real library): a
 * "tunnel" maps each remote port of the device to the local port that the p2p.<sid> setting
 * names, where the device stand-in listens.
 */
package com.zenvivio.m2m;

import java.util.HashMap;
import java.util.List;

public class P2PManager {
    public final int type;
    private final HashMap<Integer, Integer> mPorts = new HashMap<Integer, Integer>();

    public P2PManager(int type, List<Integer> remotePorts, int localPort) {
        this.type = type;
        for (Integer port : remotePorts)
            mPorts.put(port, localPort);
    }

    public synchronized boolean isPortMapped() {
        return !mPorts.isEmpty();
    }

    /**
     * The local end of the mapping for remotePort, or -1 when it is not mapped.
     */
    public synchronized int getLocalPort(int remotePort) {
        Integer port = mPorts.get(remotePort);
        return (port != null) ? port : -1;
    }

    /**
     * Drops the tunnel: no port stays mapped.
     */
    public synchronized void StopConnectHost(boolean force) {
        mPorts.clear();
    }
}
