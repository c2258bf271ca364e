/*
 * A plain holder for one playable item.
 */
package com.zenvivio.ui;

import java.util.HashMap;

/**
 * A playable media item: its stream id, duration, poster and the URL of each quality.
 */
public class AVItem {
    public String id;
    public String duration;
    public String poster;
    /**
     * Maps each quality name to its URL. toString prints this map with the other fields.
     */
    public HashMap<String, String> mHashList = new HashMap<String, String>();

    @Override
    public String toString() {
        return "AVItem{id=" + id + ", duration=" + duration + ", poster=" + poster + ", qualities=" + mHashList + "}";
    }
}
