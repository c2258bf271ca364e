package com.zenvivio.ui.manager;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import com.zenvivio.liborbwebiot.ZenvivioP2PManager;
import com.zenvivio.m2m.P2PManager;
import com.zenvivio.me.util.NetworkUtil;
import com.zenvivio.me.v4.Application;
import com.zenvivio.me.v4.Zenvivio_url;
import com.zenvivio.model.HostInfo;
import com.zenvivio.model.ShareLinkInfo;
import com.zenvivio.model.ShareURLReq;
import com.zenvivio.xmpp.RoosterConnection;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileXplorerManager 
{
    private static final boolean DEBUG = Application.GLOBAL_DEBUG & true;
    private ShareLinkListTask               mGetShareLinkListTask;
    public String mAuthorization = null;
    private FileListener mFileXplorerManagerListener = null;
    private ShareLinkSendEmailTask mSendEmailTask = null;
    private ShareLinkDelTask mShareLinkDelTask = null;

    public void cleanUploadQueue() {}

    private class ShareLinkSendEmailTask extends AsyncTask<String, Integer, Boolean> {
        private SendEmailListener mSendEmailListener;
        private ShareURLReq mShareURLReq;
        public ShareLinkSendEmailTask(ShareURLReq stURLReq, SendEmailListener listener) {
            mSendEmailListener = listener;
            mShareURLReq = stURLReq;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (DEBUG) Log.d("FileXplorerManager", "\nShareLinkSendEmailTask result = " + result);
            if (mSendEmailListener != null)
                mSendEmailListener.onDone(result);

            // Clears the manager's reference once the listener has had the result.
            mSendEmailTask = null;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            int retry_count = 0;
            OkHttpClient client = Zenvivio_url.getHttpClient();
            client.setConnectTimeout(30, TimeUnit.SECONDS);
            // Each pass checks for cancellation first. A cancel(true) that interrupts the sleep
            // below ends the loop here, because the interrupt itself is only logged.
            while (!isCancelled()) {
                // A connectivity status of 0 ends all attempts at once and the task reports false.
                if (NetworkUtil.getConnectivityStatus(Application.getInstance()) == 0)
                    break;

                try {
                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme("https")
                            .authority(Zenvivio_url.getGenShareUrl())
                            .appendPath("file-sharing")
                            .appendPath("share");
                    String genshare_url = builder.build().toString();
                    RequestBody body;
                    FormEncodingBuilder formBuilder = new FormEncodingBuilder();

                    formBuilder.add("receivers", mShareURLReq.SendEmails);

                    // The message field is sent only when it is non-empty. Receivers, file and
                    // link are always sent.
                    if (!TextUtils.isEmpty(mShareURLReq.SendMessage))
                        formBuilder.add("content", mShareURLReq.SendMessage);
                    formBuilder.add("file", mShareURLReq.SendFile);
                    formBuilder.add("link", mShareURLReq.getShareLink());

                    body = formBuilder.build();
                    if (DEBUG) Log.d("FileXplorerManager", "ShareLinkSendEmailTask: " + genshare_url);

                    Request request = new Request.Builder()
                            .url(genshare_url)
                            .post(body)
                            .addHeader("Authorization", mAuthorization)
                            .addHeader("Accept", "application/json")
                            .build();
                    Headers headers = request.headers();
                    // Header dump for debugging only, with the credential masked.
                    if (DEBUG) {
                        for(String key : headers.names())
                            Log.v("FileXplorerManager", key + ": "
                                    + ("Authorization".equalsIgnoreCase(key) ? "***" : headers.get(key)));
                    }

                    Response response = client.newCall(request).execute();
                    int iSC = response.code();

                    if (response.isSuccessful()){
                        // JSON Object
                        String resultStr = response.body().string();
                        if (DEBUG) Log.v("FileXplorerManager", "Send post data result: " + resultStr);
                        JSONObject jsonObj = new JSONObject(resultStr);
                        // The result is the server's own "success" flag. A body that is not JSON,
                        // or has no such key, throws and counts as a failed attempt.
                        return jsonObj.getBoolean("success");
                    }
                    else{
                        if (DEBUG) Log.v("FileXplorerManager", "Send post data result failed: " + iSC);
                        return false;
                    }
                }
                catch(Exception e) {
                    if (DEBUG) Log.d("FileXplorerManager", "Err1 " + e.toString());
                } // end message try/catch
                // Only exceptions reach this point, since an HTTP reply of any code returns above.
                // With the limit at 2 there are at most 3 attempts, 5 s apart.
                retry_count++;
                if (retry_count > 2)
                    break;

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } // end while loop

            return false;
        }
    }

    /**
     * Fetches the share links of one device and parses them into mlists. The listener gets the
     * list even on failure, possibly empty.
     */
    private class ShareLinkListTask extends AsyncTask<String, Integer, Boolean> {
        private GetShareLinkListListener mGetShareLinkListListener;
        private ShareURLReq mShareURLReq;
        private List<ShareLinkInfo> mlists = new ArrayList<ShareLinkInfo>();
        private boolean p2ping = false;

        public ShareLinkListTask(ShareURLReq stURLReq, GetShareLinkListListener listener) {
            mGetShareLinkListListener = listener;
            mShareURLReq = stURLReq;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (DEBUG) Log.d("FileXplorerManager", "\nShareLinkListTask result = " + result + " " + mShareURLReq.DeviceId);
            if (mGetShareLinkListListener != null)
                mGetShareLinkListListener.onDone(result, mlists);

            mGetShareLinkListTask = null;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            int retry_count = 0;
            OkHttpClient client = Zenvivio_url.getHttpClient();
            // The connect timeout here is 180 s, against 30 s for the other two tasks.
            client.setConnectTimeout(180, TimeUnit.SECONDS);
            while (!isCancelled()) {
                if (NetworkUtil.getConnectivityStatus(Application.getInstance()) == 0)
                    break;

                try {
                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme("https")
                            .authority(Zenvivio_url.getGenShareUrl())
                            .appendPath("file-sharing")
                            .appendPath("list")
                            .appendPath(mShareURLReq.DeviceId);

                    String genshare_url = builder.build().toString();
                    if (DEBUG) Log.d("FileXplorerManager", "ShareLinkCreateHashTask: " + genshare_url);

                    Request request = new Request.Builder()
                            .url(genshare_url)
                            .addHeader("Authorization", mAuthorization)
                            .addHeader("Accept", "application/json")
                            .build();
                    Headers headers = request.headers();
                    if (DEBUG) {
                        for(String key : headers.names())
                            Log.v("FileXplorerManager", key + ": "
                                    + ("Authorization".equalsIgnoreCase(key) ? "***" : headers.get(key)));
                    }

                    Response response = client.newCall(request).execute();
                    int iSC = response.code();

                    if (response.isSuccessful()){
                        // JSON Object
                        String resultStr = response.body().string();
                        if (DEBUG) Log.v("FileXplorerManager", "Send post data result: " + resultStr);
                        JSONObject jsonObj = new JSONObject(resultStr);
                        boolean success = jsonObj.getBoolean("success");
                        if (success) {
                            // A reply without "links" throws and is caught below, which makes it a
                            // retry rather than an empty result.
                            JSONArray jsonArray = (JSONArray) jsonObj.get("links");
                            if (jsonArray != null && jsonObj.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String info = "";
                                    try {
                                        // Each link is parsed inside its own try, so a bad entry
                                        // is logged and skipped without losing the rest.
                                        JSONObject jsLinks = (JSONObject) jsonArray.get(i);
                                        // "file" is required even for directories. A link missing
                                        // it is skipped.
                                        JSONObject jsonFile = jsLinks.getJSONObject("file");
                                        info = jsLinks.toString();
                                        if (DEBUG) Log.v("FileXplorerManager", "" + info);
                                        ShareLinkInfo mStLinkInfo = new ShareLinkInfo();
                                        mStLinkInfo.is_security = jsLinks.getBoolean("is_security");
                                        mStLinkInfo.is_dir = jsLinks.getBoolean("is_dir");
                                        mStLinkInfo.jid = jsLinks.getString("jid");
                                        mStLinkInfo.expiry_date = jsLinks.getString("expiry_date");
                                        // org.json's getString turns a JSON null into the text
                                        // "null", so that text is mapped back to a real null.
                                        if (mStLinkInfo.expiry_date != null && mStLinkInfo.expiry_date.equalsIgnoreCase("null"))
                                            mStLinkInfo.expiry_date = null;
                                        mStLinkInfo.hash_key = jsLinks.getString("hash_key");
                                        mStLinkInfo.path = jsLinks.getString("path");
                                        mStLinkInfo.resource = jsLinks.getString("resource");
                                        mStLinkInfo.create_date = jsLinks.getString("create_date");
                                        mStLinkInfo.master_countrycode = jsLinks.getString("master_countrycode");

                                        try {
                                            // For a directory the name is the last path segment,
                                            // e.g. "/a/b/docs" gives "docs". Without a '/' the
                                            // whole path is used.
                                            if (mStLinkInfo.is_dir)
                                                mStLinkInfo.file_name = mStLinkInfo.path
                                                        .substring(mStLinkInfo.path.lastIndexOf('/') + 1);
                                            else
                                                mStLinkInfo.file_name = jsonFile.getString("name");
                                        } catch (Exception e) {
                                            mStLinkInfo.file_name = "";
                                        }
                                        // The optional fields each have their own try, so a
                                        // missing one falls back to null or 0 without dropping the
                                        // link.
                                        try {
                                            if (!mStLinkInfo.is_dir)
                                                mStLinkInfo.file_type = jsonFile.getString("type");
                                        } catch (Exception e) {
                                            mStLinkInfo.file_type = null;
                                        }
                                        try {
                                            if (!mStLinkInfo.is_dir)
                                                mStLinkInfo.file_size = jsonFile.getLong("size");
                                        } catch (Exception e) {
                                            mStLinkInfo.file_size = 0;
                                        }
                                        try {
                                            if (!mStLinkInfo.is_dir)
                                                mStLinkInfo.file_thumbnail = jsonFile.getString("thumbnail");
                                        } catch (Exception e) {
                                            mStLinkInfo.file_thumbnail = null;
                                        }
                                        mlists.add(mStLinkInfo);
                                    } catch (Exception e) {
                                        Log.e("FileXplorerManager", "Exception sharelink parsing: " + e.toString() + " " + info);
                                    }
                                }
                            }
                        }
                        // When success is false, no links are parsed and the list stays empty.
                        return success;
                    }
                    else{
                        if (DEBUG) Log.v("FileXplorerManager", "Send post data result failed: " + iSC);
                        return false;
                    }
                }
                catch(Exception e) {
                    if (DEBUG) Log.d("FileXplorerManager", "Err1 " + e.toString());
                } // end message try/catch
                retry_count++;
                if (retry_count > 2)
                    break;

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } // end while loop

            return false;
        }
    }

    /**
     * Deletes one share link through the device's local file service, reached over a P2P port
     * mapping.
     */
    private class ShareLinkDelTask extends AsyncTask<String, Integer, Boolean> {
        private ShareLinkDelListener mShareLinkDelListener;
        private ShareLinkInfo mShareLinkInfo;
        private boolean p2ping = false;
        private boolean retryXMPP = true;
        /**
         * Stays -1 unless an HTTP reply arrives, so the listener can tell "no response" from a
         * real status code.
         */
        private int mCode = -1;
        public ShareLinkDelTask(ShareLinkInfo stShareInfo, ShareLinkDelListener listener) {
            mShareLinkDelListener = listener;
            mShareLinkInfo = stShareInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (DEBUG) Log.d("FileXplorerManager", "\nShareLinkDelTask result = " + result);
            if (mShareLinkDelListener != null)
                mShareLinkDelListener.onDone(result, mCode);

            mShareLinkDelTask = null;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            int retry_count = 0;

            // The device id is the part of resource after its last '-', e.g. "x-y-42" gives "42".
            // With no '-' the whole string is used.
            String dev_id = mShareLinkInfo.resource.substring(mShareLinkInfo.resource.lastIndexOf("-") + 1);
            HostInfo shost = Application.getInstance().SID_get(dev_id);
            OkHttpClient client = Zenvivio_url.getHttpClient();
            client.setConnectTimeout(30, TimeUnit.SECONDS);
            // OkHttp requires a body for POST, so an empty JSON body is sent.
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "");
            while (!isCancelled()) {
                if (NetworkUtil.getConnectivityStatus(Application.getInstance()) == 0)
                    break;

                // If the device is not available, both P2P managers for its sid are freed and the
                // task gives up without sending anything.
                if (!RoosterConnection.isAvailable(dev_id)) {
                    if (shost.sid != null) {
                        ZenvivioP2PManager.getInstance().freeP2PManager(shost.sid, 6);
                        ZenvivioP2PManager.getInstance().freeP2PManager(shost.sid, 9);
                    }
                    break;
                }

                // The flag is cleared by the connect callback whatever the status. The loop below
                // polls it once a second until then.
                p2ping = true;
                // P2P connect here!
                ZenvivioP2PManager.getInstance().CreateP2PManagerFromID(Application.getInstance(), shost.sid,
                        9, "rdz.relay.example", Application.getInstance().remotePortList, new ZenvivioP2PManager.P2P_OnConnectionReadyListener() {
                    @Override
                    public void onConnect(int status, P2PManager manager) {
                        if (status == 0)
                            manager.isPortMapped();
                        //P2P connection ready!
                        p2ping = false;
                    }
                }, null);
                while(p2ping){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // A negative port means the mapping is not usable. The code treats that as a lost
                // connection.
                int local_file_explorer_port = getFileExplorerPort(dev_id);
                if (local_file_explorer_port < 0) {
                    Log.v("FileXplorerManager", "Lost connection?? retrying..." + dev_id);
                    if (shost != null && shost.sid != null) {
                        ZenvivioP2PManager.getInstance().freeP2PManager(shost.sid, 6);
                        ZenvivioP2PManager.getInstance().freeP2PManager(shost.sid, 9);
                        // The XMPP retry callback fires at most once per task, because retryXMPP
                        // is cleared the first time.
                        if (mFileXplorerManagerListener != null && retryXMPP) {
                            retryXMPP = false;
                            mFileXplorerManagerListener.OnRetryXMPP(dev_id);
                        }
                    }
                    // This path shares retry_count with the request path. It allows up to 11
                    // passes 10 s apart, about 110 s, before giving up.
                    if (++retry_count > 10)
                        break;
                    try {
                        // If lost connection, retry for a while
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                try {
                    String del_url = String.format("http://fs-local.fileshare.example:%d/1/file-sharing/%s/del", local_file_explorer_port, mShareLinkInfo.hash_key);
                    if (DEBUG) Log.d("FileXplorerManager", "ShareLinkDelTask: " + del_url);
                    Request request = new Request.Builder()
                            .url(del_url)
                            .post(body)
                            .addHeader("access-token", shost.token)
                            .build();
                    Headers headers = request.headers();
                    if (DEBUG) {
                        for(String key : headers.names())
                            Log.v("FileXplorerManager", key + ": "
                                    + ("access-token".equalsIgnoreCase(key) ? "***" : headers.get(key)));
                    }
                    Response response = client.newCall(request).execute();
                    mCode = response.code();
                    // Any non-2xx reply ends the task at once, with its code kept in mCode. Only
                    // exceptions lead to a retry below.
                    if (response.isSuccessful())
                        return true;
                    else{
                        Log.v("FileXplorerManager", "ShareLinkDelTask: " + mCode);
                        return false;
                    }
                }
                catch(Exception e) {
                    if (DEBUG) Log.d("FileXplorerManager", "Err1 " + e.toString());
                } // end message try/catch
                // Since the lost-port path above also increments this counter, a request exception
                // after earlier lost-port passes can end the loop on its first failure.
                retry_count++;
                if (retry_count > 2)
                    break;

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } // end while loop

            return false;
        }
    }
    static private String bodyToString(final Request request){
        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }
    /**
     * result is the server's "success" flag, or false after a non-2xx reply, no network,
     * cancellation or three failed attempts.
     */
    public interface SendEmailListener {
        void onDone(Boolean result);
    }

    public interface GetShareLinkListListener {
        void onDone(Boolean result, List<ShareLinkInfo> mlist);
    }

    /**
     * iStatusCode is the HTTP status of the delete, or -1 when no reply was received.
     */
    public interface ShareLinkDelListener {
        void onDone(Boolean result, int iStatusCode);
    }
}
