package com.zenvivio.ui.manager;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvivio.enumeration.FileExtensionType;
import com.zenvivio.liborbwebiot.ZenvivioP2PManager;
import com.zenvivio.m2m.P2PManager;
import com.zenvivio.me.v4.Application;
import com.zenvivio.me.v4.Zenvivio_url;
import com.zenvivio.me.v4.zenvivio_config;
import com.zenvivio.model.FileInfo;
import com.zenvivio.model.HostInfo;
import com.zenvivio.model.XplorerInfo;
import com.zenvivio.xmpp.RoosterConnection;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs file listing, unlink, copy and move against a device's file server over a P2P tunnel port.
 * Each task field is cleared when its task posts its result.
 */
public class FileXplorerManager {
    private static final boolean DEBUG = Application.GLOBAL_DEBUG & true;

    private GetFileListTask mGetFileListTask;
    private UNLinkFolderTask mUNLinkFolderTask;
    private CopyTask mCopyTask;
    private MoveTask mMoveTask;

    /**
     * Maps a device id to an Authorization header value. When a device has an entry, each request
     * to it gets that header through a network interceptor.
     */
    public HashMap<String,String> mThecusAuth = new HashMap<>();

    private FileListener mFileXplorerManagerListener = null;
    private HttpResponseCodeListener mHttpResponseCodeListener = null;

    private class GetFileListTask extends AsyncTask<String, Integer, Boolean> {
        private XplorerInfo mXplorerInfo;
        boolean enablecache = false;
        String mDeviceId;
        private boolean p2ping = true;
        private int myPort = -1;
        private P2PManager mymanager;
        private boolean retryXMPP = true;

        public GetFileListTask(boolean enablecache, String deviceId) {
            this.enablecache = enablecache;
            this.mDeviceId = deviceId;
        }

