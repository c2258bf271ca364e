package com.zenvivio.ui.manager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.zenvivio.enumeration.FileExtensionType;
import com.zenvivio.me.util.LogUtil;
import com.zenvivio.me.v4.Application;
import com.zenvivio.me.v4.V4DatabaseManager;
import com.zenvivio.model.FileInfo;
import com.zenvivio.model.ProductInfo;
import com.zenvivio.model.ShareLinkInfo;
import com.zenvivio.model.ShareURLReq;
import com.zenvivio.model.XplorerInfo;
import com.zenvivio.ui.HostUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

public class FileXplorerManager {
    /**
     * Non-short-circuit AND with a boolean, so this equals GLOBAL_DEBUG; change true to false to
     * silence this class's logs alone.
     */
    private static final boolean DEBUG = Application.GLOBAL_DEBUG & true;
    /**
     * Running upload tasks keyed by FileInfo.id. An entry is added when processNextQueue starts a
     * task and removed by cancelUploadTask.
     */
    private HashMap<Long, UploadTask> mUploadTaskQueue = new HashMap<Long, UploadTask>();
    private GetFileListTask mGetFileListTask;
    private GetMAPTask mGetMAPTask;
    private ShareLinkCreateHashTask mCreateShareLinkTask;
    private ShareLinkSetSecurityTask mSetShareLinkSecurityTask = null;
    private ShareLinkUpdateTask mUpdateShareLinkSecurityTask = null;
    private ShareLinkSendEmailTask mSendEmailTask = null;
    private ShareLinkListTask mGetShareLinkListTask;
    private ShareLinkDelTask mShareLinkDelTask = null;
    private GetMemberInfoTask mGetMemberInfoTask;
    private SetMemberInfoTask mSetMemberInfoTask;
    private SetProductTask mSetProductTask;
    private SetPromoteCodeTask mSetPromoteCodeTask;
    private GetProductTask mGetProductTask;

    // thecus auth
    public HashMap<String, String> mThecusAuth = new HashMap<String, String>();

    // +++ UI ASYNC part +++
    private FileListener mFileXplorerManagerListener = null;
    private MemberInfoListener mMemberInfoListener = null;
    private SetMemberInfoListener mSetMemberInfoListener = null;
    private GetProductListener mGetProductListener = null;
    private SetProductListener mSetProductListener = null;
    private SetPromoteCodeListener mSetPromoteCodeListener = null;
    // --- UI ASYNC part ---
    protected V4DatabaseManager db;

    public interface FileListener {
        public void OnUploadReady(FileInfo fi);
        public void OnUploadTaskCreated(FileInfo fi);
        public void OnFolderListReady(XplorerInfo data);
        public void OnFolderMapDone(boolean faile_map, String url);
        public void OnRenameDone(boolean successful, String new_name, String original_name, boolean refresh);
        public void OnMoveDone(ArrayList<String> ids, int deviceid, String src);
        public void OnCopyDone(ArrayList<String> ids, int deviceid, String src);
        public void OnDeleteDone(ArrayList<String> ids, int deviceid );
        public void OnRootFolderReady(XplorerInfo data);
        public void OnCreateFolderDone(boolean remove_overlay, String foldername);
        public void OnUNLinkFolderDone(Boolean ifListScreen, String for_unlink_path);
        public void OnRetryXMPP(String deviceid);
        public void OnTaskBusy(boolean bBusy);

    }

    public interface SetProductListener {
        public abstract void OnSetProductDone(boolean remote_retcode, String authorize);
    }

    public interface GetProductListener {
        public abstract void OnGetProductDone(boolean remote_retcode, ArrayList<ProductInfo> prodDataList);
    }

    public interface SetPromoteCodeListener {
        public abstract void OnSetPromoteCodeDone(boolean remote_retcode, int version_code, String netPromotionCode, String prodcode);
    }

    /**
     * A null command returns before OnTaskBusy(true), so the listener is told nothing. Any earlier
     * listing is stopped first, so only one listing is tracked at a time.
     */
    public void StartGetFileListTask(String realcmd, boolean first, String xkey) {
        if (DEBUG) Log.d("FileXplorerManager", "StartGetFileListTask  " + realcmd);
        if (realcmd == null) return;
        if (mFileXplorerManagerListener != null) mFileXplorerManagerListener.OnTaskBusy(true);
        StopGetFileListTask();
        mGetFileListTask = new GetFileListTask(first, xkey);
        executeAsync(realcmd, mGetFileListTask);
    }

