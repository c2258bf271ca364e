package com.zenvivio.ui.manager;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import com.zenvivio.liborbwebiot.ZenvivioP2PManager;
import com.zenvivio.m2m.P2PManager;
import com.zenvivio.me.v4.Application;
import com.zenvivio.me.v4.Zenvivio_url;
import com.zenvivio.me.v4.zenvivio_config;
import com.zenvivio.model.DeviceItem;
import com.zenvivio.model.HostInfo;
import com.zenvivio.xmpp.RoosterConnection;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Private AsyncTask workers that send JSON-RPC requests to a device: power control, rename,
 * delete, create folder and folder mapping.
 */
public class FileXplorerManager {
    private static final boolean DEBUG = Application.GLOBAL_DEBUG&true;
    private CreateFolderTask mCreateFolder;
    private DeleteTask mDeleteTask;
    public HashMap<String, String> mThecusAuth = new HashMap<>();

    private GetRootFoldersTask mGetRootFoldersTask;
    private SetMAPTask mSetMAPTask;
    private FileListener mFileXplorerManagerListener = null;
    private HttpResponseCodeListener mHttpResponseCodeListener = null;

    private class PowerControlTask extends AsyncTask<String, Integer, Boolean>{
        private String mDeviceId, mSID;
        private zenvivio_config.deviceState mdeviceState;
        private int retry = 3, myPort;
        private boolean p2ping;
        private Activity mAct;
        public PowerControlTask(Activity act, String deviceid, zenvivio_config.deviceState state) {
            mDeviceId = deviceid;
            mdeviceState = state;
            mAct = act;
            HostInfo host = Application.getInstance().SID_get(mDeviceId);
            if (host.sid != null){
                mSID = host.sid;
            }
        }
        @Override
        protected void onPreExecute() {
            if (DEBUG) { Log.v("FileXplorerManager", "PowerControlTask  onPreExecute "+mDeviceId+" "+mdeviceState); }

            initConnection();
            super.onPreExecute();
        }
        private void initConnection(){
            p2ping = true;
            ZenvivioP2PManager.getInstance().CreateP2PManagerFromID(
                    Application.getInstance(), mSID, 9, "rdz.relay.example", Application.getInstance().remotePortList, new ZenvivioP2PManager.P2P_OnConnectionReadyListener() {
                @Override
                public void onConnect(int code, P2PManager obj) {
                    if (code != 0) {
                        myPort = -1;
                    } else{
                        if (obj.isPortMapped()){
                            myPort = obj.getLocalPort(zenvivio_config.fileExplorerPort);
                        }else {
                            myPort = -1;
                        }
                    }
                    if (DEBUG) { Log.e("FileXplorerManager", "###PowerControlTask  onConnect myPort " + myPort); }
                    p2ping = false;
                }
            }, null);
        }

        @Override
        protected void onPostExecute(Boolean res) {
            if (DEBUG) { Log.v("FileXplorerManager", "PowerControlTask  onPostExecute "+res); }
            if (res){
                for(DeviceItem device: HostManager.getInstance().getHostList()) {
                    if (device.deviceId.equals(mDeviceId)) {
                        device.status = mdeviceState;
                    }
                }
                HostManager.getInstance().mHandler.obtainMessage
                        (0, Boolean.valueOf(true)).sendToTarget();
            }else{
                Application.getInstance().mHostOnlineList.remove(mDeviceId);
                HostManager.getInstance().doRefreshHostList(0L, null);
            }
            super.onPostExecute(res);
        }

