package com.zenvivio.ui.manager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import com.zenvivio.liborbwebiot.ZenvivioP2PManager;
import com.zenvivio.m2m.P2PManager;
import com.zenvivio.me.util.NetworkUtil;
import com.zenvivio.me.v4.Application;
import com.zenvivio.me.v4.Zenvivio_url;
import com.zenvivio.me.v4.R;
import com.zenvivio.model.HostInfo;
import com.zenvivio.model.ShareURLReq;
import com.zenvivio.model.TLSSocketFactoryCompat;
import com.zenvivio.xmpp.RoosterConnection;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

/**
 * Runs the share-link and promo-code background tasks. Each task reports to its listener from
 * onPostExecute, on the main thread. The share-link tasks first need XMPP and a P2P tunnel to the
 * device.
 */
public class FileXplorerManager {

    private static final boolean DEBUG = Application.GLOBAL_DEBUG & true;

    private FileListener mFileXplorerManagerListener = null;
    private SetPromoteCodeListener mSetPromoteCodeListener = null;

    private ShareLinkCreateHashTask mCreateShareLinkTask;
    private ShareLinkSetSecurityTask mSetShareLinkSecurityTask = null;


    /**
     * Sent unchanged as the Authorization header of the promo-code and share-link-generate
     * requests; set it before starting those tasks.
     */
    public String mAuthorization;

    /**
     * Receives only 200 or 404 from CheckMaintenanceTask, never the server's own status code.
     */
    public interface HttpResponseCodeListener{
        void OnHttpResponse(int code);
    }

    private class CheckMaintenanceTask extends AsyncTask<ArrayList<String>, Integer, Integer> {

        private String mUrl = Application.getInstance().getString(R.string.maintenance_url);
        private HttpResponseCodeListener mListener;

        public CheckMaintenanceTask(HttpResponseCodeListener listener) {
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if(mListener != null){
                mListener.OnHttpResponse(result);
            }
        }

        @Override
        protected Integer doInBackground(ArrayList<String>... params) {

            // Stays 404 on any failure, whether a non-success status or an exception such as a
            // timeout, so the listener only ever sees 200 or 404.
            int result = 404;

            OkHttpClient httpClient = Zenvivio_url.getHttpClient();
            // A 10-second connect timeout keeps the maintenance probe short.
            httpClient.setConnectTimeout(10, TimeUnit.SECONDS);

            try {
                httpClient.setSslSocketFactory(new TLSSocketFactoryCompat());
                Request getReq = new Request.Builder().url(mUrl).build();
                Response response = httpClient.newCall(getReq).execute();
                response.code();
                if(response.isSuccessful()) {
                    result = 200;
                }
                if(DEBUG) Log.v("FileXplorerManager", "CheckMaintenanceTask result: " + result + " " + mUrl);

            } catch (Exception e) {
            }

            return result;
        }
    }

    public class SetPromoteCodeTask extends AsyncTask<String, Integer, Boolean>{

        /**
         * Stays 404 when the call throws, for example on a network error or a missing JSON field,
         * so a false result with 404 does not always mean the server answered 404.
         */
        private int mErrcode = 404;
        private String mCode = "";
        private String sku;
        private String display;