        /**
         * The listener gets mXplorerInfo on both success and failure. httpResult and contents tell
         * the two apart.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (mFileXplorerManagerListener != null) {
                mFileXplorerManagerListener.OnFolderListReady(mXplorerInfo);
            }
            mGetFileListTask = null;
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            mXplorerInfo = new XplorerInfo();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            JSONObject jObj = null;
            int retry = 0;
            // Makes at most 11 passes (retry 0 through 10). Cancellation is checked only at the
            // top of each pass, so a pass already sleeping or waiting on a request runs to its
            // end.
            while((retry <= 10) && !isCancelled())
            {
                HostInfo hostInfo = Application.getInstance().SID_get(mDeviceId);
                boolean connectstatus = RoosterConnection.isAvailable(mDeviceId);
                if (!connectstatus) {
                    // With no XMPP connection the task frees both P2P managers for this sid and
                    // gives up at once, without retrying.
                    if (hostInfo.sid != null) {
                        ZenvivioP2PManager.getInstance().freeP2PManager(hostInfo.sid, 6);
                        ZenvivioP2PManager.getInstance().freeP2PManager(hostInfo.sid, 9);
                    }
                    return false;
                }

                // Reset on every pass so the wait below blocks for this pass's onConnect, not one
                // from an earlier pass.
                p2ping = true;
                ZenvivioP2PManager.getInstance().CreateP2PManagerFromID(Application.getInstance(), hostInfo.sid, 9,
                       "rdz.vendor.example", Application.getInstance().remotePortList, new ZenvivioP2PManager.P2P_OnConnectionReadyListener() {
                            @Override
                            public void onConnect(int result, P2PManager m) {
                                // The tunnel port is used only when the connect result is 0 and
                                // the port is mapped. Otherwise myPort stays -1 and the pass takes
                                // the lost-connection branch.
                                if((result == 0) && m.isPortMapped()){

                                    myPort =  m.getLocalPort(zenvivio_config.fileExplorerPort);
                                    mymanager = m;

                                }else{
                                    myPort = -1;
                                    mymanager = null;
                                }
                                if (DEBUG) Log.v("FileXplorerManager", "filelist  onConnect myPort " + myPort);
                                p2ping = false;
                            }
                        }, null);

                // wait until the P2P connection callback has run
                while (p2ping) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }

                // Reset from params[0] on every pass, so a port written into the link on an
                // earlier pass never carries over.
                mXplorerInfo.endpointLink = params[0];

                if(myPort > 0 && mymanager != null) {
                    try {
                        // a "-1" port placeholder is swapped for a valid one so the URI parses before the tunnel port is set
                        URI uri = new URI(mXplorerInfo.endpointLink.replace("-1", "99999"));
                         String s = setUriPort2(uri, myPort);
                        mXplorerInfo.endpointLink = s;

                    } catch (URISyntaxException e1) {
                        e1.printStackTrace();
                    }
                    if (DEBUG) Log.d("FileXplorerManager", "GetFileListTask: " + mXplorerInfo.endpointLink);

                    OkHttpClient client = Zenvivio_url.getHttpClient();
                    client.setConnectTimeout(180, TimeUnit.SECONDS);

                    if (mThecusAuth.get(mDeviceId) != null) {
                        if (DEBUG) Log.d("FileXplorerManager", "mThecusAuth: present");

                        client.networkInterceptors().add(new Interceptor() {
                            @Override public Response intercept(Interceptor.Chain chain) throws IOException {
                                Request.Builder ongoing = chain.request().newBuilder();
                                ongoing.addHeader("Authorization", mThecusAuth.get(mDeviceId));

                                Request new_request = ongoing.build();
                                return chain.proceed(new_request);
                            }
                        });
                    }

                    // Cleared before each request so a retried pass does not add to entries from a
                    // failed earlier pass.
                    mXplorerInfo.contents.clear();

                    // Preset to 200 and overwritten with the HTTP code or -1 when this pass fails.
                    mXplorerInfo.httpResult = 200;
                    try {

                        Request request = new Request.Builder()
                                .url(mXplorerInfo.endpointLink)
                                .addHeader("access-token", hostInfo.token)
                                .build();

                        Response response = client.newCall(request).execute();
                        int code =response.code();
                        if (!response.isSuccessful()) {
                            Log.d("FileXplorerManager", "GetFileListTask failed = " + code + " " + response.message());
                            mXplorerInfo.httpResult = (mThecusAuth == null) ? -1 : code;
                            return false;
                        }

                        String res = response.body().string();
                        jObj = new JSONObject(res);
                        // A missing "meta" or "objects" key throws. The general catch below then
                        // sets httpResult to -1 and the pass is retried.
                        JSONObject meta = (JSONObject) jObj.get("meta");
                        JSONArray listArray = (JSONArray) jObj.get("objects");

                        // Entries are read only when "meta" is present. With no meta the pass
                        // still returns true with an empty list.
                        if (meta != null) {
                            mXplorerInfo.count = getInt("count", meta);
                            mXplorerInfo.limit = getInt("limit", meta);
                            mXplorerInfo.offset = getInt("offset", meta);
                            mXplorerInfo.total = getInt("total_count", meta);
                            mXplorerInfo.next = getString("next", meta);
                            mXplorerInfo.order_by = getString("order_by", meta);
                            mXplorerInfo.previous = getString("previous", meta);
                            mXplorerInfo.source = getString("src", meta);
                            mXplorerInfo.reverse = getBoolean("reverse", meta);
                            if ((listArray != null) && listArray.length() > 0) {
                                for (int i = 0; i < listArray.length(); i++) {
                                    JSONObject listObj = (JSONObject) listArray.get(i);
                                    if (DEBUG) Log.d("FileXplorerManager", "\nGetFileListTask listObj = " + listObj.toString());
                                    FileInfo fileInfo = new FileInfo();
                                    fileInfo.name = listObj.getString("name");
                                    fileInfo.abspath = listObj.getString("abspath");
                                    fileInfo.api_url = listObj.getString("api_url");
                                    fileInfo.download_url = listObj.getString("download_url");
                                    fileInfo.ext = listObj.getString("ext");
                                    fileInfo.is_dir = listObj.getBoolean("is_dir");
                                    fileInfo.mime = listObj.getString("mime");
                                    fileInfo.relpath = listObj.getString("relpath");
                                    // Written as a plain decimal so large epoch values avoid
                                    // exponent form. For example, 1.5E9 becomes "1500000000" and
                                    // 1500000000.25 stays "1500000000.25".
                                    fileInfo.mtime = BigDecimal.valueOf(listObj.getDouble("mtime")).toPlainString();
                                    fileInfo.extension = FileExtensionType.getFileTypeForExtensionAndType(fileInfo.ext, fileInfo.is_dir ? "folder" : "file");

                                    // A missing or non-numeric size is stored as 0 instead of
                                    // failing the whole listing.
                                    try {
                                        fileInfo.size = listObj.getLong("size");
                                    } catch (JSONException e) {
                                        fileInfo.size = 0;
                                    }

                                    // ACL letters are matched case-insensitively anywhere in the
                                    // string. "RW-" gives readable and writeable but not
                                    // executable. With no acl the flags keep their FileInfo
                                    // defaults.
                                    String acl = getString("acl", listObj);
                                    if (acl != null) {
                                        acl = acl.toLowerCase();
                                        fileInfo.readable = acl.contains("r");
                                        fileInfo.writeable = acl.contains("w");
                                        fileInfo.executable = acl.contains("x");
                                    }
                                    mXplorerInfo.contents.add(fileInfo);
                                }
                                // The cache is keyed by the rewritten link, which includes the
                                // tunnel port. It is written only when at least one entry was
                                // read.
                                if (enablecache){
                                    saveXplorerInfo2Cache(mXplorerInfo.endpointLink, mXplorerInfo);
                                }
                            }
                         }

                        return true;

                    } catch (SocketTimeoutException e) {
                        // On a timeout the host connection is stopped and the task waits 3 s here
                        // plus the usual 5 s below, 8 s in all, before the next pass.
                        if (DEBUG) Log.v("FileXplorerManager", "filelist SocketTimeoutException: " + e.toString());
                        if(mymanager != null){
                            mymanager.StopConnectHost(true);

                        }
                        mXplorerInfo.httpResult = -1;
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    } catch (Exception e) {
                        if (DEBUG) Log.d("FileXplorerManager", "filelist Exception " + e.toString());
                        mXplorerInfo.httpResult = -1;
                    }

                    // Breaks after the last pass without the 5 s sleep.
                    retry++;
                    if(retry > 10){
                        break;
                    }
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                else{
                    if (DEBUG) Log.v("FileXplorerManager", "GetFileListTask: Lost connection?? retrying..." + mDeviceId + " " + mXplorerInfo.endpointLink);
                    if (hostInfo != null) {
                        if (hostInfo.sid != null) {
                            ZenvivioP2PManager.getInstance().freeP2PManager(hostInfo.sid, 6);
                            ZenvivioP2PManager.getInstance().freeP2PManager(hostInfo.sid, 9);
                            // retryXMPP makes the listener get OnRetryXMPP at most once per task,
                            // however many passes lose the tunnel.
                            if (mFileXplorerManagerListener != null && retryXMPP) {
                                retryXMPP = false;
                                mFileXplorerManagerListener.OnRetryXMPP(mDeviceId);
                            }
                        }
                    }
                    // Without a tunnel port the task waits 10 s between passes, against 5 s after
                    // a failed request. After the 11th such pass httpResult is set to -1.
                    retry++;
                    if(retry > 10){
                        mXplorerInfo.httpResult = -1;
                        break;
                    }

                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return false;
        }
    }

    /**
     * Sends one JSON-RPC "unlink" request per name and reports each as it finishes. It always
     * returns false.
     */
    private class UNLinkFolderTask extends AsyncTask<ArrayList<String>, Integer, Boolean> {
        ArrayList<String> foldernames;
        private String mDeviceId;