        @Override
        protected Boolean doInBackground(String... python) {
            boolean result = false;
            OkHttpClient client = null;
            String url, json, t;
            HostInfo mHostInfo=null;
            t = String.format("{\"jsonrpc\": \"2.0\", \"method\": \"%s\", \"params\": {}, \"id\": \"1\"}",python[0],python[0]);
            json = t;

            while (retry > 0 && !isCancelled()){
                if (DEBUG) { Log.v("FileXplorerManager", "PowerControlTask  retry "+retry); }

                if (!RoosterConnection.isAvailable(mDeviceId)){
                    if (mSID != null) {
                        ZenvivioP2PManager.getInstance().freeP2PManager(mSID, 6);
                        ZenvivioP2PManager.getInstance().freeP2PManager(mSID, 9);
                    }
                    break;
                }
                // wait until the P2P tunnel callback has delivered a port
                while(p2ping == true){
                    try {
                        if (DEBUG) { Log.e("FileXplorerManager", "###PowerControlTask sleeping"); }
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (myPort >= 0){
                    t = String.format("http://switch-local.relay.example:%d/1/rpc", myPort);
                    url = t;

                    mHostInfo = Application.getInstance().SID_get(mDeviceId);
                    if (DEBUG) { Log.v("FileXplorerManager", "PowerControlTask: "+url + "\n" + json); }
                    client = Zenvivio_url.getHttpClient();
                    client.setConnectTimeout(30, TimeUnit.SECONDS);// connect timeout

                    if (mThecusAuth.get(mDeviceId) !=null){
                        if (DEBUG) { Log.d("FileXplorerManager", "mThecusAuth set for "+mDeviceId); }
                        client.networkInterceptors().add(new Interceptor() {
                            @Override
                            public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
                                Request request = chain.request();
                                Request newRequest = request.newBuilder()
                                        .addHeader("Authorization", mThecusAuth.get(mDeviceId))
                                        .build();
                                if (DEBUG) { Log.v("FileXplorerManager", "Headers " +newRequest.headers().names());}

                                return chain.proceed(newRequest);
                            }
                        });
                    }
                    RequestBody body;
                    try {
                        body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);


                        com.squareup.okhttp.Response okrsp=null;
                        if (DEBUG) { Log.v("FileXplorerManager", "post: "+json); }
                        okrsp = client.newCall(new Request.Builder()
                                .url(url)
                                .post(body)
                                .addHeader("Accept", "application/json")
                                .addHeader("access-token", mHostInfo.token)
                                .build()
                        ).execute();
                        int nStatusCode = okrsp.code();
                        if (okrsp.isSuccessful())
                        {
                            String str = okrsp.body().string();
                            if (DEBUG) { Log.v("FileXplorerManager", "Send post data result: " + str); }
                            return true;
                        }else{
                            if (DEBUG) { Log.v("FileXplorerManager", "Send post data result failed: " + nStatusCode); }
                            retry--;
                            Thread.sleep(3000);
                        };
                    } catch (Exception e){
                        if (DEBUG) { Log.e("FileXplorerManager", "Exception: "+e.toString());
                        }

                        retry--;
                        if (mSID != null) {
                            ZenvivioP2PManager.getInstance().freeP2PManager(mSID, 6);
                            ZenvivioP2PManager.getInstance().freeP2PManager(mSID, 9);
                        }
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }

                }else{
                    if (DEBUG) { Log.v("FileXplorerManager", "No tunnel port??? "+mDeviceId); }
                    retry--;
                    initConnection();
                }
            }
            return result;
        }
    }
    private class RenameTask extends AsyncTask<String, Integer, Boolean>{
        private String newname, oldname;
        private String mDeviceId;
        private boolean mislink;
        private int mCode = -1;
        public RenameTask(String deviceid, boolean isLink) {
            mDeviceId = deviceid;
            mislink = isLink;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean res) {
            if (mHttpResponseCodeListener != null && !res) {
                mHttpResponseCodeListener.OnHttpResponse(mCode);
            }
            if (mFileXplorerManagerListener != null)
                mFileXplorerManagerListener.OnRenameDone(res, oldname, newname, mislink);
            super.onPostExecute(res);
        }