        public SetPromoteCodeTask(String code) {
            mCode = code;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if(DEBUG) Log.d("FileXplorerManager", "###SetPromoteCodeTask result = " + result);

            if(mSetPromoteCodeListener != null){
                mSetPromoteCodeListener.OnSetPromoteCodeDone(result, mErrcode, sku, display);
            }
            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String url = Zenvivio_url.getv4SetPromoteCodeUrl(mCode);
            if(DEBUG) Log.v("FileXplorerManager", "\n#####SetPromoteCodeTask: " + url + "\n");

            OkHttpClient httpClient = Zenvivio_url.getHttpClient();
            httpClient.setConnectTimeout(30, TimeUnit.SECONDS);

            try{

                // The body is an empty form; the code travels in the URL built from mCode.
                RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8"),"");
                Request get_req = new Request.Builder().url(url).method("POST", body)
                        .addHeader("Authorization", mAuthorization)
                        .addHeader("Accept", "application/json").build();

                Response response = httpClient.newCall(get_req).execute();

                // On a non-success status, the server's code is passed on and sku and display stay
                // null.
                if(!response.isSuccessful()) {
                    int code = response.code();
                    if(DEBUG) Log.d("FileXplorerManager", "\nSetPromoteCodeTask failed = " + code);
                    mErrcode = code;
                    return false;
                }
                String content = response.body().string();
                JSONObject jObj = new JSONObject(content);

                if(DEBUG) Log.d("FileXplorerManager", "\nSetPromoteCodeTask content = " + content);


                // Both fields are required; a missing one throws JSONException, caught below, and
                // the task reports false.
                JSONObject productJson = jObj.getJSONObject("product");
                sku = productJson.getString("sku");
                display = productJson.getString("display");

                return  true;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }
    }

    /**
     * errcode is the HTTP status of a non-success response, otherwise 404. sku and display are
     * guaranteed only when ret is true.
     */
    public interface SetPromoteCodeListener{
        void OnSetPromoteCodeDone(boolean ret, int errcode, String sku, String display);
    }

    /**
     * Asks the share service to create a share hash and URL for one file. An XMPP connection and a
     * tunnel port to the device are required before the request is sent.
     */
    private class ShareLinkCreateHashTask extends AsyncTask<String, Integer, Boolean>
    {
        private ShareURLListener mShareURLListener = null;
        private ShareURLReq mShareURLReq = null;
        private String mHASH;
        private String mUrl;
        private boolean p2ping = false;

        public ShareLinkCreateHashTask(ShareURLReq obj, ShareURLListener listener)
        {
            mShareURLListener = listener;
            mShareURLReq = obj;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if(DEBUG) Log.d("FileXplorerManager", "\nShareLinkCreateHashTask result = " + result + " " + mHASH);

            if(mShareURLListener != null){
                mShareURLListener.onDone(result, mHASH, mUrl);
            }

            // Clearing the outer reference lets a new create task be started after this one
            // finishes.
            mCreateShareLinkTask = null;
        }