        public UNLinkFolderTask(String deviceId) {
            this.mDeviceId = deviceId;
        }

        @Override
        protected void onProgressUpdate(Integer... value) {
            if (mFileXplorerManagerListener != null) {
                mFileXplorerManagerListener.OnUNLinkFolderDone(value[1] == 1, foldernames.get(value[0]));
            }
            super.onProgressUpdate(value);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // foldernames is the list given to execute, so the caller's own list is emptied here.
            foldernames.clear();
            mUNLinkFolderTask = null;
            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(ArrayList<String>... params) {
            foldernames = params[0];
            int port = getFileExplorerPort(mDeviceId);
            String requestUrl = String.format("http://fs-local.vendor.example:%d/1/rpc", port);
            HostInfo hostInfo = Application.getInstance().SID_get(mDeviceId);
            // With no tunnel port the task returns before any request, and no folder gets a
            // callback.
            if (port < 0) {
                if (DEBUG) Log.v("FileXplorerManager", "No tunnel port??? " + mDeviceId);
                return false;
            }
            for (int i = 0; i < foldernames.size(); i++) {
                // JSONObject.quote escapes the name, so quotes or backslashes in it cannot break
                // the JSON body.
                String postData = String.format("{\"jsonrpc\": \"2.0\", \"method\": \"unlink\", \"params\": {\"source\": %s}, \"id\": \"1\"}", JSONObject.quote(foldernames.get(i)));
                if (DEBUG) Log.v("FileXplorerManager", "UNLinkFolderTask: " + requestUrl + "\n" + postData);

                OkHttpClient client = Zenvivio_url.getHttpClient();
                client.setConnectTimeout(30, TimeUnit.SECONDS);

                try {
                    MediaType MEDIA_TYPE= MediaType.parse("application/json; charset=utf-8");
                    RequestBody body = RequestBody.create(MEDIA_TYPE, postData);

                    Request.Builder builder = new Request.Builder()
                            .method("POST", body)
                            .url(requestUrl);

                    Request request = builder
                            .addHeader("access-token", hostInfo.token)
                            .build();

                    Response response = client.newCall(request).execute();
                    int code = response.code();

                    if (response.isSuccessful()) {
                        String res = response.body().string();
                        if (DEBUG) Log.v("FileXplorerManager", "Send post data result: " + res);
                        publishProgress(new Integer[]{i, 1});
                    } else {
                        if (DEBUG) Log.v("FileXplorerManager", "Send post data result failed: " + code);
                        publishProgress(new Integer[]{i, 0});
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    }

    /**
     * Sends one JSON-RPC "cp" request per source to the same destination. copyArray is the
     * caller's list and is changed in place.
     */
    private class CopyTask extends AsyncTask<ArrayList<String>, Integer, Boolean> {
        private ArrayList<String> copyArray;
        private String destination;
        private String mDeviceId;
        private int total;
        private int mCode = -1;

        public CopyTask(String deviceId, String target) {
            this.destination = target;
            this.mDeviceId = deviceId;
        }

        @Override
        protected void onPreExecute() {
            total = 0;
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Returns early when no list was given, so listeners hear nothing and mCopyTask is
            // left set.
            if (copyArray == null) {
                return;
            }

            // Once the loop has run the result is true, so this code is sent only when the port
            // was missing. mCode is then still -1.
            if ((mHttpResponseCodeListener != null) && !result) {
                mHttpResponseCodeListener.OnHttpResponse(mCode);
            }

            if (mFileXplorerManagerListener != null) {
                // When the loop ran, the count is the original number of items and copyArray holds
                // the failures. When the port was missing nothing was removed, so the count is
                // total minus size, e.g. 3 - 3 = 0.
                mFileXplorerManagerListener.OnCopyDone(copyArray, result ? total : total-copyArray.size(), destination);
            }

            mCopyTask = null;
        }

        @Override
        protected Boolean doInBackground(ArrayList<String>... params) {
            copyArray = params[0];
            if (copyArray == null) {
                return false;
            }

            total = copyArray.size();
            final int port = getFileExplorerPort(mDeviceId);
            HostInfo hostInfo = Application.getInstance().SID_get(mDeviceId);
            if (port < 0) {
                if (DEBUG) Log.v("FileXplorerManager", "No tunnel port??? " + mDeviceId);
                return false;
            }
            String requestUrl = String.format("http://fs-local.vendor.example:%d/1/rpc", port);

            // items copied successfully are removed, so copyArray ends up holding the failed ones
            for (Iterator<String> it = copyArray.iterator(); it.hasNext(); ) {
                String source = it.next();
                String postData = String.format("{\"jsonrpc\": \"2.0\", \"method\": \"cp\", \"params\": {\"source\": %s, \"dest\": %s}, \"id\": \"1\"}", JSONObject.quote(source), JSONObject.quote(destination));

                OkHttpClient client = Zenvivio_url.getHttpClient();
                // Copy gives each request 30 minutes to connect, read and write. Move and unlink
                // set only a connect timeout in seconds.
                client.setConnectTimeout(30, TimeUnit.MINUTES);
                client.setReadTimeout(30, TimeUnit.MINUTES);
                client.setWriteTimeout(30, TimeUnit.MINUTES);

                if (mThecusAuth.get(mDeviceId) != null) {
                    if (DEBUG) Log.d("FileXplorerManager", "mThecusAuth: present");

                    client.networkInterceptors().add(new Interceptor() {
                        @Override public Response intercept(Interceptor.Chain chain) throws IOException {
                            Request original = chain.request();

                            Request new_request = original.newBuilder()
                                    .addHeader("Authorization", mThecusAuth.get(mDeviceId))
                                    .build();

                            if (DEBUG) Log.v("FileXplorerManager", "Headers " + new_request.headers().names().toString());
                            return chain.proceed(new_request);
                        }
                    });
                }

                try {
                    MediaType MEDIA_TYPE= MediaType.parse("application/json; charset=utf-8");
                    RequestBody body = RequestBody.create(MEDIA_TYPE, postData);
                    if (DEBUG) Log.v("FileXplorerManager", "post: " + postData);

                    Request request = new Request.Builder()
                            .url(requestUrl)
                            .post(body)
                            .addHeader("Accept", "application/json")
                            .addHeader("access-token", hostInfo.token)
                            .build();

                    Response response = client.newCall(request).execute();
                    int code = response.code();

                    // A 504 counts as done just like 200, so the item leaves copyArray and is not
                    // reported as failed. Any other code keeps it and records the code.
                    if ((code == 200) || (code == 504)) {
                        String res = response.body().string();
                        if (DEBUG) Log.v("FileXplorerManager", "Deleted: " + source + ", " + res);
                        it.remove();
                    } else {
                        mCode = (mThecusAuth == null) ? -1 : code;
                        if (DEBUG) Log.v("FileXplorerManager", "Send post data result failed: " + mCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
    }

    /**
     * Sends one JSON-RPC "mv" request per source to the same destination. moveArray is the
     * caller's list and is changed in place.
     */
    private class MoveTask extends AsyncTask<ArrayList<String>, Integer, Boolean> {
        private ArrayList<String> moveArray;
        private String destination;
        private String mDeviceId;
        private int total;
        private int mCode = -1;

        public MoveTask(String deviceId, String target) {
            this.destination = target;
            this.mDeviceId = deviceId;
        }

        @Override
        protected void onPreExecute() {
            total = 0;
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Returns early when no list was given, so listeners hear nothing and mMoveTask is
            // left set.
            if (moveArray == null) {
                return;
            }

            // Once the loop has run the result is true, so this code is sent only when the port
            // was missing. mCode is then still -1.
            if ((mHttpResponseCodeListener != null) && !result) {
                mHttpResponseCodeListener.OnHttpResponse(mCode);
            }

            if (mFileXplorerManagerListener != null) {
                // When the loop ran, the count is the original number of items and moveArray holds
                // the failures. When the port was missing the count is total minus size, which is
                // 0.
                mFileXplorerManagerListener.OnMoveDone(moveArray, result ? total : total-moveArray.size(), destination);
            }

            mMoveTask = null;
        }

        @Override
        protected Boolean doInBackground(ArrayList<String>... params) {
            moveArray = params[0];
            if (moveArray == null) {
                return false;
            }
            total = moveArray.size();
            int port = getFileExplorerPort(mDeviceId);
            HostInfo hostInfo = Application.getInstance().SID_get(mDeviceId);
            if (port < 0) {
                if (DEBUG) Log.v("FileXplorerManager", "No tunnel port??? " + mDeviceId);
                return false;
            }
            String requestUrl = String.format("http://fs-local.vendor.example:%d/1/rpc", port);

            // items moved successfully are removed, so moveArray ends up holding the failed ones
            for (Iterator<String> it = moveArray.iterator(); it.hasNext(); ) {
                String shareName = it.next();
                String postData = String.format("{\"jsonrpc\": \"2.0\", \"method\": \"mv\", \"params\": {\"source\": %s, \"dest\": %s}, \"id\": \"1\"}", JSONObject.quote(shareName), JSONObject.quote(destination));
                OkHttpClient client = Zenvivio_url.getHttpClient();
                client.setConnectTimeout(30, TimeUnit.SECONDS);

                if (mThecusAuth.get(mDeviceId) != null) {
                    if (DEBUG) Log.d("FileXplorerManager", "mThecusAuth: present");

                    client.networkInterceptors().add(new Interceptor() {
                        @Override public Response intercept(Interceptor.Chain chain) throws IOException {
                            Request original = chain.request();

                            Request new_request = original.newBuilder()
                                    .addHeader("Authorization", mThecusAuth.get(mDeviceId))
                                    .build();

                            if (DEBUG) Log.v("FileXplorerManager", "Headers " + new_request.headers().names().toString());
                            return chain.proceed(new_request);
                        }
                    });
                }

                try {
                    MediaType MEDIA_TYPE= MediaType.parse("application/json; charset=utf-8");
                    RequestBody body = RequestBody.create(MEDIA_TYPE, postData);
                    if (DEBUG) Log.v("FileXplorerManager", "post: " + postData);

                    Request request = new Request.Builder()
                            .url(requestUrl)
                            .post(body)
                            .addHeader("Accept", "application/json")
                            .addHeader("access-token", hostInfo.token)
                            .build();

                    Response response = client.newCall(request).execute();
                    int code = response.code();

                    // Unlike copy, any 2xx counts as moved here and a 504 counts as a failure.
                    if (response.isSuccessful()) {
                        String res = response.body().string();
                        if (DEBUG) Log.v("FileXplorerManager", "Deleted: " + shareName + ", " + res);
                        it.remove();
                    } else {
                        mCode = (mThecusAuth == null) ? -1 : code;
                        if (DEBUG) Log.v("FileXplorerManager", "Send post data result failed: " + mCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
    }
}