        @Override
        protected Boolean doInBackground(String... input) {
            int fileExplorerPort;
            boolean result = false;
            OkHttpClient client = null;
            String url, t, json;

            oldname = input[0];
            newname = input[1];

            t = String.format("{\"jsonrpc\": \"2.0\", \"method\": \"rename\", \"params\": {\"source\": \"%s\", \"dest\": \"%s\"}, \"id\": \"1\"}", oldname, newname);
            json = t;

            HostInfo mHostInfo=null;
            fileExplorerPort = getFileExplorerPort(mDeviceId);
            mHostInfo = Application.getInstance().SID_get(mDeviceId);
            if (fileExplorerPort >= 0){
                t = String.format("http://fs-local.relay.example:%d/1/rpc", fileExplorerPort);
                url = t;
                if (DEBUG) { Log.v("FileXplorerManager", "RenameTask: " + url + "\n" + json); }
                client = Zenvivio_url.getHttpClient();
                client.setConnectTimeout(30, TimeUnit.SECONDS);// connect timeout

                if (mThecusAuth.get(mDeviceId) !=null){
                    if (DEBUG) { Log.d("FileXplorerManager", "mThecusAuth set for "+mDeviceId); }
                    client.networkInterceptors().add(new Interceptor() {
                        @Override
                        public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            Request newRequest = request.newBuilder()
                                    .addHeader("Authorization", mThecusAuth.get(mDeviceId))
                                    .build();
                            if (DEBUG) { Log.v("FileXplorerManager", "Headers " +newRequest.headers().names());}

                            return chain.proceed(newRequest);
                        }
                    });
                }
                RequestBody body;
                try {
                    body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

                    com.squareup.okhttp.Response okrsp;
                    if (DEBUG) { Log.v("FileXplorerManager", "post: "+json); }
                    okrsp = client.newCall(new Request.Builder()
                            .url(url)
                            .post(body)
                            .addHeader("Accept", "application/json")
                            .addHeader("access-token", mHostInfo.token)
                            .build()
                    ).execute();
                    int nStatusCode = okrsp.code();
                    if (okrsp.isSuccessful()){
                        String str = okrsp.body().string();
                        if (DEBUG) { Log.v("FileXplorerManager", "Send post data result: " + str); }
                        result = true;
                    }else{
                        mCode = nStatusCode;
                        if (mThecusAuth == null) mCode = -1;
                        if (DEBUG) { Log.v("FileXplorerManager", "Send post data result failed: " + mCode); }
                    };
                } catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                if (DEBUG) { Log.v("FileXplorerManager", "No tunnel port??? "+mDeviceId); }
            }
            return result;
        }
    }
    private class DeleteTask extends AsyncTask<ArrayList<String>, Integer, Boolean> {
        private ArrayList<String> deleteArray;
        private String mDeviceId;
        private int total, mCode = -1;
        public DeleteTask(String deviceid) {
            mDeviceId = deviceid;
        }
        @Override
        protected void onPreExecute() {
            total = 0;
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (deleteArray == null) return;
            if (mHttpResponseCodeListener != null && !result) {
                mHttpResponseCodeListener.OnHttpResponse(mCode);
            }
            if (mFileXplorerManagerListener != null)
                mFileXplorerManagerListener.OnDeleteDone(deleteArray, total);
            mDeleteTask = null;
        }

        @Override
        protected Boolean doInBackground(ArrayList<String>... operand) {
            boolean result = false;
            OkHttpClient client = null;
            String url, t, json;

            deleteArray = operand[0];
            if (deleteArray == null) return result;
            total = deleteArray.size();

            int fileExplorerPort;
            HostInfo mHostInfo=null;
            fileExplorerPort = getFileExplorerPort(mDeviceId);
            t = String.format("http://fs-local.relay.example:%d/1/rpc", fileExplorerPort);
            url = t;
            mHostInfo = Application.getInstance().SID_get(mDeviceId);
            if (fileExplorerPort < 0){
                if (DEBUG) { Log.v("FileXplorerManager", "No tunnel port??? "+mDeviceId); }
                return result;
            }
            // successfully deleted entries are removed from deleteArray
            Iterator<String> It= deleteArray.iterator();
            while (It.hasNext()) {
                String sName = It.next();
                t = String.format("{\"jsonrpc\": \"2.0\", \"method\": \"rm\", \"params\": {\"source\": \"%s\"}, \"id\": \"1\"}",sName);
                json = t;
                client = Zenvivio_url.getHttpClient();
                client.setConnectTimeout(3, TimeUnit.MINUTES);// connect timeout
                client.setReadTimeout(3, TimeUnit.MINUTES);       // socket timeout
                client.setWriteTimeout(3, TimeUnit.MINUTES);       // socket timeout

                if (mThecusAuth.get(mDeviceId) !=null){
                    if (DEBUG) { Log.d("FileXplorerManager", "mThecusAuth set for "+mDeviceId); }
                    client.networkInterceptors().add(new Interceptor() {
                        @Override
                        public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            Request newRequest = request.newBuilder()
                                    .addHeader("Authorization", mThecusAuth.get(mDeviceId))
                                    .build();
                            if (DEBUG) { Log.v("FileXplorerManager", "Headers " +newRequest.headers().names());}

                            return chain.proceed(newRequest);
                        }
                    });
                }
                RequestBody body;
                try {
                    body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

                    com.squareup.okhttp.Response okrsp;
                    if (DEBUG) { Log.v("FileXplorerManager", "DeleteTask post: "+json); }
                    okrsp = client.newCall(new Request.Builder()
                            .url(url)
                            .post(body)
                            .addHeader("Accept", "application/json")
                            .addHeader("access-token", mHostInfo.token)
                            .build()
                    ).execute();
                    int nStatusCode = okrsp.code();
                    if (okrsp.isSuccessful()){
                        String str = okrsp.body().string();
                        if (DEBUG) { Log.v("FileXplorerManager", "Deleted: " + sName + ", " + str); }
                        It.remove();
                    }else{
                        mCode = nStatusCode;
                        if (mThecusAuth == null) mCode = -1;
                        if (DEBUG) { Log.v("FileXplorerManager", "Send post data result failed: " + mCode); }
                    };

                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            return result;
        }
    }
    private class CreateFolderTask extends AsyncTask<String, Integer, Boolean>{
        private String mDeviceId, foldername;
        private int mCode = -1;
        public CreateFolderTask(String deviceid) {
            mDeviceId = deviceid;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean res) {
            if (mHttpResponseCodeListener != null && !res) {
                mHttpResponseCodeListener.OnHttpResponse(mCode);
            }
            if (mFileXplorerManagerListener != null)
                mFileXplorerManagerListener.OnCreateFolderDone(res, foldername);
            mCreateFolder = null;
            super.onPostExecute(res);
        }

        @Override
        protected Boolean doInBackground(String... python) {
            boolean result = false;
            OkHttpClient client = null;
            String url, t, json;

            foldername = python[1];
            t = String.format("{\"jsonrpc\": \"2.0\", \"method\": \"mkdir\", \"params\": {\"source\": \"%s\", \"dest\": \"%s\"}, \"id\": \"1\"}",python[0],python[1]);
            json = t;

            int fileExplorerPort;
            HostInfo mHostInfo=null;
            fileExplorerPort = getFileExplorerPort(mDeviceId);
            t = String.format("http://fs-local.relay.example:%d/1/rpc", fileExplorerPort);
            url = t;
            mHostInfo = Application.getInstance().SID_get(mDeviceId);
            if (fileExplorerPort >= 0){
                if (DEBUG) { Log.v("FileXplorerManager", "CreateFolderTask: "+url + "\n" + json); }
                client = Zenvivio_url.getHttpClient();
                client.setConnectTimeout(30, TimeUnit.SECONDS);// connect timeout

                if (mThecusAuth.get(mDeviceId) !=null){
                    if (DEBUG) { Log.d("FileXplorerManager", "mThecusAuth set for "+mDeviceId); }
                    client.networkInterceptors().add(new Interceptor() {
                        @Override
                        public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            Request newRequest = request.newBuilder()
                                    .addHeader("Authorization", mThecusAuth.get(mDeviceId))
                                    .build();
                            if (DEBUG) { Log.v("FileXplorerManager", "Headers " +newRequest.headers().names());}

                            return chain.proceed(newRequest);
                        }
                    });
                }
                RequestBody body;
                try {
                    body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

                    com.squareup.okhttp.Response okrsp;
                    if (DEBUG) { Log.v("FileXplorerManager", "post: "+json); }
                    okrsp = client.newCall(new Request.Builder()
                            .url(url)
                            .post(body)
                            .addHeader("Accept", "application/json")
                            .addHeader("access-token", mHostInfo.token)
                            .build()
                    ).execute();
                    int nStatusCode = okrsp.code();
                    if (okrsp.isSuccessful()){
                        String str = okrsp.body().string();
                        if (DEBUG) { Log.v("FileXplorerManager", "Send post data result: " + str); }
                        result = true;
                    }else{
                        if (DEBUG) { Log.v("FileXplorerManager", "Send post data result failed: " + nStatusCode); }
                        mCode = nStatusCode;
                        if (mThecusAuth == null) mCode = -1;
                    };
                } catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                if (DEBUG) { Log.v("FileXplorerManager", "No tunnel port??? "+mDeviceId); }
            }
            return result;
        }
    }

    private class SetMAPTask extends AsyncTask<String, Integer, Boolean> {
        String newname;
        private String mDeviceId;
        public SetMAPTask(String deviceid) {
            mDeviceId = deviceid;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(Boolean res) {
            if (DEBUG) { Log.d("FileXplorerManager", "SetMAPTask result = "+res); }
            if (mFileXplorerManagerListener != null)
                mFileXplorerManagerListener.OnFolderMapDone(res, newname);
            mGetRootFoldersTask = null;
            mSetMAPTask = null;
        }
        @Override
        protected Boolean doInBackground(String... path) {
            boolean result = false;
            OkHttpClient client = null;

            int fileExplorerPort;
            fileExplorerPort = getFileExplorerPort(mDeviceId);
            HostInfo hostInfo = Application.getInstance().SID_get(mDeviceId);
            String url, t, json;
            newname = path[1];
            t = String.format("http://fs-local.relay.example:%d%s", fileExplorerPort, "/1/map");
            url = t;
            // backslashes in the absolute path are escaped for the JSON body
            json = String.format("{\"abspath\": \"%s\", \"name\": \"%s\"}", path[0].replaceAll("\\\\", "\\\\\\\\"), path[1]);
            if (DEBUG) { Log.d("FileXplorerManager", "SetMAPTask: "+url + "\n" + json); }

            if (fileExplorerPort < 0){
                if (DEBUG) { Log.v("FileXplorerManager", "No tunnel port??? "+mDeviceId); }
                return result;
            }
            client = Zenvivio_url.getHttpClient();
            client.setConnectTimeout(30, TimeUnit.SECONDS);// connect timeout
            RequestBody body;
            try {
                body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

                com.squareup.okhttp.Response okrsp;
                if (DEBUG) { Log.v("FileXplorerManager", "post: "+json); }
                okrsp = client.newCall(new Request.Builder()
                        .url(url)
                        .post(body)
                        .addHeader("Accept", "application/json")
                        .addHeader("access-token", hostInfo.token)
                        .build()
                ).execute();
                int nStatusCode = okrsp.code();
                if (okrsp.isSuccessful()){
                    String str = okrsp.body().string();
                    if (DEBUG) { Log.v("FileXplorerManager", "Send post data result: " + str); }
                    result = true;
                }else{
                    if (DEBUG) { Log.v("FileXplorerManager", "Send post data result failed: " + nStatusCode); }
                };
            } catch (Exception e){
                e.printStackTrace();
            }
            return result;
        }
    }
}