    public void StopGetFileListTask() {
        if (mGetFileListTask != null) {
            if (DEBUG) Log.d("FileXplorerManager", "StopGetFileListTask  " + mGetFileListTask);
            // cancel(false) does not interrupt a request already in flight, but AsyncTask then
            // calls onCancelled instead of onPostExecute.
            mGetFileListTask.cancel(false);
            mGetFileListTask = null;
        }
    }

    public void StartGetMAPTask(String xkey, String url) {
        if (DEBUG) Log.d("FileXplorerManager", "StartGetMAPTask  " + url);
        String tmp_url;
        // add limit to the query
        if(url.contains("/1/map?"))
            tmp_url = url + "&limit=500";
        else
            tmp_url = url + "?limit=500";
        // The old task is stopped before the port check, so a negative port still leaves no map
        // task running.
        StopGetMAPTask();
        int port = getFileExplorerPort(xkey);
        if(port < 0) return;
        // The path is not URL-encoded here; only spaces are escaped after formatting.
        String realcmd = String.format("http://fs-local.zenvivio.me:%d%s", port, tmp_url).replaceAll(" ", "%20");
        mGetMAPTask = new GetMAPTask(xkey);
        executeAsync(realcmd, mGetMAPTask);
    }

    public void StopGetMAPTask() {
        if (mGetMAPTask != null) {
            if (DEBUG) Log.d("FileXplorerManager", "StopGetMAPTask  " + mGetMAPTask);
            // Unlike the file-list task, this one is interrupted.
            mGetMAPTask.cancel(true);
            mGetMAPTask = null;
        }
    }

    public String GenFileListLink(String deviceId, String path) {

        int port = getFileExplorerPort(deviceId);

        String realcmd;
        try {
            // URLEncoder turns '/' into %2F and spaces into '+', so "/My Docs" becomes
            // "%2FMy+Docs". The later replaceAll only changes spaces in the unencoded fallback.
            realcmd = String.format("http://fs-local.zenvivio.me:%d/1/ls?src=%s&limit=%d", port,
                    URLEncoder.encode(path, "UTF-8"), 100);
        } catch (UnsupportedEncodingException e) {
            realcmd = String.format("http://fs-local.zenvivio.me:%d/1/ls?src=%s&limit=%d", port, path, 100);
            e.printStackTrace();
        }

        return realcmd.replaceAll(" ", "%20");
    }

    public String GenFileListLinkFolderMode(String deviceId, String path) {

        int port = getFileExplorerPort(deviceId);

        String realcmd;
        try {
            // Folder mode asks for up to 500 entries sorted by size; the plain listing asks for
            // 100.
            realcmd = String.format("http://fs-local.zenvivio.me:%d/1/ls?src=%s&limit=%d" +"&order_by=size", port,
                    URLEncoder.encode(path, "UTF-8"), 500);
        } catch (UnsupportedEncodingException e) {
            realcmd = String.format("http://fs-local.zenvivio.me:%d/1/ls?src=%s&limit=%d" +"&order_by=size"  , port, path, 500);
            e.printStackTrace();
        }

        return realcmd.replaceAll(" ", "%20");
    }

    public void addUploadQueue(String deviceId, String dst, String localpath, int mediaSource, int total) {

        File f = new File(localpath);
        FileInfo aFileInfo = new FileInfo();
        aFileInfo.name = f.getName();
        // Joins the target folder and file name with the platform separator, for example "/photos"
        // and "a.jpg" give "/photos/a.jpg".
        aFileInfo.relpath = dst + File.separator + f.getName();
        aFileInfo.upload_url = localpath;
        // Status 0 marks the entry as pending, which is what processNextQueue selects.
        aFileInfo.uploadStatus = 0;
        aFileInfo.mDeviceID = deviceId;
        aFileInfo.extension = FileExtensionType.getFileTypeForExtensionAndType(
                HostUtils.getFileExt(f.getName()),
                "file");

        try {
            // The part after the last dot, or the whole name if there is no dot. A name of "."
            // splits to an empty array, so fe[-1] throws, the exception is swallowed and ext is
            // left unset.
            String fe[] = aFileInfo.name.split("\\.");
            aFileInfo.ext = fe[fe.length - 1];
        }catch (Exception e){

        }

        if (DEBUG) Log.v("FileXplorerManager", "addUploadQueue " + aFileInfo.name + ":" + localpath);
        db.addUploadTask(aFileInfo, dst, mediaSource, total);
    }