        @Override
        protected Boolean doInBackground(String ... url)
        {
            int errCnt = 0;

            HostInfo hostInfo = Application.getInstance().SID_get(mShareURLReq.DeviceId);

            boolean enable = RoosterConnection.isAvailable(mShareURLReq.DeviceId);
            // Without XMPP to the device, both P2P managers for its sid are released and the task
            // fails without retrying.
            if(enable == false) {
                //No XMPP connection
                if(hostInfo.sid != null) {
                    ZenvivioP2PManager.getInstance().freeP2PManager(hostInfo.sid, 6);
                    ZenvivioP2PManager.getInstance().freeP2PManager(hostInfo.sid, 9);
                }

                return false;
            }

            p2ping = true;
            ZenvivioP2PManager.getInstance().CreateP2PManagerFromID(Application.getInstance(), hostInfo.sid, 9,
                    "rdz.orbwebsys.com", Application.getInstance().remotePortList,
                    new ZenvivioP2PManager.P2P_OnConnectionReadyListener() {
                        @Override
                        public void onConnect(int errCode, P2PManager obj) {
                            if (errCode == 0) {
                                P2PManager pm = obj;
                                pm.isPortMapped();
                            }

                            // Cleared whether or not the connection succeeded, so the wait below
                            // ends as soon as the callback runs; success is judged afterwards by
                            // the tunnel port.
                            p2ping = false;

                        }
                    }, null);

            // Wait until the P2P connection attempt has finished
            while (p2ping) {
                try {
                    Thread.sleep(1000);

                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }

            //Try to get the tunnel port to tunnel http request..
            int tunPort = getFileExplorerPort(mShareURLReq.DeviceId);
            // A negative port means no tunnel. This task gives up at once, unlike the set-security
            // and update tasks, which retry.
            if(tunPort < 0){
                if(DEBUG) Log.v("FileXplorerManager", "No tunnel port??? " + mShareURLReq.DeviceId);
                return false;
            }
            OkHttpClient httpClient = Zenvivio_url.getHttpClient();
            httpClient.setConnectTimeout(180, TimeUnit.SECONDS);

            while(!isCancelled())
            {
                // A status of 0 ends the task with false; connectivity is checked only before each
                // attempt.
                if(NetworkUtil.getConnectivityStatus(Application.getInstance()) != 0)
                {
                    try{
                        Uri.Builder builder = new Uri.Builder();
                        builder.scheme("https")
                                .authority(Zenvivio_url.getGenShareUrl())
                                .appendPath("file-sharing")
                                .appendPath("generate");

                        String httpURL = builder.build().toString();

                        JSONObject fileInfo = new JSONObject();
                        fileInfo.put("name", mShareURLReq.file_name);
                        fileInfo.put("type", mShareURLReq.file_type);
                        // A null thumbnail is sent as an empty string, so the key is always
                        // present in the JSON.
                        fileInfo.put("thumbnail", (mShareURLReq.file_thumbnail == null) ? "" : mShareURLReq.file_thumbnail);
                        fileInfo.put("size", mShareURLReq.file_size);

                        RequestBody body = new FormEncodingBuilder()
                                .add("path", mShareURLReq.path)
                                .add("resource", mShareURLReq.resource)
                                .add("jid", mShareURLReq.jid)
                                .add("is_dir", String.valueOf(mShareURLReq.is_dir))
                                .add("is_security", String.valueOf(mShareURLReq.is_security))
                                .add("file", fileInfo.toString())
                                .build();

                        Request request = new Request.Builder()
                                .url(httpURL)
                                .post(body)
                                .addHeader("Authorization", mAuthorization)
                                .addHeader("Accept", "application/json")
                                .build();

                        if(DEBUG) Log.d("FileXplorerManager", "ShareLinkCreateHashTask: "+ httpURL + "\n Body:" + bodyToString(request));

                        Headers headers = request.headers();
                        if(DEBUG) {
                            for (String name : headers.names()) {
                                Log.v("FileXplorerManager", name + ": " + headers.get(name));
                            }
                        }

                        Response response = httpClient.newCall(request).execute();
                        int code = response.code();
                        // Only an exception is retried; a non-success status ends the task at
                        // once.
                        if(response.isSuccessful()) {
                            String content = response.body().string();
                            if(DEBUG) Log.v("FileXplorerManager", "Send post data result: " + content);

                            JSONObject jObj = new JSONObject(content);
                            // Both keys are required; a missing one throws, and the failure is
                            // retried like any other exception. The hash may already be set at
                            // that point.
                            mHASH = jObj.getString("hash_key");
                            mUrl = jObj.getString("url");
                        } else {
                            if(DEBUG) Log.v("FileXplorerManager", "Send post data result failed: " + code);
                            return false;
                        }

                    } catch (Exception e) {
                        if(DEBUG) Log.d("FileXplorerManager", "Err1 "+ e.toString());
                        errCnt++;
                        // At most three attempts: errCnt reaches 3 on the third exception, after
                        // two 5-second waits.
                        if(errCnt > 2) {
                            return false;
                        }
                        try {
                            Thread.sleep(5000);

                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        continue;
                    }

                    return true;
                }
                else
                {
                    return false;
                }
            }

            return false;
        }
    }

    /**
     * Sets expiry and password on an existing share hash through the device's local file-sharing
     * endpoint, reached over the tunnel port.
     */
    private class ShareLinkSetSecurityTask extends AsyncTask<String, Integer, Boolean>
    {
        /**
         * Stays -1 when no HTTP response was received; otherwise it holds the status of the last
         * response.
         */
        private int mCode = -1;
        private SetShareLinkSecurityListener mSetShareLinkSecurityListener = null;
        private ShareURLReq mShareURLReq;
        private boolean p2ping = false;
        /**
         * Ensures OnRetryXMPP is raised at most once per task, however many tunnel-port misses
         * occur.
         */
        private boolean retryXMPP = true;

        public ShareLinkSetSecurityTask(ShareURLReq obj, SetShareLinkSecurityListener listener)
        {
            mSetShareLinkSecurityListener = listener;
            mShareURLReq = obj;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if(DEBUG) Log.d("FileXplorerManager", "\nShareLinkSetSecurityTask result = " + result);
            if(mSetShareLinkSecurityListener != null){
                mSetShareLinkSecurityListener.onDone(result, mCode);
            }

            mSetShareLinkSecurityTask = null;
        }

        @Override
        protected Boolean doInBackground(String ... url)
        {
            int errCnt = 0;

            HostInfo hostInfo = Application.getInstance().SID_get(mShareURLReq.DeviceId);

            OkHttpClient httpClient = Zenvivio_url.getHttpClient();
            httpClient.setConnectTimeout(180, TimeUnit.SECONDS);

            while(!isCancelled())
            {
                // Connectivity and XMPP are rechecked and the P2P setup rerun on every pass, so
                // each retry starts from a fresh tunnel attempt.
                if(NetworkUtil.getConnectivityStatus(Application.getInstance()) != 0)
                {
                } else {
                    return false;
                }

                boolean enable = RoosterConnection.isAvailable(mShareURLReq.DeviceId);
                if(enable == false) {
                    //No XMPP connection
                    if(hostInfo.sid != null) {
                        ZenvivioP2PManager.getInstance().freeP2PManager(hostInfo.sid, 6);
                        ZenvivioP2PManager.getInstance().freeP2PManager(hostInfo.sid, 9);
                    }

                    return false;
                }

                p2ping = true;
                ZenvivioP2PManager.getInstance().CreateP2PManagerFromID(Application.getInstance(), hostInfo.sid, 9,
                        "rdz.orbwebsys.com", Application.getInstance().remotePortList,
                        new ZenvivioP2PManager.P2P_OnConnectionReadyListener() {
                            @Override
                            public void onConnect(int errCode, P2PManager obj) {
                                if (errCode == 0) {
                                    P2PManager pm = obj;
                                    pm.isPortMapped();
                                }

                                p2ping = false;

                            }
                        }, null);

                // Wait until the P2P connection attempt has finished
                while (p2ping) {
                    try {
                        Thread.sleep(1000);

                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }

                //Try to get the tunnel port to tunnel http request..
                int tunPort = getFileExplorerPort(mShareURLReq.DeviceId);
                if(tunPort < 0){
                    Log.v("FileXplorerManager", "Lost connection?? retrying..." + mShareURLReq.DeviceId);

                    // On a miss, both P2P managers for the sid are released, so the next pass
                    // creates them again.
                    if(hostInfo != null && hostInfo.sid != null) {
                        ZenvivioP2PManager.getInstance().freeP2PManager(hostInfo.sid, 6);
                        ZenvivioP2PManager.getInstance().freeP2PManager(hostInfo.sid, 9);

                        if(mFileXplorerManagerListener != null && retryXMPP == true) {
                            retryXMPP = false;
                            mFileXplorerManagerListener.OnRetryXMPP(mShareURLReq.DeviceId);
                        }
                    }


                    // errCnt is shared with the request-retry branch below, so tunnel-port misses
                    // also count toward that branch's limit of two; after two or more misses, the
                    // first request exception ends the task.
                    errCnt++;
                    // Gives up on the eleventh miss, after ten 10-second waits: about 100 s plus
                    // the P2P setup time of each pass.
                    if(errCnt > 10) {
                        return false;
                    }
                    try {
                        Thread.sleep(10000);

                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                    continue;
                }

                try{
                    //Great, we have tunnel port, so just do local http request
                    String httpURL = String.format("http://fs-local.zenvivio.me:%d/1/file-sharing", tunPort);

                    FormEncodingBuilder builder = new FormEncodingBuilder()
                            .add("hashkey", mShareURLReq.hashkey);

                    // Optional fields are added only when set; a null leaves the field out of the
                    // form.
                    if(mShareURLReq.expired_date != null){
                        builder.add("expired_date", mShareURLReq.expired_date);
                        if(DEBUG) Log.d("FileXplorerManager", "expire date: " + mShareURLReq.expired_date);
                    }

                    if(mShareURLReq.password != null){
                        builder.add("password", mShareURLReq.password);
                        if(DEBUG) Log.d("FileXplorerManager", "password: set");
                    }

                    RequestBody body = builder.build();

                    Request request = new Request.Builder()
                            .url(httpURL)
                            .post(body)
                            .addHeader("access-token", hostInfo.token)
                            .build();

                    if(DEBUG) Log.d("FileXplorerManager", "ShareLinkSetSecurityTask: "+ httpURL + "\n Body:" + bodyToString(request));

                    Headers headers = request.headers();
                    if(DEBUG) {
                        for (String name : headers.names()) {
                            Log.v("FileXplorerManager", name + ": " + headers.get(name));
                        }
                    }

                    Response response = httpClient.newCall(request).execute();
                    mCode = response.code();

                    if(!response.isSuccessful()) {
                        if(DEBUG) Log.v("FileXplorerManager", "ShareLinkSetSecurityTask failed: " + mCode);
                        return false;
                    }

                } catch (Exception e) {
                    if(DEBUG) Log.d("FileXplorerManager", "Err1 "+ e.toString());
                    // The limit is reached sooner when tunnel-port misses have already raised
                    // errCnt. With no misses, the request gets three attempts with two 5-second
                    // waits; after one miss, it gets two.
                    errCnt++;
                    if(errCnt > 2) {
                        return false;
                    }
                    try {
                        Thread.sleep(5000);

                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    continue;
                }

                return true;

            }

            return false;
        }
    }

    /**
     * Edits an existing share hash by PUT to its per-hash edit path on the device, and reports
     * through SetShareLinkSecurityListener like the set-security task.
     */
    private class ShareLinkUpdateTask extends AsyncTask<String, Integer, Boolean>
    {
        private int mCode = -1;
        private SetShareLinkSecurityListener mSetShareLinkSecurityListener = null;
        private ShareURLReq mShareURLReq;
        private boolean p2ping = false;
        private boolean retryXMPP = true;

        public ShareLinkUpdateTask(ShareURLReq obj, SetShareLinkSecurityListener listener)
        {
            mSetShareLinkSecurityListener = listener;
            mShareURLReq = obj;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if(DEBUG) Log.d("FileXplorerManager", "\nShareLinkUpdateTask result = " + result);
            if(mSetShareLinkSecurityListener != null){
                mSetShareLinkSecurityListener.onDone(result, mCode);
            }

            // Clears the same outer field as the set-security task.
            mSetShareLinkSecurityTask = null;
        }

        @Override
        protected Boolean doInBackground(String ... url)
        {
            int errCnt = 0;

            HostInfo hostInfo = Application.getInstance().SID_get(mShareURLReq.DeviceId);

            p2ping = true;
            OkHttpClient httpClient = Zenvivio_url.getHttpClient();
            // A 30-second connect timeout, shorter than the 180 s used by the set-security task.
            httpClient.setConnectTimeout(30, TimeUnit.SECONDS);

            while(!isCancelled())
            {
                if(NetworkUtil.getConnectivityStatus(Application.getInstance()) != 0)
                {
                } else {
                    return false;
                }

                boolean enable = RoosterConnection.isAvailable(mShareURLReq.DeviceId);
                if(enable == false) {
                    //No XMPP connection
                    if(hostInfo.sid != null) {
                        ZenvivioP2PManager.getInstance().freeP2PManager(hostInfo.sid, 6);
                        ZenvivioP2PManager.getInstance().freeP2PManager(hostInfo.sid, 9);
                    }

                    return false;
                }

                p2ping = true;
                ZenvivioP2PManager.getInstance().CreateP2PManagerFromID(Application.getInstance(), hostInfo.sid, 9,
                        "rdz.orbwebsys.com", Application.getInstance().remotePortList,
                        new ZenvivioP2PManager.P2P_OnConnectionReadyListener() {
                            @Override
                            public void onConnect(int errCode, P2PManager obj) {
                                if (errCode == 0) {
                                    P2PManager pm = obj;
                                    pm.isPortMapped();
                                }

                                p2ping = false;

                            }
                        }, null);

                // Wait until the P2P connection attempt has finished
                while (p2ping) {
                    try {
                        Thread.sleep(1000);

                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }

                //Try to get the tunnel port to tunnel http request..
                int tunPort = getFileExplorerPort(mShareURLReq.DeviceId);
                if(tunPort < 0) {
                    Log.v("FileXplorerManager", "Lost connection?? retrying..." + mShareURLReq.DeviceId);

                    if(hostInfo != null && hostInfo.sid != null) {
                        ZenvivioP2PManager.getInstance().freeP2PManager(hostInfo.sid, 6);
                        ZenvivioP2PManager.getInstance().freeP2PManager(hostInfo.sid, 9);

                        if(mFileXplorerManagerListener != null && retryXMPP == true) {
                            retryXMPP = false;
                            mFileXplorerManagerListener.OnRetryXMPP(mShareURLReq.DeviceId);
                        }
                    }

                    errCnt++;
                    if(errCnt > 10) {
                        return false;
                    }
                    try {
                        Thread.sleep(10000);

                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                    continue;
                }

                try{
                    //Great, we have tunnel port, so just do local http request
                    String httpURL = String.format("http://fs-local.zenvivio.me:%d/1/file-sharing/%s/edit", tunPort, mShareURLReq.hashkey);

                    FormEncodingBuilder builder = new FormEncodingBuilder()
                            .add("hashkey", mShareURLReq.hashkey);

                    if(mShareURLReq.expired_date != null){
                        builder.add("expired_date", mShareURLReq.expired_date);
                        if(DEBUG) Log.d("FileXplorerManager", "expire date: " + mShareURLReq.expired_date);
                    } else {
                        // Unlike the set-security task, expired_date is always sent here, empty
                        // when no date is set.
                        builder.add("expired_date", "");
                    }

                    if(mShareURLReq.password != null){
                        builder.add("password", mShareURLReq.password);
                        if(DEBUG) Log.d("FileXplorerManager", "password: set");
                    }

                    RequestBody body = builder.build();

                    Request request = new Request.Builder()
                            .url(httpURL)
                            .put(body)
                            .addHeader("access-token", hostInfo.token)
                            .addHeader("Content-Type", "multipart/form-data")
                            .build();

                    if(DEBUG) Log.d("FileXplorerManager", "ShareLinkUpdateTask: "+ httpURL + "\n Body:" + bodyToString(request));

                    Headers headers = request.headers();
                    if(DEBUG) {
                        for (String name : headers.names()) {
                            Log.v("FileXplorerManager", name + ": " + headers.get(name));
                        }
                    }

                    Response response = httpClient.newCall(request).execute();
                    mCode = response.code();

                    if(!response.isSuccessful()) {
                        Log.v("FileXplorerManager", "ShareLinkUpdateTask failed: " + mCode);
                        return false;
                    }

                } catch (Exception e) {
                    if(DEBUG) Log.d("FileXplorerManager", "Err1 "+ e.toString());
                    errCnt++;
                    if(errCnt > 2) {
                        return false;
                    }
                    try {
                        Thread.sleep(5000);

                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    continue;
                }

                return true;
            }

            return false;
        }
    }


    public interface ShareURLListener
    {
        /**
         * When ret is false, hash and url may be null; url is set only after a successful generate
         * call.
         */
        void onDone(Boolean ret, String hash, String url);
    }

    public interface SetShareLinkSecurityListener
    {
        /**
         * errcode is the last HTTP status, or -1 if no response arrived.
         */
        void onDone(Boolean ret, int errcode);
    }
}
