/*
 * The result of one folder listing. contents holds the entries, count, limit, offset and total
 * describe paging along with next and previous, and httpResult keeps the reply's status code.
 */
package com.zenvivio.model;

import java.util.ArrayList;

/**
 * One listing of a device folder: the entries and the paging values of the reply.
 */
public class XplorerInfo {
    public final ArrayList<FileInfo> contents = new ArrayList<FileInfo>();
    public String endpointLink;
    public int httpResult;
    public int count;
    public int limit;
    public int offset;
    public int total;
    public String next;
    public String previous;
    public String order_by;
    public String source;
    public boolean reverse;
    public String name;
    public boolean mACLMode;
}
