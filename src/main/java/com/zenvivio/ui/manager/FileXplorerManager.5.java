package com.zenvivio.ui.manager;
import android.os.AsyncTask;
import android.util.Log;
import com.zenvivio.liborbwebiot.ZenvivioP2PManager;
import com.zenvivio.m2m.P2PManager;
import com.zenvivio.me.v4.Application;
import com.zenvivio.me.v4.Zenvivio_url;
import com.zenvivio.me.v4.V4DatabaseManager;
import com.zenvivio.me.v4.zenvivio_config;
import com.zenvivio.model.FileInfo;
import com.zenvivio.model.HostInfo;
import com.zenvivio.model.ProductDetail;
import com.zenvivio.model.ProductInfo;
import com.zenvivio.ui.HostUtils;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileXplorerManager {
    /**
     * Same as Application.GLOBAL_DEBUG; all logging below, including the authorization and
     * signature data, depends on it.
     */
    private static final boolean DEBUG = Application.GLOBAL_DEBUG & true;
    protected V4DatabaseManager db;

    /**
     * Running uploads keyed by file id; each entry is removed in the task's onPostExecute.
     */
    private HashMap<Long, UploadTask> mUploadTaskQueue = new HashMap<Long, UploadTask>();

    private FileListener mFileXplorerManagerListener = null;

    public String mAuthorization;
    /**
     * Extra Authorization values keyed by device id, used only by UploadTask.
     */
    public HashMap<String,String> mThecusAuth = new HashMap();
    private GetMemberInfoTask mGetMemberInfoTask;

    private MemberInfoListener mMemberInfoListener = null;
    private SetMemberInfoListener mSetMemberInfoListener = null;

    private GetProductListener mGetProductListener = null;
    private SetProductListener mSetProductListener = null;

    public interface GetProductListener {
        public void OnGetProductDone(boolean result, ArrayList<ProductInfo> list);
    }

    public interface SetProductListener {
        public void OnSetProductDone(boolean result, String err);
    }

    public class SetProductTask extends AsyncTask<String, Integer, Boolean> {
        private String mSig;
        private String mData;
        private String mErr = null;

        public SetProductTask(String signature, String data) {
            mSig = signature;
            mData = data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (DEBUG) Log.d("FileXplorerManager", "###SetProductTask result = " + result);
            if (mSetProductListener != null) {
                mSetProductListener.OnSetProductDone(result, mErr);
            }
            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // create url
            String postUrl = null;
            try {
                // The signature is URL-encoded into the path. If encoding fails, postUrl stays
                // null and the task reports failure without a request.
                postUrl = Zenvivio_url.getv4SetProductUrl() + URLEncoder.encode(mSig, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            if (postUrl == null) {
                return false;
            }

            if (DEBUG) {
                Log.v("FileXplorerManager", "\n#####SetProductTask: PostURL: " + postUrl);
                Log.v("FileXplorerManager", "\n#####SetProductTask: IABKEY:\n" + Zenvivio_url.getIABKEY());
                Log.v("FileXplorerManager", "\n#####SetProductTask: mData:\n" + mData);
                Log.v("FileXplorerManager", "\n#####SetProductTask: mSig:\n" + mSig);
            }

            OkHttpClient httpClient = Zenvivio_url.getHttpClient();
            httpClient.setConnectTimeout(30, TimeUnit.SECONDS);

            try {
                RequestBody requestBodyA = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"), mData);
                if (DEBUG) Log.v("FileXplorerManager", "post: " + mData);

                Response response = httpClient.newCall(new Request.Builder()
                        .url(postUrl)
                        .post(requestBodyA)
                        .addHeader("Authorization", mAuthorization)
                        .addHeader("Accept", "application/json")
                        .build()).execute();

                int retcode = response.code();
                if (!response.isSuccessful()) {
                    // mErr carries the HTTP status as text only for an unsuccessful response;
                    // after an exception it stays null.
                    mErr = String.valueOf(retcode);
                    if (DEBUG) Log.d("FileXplorerManager", "\nSetProductTask failed = " + mErr);
                    return false;
                } else {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    public class GetProductTask extends AsyncTask<String, Integer, Boolean> {
        public ArrayList<ProductInfo> mProductInfo;

        @Override
        protected void onPreExecute() {
            // The list is created on the UI thread before doInBackground fills it, so the listener
            // always gets a non-null list, possibly empty.
            mProductInfo = new ArrayList<ProductInfo>();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (DEBUG) Log.d("FileXplorerManager", "\nGetProductTask result = " + result);
            if (mGetProductListener != null) {
                mGetProductListener.OnGetProductDone(result, mProductInfo);
            }
            // The listener is cleared after one callback, so it must be set again before each new
            // GetProductTask.
            mGetProductListener = null;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // create url
            String postUrl = Zenvivio_url.getv4GetProductUrl();

            if (DEBUG) Log.d("FileXplorerManager", "GetProductTask: " + postUrl);

            OkHttpClient httpClient = Zenvivio_url.getHttpClient();
            httpClient.setConnectTimeout(30, TimeUnit.SECONDS);

            if (DEBUG) Log.d("FileXplorerManager", "mAuthorization: " + (mAuthorization != null ? "set" : "null"));

            int retry = 0;
            // The try/catch is the whole loop body. An unsuccessful status returns false at once;
            // only exceptions, including JSON parse errors, retry, up to three attempts 5 s apart.
            while (!isCancelled())
                try {
                Response response = httpClient.newCall(new Request.Builder()
                        .url(postUrl)
                        .addHeader("Authorization", mAuthorization)
                        .addHeader("Accept", "application/json")
                        .build()).execute();

                int retcode = response.code();
                if (!response.isSuccessful()) {
                    if (DEBUG) Log.d("FileXplorerManager", "GetProductTask failed = " + retcode);
                    return false;
                } else {
                    String resp = response.body().string();
                    JSONObject job_objs = new JSONObject(resp);

                    if (DEBUG) Log.d("FileXplorerManager", "\nGetProductTask content = " + resp + "\n\n");

                    // The keys "objects", "label", "products", "duration_days", "is_upgrade" and
                    // "id"/"google-iab" are required; a missing one throws and counts as a failed
                    // attempt.
                    JSONArray job_index = (JSONArray) job_objs.get("objects");

                    for (int i = 0; i < job_index.length(); i++) {
                        JSONObject job = (JSONObject) job_index.get(i);

                        JSONArray products = (JSONArray) job.get("products");
                        ProductInfo pinfo = new ProductInfo();
                        pinfo.label = job.getString("label");
                        for (int j = 0; j < products.length(); j++) {
                            JSONObject jsonsub = (JSONObject) products.get(j);

                            ProductDetail pdetail = new ProductDetail();
                            pdetail.duration_days = jsonsub.getInt("duration_days");
                            pdetail.is_upgrade = jsonsub.getBoolean("is_upgrade");

                            JSONObject jsonid = jsonsub.getJSONObject("id");
                            pdetail.google_iab = jsonid.getString("google-iab");

                            pinfo.subProducts.add(pdetail);
                        }
                        if (DEBUG) Log.d("FileXplorerManager", pinfo.toString());
                        mProductInfo.add(pinfo);
                    }
                    return true;
                }
            } catch (Exception e) {
                if (DEBUG) Log.d("FileXplorerManager", "Err1 " + e.toString());
                retry++;
                if (retry > 2)
                    break;
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
            return false;
        }
    }

    public class SetMemberInfoTask extends AsyncTask<String, Integer, Boolean> {
        private String mJson;

        public SetMemberInfoTask(String configjson) {
            mJson = configjson;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (DEBUG) Log.d("FileXplorerManager", "###SetMemberInfoTask result = " + result);
            if (mSetMemberInfoListener != null) {
                mSetMemberInfoListener.OnSetMemberInfoDone(result);
            }
            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // create url
            String postUrl = Zenvivio_url.getv4memberinfoUrl();

            if (DEBUG) Log.v("FileXplorerManager", "\n#####SetMemberInfoTask: " + postUrl + "\n" + mJson);

            OkHttpClient httpClient = Zenvivio_url.getHttpClient();
            httpClient.setConnectTimeout(30, TimeUnit.SECONDS);

            try {
                RequestBody requestBodyA = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8"), mJson);
                if (DEBUG) Log.v("FileXplorerManager", "post: " + mJson);

                Request request = new Request.Builder()
                        .url(postUrl)
                        .post(requestBodyA)
                        .addHeader("Authorization", mAuthorization)
                        .addHeader("Accept", "application/json")
                        .build();

                if (DEBUG) {
                    // dump the request body as sent
                    try {
                        Buffer buffer = new Buffer();
                        request.body().writeTo(buffer);
                        Log.v("FileXplorerManager", "body dump: " + buffer.readUtf8());
                    } catch (IOException e) {
                    }
                }

                Response response = httpClient.newCall(request).execute();

                int retcode = response.code();
                if (!response.isSuccessful()) {
                    if (DEBUG) Log.d("FileXplorerManager", "\nSetMemberInfoTask failed = " + retcode);
                    return false;
                }
                String resp = response.body().string();
                JSONObject job_objs = new JSONObject(resp);

                if (DEBUG) Log.d("FileXplorerManager", "\nSetMemberInfoTask content = " + resp);

                // Success needs both a 2xx status and "success": true in the JSON; a missing key
                // throws and yields false.
                if (job_objs.getBoolean("success")) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    public class GetMemberInfoTask extends AsyncTask<String, Integer, Boolean> {
        private MemberInfo info = new MemberInfo();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (DEBUG) Log.d("FileXplorerManager", "\nGetMemberInfoTask result = " + result);
            if (mMemberInfoListener != null) {
                mMemberInfoListener.OnMemberInfoReady(result, info);
            }
            // Clearing the field marks that no member-info request is running.
            mGetMemberInfoTask = null;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // create url
            String postUrl = Zenvivio_url.getv4memberinfoUrl();

            if (DEBUG) Log.d("FileXplorerManager", "GetMemberInfoTask: " + postUrl);

            OkHttpClient httpClient = Zenvivio_url.getHttpClient();
            httpClient.setConnectTimeout(30, TimeUnit.SECONDS);

            // At most three attempts. retry is decremented before each one, so an unsuccessful
            // HTTP status loops again at once, while an exception sleeps 5 s first unless it is
            // the third.
            int retry = 3;
            int errcnt = 0;

                while ((!isCancelled()) && retry > 0)
                {
                    retry--;
                    try {

                    Response response = httpClient.newCall(new Request.Builder()
                            .header("Authorization", mAuthorization)
                            .url(postUrl)
                            .build()).execute();

                    int retcode = response.code();
                    if (!response.isSuccessful()) {
                        if (DEBUG) Log.d("FileXplorerManager", "GetMemberInfoTask failed = " + retcode);
                    } else {
                        String resp = response.body().string();
                        JSONObject job_objs = new JSONObject(resp);

                        if (DEBUG) Log.d("FileXplorerManager", "\nGetMemberInfoTask content = " + resp);

                        JSONObject job_user = job_objs.getJSONObject("user");

                        info.username = getString("username", job_user);
                        // first_name and last_name are required; a missing one throws and costs an
                        // attempt.
                        info.first_name = job_user.getString("first_name");
                        info.last_name = job_user.getString("last_name");
                        // "social_providers" is optional: its absence is swallowed, leaving
                        // google_oauth2 and facebook unchanged.
                        try {
                            JSONObject social = job_user.getJSONObject("social_providers");
                            if (social != null) {
                                info.google_oauth2 = getString("google-oauth2", social);
                                info.facebook = getString("facebook", social);
                            }
                        } catch (JSONException je) {
                        }
                        info.has_password = getBoolean("has_password", job_user);
                        info.enable_notification_mails = getBoolean("enable_notification_mails", job_user);
                        return true;
                    }
                } catch (Exception e) {
                    if (DEBUG) Log.d("FileXplorerManager", "Err1 " + e.toString());
                    errcnt++;
                    if (errcnt > 2)
                        break;
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            return false;
        }
    }

    public class UploadTask extends AsyncTask<FileInfo, Integer, Boolean> {
        long totalSize;
        FileInfo mFileinfo;
        int lastprogress = -1;
        private P2PManager mymanager;
        private int mCode   = -1;
        private int myPort   = -1;
        private boolean p2ping    = true;

        public UploadTask(FileInfo fileinfo) {
            mFileinfo = fileinfo;
        }

        @Override
        protected void onPreExecute() {
            Application.getInstance().aquireWIFIWakelock();
            if (DEBUG) Log.v("FileXplorerManager", "Upload >>>>>>> " + mFileinfo.id);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Only a changed percentage reaches the database, so repeated callbacks with the same
            // value cost no writes.
            if (lastprogress != progress[0]) {
                lastprogress = progress[0];

                // Status 1 is written while progress is reported; onPostExecute sets 3 on success
                // and 2 on failure.
                mFileinfo.uploadStatus = 1;
                mFileinfo.progress = progress[0];
                db.updateUploadInfo(mFileinfo);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (DEBUG) Log.v("FileXplorerManager", "Upload <<<<<<< " + mFileinfo.id);
            mFileinfo.uploadStatus = result ? 3 : 2;
            // A finished upload's record is deleted, while a failed one keeps its record with
            // status 2.
            if (result)
                db.deleteUploadInfo(mFileinfo.id);
            else
                db.updateUploadInfo(mFileinfo);
            // Removed from the queue before the listener and processNextQueue run, so they see
            // this file as no longer queued.
            mUploadTaskQueue.remove(mFileinfo.id);
            if (!result)
                mFileinfo.httpcode = mCode;
            if (mFileXplorerManagerListener != null) {
                mFileXplorerManagerListener.OnUploadReady(mFileinfo);
            }
            processNextQueue();
            // Releases the Wi-Fi wakelock taken in onPreExecute; the two calls must stay paired.
            Application.getInstance().releaseWIFIWakelock();
        }

        @Override
        protected Boolean doInBackground(FileInfo... info) {
            // Priority 3 is below Thread.NORM_PRIORITY (5), so the upload yields to other work.
            Thread.currentThread().setPriority(3);

            // The destination path is computed once and reused by every retry.
            String terminalpath = HostUtils.getFilePath(mFileinfo.relpath);

            try {
                // Fixed 3 s delay before the first connection attempt.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Ten attempts are shared by tunnel failures, timeouts and other exceptions. An HTTP
            // status other than 200 or 201 returns false at once with no retry.
            int retry = 10;
            while (retry > 0) {
                final String sid = mFileinfo.sid;

                // setup P2P
                p2ping = true;

                // This wait does not use up retry, so the task keeps polling every 5 s for as long
                // as there is no connection.
                if (!isConnected(Application.getInstance())) {
                    // Please wait...
                    try {
                        if (DEBUG) Log.v("FileXplorerManager", "Upload: no connection, waiting...");
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // no retry decrement. try again...
                    continue;
                }
                ZenvivioP2PManager.getInstance().CreateP2PManagerFromID(Application.getInstance(),
                        sid,
                        9,
                        "rdz.relay.example",
                        Application.getInstance().remotePortList,
                        new ZenvivioP2PManager.P2P_OnConnectionReadyListener() {

                            @Override
                            public void onConnect(int errorCode, P2PManager manager) {
                                // A port is accepted only with errorCode 0 and a mapped port;
                                // otherwise myPort stays -1 and the pass is retried below.
                                if (errorCode == 0 && manager.isPortMapped()) {
                                    myPort = manager.getLocalPort(zenvivio_config.fileExplorerPort);
                                    mymanager = manager;
                                } else {
                                    myPort = -1;
                                    mymanager = null;
                                }
                                if (DEBUG) Log.v("FileXplorerManager", " onConnect " + errorCode + " port: " + myPort);
                                p2ping = false;
                            }
                        }, null);

                // wait until onConnect has reported the tunnel result
                while (p2ping) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // we get the port already
                if (myPort < 0) {
                    if (DEBUG) Log.v("FileXplorerManager", "No tunnel port??? " + myPort);
                    retry--;
                    // Please wait...
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;   // retry
                }

                String postUrl = String.format("http://fs-local.example:%d/1/upload", myPort);

                if (DEBUG) Log.v("FileXplorerManager", "UploadTask: " + postUrl
                        + "\n"
                        + "src:" + mFileinfo.upload_url
                        + "\n"
                        + "des: " + terminalpath
                );


                OkHttpClient httpClient = Zenvivio_url.getHttpClient();
                httpClient.setConnectTimeout(3, TimeUnit.MINUTES);
                httpClient.setReadTimeout(3, TimeUnit.MINUTES);
                httpClient.setWriteTimeout(3, TimeUnit.MINUTES);

                // Uploads to a device with an mThecusAuth entry carry that value as an extra
                // Authorization header, added by a network interceptor.
                if(mThecusAuth.get(mFileinfo.mDeviceID)!=null){
                    if (DEBUG) Log.d("FileXplorerManager", "mThecusAuth: present");
                    httpClient.networkInterceptors().add(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();

                            // Request customization: add request headers
                            Request.Builder requestBuilder = request.newBuilder()
                                    .addHeader("Authorization", mThecusAuth.get(mFileinfo.mDeviceID));

                            request = requestBuilder.build();
                            if (DEBUG) Log.v("FileXplorerManager", "Headers "+request.headers().names().toString());
                            return chain.proceed(request);
                        }
                    });
                }

                MediaType streamtype = MediaType.parse("application/octet-stream");

                try {
                    File binaryFile = new File(mFileinfo.upload_url);
                    // The multipart form sends the destination path as "dst" and the local file as
                    // "upload_file".
                    RequestBody requestBodyA = new MultipartBuilder()
                            .type(MultipartBuilder.FORM)
                            .addFormDataPart("dst", terminalpath)
                            .addFormDataPart("upload_file", binaryFile.getName(), RequestBody.create(streamtype, binaryFile))
                            .build();

                    CountingRequestBody requestBody = new CountingRequestBody(requestBodyA, new CountingRequestBody.Listener() {
                        @Override
                        public void onRequestProgress(long bytesWritten, long contentLength) {
                            // Percentage of the multipart body written, e.g. 512 of 2048 bytes
                            // gives 25.
                            publishProgress((int) ((float) bytesWritten / contentLength * 100F));
                        }
                    });


                    // Size of the whole multipart body, headers included, not just the file.
                    totalSize = requestBodyA.contentLength();
                    if (DEBUG)
                        Log.v("FileXplorerManager", retry + ": UploadTask: multipartContent: " + totalSize + "\n");
                    HostInfo hostinfo = Application.getInstance().SID_get(mFileinfo.mDeviceID);
                    publishProgress(0);

                    Response response = httpClient.newCall(new Request.Builder()
                            .url(postUrl)
                            .post(requestBody)
                            .addHeader("access-token", hostinfo.token)
                            .build()).execute();

                    int retcode = response.code();
                    // Only 200 and 201 count as success. The body is read fully so the response is
                    // consumed before returning.
                    if ((retcode == 200) || (retcode == 201)) {
                        response.body().string();
                        if (DEBUG) Log.v("FileXplorerManager", "Send post data result: " + retcode);
                        return true;
                    } else {
                        // mCode keeps the failing HTTP status, and onPostExecute copies it into
                        // httpcode. It stays -1 when the failure was not an HTTP status.
                        mCode = retcode;
                        if (mThecusAuth == null)
                            mCode = -1;
                        if (DEBUG) Log.v("FileXplorerManager", "Send post data result failed: " + mCode);
                    }
                } catch (SocketTimeoutException e) {
                    if (DEBUG) Log.v("FileXplorerManager", "U SocketTimeoutException: " + e.toString());
                    // Stops the current tunnel after a timeout, so the next pass builds a new one
                    // through CreateP2PManagerFromID.
                    if (mymanager != null)
                        mymanager.StopConnectHost(true);
                    try { Thread.sleep(3000);} catch (InterruptedException e1) { e1.printStackTrace();}
                    retry--;
                    continue;   // retry
                } catch (InterruptedIOException e) {
                    if (DEBUG) Log.v("FileXplorerManager", "U InterruptedIOException: " + e.toString());
                    break;      // exit retry
                } catch (Exception e) {
                    if (DEBUG) Log.v("FileXplorerManager", "U Exception: " + e.toString());
                    retry--;
                    // Please wait...
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    continue;   // retry
                }
                return false;
            }
            return false;
        }
    }
}
