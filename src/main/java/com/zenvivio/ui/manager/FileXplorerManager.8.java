package com.zenvivio.ui.manager;
import android.os.AsyncTask;
import android.util.Log;
import com.zenvivio.liborbwebiot.ZenvivioP2PManager;
import com.zenvivio.m2m.P2PManager;
import com.zenvivio.me.v4.Application;
import com.zenvivio.me.v4.Zenvivio_url;
import com.zenvivio.me.v4.zenvivio_config;
import com.zenvivio.model.FileInfo;
import com.zenvivio.model.HostInfo;
import com.zenvivio.model.XplorerInfo;
import com.zenvivio.ui.AVItem;
import com.zenvivio.xmpp.RoosterConnection;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileXplorerManager {
    private final static boolean DEBUG = Application.GLOBAL_DEBUG & true;

    /**
     * Authorization header values keyed by device id, sent with root listing requests.
     */
    public HashMap<String, String> mThecusAuth = new HashMap<String, String>();

    private FileListener mFileXplorerManagerListener = null;
    private FolderMapListener mFolderMapListener = null;

    private boolean mTestThecus = false;

    public interface FileListener {
        public void OnFolderListReady(XplorerInfo xinfo);

        public void OnDeleteDone(ArrayList<String> directorylist, int statuscode);

        public void OnCreateFolderDone(boolean status, String path);

        public void OnUploadTaskCreated(FileInfo myfileInfo);

        public void OnUploadReady(FileInfo fileInfo);

        public void OnRetryXMPP(String deviceid);

        public void OnCopyDone(ArrayList<String> directorylist, int statuscode, String destname);

        public void OnFolderMapDone(boolean status, String path);

        public void OnUNLinkFolderDone(Boolean bSuccess, String path);

        public void OnRenameDone(boolean status, String oldname, String newname, boolean isdir);

        public void OnRootFolderReady(XplorerInfo xinfo);

        public void OnMoveDone(ArrayList<String> directorylist, int statuscode, String destname);

        public void OnTaskBusy(boolean bIsDir);
    }

    public interface FolderMapListener {
        public void OnFolderReady(XplorerInfo xinfo);
    }

    public interface MemberInfoListener {
        void OnMemberInfoReady(boolean status, MemberInfo memberInfo);
    }

    public interface SetMemberInfoListener {
        void OnSetMemberInfoDone(boolean status);
    }

    public interface HttpResponseCodeListener {
        void OnHttpResponse(int code);
    }

    public interface AVInfoListener {
        void OnAVInfoReady(Boolean status, AVItem aviitem, int type);
    }

    private GetRootFoldersTask mGetRootFoldersTask;
    private GetAVInfoTask mGetAVInfoTask;
    /**
     * Lists the root folder of a device through a P2P tunnel to its file explorer port. It
     * reconnects and retries until it succeeds, fails for good, or is cancelled.
     */
    private class GetRootFoldersTask extends AsyncTask<String, Integer, Boolean> {
        boolean enablecache = false;
        private String mDeviceId;
        private P2PManager mymanager;
        private boolean p2ping = true;
        private int myPort = -1;
        private XplorerInfo mXplorerInfo;

        public GetRootFoldersTask(boolean cache, String deviceid) {
            enablecache = cache;
            mDeviceId = deviceid;
        }

        @Override
        protected void onPreExecute() {
            mXplorerInfo = new XplorerInfo();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(DEBUG) Log.d("FileXplorerManager", "GetRootFoldersTask result = " + result);
            // The listener is called even when the result is false; httpResult tells what went
            // wrong. AsyncTask skips this method after a cancel.
            if(mFileXplorerManagerListener != null) mFileXplorerManagerListener.OnRootFolderReady(mXplorerInfo);
            mGetRootFoldersTask = null;
        }

        @Override
        protected Boolean doInBackground(String... sUrl) {

            // Nothing is attempted unless the device is reachable over XMPP. The listener still
            // gets the empty XplorerInfo.
            if(!RoosterConnection.isAvailable(mDeviceId)) return false;

            Boolean ret = false;
            int retry = 0;
            while(!isCancelled()) {
                ZenvivioP2PManager p2pmanager;
                HostInfo hinfo = Application.getInstance().SID_get(mDeviceId);
                // Re-armed before every connect so that a false left over from the previous
                // attempt cannot skip the wait.
                p2ping = true;
                p2pmanager = ZenvivioP2PManager.getInstance();
                p2pmanager.CreateP2PManagerFromID(Application.getInstance(), hinfo.sid, 9, "relay.example",
                        Application.getInstance().remotePortList, new ZenvivioP2PManager.P2P_OnConnectionReadyListener() {
                            @Override
                            public void onConnect(int errorcode, P2PManager p2PManager) {
                                // A port is used only when the connect succeeded and the port is
                                // mapped. Any other outcome leaves myPort at -1, which sends the
                                // loop into the retry branch.
                                if (errorcode == 0 && p2PManager.isPortMapped()) {
                                    myPort = p2PManager.getLocalPort(zenvivio_config.fileExplorerPort);
                                    mymanager = p2PManager;
                                } else {
                                    myPort = -1;
                                    mymanager = null;
                                }
                                p2ping = false;
                            }
                        }, null);

                // wait until the P2P connection callback has reported
                while(p2ping)
                {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The retry counter is shared with the HTTP failures below, so connection failures
                // and request failures together get ten retries. Each connection retry waits 10 s;
                // the eleventh failure ends the task with httpResult -1.
                if (myPort <= 0) {
                    if(DEBUG) Log.v("FileXplorerManager", "GetRootFoldersTask: Lost connection?? retrying...." + mDeviceId);
                    if(++retry>10) {
                        mXplorerInfo.httpResult = -1;
                        break;
                    }
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // Only the first 500 entries are asked for. The paging values from meta are kept
                // in mXplorerInfo.
                String urlString = String.format("http://files.example:%d/1/ls?limit=500", myPort);
                urlString = urlString.replaceAll(" ", "%20");
                if (DEBUG) Log.d("FileXplorerManager", "GetRootFoldersTask: " + urlString);

                if (myPort < 0) {
                    if (DEBUG) Log.v("FileXplorerManager", "No tunnel port??? " + mDeviceId);
                    mXplorerInfo.httpResult = -1;
                    break;
                }

                OkHttpClient client = Zenvivio_url.getHttpClient();
                // When an Authorization value is stored for this device, it is added to every
                // request through a network interceptor.
                if(mThecusAuth.get(mDeviceId) != null) {
                    if(DEBUG) Log.d("FileXplorerManager", "mThecusAuth: [hidden]");
                    client.networkInterceptors().add(new Interceptor(){
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request().newBuilder()
                                    .addHeader("Authorization", mThecusAuth.get(mDeviceId))
                                    .build();
                            if (DEBUG) Log.v("FileXplorerManager", "Headers " + request.headers().names().toString());
                            return chain.proceed(request);
                        }
                    });
                }

                // Reset before each attempt so that a retry after a half-parsed reply does not
                // keep entries from the earlier try. httpResult starts at 200 and is overwritten
                // on every failure path.
                mXplorerInfo.contents.clear();
                mXplorerInfo.name = "";
                mXplorerInfo.httpResult = 200;

                try {
                    Request request = new Request.Builder()
                            .url(urlString)
                            .addHeader("access-token", hinfo.token)
                            .build();

                    Response response = client.newCall(request).execute();
                    int responsecode = response.code();
                    // A non-success status ends the task at once without a retry, and the status
                    // goes to the listener through httpResult.
                    if (!response.isSuccessful()) {
                        if (DEBUG) Log.d("FileXplorerManager", "GetRootFoldersTask failed = " + responsecode);
                        mXplorerInfo.httpResult = (mThecusAuth != null) ? responsecode : -1;
                        break;
                    }

                    // In test mode httpResult is forced even on success, while the listing is
                    // still parsed and delivered.
                    if(mTestThecus) {
                        mXplorerInfo.httpResult = (mThecusAuth != null) ? 403 : 401;
                        if (DEBUG) Log.d("FileXplorerManager", "mXplorerInfo.httpResult = " + mXplorerInfo.httpResult);
                    }
                    String content = response.body().string();
                    JSONObject jObj = new JSONObject(content);
                    if(DEBUG) Log.d("FileXplorerManager", "\nGetRootFoldersTask content = " + content);
                    JSONObject jmeta = (JSONObject) jObj.get("meta");
                    JSONArray jobjects = (JSONArray) jObj.get("objects");
                    if (jmeta != null) {
                        if(DEBUG) Log.d("FileXplorerManager", jmeta.toString());
                        mXplorerInfo.count = getInt("count", jmeta);
                        mXplorerInfo.limit = getInt("limit", jmeta);
                        mXplorerInfo.offset = getInt("offset", jmeta);
                        mXplorerInfo.total = getInt("total_count", jmeta);
                        mXplorerInfo.next = getString("next", jmeta);
                        mXplorerInfo.order_by = getString("order_by", jmeta);
                        mXplorerInfo.previous = getString("previous", jmeta);
                        mXplorerInfo.source = getString("src", jmeta);
                        mXplorerInfo.reverse = getBoolean("reverse", jmeta);

                        if (jobjects != null) {
                            if (jobjects.length() > 0) {
                                // loop over the JSONArray
                                for (int i = 0; i < jobjects.length(); i++) {
                                    JSONObject jObject = (JSONObject) jobjects.get(i);
                                    FileInfo finfo = new FileInfo();

                                    // getString and getBoolean throw on a missing key, so one
                                    // incomplete entry fails the whole attempt and it is retried.
                                    finfo.name = jObject.getString("name");
                                    finfo.abspath = jObject.getString("abspath");
                                    finfo.api_url = jObject.getString("api_url");
                                    finfo.download_url = jObject.getString("download_url");
                                    finfo.ext = jObject.getString("ext");
                                    finfo.is_dir = jObject.getBoolean("is_dir");
                                    finfo.mime = jObject.getString("mime");
                                    finfo.relpath = jObject.getString("relpath");
                                    // toPlainString keeps the value free of exponent notation. A
                                    // double of 1.5E9 becomes "1500000000", and 1500000000.25
                                    // stays "1500000000.25".
                                    finfo.mtime = BigDecimal.valueOf((double) jObject.getDouble("mtime")).toPlainString();
                                    // Entries without acl keep the default FileInfo flags. A
                                    // single entry with acl puts the whole listing into ACL mode.
                                    String access = getString("acl", jObject);
                                    if (access != null) {
                                        if(!mXplorerInfo.mACLMode) {
                                            mXplorerInfo.mACLMode = true;
                                        }
                                        // Letters are matched case-insensitively, so "RW" gives
                                        // readable and writeable but not executable.
                                        access = access.toLowerCase();
                                        finfo.readable = access.contains("r");
                                        finfo.writeable = access.contains("w");
                                        finfo.executable = access.contains("x");
                                    }
                                    mXplorerInfo.contents.add(finfo);
                                }
                                // Only a non-empty listing is cached, under the "%ROOT%" key, and
                                // only when caching was requested.
                                if (enablecache) saveXplorerInfo2Cache("%ROOT%", mXplorerInfo);
                            }
                        }
                    }
                    return true;
                } catch (SocketTimeoutException e) {
                    if (DEBUG) Log.v("FileXplorerManager", "rootlist SocketTimeoutException: " + e.toString());
                    if(mymanager != null) mymanager.StopConnectHost(true);
                    mXplorerInfo.httpResult = -1;
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                } catch (Exception e) {
                    if (DEBUG) Log.d("FileXplorerManager", "Err1 " + e.toString());
                    mXplorerInfo.httpResult = -1;
                }
                if(++retry>10) {
                    break;
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } //while

            // Every break path ends here with false. True is returned only from inside the try,
            // after a reply has been parsed.
            return ret;
        }
    }

    /**
     * Asks the media service on the device tunnel for stream information about one file. sUrl[0]
     * is the file path.
     */
    private class GetAVInfoTask extends AsyncTask<String, Integer, Boolean> {
        private AVInfoListener mAVInfoListener;
        private int mType;
        private AVItem mAVItem;
        private String mDeviceId;

        public GetAVInfoTask(String mac, int type, AVInfoListener avinfoListener) {
            mAVInfoListener = avinfoListener;
            mType = type;
            mDeviceId = mac;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mAVItem = new AVItem();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(DEBUG) Log.d("FileXplorerManager", "\nGetAVInfoTask result = " + result + " " + mAVItem + " " + mType);
            // The listener receives the AVItem whether or not the lookup succeeded.
            if(mAVInfoListener != null) mAVInfoListener.OnAVInfoReady(result, mAVItem, mType);
            mGetAVInfoTask = null;
        }

        @Override
        protected Boolean doInBackground(String... sUrl) {
            int tunnelport = getFileExplorerPort(mDeviceId);
            String urlString = "";
            int retry = 0;
            Boolean ret = false;
            HostInfo hinfo = Application.getInstance().SID_get(mDeviceId);

            // With no tunnel port the task gives up at once, and the listener receives an empty
            // AVItem with false.
            if (tunnelport < 0) {
                if (DEBUG) Log.v("FileXplorerManager", "No tunnel port??? " + mDeviceId);
                return ret;
            }

            try {
                // URLEncoder turns spaces into "+", so those become %20, then %2F goes back to "/"
                // to keep the path shape. For example "/My Videos/a+b.mp4" becomes
                // "/My%20Videos/a%2Bb.mp4", so a literal plus stays encoded as %2B.
                urlString = String.format("http://media.example:%d/2/start/http://files.example:36480%s",
                        tunnelport, URLEncoder.encode(sUrl[0], "UTF-8").replaceAll("\\+", "%20"));
                urlString = urlString.replaceAll("%2F", "/");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (DEBUG) Log.d("FileXplorerManager", "GetAVInfoTask: " + urlString);

            OkHttpClient client = Zenvivio_url.getHttpClient();
            client.setConnectTimeout(30, TimeUnit.SECONDS);
            // Only exceptions are retried, for three attempts in all, 5 s apart. A non-success
            // status or any parsed reply ends the loop.
            while(!isCancelled()) {
                try {
                    Request request = new Request.Builder()
                            .url(urlString)
                            .addHeader("access-token", hinfo.token)
                            .build();

                    Response response = client.newCall(request).execute();
                    int responsecode = response.code();
                    if (!response.isSuccessful()) {
                        if (DEBUG) Log.d("FileXplorerManager", "GetAVInfoTask failed = " + responsecode);
                        break;
                    }
                    String content = response.body().string();
                    JSONObject jObj = new JSONObject(content);
                    if (DEBUG) Log.d("FileXplorerManager", "\nGetAVInfoTask content = " + content);
                    mAVItem.id = getString("id", jObj);
                    mAVItem.duration = BigDecimal.valueOf((double) jObj.getDouble("duration")).toPlainString();
                    mAVItem.poster = getString("poster", jObj);

                    JSONObject jgroups = (JSONObject) jObj.get("available_qualities");

                    // The redirect target is stored as the "Auto" quality. It counts toward
                    // success only when available_qualities is also present.
                    String hLURL = response.headers().get("Location");
                    if (hLURL != null) {
                        mAVItem.mHashList.put("Auto", hLURL);
                    }

                    if(jgroups != null) {
                        if (DEBUG) Log.v("FileXplorerManager", "groups>>" + jgroups.toString());
                        for (Iterator precinctit = jgroups.keys(); precinctit.hasNext(); ) {
                            String iKey;
                            iKey = (String) precinctit.next();
                            try {
                                String iValue = (String) jgroups.get(iKey);
                                if (DEBUG) Log.v("FileXplorerManager", iKey + ">>" + iValue);
                                mAVItem.mHashList.put(iKey, iValue);
                            } catch (JSONException e) {
                                if (DEBUG) Log.v("FileXplorerManager", "JSONException>>" + e.toString());
                            }
                        }
                        if (DEBUG) Log.v("FileXplorerManager", ">>" + mAVItem.toString());
                        // Success means at least one playable URL was collected.
                        if(!mAVItem.mHashList.isEmpty()) {
                            ret = true;
                        }
                    }
                    break;
                } catch (Exception e) {
                    if (DEBUG) Log.d("FileXplorerManager", "Err1 " + e.toString());
                    if(++retry > 2) break;
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            return ret;
        }
    }

    private GetMAPTask mGetMAPTask;
    /**
     * Fetches one folder listing in a single attempt with no retry. The URL in sUrl[0] is used
     * exactly as given.
     */
    private class GetMAPTask extends AsyncTask<String, Integer, Boolean> {
        private String mDeviceId;
        private XplorerInfo mXplorerInfo;

        public GetMAPTask(String mac) {
            mDeviceId = mac;
        }

        @Override
        protected void onPreExecute() {
            mXplorerInfo = new XplorerInfo();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(DEBUG) Log.d("FileXplorerManager", "GetMAPTask result = " + result);
            // The result flag is not passed on, so the listener sees only the XplorerInfo, which
            // is empty on failure.
            if(mFolderMapListener != null) mFolderMapListener.OnFolderReady(mXplorerInfo);
            mGetMAPTask = null;
        }

        @Override
        protected Boolean doInBackground(String... sUrl) {
            if(DEBUG) Log.d("FileXplorerManager", "GetMAPTask: " + sUrl[0]);
            Boolean ret = false;
            String urlString = sUrl[0];
            HostInfo hinfo = Application.getInstance().SID_get(mDeviceId);

            OkHttpClient client = Zenvivio_url.getHttpClient();
            client.setConnectTimeout(30, TimeUnit.SECONDS);
            try {
                Request request = new Request.Builder()
                        .url(urlString)
                        .addHeader("access-token", hinfo.token)
                        .build();

                Response response = client.newCall(request).execute();
                int responsecode = response.code();
                if (response.isSuccessful()) {
                    String content = response.body().string();
                    JSONObject jObj = new JSONObject(content);
                    JSONObject jmeta = (JSONObject) jObj.get("meta");
                    JSONArray jobjects = (JSONArray) jObj.get("objects");
                    if (jmeta != null) {
                        if (DEBUG) Log.d("FileXplorerManager", jmeta.toString());
                        mXplorerInfo.count = getInt("count", jmeta);
                        mXplorerInfo.limit = getInt("limit", jmeta);
                        mXplorerInfo.offset = getInt("offset", jmeta);
                        mXplorerInfo.total = getInt("total_count", jmeta);
                        mXplorerInfo.next = getString("next", jmeta);
                        mXplorerInfo.order_by = getString("order_by", jmeta);
                        mXplorerInfo.previous = getString("previous", jmeta);
                        mXplorerInfo.source = getString("src", jmeta);

                        if (jobjects != null) {
                            if (jobjects.length() > 0) {

                                // loop over the JSONArray
                                for (int i = 0; i < jobjects.length(); i++) {
                                    JSONObject jObject = (JSONObject) jobjects.get(i);
                                    FileInfo finfo = new FileInfo();

                                    finfo.name = jObject.getString("name");
                                    finfo.abspath = jObject.getString("abspath");
                                    finfo.api_url = jObject.getString("api_url");
                                    finfo.mtime = BigDecimal.valueOf((double) jObject.getDouble("mtime")).toPlainString();
                                    mXplorerInfo.contents.add(finfo);
                                }
                                // True only when at least one entry was parsed, so an empty folder
                                // reports false.
                                ret = true;
                            }
                        }
                    }
                } else {
                    if (DEBUG) Log.d("FileXplorerManager", "GetMAPTask failed = " + responsecode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }
    }
}