    public void updateUploadQueue(FileInfo fi) {
        db.updateUploadInfo(fi);
    }

    public ArrayList<FileInfo> getUploadQueue(String deviceId, String dstFolder) {

        ArrayList<FileInfo> dst = db.getUploadQueue(deviceId, dstFolder);

        if (DEBUG) Log.v("FileXplorerManager", "getUploadQueue " + dst.size() + ":" + dstFolder);

        // Ascending by status puts pending (0) before connecting (1). Subtraction is safe only
        // while status values stay small.
        if (dst.size() > 1)
            Collections.sort(dst, new Comparator<FileInfo>() {
                public int compare(FileInfo emp1, FileInfo emp2) {
                    // ascending by upload status
                    return emp1.uploadStatus - emp2.uploadStatus;
                }
            });
        return dst;
    }

    public int getOnGoingProcess(String charSequence) {

        return db.getOnGoingProcess(charSequence);

    }

    public void cancelUploadTask(FileInfo fi) {
        if (fi == null) return;

        if (DEBUG) Log.v("FileXplorerManager", "cancelUploadTask " + fi.id);

        // The row is deleted before the task is cancelled, so a following processNextQueue cannot
        // pick the same file again.
        db.deleteUploadInfo(fi.id);

        UploadTask task = mUploadTaskQueue.get(fi.id);
        if (task != null) {
            mUploadTaskQueue.remove(fi.id);
            // true interrupts the upload thread if it is running.
            task.cancel(true);
        }

    }

    public FileInfo getUploadFile(long localfileid) {
        return db.getUploadQueueByID(localfileid);
    }

    public int getOnGoingProcessWithState(int statePending) {
        return db.getOnGoingProcessWithState(statePending);
    }

    /**
     * Starts at most one upload. It does nothing while any row has status 1, and otherwise starts
     * the first pending row.
     */
    public void processNextQueue() {

        // pending uploads
        ArrayList<FileInfo> pkUploadingTasks = db.getUploadQueueByStatus(0);

        if (pkUploadingTasks.size() == 0) {

            if (DEBUG) Log.v("FileXplorerManager", "processNextQueue empty!");
            return;
        }

        // uploads already connecting
        int current_process = db.getOnGoingProcessWithState(1);
        // check maximum count

        if (1 <= current_process) {
            if (DEBUG) Log.v("FileXplorerManager", "processNextQueue maximum thread exceed!");

            return;
        }
        FileInfo upload_file = pkUploadingTasks.get(0);

        if (DEBUG) Log.v("FileXplorerManager", "processNextQueue id:" + upload_file.id + " ,name:" + upload_file.name);

        // Status 1 is saved before the task starts, so a second call made meanwhile sees the
        // running upload and returns.
        upload_file.uploadStatus = 1;
        upload_file.progress = 0;

        db.updateUploadInfo(upload_file);
        UploadTask newTask = new UploadTask(upload_file);
        mUploadTaskQueue.put(upload_file.id, newTask);
        // Each task gets its own new executor, so the one-upload limit comes from the status check
        // above, not from the executor.
        newTask.executeOnExecutor(Executors.newSingleThreadExecutor());

    }

    public synchronized int deleteUploadInfoFromDst(String charSequence, String dst) {
        return db.deleteUploadInfoFromDst(charSequence, dst);
    }

    //////////////////////////////////////////////////////////////////
    // for zenvivio server json data
    //////////////////////////////////////////////////////////////////
    

    public void StartGetMemberInfo(MemberInfoListener DataReceiver) {

        StopGetMemberInfo();

        mMemberInfoListener = DataReceiver;

        mGetMemberInfoTask = new GetMemberInfoTask();

        // SDK is a string here and is parsed. From API 11, execute() runs tasks one after another
        // on a shared executor, so a private executor keeps this request from waiting behind other
        // AsyncTasks.
        if (Integer.valueOf(Build.VERSION.SDK) >= 11)
            mGetMemberInfoTask.executeOnExecutor(Executors.newSingleThreadExecutor(), "");
        else
            mGetMemberInfoTask.execute("");
    }

    public void StopGetMemberInfo() {

        // The receiver is cleared before the task is cancelled; the Start method sets the new
        // receiver only after calling this.
        mMemberInfoListener = null;

        if (mGetMemberInfoTask != null) {
            if (DEBUG) Log.d("FileXplorerManager", "mGetMemberInfoTask  " + mGetMemberInfoTask);
            mGetMemberInfoTask.cancel(true);
            mGetMemberInfoTask = null;
        }
    }

    public interface MemberInfoListener {
        public abstract void OnMemberInfoReady(boolean remote_retcode, MemberInfo result);
    }

    public interface HttpResponseCodeListener {
        public abstract void OnHttpResponse(int code);
    }

    public void StartSetMemberInfo(SetMemberInfoListener DataReceiver, String memberInfo) {

        StopSetMemberInfo();

        mSetMemberInfoListener = DataReceiver;

        SetMemberInfoTask task = new SetMemberInfoTask(memberInfo);

        if (Integer.valueOf(Build.VERSION.SDK) >= 11)
            task.executeOnExecutor(Executors.newSingleThreadExecutor(), "");
        else
            task.execute("");
    }

    public void StopSetMemberInfo() {

        mSetMemberInfoListener = null;

        if (mSetMemberInfoTask != null) {
            if (DEBUG) Log.d("FileXplorerManager", "mSetMemberInfoTask  " + mSetMemberInfoTask);
            mSetMemberInfoTask.cancel(true);
            mSetMemberInfoTask = null;
        }
    }

    public interface SetMemberInfoListener {
        public abstract void OnSetMemberInfoDone(boolean remote_retcode);
    }

    public void StartGetProduct(GetProductListener DataReceiver) {

        StopGetProduct();

        mGetProductListener = DataReceiver;

        mGetProductTask = new GetProductTask();

        if (Integer.valueOf(Build.VERSION.SDK) >= 11)
            mGetProductTask.executeOnExecutor(Executors.newSingleThreadExecutor(), "");
        else
            mGetProductTask.execute("");
    }

    public void StopGetProduct() {

        mGetProductListener = null;

        if (mGetProductTask != null) {
            if (DEBUG) Log.d("FileXplorerManager", "mGetProductTask  " + mGetProductTask);
            mGetProductTask.cancel(true);
            mGetProductTask = null;
        }
    }
   
    /**
     * Reads the JSON text as Latin-1 bytes and decodes them as UTF-8. This repairs text whose
     * characters each hold one UTF-8 byte, for example "Ã©" (0xC3 0xA9) becomes "é". Characters
     * above U+00FF become '?' before decoding. A missing key returns null.
     */
    private static String getString(String tagName, JSONObject jObj) {
        String retval;

        byte[] ba=null;
        try {
            retval = jObj.getString(tagName);
            ba = retval.getBytes("ISO-8859-1");    //Latin1--Unicode Byte array

                retval = new String(ba, "UTF-8");  //byte array--UTF-8 String

        } catch (JSONException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            if (DEBUG) Log.d("FileXplorerManager", "getString Error = " + e.toString());
            return null;
        }

        return retval;
    }
    
    /**
     * A missing or non-numeric key yields 0, which cannot be told apart from a real 0.
     */
    private static int getInt(String tagName, JSONObject jObj) {
        int retval = 0;
        try {
            retval = jObj.getInt(tagName);
            
        } catch (JSONException e) {
            if (DEBUG) Log.d("FileXplorerManager", "getInt Error = " + e.toString());
            return 0;
        }
        return retval;
    }
    
    /**
     * A missing or non-boolean key yields false, which cannot be told apart from a real false.
     */
    private static boolean getBoolean(String tagName, JSONObject jObj) {
        boolean retval = false;
        try {
            
            retval = jObj.getBoolean(tagName);
            
        } catch (JSONException e) {
            if (DEBUG) Log.d("FileXplorerManager", "getBoolean Error = " + e.toString());
           
            return false;
        }
        return retval;
    }

    public void StartSetProduct(SetProductListener DataReceiver, String signature, String data) {

        StopSetProduct();

        mSetProductListener = DataReceiver;

        SetProductTask task = new SetProductTask(signature, data);

        if (Integer.valueOf(Build.VERSION.SDK) >= 11)
            task.executeOnExecutor(Executors.newSingleThreadExecutor(), "");
        else
            task.execute("");
    }

    public void StopSetProduct() {

        mSetProductListener = null;

        if (mSetProductTask != null) {
            if (DEBUG) Log.d("FileXplorerManager", "mSetProductTask  " + mSetProductTask);
            mSetProductTask.cancel(true);
            mSetProductTask = null;
        }

    }

    /* Promote */
    public void StartSetPromoteCode(FileXplorerManager.SetPromoteCodeListener DataReceiver, String promocode) {

        StopSetPromoteCode();

        mSetPromoteCodeListener = DataReceiver;

        mSetPromoteCodeTask = new SetPromoteCodeTask(promocode);

        if (Integer.valueOf(Build.VERSION.SDK) >= 11)
            mSetPromoteCodeTask.executeOnExecutor(Executors.newSingleThreadExecutor(), "");
        else
            mSetPromoteCodeTask.execute("");
    }

    public void StopSetPromoteCode() {

        mSetPromoteCodeListener = null;

        if (mSetPromoteCodeTask != null) {
            if (DEBUG) Log.d("FileXplorerManager", "mSetPromoteCodeTask  " + mSetPromoteCodeTask);
            mSetPromoteCodeTask.cancel(true);
            mSetPromoteCodeTask = null;
        }

    }

    public void setThecusAuth(String devid, String val) {
        // HashMap would accept a null key, so this guard keeps null devices out. A null value is
        // still stored.
        if (devid == null) return;
        mThecusAuth.put(devid, val);
    }

    public String setUriPort2(URI uri, int new_port2) {

        Uri new_uri = Uri.parse(uri.toString().replace(uri.getHost() + ":" + uri.getPort(), uri.getHost() + ":" + new_port2)).buildUpon()
                .appendQueryParameter("order_by", Application.getInstance().getSortTypeString())
                .build();

        return new_uri.toString();
    }

    public static boolean isConnected(Context context) {
        LogUtil.entry();
        boolean r = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no active network, which counts as not connected.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        r = netInfo != null && netInfo.isConnected();
        LogUtil.exit();
        return r;
    }

    public void CheckMaintenance(HttpResponseCodeListener listener) {

        // This task is not kept in a field, so there is no Stop method for it. It always uses
        // executeOnExecutor, with no SDK check.
        CheckMaintenanceTask mCheckAvailVerTask = new CheckMaintenanceTask(listener);

        mCheckAvailVerTask.executeOnExecutor(Executors.newSingleThreadExecutor(), new ArrayList[0]);
    }

    public static String getDirectPlayLink(FileInfo node, int port) {
        // download_url is appended as is, so it must start with '/' and already be encoded.
        return String.format("http://fs-local.zenvivio.me:%d%s", port,node.download_url);
    }

    public interface GetShareLinkListListener {
        public abstract void onDone(Boolean success, List<ShareLinkInfo> result);
    }

    public interface SendEmailListener {
        public abstract void onDone(Boolean result);
    }

    public interface ShareLinkDelListener {
        public abstract void onDone(Boolean result, int shareID);
    }

    public interface SetShareLinkSecurityListener {
        public abstract void onDone(Boolean result, int resultTid);
    }

    public interface ShareURLListener {
        public abstract void onDone(Boolean success, String code, String result);
    }

    public void StartCreateShareLink(ShareURLReq obj, ShareURLListener listener) {
        StopCreateShareLink();

        mCreateShareLinkTask = new ShareLinkCreateHashTask(obj, listener);

        // Unlike the member and product calls, these share-link calls read the SDK level as the
        // integer SDK_INT.
        if (Build.VERSION.SDK_INT >= 11)
            mCreateShareLinkTask.executeOnExecutor(Executors.newSingleThreadExecutor(), "");
        else {
            mCreateShareLinkTask.execute("");
        }
    }

    public void StopCreateShareLink() {
        if (mCreateShareLinkTask != null) {
            if (DEBUG) Log.d("FileXplorerManager", "mCreateShareLinkTask  " + mCreateShareLinkTask);
            mCreateShareLinkTask.cancel(true);
            mCreateShareLinkTask = null;
        }
    }

    public void StartSetShareLinkSecurity(ShareURLReq obj, SetShareLinkSecurityListener listener) {

        StopSetShareLinkSecurity();

        mSetShareLinkSecurityTask = new ShareLinkSetSecurityTask(obj, listener);

        if (Build.VERSION.SDK_INT >= 11)
            mSetShareLinkSecurityTask.executeOnExecutor(Executors.newSingleThreadExecutor(), "");
        else {
            mSetShareLinkSecurityTask.execute("");
        }
    }

    public void StopSetShareLinkSecurity() {
        if (mSetShareLinkSecurityTask != null) {

            if (DEBUG) Log.d("FileXplorerManager", "mSetShareLinkSecurityTask  " + mSetShareLinkSecurityTask);
            mSetShareLinkSecurityTask.cancel(true);
            mSetShareLinkSecurityTask = null;
        }
    }

    public void StartUpdateShareLinkSecurity(ShareURLReq obj, SetShareLinkSecurityListener listener) {

        StopUpdateShareLinkSecurity();

        mUpdateShareLinkSecurityTask = new ShareLinkUpdateTask(obj, listener);

        if (Build.VERSION.SDK_INT >= 11)
            mUpdateShareLinkSecurityTask.executeOnExecutor(Executors.newSingleThreadExecutor(), "");
        else {
            mUpdateShareLinkSecurityTask.execute("");
        }
    }

    public void StopUpdateShareLinkSecurity() {
        if (mUpdateShareLinkSecurityTask != null) {

            if (DEBUG) Log.d("FileXplorerManager", "mUpdateShareLinkSecurityTask  " + mUpdateShareLinkSecurityTask);
            mUpdateShareLinkSecurityTask.cancel(true);
            mUpdateShareLinkSecurityTask = null;
        }
    }

    public void StartSendEmail(ShareURLReq obj, SendEmailListener listener) {

        StopSendEmail();

        mSendEmailTask = new ShareLinkSendEmailTask(obj, listener);

        if (Build.VERSION.SDK_INT >= 11)
            mSendEmailTask.executeOnExecutor(Executors.newSingleThreadExecutor(), "");
        else {
            mSendEmailTask.execute("");
        }
    }

    public void StopSendEmail() {
        if (mSendEmailTask != null) {

            if (DEBUG) Log.d("FileXplorerManager", "mSendEmailTask  " + mSendEmailTask);
            mSendEmailTask.cancel(true);
            mSendEmailTask = null;
        }
    }

    public void StartGetShareLinks(ShareURLReq obj, GetShareLinkListListener listener) {

        StopGetShareLinks();

        mGetShareLinkListTask = new ShareLinkListTask(obj, listener);

        if (Build.VERSION.SDK_INT >= 11)
            mGetShareLinkListTask.executeOnExecutor(Executors.newSingleThreadExecutor(), "");
        else {
            mGetShareLinkListTask.execute("");
        }
    }

    public void StopGetShareLinks() {
        if (mGetShareLinkListTask != null) {
            if (DEBUG) Log.d("FileXplorerManager", "mGetShareLinkListTask  " + mGetShareLinkListTask);
            mGetShareLinkListTask.cancel(true);
            mGetShareLinkListTask = null;
        }
    }

    public void StartShareLinkDel(ShareLinkInfo obj, ShareLinkDelListener listener) {
        StopShareLinkDel();

        mShareLinkDelTask = new ShareLinkDelTask(obj, listener);

        if (Build.VERSION.SDK_INT >= 11)
            mShareLinkDelTask.executeOnExecutor(Executors.newSingleThreadExecutor(), "");
        else {
            mShareLinkDelTask.execute("");
        }
    }

    public void StopShareLinkDel() {
        if (mShareLinkDelTask != null) {
            if (DEBUG) Log.d("FileXplorerManager", "mShareLinkDelTask  " + mShareLinkDelTask);
            mShareLinkDelTask.cancel(true);
            mShareLinkDelTask = null;
        }
    }

}
