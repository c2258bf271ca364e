/*
 * Runs file operations against a remote device and account and share-link calls to web services as
 * AsyncTasks, from one process-wide instance. Device operations get a local port of a P2P tunnel,
 * from getFileExplorerPort or a new P2P connection, then send HTTP or JSON-RPC requests with the
 * device's access token; account and share-service calls send mAuthorization instead. Most Start
 * methods stop the earlier task of their kind, keep the new one in a field and run it on its own
 * single-thread executor. Results mostly reach the registered listeners from onPostExecute on the
 * main thread. Folder listings can be kept in mListCache. Uploads are queued in the database and
 * run one at a time, each finished upload starting the next.
 */
package com.zenvivio.ui.manager;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import com.zenvivio.liborbwebiot.ZenvivioP2PManager;
import com.zenvivio.m2m.P2PManager;
import com.zenvivio.me.v4.Application;
import com.zenvivio.me.v4.V4DatabaseManager;
import com.zenvivio.me.v4.zenvivio_config;
import com.zenvivio.model.FileInfo;
import com.zenvivio.model.HostInfo;
import com.zenvivio.model.ProductInfo;
import com.zenvivio.model.UserInfo;
import com.zenvivio.model.XplorerInfo;
import com.zenvivio.ui.AVItem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import com.zenvivio.enumeration.FileExtensionType;
import com.zenvivio.me.util.LogUtil;
import com.zenvivio.model.ShareLinkInfo;
import com.zenvivio.model.ShareURLReq;
import com.zenvivio.ui.HostUtils;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import android.text.TextUtils;
import com.zenvivio.me.util.NetworkUtil;
import com.zenvivio.me.v4.Zenvivio_url;
import com.zenvivio.xmpp.RoosterConnection;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import okio.Buffer;
import org.json.JSONArray;
import com.zenvivio.me.v4.R;
import com.zenvivio.model.TLSSocketFactoryCompat;
import com.zenvivio.model.ProductDetail;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MultipartBuilder;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.util.Iterator;
import com.zenvivio.model.DeviceItem;

/**
 * Runs the share-link and promo-code background tasks. Each task reports to its listener from
 * onPostExecute, on the main thread. The share-link tasks first need XMPP and a P2P tunnel to the
 * device.
 * <p>
 * Runs file listing, unlink, copy and move against a device's file server over a P2P tunnel port.
 * Each task field is cleared when its task posts its result.
 * <p>
 * Private AsyncTask workers that send JSON-RPC requests to a device: power control, rename,
 * delete, create folder and folder mapping.
 */
public class FileXplorerManager {
	/**
	 * Created lazily by getInstance. Every caller shares this one manager, so all callers share
	 * its task fields, listing cache, upload map and listener slots.
	 */
	private static FileXplorerManager instance = null;
	private static final String  TAG = "FileXplorerManager";
	/**
	 * Equivalent to GLOBAL_DEBUG alone.
	 * <p>
	 * Non-short-circuit AND with a boolean, so this equals GLOBAL_DEBUG; change true to false to
	 * silence this class's logs alone.
	 * <p>
	 * Same as Application.GLOBAL_DEBUG; all logging below, including the authorization and
	 * signature data, depends on it.
	 */
	private static final boolean DEBUG = Application.GLOBAL_DEBUG & true;

	/**
	 * URL format strings whose first %d is a local tunnel port. The tasks below build their
	 * request URLs with inline format strings of the same shape.
	 */
	public static final String AVInfoLink = "http://media.local-gateway.example:%d/2/start/http://fs.local-gateway.example:36480%s";
	/**
	 * Page size written into the limit parameter by GenFileListLink.
	 */
	public static final int DEFAULT_LIMIT = 100;
	/**
	 * Larger page size used by GenFileListLinkFolderMode, which also asks for the listing ordered
	 * by size.
	 */
	private static final int DEFAULT_MAX_FETCH_FOLDER = 500;
	/**
	 * Connect timeout in seconds for the share-link list, create and set-security tasks; most
	 * other requests here use 30 seconds.
	 */
	private static final int DEFAULT_SHARELINK_CONN_TIMEOUT = 180;
	/**
	 * Form field name under which the set-security and update tasks send a share link's expiry
	 * date.
	 */
	private static final String EXPIRE_TAG = "expired_date";
	/**
	 * Retry budget for listings. The counter has to pass it before a listing task gives up, so
	 * GetFileListTask and GetRootFoldersTask each make at most 11 passes.
	 */
	private static final int LOADLIST_RETRY_COUNT = 10;
	public static final String ListFoldersLink = "http://fs.local-gateway.example:%d/1/ls?src=%s&limit=%d";
	public static final String ListMAPLink = "http://fs.local-gateway.example:%d%s";
	public static final String ListRootFoldersLink = "http://fs.local-gateway.example:%d/1/ls?limit=500";
	public static final String MediaViewLink = "http://fs.local-gateway.example:%d%s";
	public static final String PhotoViewLink = "http://media.local-gateway.example:%d/1/preview/%s/%s/http://fs.local-gateway.example:36480%s";
	public static final String PhotoViewLinkOld = "http://media.local-gateway.example:%d/1/preview/%s/%shttp://fs.local-gateway.example:36480%s";
	public static final String PostActionLink = "http://fs.local-gateway.example:%d/1/rpc";
	public static final String PostPowerLink = "http://switch.local-gateway.example:%d/1/rpc";
	/**
	 * Cache key for the root listing, kept apart from folder listings, which are cached under
	 * their request URL.
	 */
	public static final String RootCacheID = "%ROOT%";
	/**
	 * Upload states stored in the database rows. getUploadQueue sorts ascending on these numbers,
	 * so pending (0) rows come first and cancelled (4) rows last.
	 */
	public static final int UPLOAD_STATE_CANCEL = 4;
	public static final int UPLOAD_STATE_DONE = 3;
	public static final int UPLOAD_STATE_FAIL = 2;
	public static final int UPLOAD_STATE_NONE = 0;
	public static final int UPLOAD_STATE_PROCESSING = 1;
	/**
	 * JSON-RPC 2.0 request templates. PowerControlTask formats xPowerControl with the method name.
	 * The other tasks build the same request shapes inline and pass each string through
	 * JSONObject.quote, which adds the surrounding quotes itself.
	 */
	public static final String xCopyFile = "{\"jsonrpc\": \"2.0\", \"method\": \"cp\", \"params\": {\"source\": \"%s\", \"dest\": \"%s\"}, \"id\": \"1\"}";
	public static final String xCreateFolder = "{\"jsonrpc\": \"2.0\", \"method\": \"mkdir\", \"params\": {\"source\": \"%s\", \"dest\": \"%s\"}, \"id\": \"1\"}";
	public static final String xDeleteFile = "{\"jsonrpc\": \"2.0\", \"method\": \"rm\", \"params\": {\"source\": \"%s\"}, \"id\": \"1\"}";
	public static final String xMapFolder = "{\"abspath\": \"%s\", \"name\": \"%s\"}";
	public static final String xMoveFile = "{\"jsonrpc\": \"2.0\", \"method\": \"mv\", \"params\": {\"source\": \"%s\", \"dest\": \"%s\"}, \"id\": \"1\"}";
	public static final String xPowerControl = "{\"jsonrpc\": \"2.0\", \"method\": \"%s\", \"params\": {}, \"id\": \"1\"}";
	public static final String xRename = "{\"jsonrpc\": \"2.0\", \"method\": \"rename\", \"params\": {\"source\": \"%s\", \"dest\": \"%s\"}, \"id\": \"1\"}";
	public static final String xUNLinkFolder = "{\"jsonrpc\": \"2.0\", \"method\": \"unlink\", \"params\": {\"source\": \"%s\"}, \"id\": \"1\"}";
	public static final String xplorerLink = "http://fs.local-gateway.example:%d%s";
	public static final String xuploadLink = "http://fs.local-gateway.example:%d/1/upload";
	
	/**
	 * Authorization header value sent on the account and share-service requests. It is set
	 * together with the user through setAuthorization and read fresh by each request.
	 */
	public String mAuthorization; 
	/**
	 * Each task field holds the latest task of its kind, so the matching Stop method can cancel
	 * it. Most tasks set their own field back to null in onPostExecute.
	 */
	private CopyTask mCopyTask;
	private CreateFolderTask mCreateFolder;
	private ShareLinkCreateHashTask mCreateShareLinkTask;
	private DeleteTask mDeleteTask;
	private GetAVInfoTask mGetAVInfoTask;
	private GetFileListTask mGetFileListTask;
	private GetMAPTask mGetMAPTask;
	private GetMemberInfoTask mGetMemberInfoTask;
	private GetProductTask mGetProductTask;
	private GetRootFoldersTask mGetRootFoldersTask;
	private ShareLinkListTask mGetShareLinkListTask;
	private MoveTask mMoveTask;
	private PowerControlTask mPowerControlTask;
	private RenameTask mRenameTask;
	private SetMAPTask mSetMAPTask;
	private SetMemberInfoTask mSetMemberInfoTask;
	private SetProductTask mSetProductTask;
	private SetPromoteCodeTask mSetPromoteCodeTask;
	private UNLinkFolderTask mUNLinkFolderTask;
	/**
	 * Listings stored by saveXplorerInfo2Cache, keyed by the listing's request URL or by
	 * RootCacheID.
	 */
	private HashMap<String, XplorerInfo> mListCache = new HashMap<>();
	/**
	 * Keyed by the upload's id. An id missing here while the database says processing is treated
	 * as a lost upload.
	 * <p>
	 * Running upload tasks keyed by FileInfo.id. An entry is added when processNextQueue starts a
	 * task and removed by cancelUploadTask.
	 * <p>
	 * Running uploads keyed by file id; each entry is removed in the task's onPostExecute.
	 */
	private HashMap<Long, UploadTask> mUploadTaskQueue = new HashMap<>();
	/**
	 * Returned by getUserInfo. It stays null until setAuthorization is called.
	 */
	private UserInfo mUserinfo = null;
	// thecus auth
	/**
	 * Extra Authorization values keyed by device id, used only by UploadTask.
	 * <p>
	 * Maps a device id to an Authorization header value. When a device has an entry, each request
	 * to it gets that header through a network interceptor.
	 * <p>
	 * Authorization header values keyed by device id, sent with root listing requests.
	 */
	public HashMap<String, String> mThecusAuth = new HashMap<>();
	/**
	 * Only GetRootFoldersTask reads this. When true, a successful root listing reports 403 or 401
	 * in httpResult instead of 200.
	 */
	private boolean mTestThecus = false;
	private ShareLinkSetSecurityTask mSetShareLinkSecurityTask = null;
	private ShareLinkUpdateTask mUpdateShareLinkSecurityTask = null;
	private ShareLinkSendEmailTask mSendEmailTask = null;
	private ShareLinkDelTask mShareLinkDelTask = null;

	/**
	 * This listener gets the status code of a failed rename, delete, copy, move or create-folder
	 * task.
	 */
	public void setOnHttpResponseCode(HttpResponseCodeListener l) { mHttpResponseCodeListener = l; }
	public String getAuthorization() { return mAuthorization; }
	/**
	 * Never returns null. With no user set, each call returns a new empty UserInfo, so changes
	 * made to that object are not kept.
	 */
	public UserInfo getUserInfo() { return ((mUserinfo != null) ? mUserinfo : new UserInfo()) ; }
	public void setAuthorization(String authorization, UserInfo userinfo)  { mAuthorization = authorization; mUserinfo = userinfo; }
	/**
	 * Callbacks arrive on the main thread from onPostExecute or onProgressUpdate, with two
	 * exceptions. OnTaskBusy is called by the Start methods on the caller's thread. OnRetryXMPP is
	 * called by the listing and share tasks from their background thread.
	 */
	public interface FileListener {
		public void OnTaskBusy(boolean isBusy);
		
		public void OnRetryXMPP(String trackerID);
		
		public void OnRootFolderReady(final XplorerInfo Xplorerinfo);
		
		public void OnCreateFolderDone(boolean bsuccess, String message);
		/**
		 * DeleteTask passes the paths it could not delete and the number of paths originally
		 * selected.
		 */
		public void OnDeleteDone(ArrayList<String> sel, int result);
		public void OnUNLinkFolderDone(Boolean bsuccess, String message);
		public void OnRenameDone(boolean ret, String oldname, String newname, boolean isLink);
		/**
		 * Move and copy pass the paths that were not done, a count, and the destination path as
		 * the third argument.
		 */
		public void OnMoveDone(ArrayList<String> sel, int result, String message);
		public void OnCopyDone(ArrayList<String> sel, int result, String message);
		/**
		 * GetFileListTask passes its XplorerInfo. Its httpResult holds 200 on success, the status
		 * code of a rejected request, or -1 after connection, timeout or parse failures.
		 */
		public void OnFolderListReady(final XplorerInfo Xplorerinfo);
		public void OnUploadTaskCreated(final FileInfo fInfo);
		public void OnUploadReady(FileInfo fInfo);
		public void OnFolderMapDone(boolean bSuccess, String message);
	}

	public interface FolderMapListener {
		public void OnFolderReady(final XplorerInfo Xplorerinfo);
	}
	
	public interface AVInfoListener {
		/**
		 * pos comes back unchanged from StartGetAVInfo, so the caller can match the answer to its
		 * item.
		 */
		public void OnAVInfoReady(Boolean success, AVItem item, int pos);
	}
	
	public interface MemberInfoListener {
		public void OnMemberInfoReady(boolean bGetMemberInfoSuccess, MemberInfo info);
	}
	
	public interface HttpResponseCodeListener {
		public void OnHttpResponse(int responseCode);
	}
	
	public interface SetMemberInfoListener {
		public void OnSetMemberInfoDone(boolean bSetMemberInfoSuccess);
	}
	
	public interface GetProductListener {
		public void OnGetProductDone(boolean bGetProductSuccess, ArrayList<ProductInfo> prods);
	}		

	public interface SetProductListener {
		public void OnSetProductDone(boolean bSetProductSuccess, String uuid);
	}		
	
	public interface SetPromoteCodeListener {
		/**
		 * SetPromoteCodeTask fills the last three values with its error code, the product's sku
		 * and its display name.
		 */
		public void OnSetPromoteCodeDone(boolean bSetPromoteCodeSuccess, int retCode, String promoteCode, String productId);
	}		
	
	// +++ UI ASYNC part +++
	private FileListener mFileXplorerManagerListener = null;
	/**
	 * Account listeners are set by their Start method and cleared by the matching Stop method. A
	 * cleared slot means a late result reaches no one.
	 */
	private MemberInfoListener mMemberInfoListener = null;
	private HttpResponseCodeListener mHttpResponseCodeListener = null;
	private SetMemberInfoListener mSetMemberInfoListener = null;
	private FolderMapListener mFolderMapListener = null;
	private GetProductListener mGetProductListener = null;
	private SetProductListener mSetProductListener = null; 
	private SetPromoteCodeListener mSetPromoteCodeListener = null;
	// --- UI ASYNC part ---
	
	public void registerListener(FileListener listener) {
		// There is one listener slot. Registering replaces the previous listener, and cleanAllTask
		// clears it.
		mFileXplorerManagerListener = listener;
	}
	
	public void registerFolderMapListener(FolderMapListener listener) {
		mFolderMapListener = listener;
	}

	/**
	 * Upload queue database, assigned by getInstance when the manager is created.
	 */
	protected V4DatabaseManager db;

	/**
	 * Creates the manager on first use, connects it to the upload database, and then corrects
	 * upload rows left in the processing state.
	 */
	public static FileXplorerManager getInstance() {
		if (instance == null) {
			instance = new FileXplorerManager();
			instance.db = V4DatabaseManager.getInstance(Application.getInstance());
			// uploads still marked as processing but without a running task are marked failed
			ArrayList<FileInfo> fileInfoDBlist = instance.db.getUploadQueueByStatus(FileXplorerManager.UPLOAD_STATE_PROCESSING);
			// The upload map of a fresh manager is empty, so the sizes differ whenever any row is
			// still processing, and every such row without a task is set to failed with progress
			// 0. For example, two rows found processing at creation both become failed.
			if(fileInfoDBlist.size()!=instance.mUploadTaskQueue.size()){
				if(DEBUG) Log.v(TAG, "Sync.. upload queue....");
				for (FileInfo info : fileInfoDBlist) {
					if(instance.mUploadTaskQueue.get(info.id) == null){
						info.uploadStatus = FileXplorerManager.UPLOAD_STATE_FAIL;
						info.progress = 0;
						instance.db.updateUploadInfo(info);
					}
				}
			}
		}
		return instance;
	}
	
	/**
	 * Returns the local end of the P2P tunnel for the device's file-server port. It returns -1
	 * when the device has no HostInfo, has no P2P manager, or its port is not mapped yet. Every
	 * device task treats a negative value as no tunnel.
	 */
	public int getFileExplorerPort(String deviceID) {
		final HostInfo hostInfo = Application.getInstance().SID_get(deviceID);
		final P2PManager p2pManager = (hostInfo != null) ? ZenvivioP2PManager.getInstance().getP2PManagerFromID(hostInfo.sid) : null;
		return (p2pManager != null && p2pManager.isPortMapped()) ? p2pManager.getLocalPort(zenvivio_config.fileExplorerPort.intValue()) : -1;
	}	
	
	/**
	 * Each call gets a new single-thread executor, so tasks run side by side instead of queuing on
	 * AsyncTask's shared serial executor.
	 */
	private void executeAsync(String para, AsyncTask<String, Integer, Boolean> task) {
		task.executeOnExecutor(Executors.newSingleThreadExecutor(), para);
	}
	
	/**
	 * The contents of each cached listing are cleared before the map is emptied, so a caller still
	 * holding one of these XplorerInfo objects sees an empty list afterwards.
	 */
	public void cleanListCache(){
		if (mListCache == null)
			return;
		if (DEBUG == true) Log.v(TAG, "cleanALLCachedList()");
		for (Map.Entry<String, XplorerInfo> entry : mListCache.entrySet()) {
			String key = entry.getKey();
			XplorerInfo xfo = entry.getValue();
			if(xfo != null){
				if (DEBUG == true) Log.v(TAG, "clean cache: " + key);
				xfo.contents.clear();
			}
		}
		mListCache.clear();
	}
	
	/**
	 * Replacing an entry first empties the old listing's contents, and a null listing removes the
	 * key. It is synchronized with getXplorerInfoFromCache because the listing tasks call it from
	 * their worker threads.
	 */
	public synchronized void saveXplorerInfo2Cache(String cacheID, XplorerInfo xplorerInfo) {
		XplorerInfo xf = mListCache.get(cacheID);
		if (xf != null)
			xf.contents.clear();
		if (xplorerInfo != null) {
			mListCache.put(cacheID, xplorerInfo);
		}
		else {
			mListCache.remove(cacheID);
		}
	}
	
	public synchronized XplorerInfo getXplorerInfoFromCache(String cacheID) 
	{
		return mListCache.get(cacheID);
	}
	
	/**
	 * Stops the listing, edit, media, member, product and share-link tasks and drops both UI
	 * listeners. Copy, power control and upload tasks keep running; copy and upload results then
	 * find no listener and are not delivered.
	 */
	public void cleanAllTask() {
		if (DEBUG) Log.d(TAG, "cleanAllTask()");
		StopGetRootFolders();
		StopGetFileListTask();
		StopCreateFolder();
		StopDeleteFile();
		StopRename();
		StopMAPFolder();
		StopMoveFile();
		StopUNLinkFolderTask();
		StopGetAVInfo();
		StopGetMemberInfo();
		StopGetProduct();
		StopCreateShareLink();
		StopSetShareLinkSecurity();
		StopGetShareLinks();
		mFileXplorerManagerListener = null;
		mFolderMapListener = null;
	}
	
	/**
	 * Busy is reported before the old task is stopped. When bCache is true, the new task stores a
	 * non-empty root listing under RootCacheID.
	 */
	public void StartGetRootFolders(String devID, boolean bCache) {
		if (mFileXplorerManagerListener != null) mFileXplorerManagerListener.OnTaskBusy(true);
		if (DEBUG) Log.d(TAG, "StartGetRootFolders  "+mGetRootFoldersTask);
		StopGetRootFolders();
		mGetRootFoldersTask = new GetRootFoldersTask(bCache, devID);
		executeAsync("", mGetRootFoldersTask);
	}
	
	/**
	 * cancel(false) does not interrupt a request in progress. The task finishes its current step
	 * and, being cancelled, skips onPostExecute, so its listener is never called.
	 */
	public void StopGetRootFolders() {
		if (mGetRootFoldersTask != null) {
			if (DEBUG) Log.d(TAG, "StopGetRootFolders  "+mGetRootFoldersTask);
			mGetRootFoldersTask.cancel(false);
			mGetRootFoldersTask = null;
		}
	}
	
	public void StartUNLinkFolderTask(String devID, ArrayList<String> parameters){
		if (mFileXplorerManagerListener != null) mFileXplorerManagerListener.OnTaskBusy(true);
		if (DEBUG) Log.d(TAG, "StartUNLinkFolderTask ");
		StopUNLinkFolderTask();
		mUNLinkFolderTask = new UNLinkFolderTask(devID);
		// Build.VERSION.SDK is the API level as text. executeOnExecutor needs API 11, so older
		// systems fall back to execute on the default executor.
		if(Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB){
			mUNLinkFolderTask.executeOnExecutor(Executors.newSingleThreadExecutor(),parameters);
		}else{
			mUNLinkFolderTask.execute(parameters);
		}
	}

	public void StopUNLinkFolderTask() {
		if (mUNLinkFolderTask != null) {
			if (DEBUG) Log.d(TAG, "StopUNLinkFolderTask  "+mUNLinkFolderTask);
			mUNLinkFolderTask.cancel(false);
			mUNLinkFolderTask = null;
		}
	}
	
	public void StartDeleteFile(String devID, ArrayList<String> parameters){
		if (mFileXplorerManagerListener != null) mFileXplorerManagerListener.OnTaskBusy(true);
		if (DEBUG) Log.d(TAG, "StartDeleteFile ");
		StopDeleteFile();
		mDeleteTask = new DeleteTask(devID);
		if(Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB){
			mDeleteTask.executeOnExecutor(Executors.newSingleThreadExecutor(),parameters);
		}else{
			mDeleteTask.execute(parameters);
		}
	}

	public void StopDeleteFile() {
		if (mDeleteTask != null) {
			if (DEBUG) Log.d(TAG, "StopDeleteFile  "+mDeleteTask);
			mDeleteTask.cancel(false);
			mDeleteTask = null;
		}
	}
	
	public void StartRename(String devID, String oldname, String newname, boolean isLink){
		if (mFileXplorerManagerListener != null) mFileXplorerManagerListener.OnTaskBusy(true);
		if (DEBUG) Log.d(TAG, "StartRenmae ");
		StopRename();
		mRenameTask = new RenameTask(devID, isLink);
		
		// Both names travel as task parameters, which RenameTask reads as source and destination
		// in that order.
		if(Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB){
			mRenameTask.executeOnExecutor(Executors.newSingleThreadExecutor(),oldname,newname);
		}else{
			mRenameTask.execute(oldname,newname);
		}
	}

	public void StopRename() {
		if (mRenameTask != null) {
			if (DEBUG) Log.d(TAG, "StopRename  "+mRenameTask);
			mRenameTask.cancel(false);
			mRenameTask = null;
		}
	}
	
	public void StartPowerControlTask(Activity act, String devID, String method){
		if (DEBUG) Log.d(TAG, "StartPowerControlTask ");
		// Maps the method to the state the device shows after success: sleep to Sleeping, shutdown
		// to Shutting, restart to Restarting, anything else to Offline. Unlike the other Start
		// methods, this one neither stops an earlier power task nor reports busy.
		final zenvivio_config.deviceState state = "sleep".equals(method) ? zenvivio_config.deviceState.Sleeping : "shutdown".equals(method) ? zenvivio_config.deviceState.Shutting : "restart".equals(method) ? zenvivio_config.deviceState.Restarting : zenvivio_config.deviceState.Offline;
		mPowerControlTask = new PowerControlTask(act, devID, state);
		executeAsync(method, mPowerControlTask);
	}

	public void StopPowerControlTask() {
		if (mPowerControlTask != null) {
			if (DEBUG) Log.d(TAG, "StopPowerControlTask  "+mPowerControlTask);
			mPowerControlTask.cancel(false);
			mPowerControlTask = null;
		}
	}
	
	public void StartMAPFolder(String devID, String src, String dst){
		if (mFileXplorerManagerListener != null) mFileXplorerManagerListener.OnTaskBusy(true);
		if (DEBUG) Log.d(TAG, "StartMAPFolder ");
		
		// The whole listing cache is emptied before mapping, so no cached listing survives the
		// change.
		cleanListCache();
				
		StopMAPFolder();
		mSetMAPTask = new SetMAPTask(devID);
		if(Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB){
			mSetMAPTask.executeOnExecutor(Executors.newSingleThreadExecutor(),src,dst);
		}else{
			mSetMAPTask.execute(src,dst);
		}
	}

	public void StopMAPFolder() {
		if (mSetMAPTask != null) {
			if (DEBUG) Log.d(TAG, "StopMAPFolder  "+mSetMAPTask);
			mSetMAPTask.cancel(false);
			mSetMAPTask = null;
		}
	}
	
	public void StartCreateFolder(String devID, String path, String name){
		if (mFileXplorerManagerListener != null) mFileXplorerManagerListener.OnTaskBusy(true);
		if (DEBUG) Log.d(TAG, "StartCreateFolder ");
		StopCreateFolder();
		mCreateFolder = new CreateFolderTask(devID);
		if(Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB){
			mCreateFolder.executeOnExecutor(Executors.newSingleThreadExecutor(),path,name);
		}else{
			mCreateFolder.execute(path,name);
		}
	}
	
	public void StopCreateFolder() {
		if (mCreateFolder != null) {
			if (DEBUG) Log.d(TAG, "StopCreateFolder  "+mCreateFolder);
			mCreateFolder.cancel(false);
			mCreateFolder = null;
		}
	}	
	
	public void StartMoveFile(String devID, ArrayList<String> sel, String dst){
		if (mFileXplorerManagerListener != null) mFileXplorerManagerListener.OnTaskBusy(true);
		if (DEBUG) Log.d(TAG, "StartMoveFile ");
		StopMoveFile();
		mMoveTask = new MoveTask(devID, dst);
		
		if(Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB){
			mMoveTask.executeOnExecutor(Executors.newSingleThreadExecutor(),sel);
		}else{
			mMoveTask.execute(sel);
		}
	}

	public void StopMoveFile() {
		if (mMoveTask != null) {
			if (DEBUG) Log.d(TAG, "StopMoveFile  "+mMoveTask);
			mMoveTask.cancel(false);
			mMoveTask = null;
		}
	}	
	
	public void StartCopyFile(String devID, ArrayList<String> sel, String dst){
		if (mFileXplorerManagerListener != null) mFileXplorerManagerListener.OnTaskBusy(true);
		if (DEBUG) Log.d(TAG, "StartCopyFile ");
		StopCopyFile();
		mCopyTask = new CopyTask(devID, dst);
		
		if(Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB){
			mCopyTask.executeOnExecutor(Executors.newSingleThreadExecutor(),sel);
		}else{
			mCopyTask.execute(sel);
		}
	}

	public void StopCopyFile() {
		if (mCopyTask != null) {
			if (DEBUG) Log.d(TAG, "StopCopyFile  "+mCopyTask);
			mCopyTask.cancel(false);
			mCopyTask = null;
		}
	}	
	
	public void StartGetAVInfo(String devID, String path, int pos, AVInfoListener listener){
		if (mFileXplorerManagerListener != null) mFileXplorerManagerListener.OnTaskBusy(true);
		if (DEBUG) Log.d(TAG, "StartGetAVInfo " + path);
		StopGetAVInfo();
		mGetAVInfoTask = new GetAVInfoTask(devID, pos, listener);
		if(Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB){
			mGetAVInfoTask.executeOnExecutor(Executors.newSingleThreadExecutor(),path);
		}else{
			mGetAVInfoTask.execute(path);
		}
	}

	/**
	 * Unlike most Stop methods, this uses cancel(true), which also interrupts the worker while it
	 * is blocked in a request or in its five-second retry pause.
	 */
	public void StopGetAVInfo() {
		if (mGetAVInfoTask != null) {
			if (DEBUG) Log.d(TAG, "StopGetAVInfo  "+mGetAVInfoTask);
			mGetAVInfoTask.cancel(true);
			mGetAVInfoTask = null;
		}
	}		


    public void StartGetFileListTask(String realcmd, boolean first, String xkey) {
        if (DEBUG) Log.d("FileXplorerManager", "StartGetFileListTask  " + realcmd);
        // A null URL returns before busy is reported. xkey is the device id that the task uses for
        // its tunnel, token and Authorization lookups, and the task replaces the URL's port with
        // the current tunnel port.
        if (realcmd == null) return;
        if (mFileXplorerManagerListener != null) mFileXplorerManagerListener.OnTaskBusy(true);
        StopGetFileListTask();
        mGetFileListTask = new GetFileListTask(first, xkey);
        executeAsync(realcmd, mGetFileListTask);
    }

    public void StopGetFileListTask() {
        if (mGetFileListTask != null) {
            if (DEBUG) Log.d("FileXplorerManager", "StopGetFileListTask  " + mGetFileListTask);
            mGetFileListTask.cancel(false);
            mGetFileListTask = null;
        }
    }

    public void StartGetMAPTask(String xkey, String url) {
        if (DEBUG) Log.d("FileXplorerManager", "StartGetMAPTask  " + url);
        // A limit of 500 is appended with & when the URL already carries the map query. For
        // example, /1/map?src=x becomes /1/map?src=x&limit=500, and /1/map becomes
        // /1/map?limit=500.
        String tmp_url;
        // add limit to the query
        if(url.contains("/1/map?"))
            tmp_url = url + "&limit=500";
        else
            tmp_url = url + "?limit=500";
        StopGetMAPTask();
        int port = getFileExplorerPort(xkey);
        // Without a tunnel the method returns after stopping the old task, and no
        // FolderMapListener call is made.
        if(port < 0) return;
        // Only spaces are escaped here; every other character of the path is used as given.
        String realcmd = String.format("http://fs-local.zenvivio.me:%d%s", port, tmp_url).replaceAll(" ", "%20");
        mGetMAPTask = new GetMAPTask(xkey);
        executeAsync(realcmd, mGetMAPTask);
    }

    public void StopGetMAPTask() {
        if (mGetMAPTask != null) {
            if (DEBUG) Log.d("FileXplorerManager", "StopGetMAPTask  " + mGetMAPTask);
            mGetMAPTask.cancel(true);
            mGetMAPTask = null;
        }
    }

    /**
     * URLEncoder gives form encoding, so a path /a b becomes src=%2Fa+b. With no tunnel up the
     * port is -1, leaving a ":-1/" that GetFileListTask swaps out before the request is sent.
     */
    public String GenFileListLink(String deviceId, String path) {

        int port = getFileExplorerPort(deviceId);

        String realcmd;
        try {
            realcmd = String.format("http://fs-local.zenvivio.me:%d/1/ls?src=%s&limit=%d", port,
                    URLEncoder.encode(path, "UTF-8"), DEFAULT_LIMIT);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available in Java, so this branch does not run in practice. If it
            // did, it would put the raw path into the query.
            realcmd = String.format("http://fs-local.zenvivio.me:%d/1/ls?src=%s&limit=%d", port, path, DEFAULT_LIMIT);
            e.printStackTrace();
        }

        // The space replacement only matters on the fallback path, because URLEncoder output
        // contains no spaces.
        return realcmd.replaceAll(" ", "%20");
    }

    /**
     * Builds the same link as GenFileListLink, but asks for up to 500 entries ordered by size.
     */
    public String GenFileListLinkFolderMode(String deviceId, String path) {

        int port = getFileExplorerPort(deviceId);

        String realcmd;
        try {
            realcmd = String.format("http://fs-local.zenvivio.me:%d/1/ls?src=%s&limit=%d" +"&order_by=size", port,
                    URLEncoder.encode(path, "UTF-8"), DEFAULT_MAX_FETCH_FOLDER);
        } catch (UnsupportedEncodingException e) {
            realcmd = String.format("http://fs-local.zenvivio.me:%d/1/ls?src=%s&limit=%d" +"&order_by=size"  , port, path, DEFAULT_MAX_FETCH_FOLDER);
            e.printStackTrace();
        }

        return realcmd.replaceAll(" ", "%20");
    }

    /**
     * Only records the upload in the database as pending. Nothing is sent until processNextQueue
     * picks the row up.
     */
    public void addUploadQueue(String deviceId, String dst, String localpath, int mediaSource, int total) {

        File f = new File(localpath);
        FileInfo aFileInfo = new FileInfo();
        aFileInfo.name = f.getName();
        // Example: dst /share/photos and localpath /sdcard/DCIM/a.jpg give name a.jpg and relpath
        // /share/photos/a.jpg.
        aFileInfo.relpath = dst + File.separator + f.getName();
        aFileInfo.upload_url = localpath;
        aFileInfo.uploadStatus = UPLOAD_STATE_NONE;
        aFileInfo.mDeviceID = deviceId;
        // The device's session id is stored with the row, so the upload task can open the tunnel
        // later without another lookup by device id.
        aFileInfo.sid = Application.getInstance().SID_get(deviceId).sid;
        aFileInfo.extension = FileExtensionType.getFileTypeForExtensionAndType(
                HostUtils.getFileExt(f.getName()),
                "file");

        try {
            // Takes the text after the last dot: a.tar.gz gives gz and .hidden gives hidden. A
            // name without a dot gives the whole name, because split drops only trailing empty
            // parts.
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

    /**
     * The rows are sorted by uploadStatus ascending. Collections.sort is stable, so rows with the
     * same status keep the database order.
     */
    public ArrayList<FileInfo> getUploadQueue(String deviceId, String dstFolder) {

        ArrayList<FileInfo> dst = db.getUploadQueue(deviceId, dstFolder);

        if (DEBUG) Log.v("FileXplorerManager", "getUploadQueue " + dst.size() + ":" + dstFolder);

        if (dst.size() > 1)
            Collections.sort(dst, new Comparator<FileInfo>() {
                public int compare(FileInfo emp1, FileInfo emp2) {
                    // ascending by upload status
                    return emp1.uploadStatus - emp2.uploadStatus;
                }
            });
        return dst;
    }

    public int getOnGoingProcess(String deviceId) {

        return db.getOnGoingProcess(deviceId);

    }

    /**
     * The database row is removed before the task is interrupted. A cancelled task skips
     * onPostExecute, so the next pending upload starts only on a later processNextQueue call.
     */
    public void cancelUploadTask(FileInfo fi) {
        if (fi == null) return;

        if (DEBUG) Log.v("FileXplorerManager", "cancelUploadTask " + fi.id);

        db.deleteUploadInfo(fi.id);

        UploadTask task = mUploadTaskQueue.get(fi.id);
        if (task != null) {
            mUploadTaskQueue.remove(fi.id);
            task.cancel(true);
        }

    }

    public FileInfo getUploadFile(long localfileid) {
        return db.getUploadQueueByID(localfileid);
    }

    public int getOnGoingProcessWithState(int state) {
        return db.getOnGoingProcessWithState(state);
    }

    /**
     * Allows one upload at a time. It returns while any row is processing; otherwise it marks the
     * first pending row processing and starts a task for it. Each finished upload calls this
     * again, so with three pending rows the second starts only after the first one's
     * onPostExecute.
     */
    public void processNextQueue() {

        // pending uploads
        ArrayList<FileInfo> pendingTasks = db.getUploadQueueByStatus(UPLOAD_STATE_NONE);

        if (pendingTasks.size() == 0) {

            if (DEBUG) Log.v("FileXplorerManager", "processNextQueue empty!");
            return;
        }

        // uploads already connecting
        int current_process = db.getOnGoingProcessWithState(UPLOAD_STATE_PROCESSING);
        // check maximum count

        if (1 <= current_process) {
            if (DEBUG) Log.v("FileXplorerManager", "processNextQueue maximum thread exceed!");

            return;
        }
        FileInfo upload_file = pendingTasks.get(0);

        if (DEBUG) Log.v("FileXplorerManager", "processNextQueue id:" + upload_file.id + " ,name:" + upload_file.name);

        // The row is saved as processing before the task starts, so a second call right after this
        // one sees one running upload and returns.
        upload_file.uploadStatus = UPLOAD_STATE_PROCESSING;
        upload_file.progress = 0;

        db.updateUploadInfo(upload_file);
        UploadTask newTask = new UploadTask(upload_file);
        // The task is registered by row id, so cancelUploadTask can find and interrupt it and
        // onPostExecute can remove it.
        mUploadTaskQueue.put(upload_file.id, newTask);
        newTask.executeOnExecutor(Executors.newSingleThreadExecutor());

    }

    public synchronized int deleteUploadInfoFromDst(String deviceId, String dst) {
        return db.deleteUploadInfoFromDst(deviceId, dst);
    }

    //////////////////////////////////////////////////////////////////
    // for zenvivio server json data
    //////////////////////////////////////////////////////////////////
    

    public void StartGetMemberInfo(MemberInfoListener DataReceiver) {

        // StopGetMemberInfo clears the old listener before the new one is set, so only the latest
        // caller is answered.
        StopGetMemberInfo();

        mMemberInfoListener = DataReceiver;

        mGetMemberInfoTask = new GetMemberInfoTask();

        if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB)
            mGetMemberInfoTask.executeOnExecutor(Executors.newSingleThreadExecutor(), "");
        else
            mGetMemberInfoTask.execute("");
    }

    public void StopGetMemberInfo() {

        // The listener is cleared first, so a result from a task that is still finishing is
        // dropped.
        mMemberInfoListener = null;

        if (mGetMemberInfoTask != null) {
            if (DEBUG) Log.d("FileXplorerManager", "mGetMemberInfoTask  " + mGetMemberInfoTask);
            mGetMemberInfoTask.cancel(true);
            mGetMemberInfoTask = null;
        }
    }

    public void StartSetMemberInfo(SetMemberInfoListener DataReceiver, String memberInfo) {

        StopSetMemberInfo();

        mSetMemberInfoListener = DataReceiver;

        mSetMemberInfoTask = new SetMemberInfoTask(memberInfo);

        if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB)
            mSetMemberInfoTask.executeOnExecutor(Executors.newSingleThreadExecutor(), "");
        else
            mSetMemberInfoTask.execute("");
    }

    public void StopSetMemberInfo() {

        mSetMemberInfoListener = null;

        if (mSetMemberInfoTask != null) {
            if (DEBUG) Log.d("FileXplorerManager", "mSetMemberInfoTask  " + mSetMemberInfoTask);
            mSetMemberInfoTask.cancel(true);
            mSetMemberInfoTask = null;
        }
    }

    public void StartGetProduct(GetProductListener DataReceiver) {

        StopGetProduct();

        mGetProductListener = DataReceiver;

        mGetProductTask = new GetProductTask();

        if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB)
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
     * Reads the value, then treats its characters as Latin-1 bytes and decodes those bytes as
     * UTF-8. This repairs text whose UTF-8 bytes were read as one character each, for example
     * turning the two characters Ã© into é. ASCII passes through unchanged, and a missing key
     * gives null.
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
     * A missing value gives 0, which callers cannot tell apart from a real 0.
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
     * A missing or non-boolean value gives false.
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

        // StopSetProduct clears the previous listener before this caller's listener is set, so the
        // result of an earlier request is not delivered here.
        StopSetProduct();

        mSetProductListener = DataReceiver;

        SetProductTask task = new SetProductTask(signature, data);

        if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB)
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

        if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB)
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

    /**
     * A null device id is ignored. A null value is stored, but every request treats a null entry
     * as no extra header.
     */
    public void setThecusAuth(String devid, String val) {
        if (devid == null) return;
        mThecusAuth.put(devid, val);
    }

    public String setUriPort2(URI uri, int port) {

        Uri new_uri = Uri.parse(uri.toString().replace(uri.getHost() + ":" + uri.getPort(), uri.getHost() + ":" + port)).buildUpon()
                .appendQueryParameter("order_by", Application.getInstance().getSortTypeString())
                .build();

        return new_uri.toString();
    }

    /**
     * Returns true only when an active network exists and reports itself connected. The upload
     * task uses this to wait for a network.
     */
    public static boolean isConnected(Context context) {
        LogUtil.entry();
        boolean r = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        r = netInfo != null && netInfo.isConnected();
        LogUtil.exit();
        return r;
    }

    public void CheckMaintenance(HttpResponseCodeListener listener) {

        // The listener gets 200 when the maintenance URL answers with a success code and 404 for
        // anything else. The empty array only fills the varargs parameter.
        new CheckMaintenanceTask(listener).executeOnExecutor(Executors.newSingleThreadExecutor(), new ArrayList[0]);
    }

    /**
     * Builds a direct file URL on the tunnel: port 5123 and download_url /x/a.mp4 give the file
     * host on port 5123 with path /x/a.mp4.
     */
    public static String getDirectPlayLink(FileInfo node, int port) {
        return String.format("http://fs-local.zenvivio.me:%d%s", port,node.download_url);
    }

    public void StartCreateShareLink(ShareURLReq obj, ShareURLListener listener) {
        StopCreateShareLink();

        mCreateShareLinkTask = new ShareLinkCreateHashTask(obj, listener);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mCreateShareLinkTask.executeOnExecutor(Executors.newSingleThreadExecutor(), "");
        else {
            mCreateShareLinkTask.execute("");
        }
    }

    public void StopCreateShareLink() {
        if (mCreateShareLinkTask != null) {
            if (DEBUG) Log.d("FileXplorerManager", "mCreateShareLinkTask  " + mCreateShareLinkTask);
            // cancel(true) interrupts the worker, which may be blocked in a request or a retry
            // sleep. The interrupted sleep is only logged, and the loop then ends on isCancelled.
            mCreateShareLinkTask.cancel(true);
            mCreateShareLinkTask = null;
        }
    }

    public void StartSetShareLinkSecurity(ShareURLReq obj, SetShareLinkSecurityListener listener) {

        StopSetShareLinkSecurity();

        mSetShareLinkSecurityTask = new ShareLinkSetSecurityTask(obj, listener);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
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


    /**
     * Interrupts each running upload and empties the map. The database rows keep their current
     * status, and each cancelled task releases its wakelock in onCancelled.
     */
    public void cleanUploadQueue() {
        for (UploadTask task : mUploadTaskQueue.values())
            task.cancel(true);
        mUploadTaskQueue.clear();
    }

    /**
     * Asks the share service to email a share link to the given receivers, returning the
     * response's success flag.
     */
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

            mSendEmailTask = null;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Makes up to three attempts, five seconds apart, and counts only attempts that throw.
            // A non-2xx reply ends the task with false at once, as does a lost network at the
            // start of an attempt. Three exceptions in a row leave retry_count at 3, which passes
            // the limit of 2.
            int retry_count = 0;
            OkHttpClient client = Zenvivio_url.getHttpClient();
            client.setConnectTimeout(30, TimeUnit.SECONDS);
            while (!isCancelled()) {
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

                    // The message is optional and is left out when empty; receivers, file and link
                    // are always sent.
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
                        // A 2xx reply without a success key throws, which counts as a failed
                        // attempt and is retried.
                        return jsonObj.getBoolean("success");
                    }
                    else{
                        if (DEBUG) Log.v("FileXplorerManager", "Send post data result failed: " + iSC);
                        response.body().close();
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
     * Fetches the device's share links from the share service and turns each one into a
     * ShareLinkInfo. onPostExecute hands the list and the result to the listener.
     */
    private class ShareLinkListTask extends AsyncTask<String, Integer, Boolean> {
        private GetShareLinkListListener mGetShareLinkListListener;
        private ShareURLReq mShareURLReq;
        /**
         * Filled only while parsing the one 2xx reply that ends the task, so retries do not add
         * duplicate entries.
         */
        private List<ShareLinkInfo> mlists = new ArrayList<ShareLinkInfo>();
        private volatile boolean p2ping = false;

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
            // Follows the same retry rules as the email task: three attempts on exceptions, and a
            // stop on a non-2xx reply or a lost network.
            int retry_count = 0;
            OkHttpClient client = Zenvivio_url.getHttpClient();
            client.setConnectTimeout(DEFAULT_SHARELINK_CONN_TIMEOUT, TimeUnit.SECONDS);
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
                            // A missing links key throws, and the whole attempt is retried.
                            // Otherwise each entry is parsed on its own.
                            JSONArray jsonArray = (JSONArray) jsonObj.get("links");
                            if (jsonArray != null && jsonObj.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String info = "";
                                    try {
                                        JSONObject jsLinks = (JSONObject) jsonArray.get(i);
                                        JSONObject jsonFile = jsLinks.getJSONObject("file");
                                        info = jsLinks.toString();
                                        if (DEBUG) Log.v("FileXplorerManager", "" + info);
                                        ShareLinkInfo mStLinkInfo = new ShareLinkInfo();
                                        mStLinkInfo.is_security = jsLinks.getBoolean("is_security");
                                        mStLinkInfo.is_dir = jsLinks.getBoolean("is_dir");
                                        mStLinkInfo.jid = jsLinks.getString("jid");
                                        mStLinkInfo.expiry_date = jsLinks.getString("expiry_date");
                                        // org.json reads a JSON null as the text "null", which is
                                        // turned back into a Java null so callers see no expiry.
                                        if (mStLinkInfo.expiry_date != null && mStLinkInfo.expiry_date.equalsIgnoreCase("null"))
                                            mStLinkInfo.expiry_date = null;
                                        mStLinkInfo.hash_key = jsLinks.getString("hash_key");
                                        mStLinkInfo.path = jsLinks.getString("path");
                                        mStLinkInfo.resource = jsLinks.getString("resource");
                                        mStLinkInfo.create_date = jsLinks.getString("create_date");
                                        mStLinkInfo.master_countrycode = jsLinks.getString("master_countrycode");

                                        try {
                                            // For a folder, the name is the last path segment, so
                                            // /share/docs/reports gives reports. For a file, the
                                            // name comes from the nested file object.
                                            if (mStLinkInfo.is_dir)
                                                mStLinkInfo.file_name = mStLinkInfo.path
                                                        .substring(mStLinkInfo.path.lastIndexOf('/') + 1);
                                            else
                                                mStLinkInfo.file_name = jsonFile.getString("name");
                                        } catch (Exception e) {
                                            mStLinkInfo.file_name = "";
                                        }
                                        // Type, size and thumbnail exist only for files. Each
                                        // missing one falls back to null or 0 instead of dropping
                                        // the entry.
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
                                        // An entry missing a required field, such as jid or
                                        // hash_key, is logged and skipped while the rest of the
                                        // entries are kept.
                                        Log.e("FileXplorerManager", "Exception sharelink parsing: " + e.toString() + " " + info);
                                    }
                                }
                            }
                        }
                        return success;
                    }
                    else{
                        if (DEBUG) Log.v("FileXplorerManager", "Send post data result failed: " + iSC);
                        response.body().close();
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
     * Deletes a share link through the device's own file server over a P2P tunnel, keeping the
     * HTTP status for the listener.
     */
    private class ShareLinkDelTask extends AsyncTask<String, Integer, Boolean> {
        private ShareLinkDelListener mShareLinkDelListener;
        private ShareLinkInfo mShareLinkInfo;
        private volatile boolean p2ping = false;
        private boolean retryXMPP = true;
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

            // The device id is the text after the last dash of resource, so a-b-DEV9 gives DEV9.
            // With no dash, lastIndexOf returns -1 and the whole string is used.
            String dev_id = mShareLinkInfo.resource.substring(mShareLinkInfo.resource.lastIndexOf("-") + 1);
            HostInfo shost = Application.getInstance().SID_get(dev_id);
            OkHttpClient client = Zenvivio_url.getHttpClient();
            client.setConnectTimeout(30, TimeUnit.SECONDS);
            // The empty JSON body is built once and reused by every attempt.
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "");
            while (!isCancelled()) {
                if (NetworkUtil.getConnectivityStatus(Application.getInstance()) == 0)
                    break;

                // Without an XMPP link to the device, both P2P managers are released and the task
                // ends with false before any request.
                if (!RoosterConnection.isAvailable(dev_id)) {
                    if (shost.sid != null) {
                        ZenvivioP2PManager.getInstance().freeP2PManager(shost.sid, 6);
                        ZenvivioP2PManager.getInstance().freeP2PManager(shost.sid, 9);
                    }
                    break;
                }

                // onConnect clears p2ping on the P2P callback thread. Being volatile, the flag's
                // change is seen by this worker's polling loop.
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
                // When the tunnel is still missing, the P2P managers are released so the next pass
                // builds them again. The UI is asked once per task to retry XMPP, and passes are
                // 10 seconds apart.
                int local_file_explorer_port = getFileExplorerPort(dev_id);
                if (local_file_explorer_port < 0) {
                    Log.v("FileXplorerManager", "Lost connection?? retrying..." + dev_id);
                    if (shost != null && shost.sid != null) {
                        ZenvivioP2PManager.getInstance().freeP2PManager(shost.sid, 6);
                        ZenvivioP2PManager.getInstance().freeP2PManager(shost.sid, 9);
                        if (mFileXplorerManagerListener != null && retryXMPP) {
                            retryXMPP = false;
                            mFileXplorerManagerListener.OnRetryXMPP(dev_id);
                        }
                    }
                    // This counter is shared with request failures. Tunnel losses stop after 11,
                    // but exceptions stop once the count passes 2, so two tunnel losses followed
                    // by one exception end the task.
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
                    // The status is kept for the listener whether it signals success or not, and
                    // any HTTP reply ends the task without another attempt.
                    mCode = response.code();
                    response.body().close();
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
     * Reads a request body back as UTF-8 text for logging. It is only called with POST or PUT
     * requests, which carry a body, and an IOException yields the fixed text.
     */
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
    public interface SendEmailListener {
        void onDone(Boolean result);
    }

    public interface GetShareLinkListListener {
        void onDone(Boolean result, List<ShareLinkInfo> mlist);
    }

    public interface ShareLinkDelListener {
        void onDone(Boolean result, int iStatusCode);
    }

    /**
     * Checks whether the maintenance URL answers and reduces the outcome to 200 or 404 for the
     * listener.
     */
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

            // Starts at 404 and becomes 200 only on a 2xx reply. A non-2xx reply or any exception,
            // including a 10-second connect timeout, leaves 404, so a 503 reaches the listener as
            // 404.
            int result = 404;

            OkHttpClient httpClient = Zenvivio_url.getHttpClient();
            httpClient.setConnectTimeout(10, TimeUnit.SECONDS);

            try {
                httpClient.setSslSocketFactory(new TLSSocketFactoryCompat());
                Request getReq = new Request.Builder().url(mUrl).build();
                Response response = httpClient.newCall(getReq).execute();
                response.body().close();
                if(response.isSuccessful()) {
                    result = 200;
                }
                if(DEBUG) Log.v("FileXplorerManager", "CheckMaintenanceTask result: " + result + " " + mUrl);

            } catch (Exception e) {
            }

            return result;
        }
    }

    /**
     * Redeems a promo code with an empty form POST and, on success, reads the product's sku and
     * display name.
     */
    public class SetPromoteCodeTask extends AsyncTask<String, Integer, Boolean>{

        /**
         * Holds the HTTP status only after a non-2xx reply. After a success or an exception it
         * keeps its starting value of 404, so listeners should look at the boolean first.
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

                RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8"),"");
                Request get_req = new Request.Builder().url(url).method("POST", body)
                        .addHeader("Authorization", mAuthorization)
                        .addHeader("Accept", "application/json").build();

                Response response = httpClient.newCall(get_req).execute();

                if(!response.isSuccessful()) {
                    int code = response.code();
                    if(DEBUG) Log.d("FileXplorerManager", "\nSetPromoteCodeTask failed = " + code);
                    mErrcode = code;
                    return false;
                }
                String content = response.body().string();
                JSONObject jObj = new JSONObject(content);

                if(DEBUG) Log.d("FileXplorerManager", "\nSetPromoteCodeTask content = " + content);


                // A 2xx reply without product, sku or display throws, and the task returns false.
                // sku and display keep whatever was read before the throw.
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
     * Asks the share service to generate a share link for a file or folder on the device. The
     * returned hash key and link URL go to the listener.
     */
    private class ShareLinkCreateHashTask extends AsyncTask<String, Integer, Boolean>
    {
        private ShareURLListener mShareURLListener = null;
        private ShareURLReq mShareURLReq = null;
        private String mHASH;
        private String mUrl;
        private volatile boolean p2ping = false;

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

            mCreateShareLinkTask = null;
        }

        @Override
        protected Boolean doInBackground(String ... url)
        {
            int errCnt = 0;

            HostInfo hostInfo = Application.getInstance().SID_get(mShareURLReq.DeviceId);

            // XMPP is checked once, before any P2P work. Without it, the device's P2P managers are
            // released and no request is made.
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
                                obj.isPortMapped();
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
            // The tunnel port is only checked here. The generate request goes to the HTTPS share
            // host, not through the tunnel.
            if(tunPort < 0){
                if(DEBUG) Log.v("FileXplorerManager", "No tunnel port??? " + mShareURLReq.DeviceId);
                return false;
            }
            OkHttpClient httpClient = Zenvivio_url.getHttpClient();
            httpClient.setConnectTimeout(DEFAULT_SHARELINK_CONN_TIMEOUT, TimeUnit.SECONDS);

            // A lost network or a non-2xx reply ends the task with false at once. Only exceptions
            // are retried, with three attempts five seconds apart.
            while(!isCancelled())
            {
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
                        // A null thumbnail is sent as an empty string, so the file JSON always
                        // carries all four keys.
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
                        if(response.isSuccessful()) {
                            String content = response.body().string();
                            if(DEBUG) Log.v("FileXplorerManager", "Send post data result: " + content);

                            JSONObject jObj = new JSONObject(content);
                            // Both keys must be present; a missing one throws and counts as a
                            // failed attempt. mHASH may therefore already be set when the task
                            // ends with false.
                            mHASH = jObj.getString("hash_key");
                            mUrl = jObj.getString("url");
                        } else {
                            if(DEBUG) Log.v("FileXplorerManager", "Send post data result failed: " + code);
                            response.body().close();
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

                    // Reached only after a 2xx reply has been parsed.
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
     * Sets the expiry and password of a share link by posting to the device's file server over the
     * P2P tunnel, building the tunnel again on each pass.
     */
    private class ShareLinkSetSecurityTask extends AsyncTask<String, Integer, Boolean>
    {
        private int mCode = -1;
        private SetShareLinkSecurityListener mSetShareLinkSecurityListener = null;
        private ShareURLReq mShareURLReq;
        private volatile boolean p2ping = false;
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
            // One counter limits both tunnel losses, which give up after 11, and request
            // exceptions, which give up once the count passes 2. Earlier tunnel losses therefore
            // shorten the budget for exceptions.
            int errCnt = 0;

            HostInfo hostInfo = Application.getInstance().SID_get(mShareURLReq.DeviceId);

            OkHttpClient httpClient = Zenvivio_url.getHttpClient();
            httpClient.setConnectTimeout(DEFAULT_SHARELINK_CONN_TIMEOUT, TimeUnit.SECONDS);

            while(!isCancelled())
            {
                // The network and XMPP are checked again on every pass, and a new P2P connection
                // is requested each time.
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
                                    obj.isPortMapped();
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
                    String httpURL = String.format("http://fs-local.zenvivio.me:%d/1/file-sharing", tunPort);

                    FormEncodingBuilder builder = new FormEncodingBuilder()
                            .add("hashkey", mShareURLReq.hashkey);

                    // Only the hash key is always sent. Expiry and password are added only when
                    // set, so a null leaves that setting out of the request.
                    if(mShareURLReq.expired_date != null){
                        builder.add(EXPIRE_TAG, mShareURLReq.expired_date);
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
                    // The status is stored for the listener; it stays -1 when no reply was
                    // received.
                    mCode = response.code();
                    response.body().close();

                    if(!response.isSuccessful()) {
                        if(DEBUG) Log.v("FileXplorerManager", "ShareLinkSetSecurityTask failed: " + mCode);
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

                // A 2xx reply ends the task with true.
                return true;

            }

            return false;
        }
    }

    /**
     * Edits an existing share link with a PUT to the link's edit path on the device's file server,
     * over the P2P tunnel. Its retry rules match the set-security task.
     */
    private class ShareLinkUpdateTask extends AsyncTask<String, Integer, Boolean>
    {
        private int mCode = -1;
        private SetShareLinkSecurityListener mSetShareLinkSecurityListener = null;
        private ShareURLReq mShareURLReq;
        private volatile boolean p2ping = false;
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

            mSetShareLinkSecurityTask = null;
        }

        @Override
        protected Boolean doInBackground(String ... url)
        {
            int errCnt = 0;

            HostInfo hostInfo = Application.getInstance().SID_get(mShareURLReq.DeviceId);

            p2ping = true;
            OkHttpClient httpClient = Zenvivio_url.getHttpClient();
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
                                    obj.isPortMapped();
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

                    // Unlike the set-security task, expiry is always sent; a null becomes an empty
                    // value, so the field is present in every edit request.
                    if(mShareURLReq.expired_date != null){
                        builder.add(EXPIRE_TAG, mShareURLReq.expired_date);
                        if(DEBUG) Log.d("FileXplorerManager", "expire date: " + mShareURLReq.expired_date);
                    } else {
                        builder.add(EXPIRE_TAG, "");
                    }

                    // The password is sent only when set.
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
                    response.body().close();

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
        void onDone(Boolean ret, String hash, String url);
    }

    public interface SetShareLinkSecurityListener
    {
        void onDone(Boolean ret, int errcode);
    }
    /**
     * Posts purchase data to the product URL, with the signature URL-encoded onto the end of the
     * URL.
     */
    public class SetProductTask extends AsyncTask<String, Integer, Boolean> {
        private String mSig;
        private String mData;
        /**
         * Stays null on success and after an exception; after a non-2xx reply it holds the status
         * code as text. This is what the listener gets as its second argument.
         */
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
                // URLEncoder turns characters such as +, / and = in the signature into %2B, %2F
                // and %3D, so the signature survives as part of the URL.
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
                // mData is sent unchanged under a form-urlencoded content type.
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

    /**
     * Reads the product catalogue. Each object becomes a ProductInfo with a label and one
     * ProductDetail per entry in its products array.
     */
    public class GetProductTask extends AsyncTask<String, Integer, Boolean> {
        public ArrayList<ProductInfo> mProductInfo;

        @Override
        protected void onPreExecute() {
            // The list is created on the main thread before the worker fills it, and it is handed
            // to the listener in onPostExecute.
            mProductInfo = new ArrayList<ProductInfo>();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (DEBUG) Log.d("FileXplorerManager", "\nGetProductTask result = " + result);
            if (mGetProductListener != null) {
                mGetProductListener.OnGetProductDone(result, mProductInfo);
            }
            // The listener is cleared, so the result is delivered only once.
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

            // A non-2xx reply ends the task at once. Exceptions, parse errors included, are
            // retried for up to three attempts, five seconds apart.
            int retry = 0;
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

                    // Expected shape: objects is an array of items, each with a label and a
                    // products array whose entries carry duration_days, is_upgrade and an id
                    // object with a google-iab key. Any missing key throws, and the attempt is
                    // retried.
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

    /**
     * Posts the caller's member settings string to the member-info URL. It succeeds only on a 2xx
     * reply whose JSON has success set to true.
     */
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
                // The string is sent unchanged under a form-urlencoded content type.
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
                    response.body().close();
                    return false;
                }
                String resp = response.body().string();
                JSONObject job_objs = new JSONObject(resp);

                if (DEBUG) Log.d("FileXplorerManager", "\nSetMemberInfoTask content = " + resp);

                // A 2xx reply with success false gives false. A reply without a success key
                // throws, is caught, and also gives false.
                if (job_objs.getBoolean("success")) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Fetches the user's profile into a MemberInfo for the listener, making at most three
     * attempts.
     */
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
            mGetMemberInfoTask = null;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // create url
            String postUrl = Zenvivio_url.getv4memberinfoUrl();

            if (DEBUG) Log.d("FileXplorerManager", "GetMemberInfoTask: " + postUrl);

            OkHttpClient httpClient = Zenvivio_url.getHttpClient();
            httpClient.setConnectTimeout(30, TimeUnit.SECONDS);

            // retry counts every attempt and errcnt counts only exceptions, and either can end the
            // loop, so there are at most three attempts. A non-2xx reply uses an attempt with no
            // pause, while an exception waits five seconds.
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
                        response.body().close();
                    } else {
                        String resp = response.body().string();
                        JSONObject job_objs = new JSONObject(resp);

                        if (DEBUG) Log.d("FileXplorerManager", "\nGetMemberInfoTask content = " + resp);

                        JSONObject job_user = job_objs.getJSONObject("user");

                        // username goes through getString, which repairs mis-decoded UTF-8 and
                        // gives null when missing. First and last names are required, and a
                        // missing one throws, costing an attempt.
                        info.username = getString("username", job_user);
                        info.first_name = job_user.getString("first_name");
                        info.last_name = job_user.getString("last_name");
                        // Social providers are optional; when the object is missing, both fields
                        // keep their defaults.
                        try {
                            JSONObject social = job_user.getJSONObject("social_providers");
                            if (social != null) {
                                info.google_oauth2 = getString("google-oauth2", social);
                                info.facebook = getString("facebook", social);
                            }
                        } catch (JSONException je) {
                        }
                        // Missing flags read as false.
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

    /**
     * Sends one queued file to the device's file server as a multipart POST over a P2P tunnel it
     * opens itself, writing progress into the upload row.
     */
    public class UploadTask extends AsyncTask<FileInfo, Integer, Boolean> {
        /**
         * Length of the whole multipart body, read before the request for logging.
         */
        long totalSize;
        FileInfo mFileinfo;
        int lastprogress = -1;
        private P2PManager mymanager;
        private int mCode   = -1;
        private int myPort   = -1;
        /**
         * Written by the P2P callback thread and polled by the worker, so it is volatile.
         */
        private volatile boolean p2ping    = true;

        public UploadTask(FileInfo fileinfo) {
            mFileinfo = fileinfo;
        }

        @Override
        protected void onPreExecute() {
            // The Wi-Fi wakelock taken here is released in onPostExecute or, for a cancelled
            // upload, in onCancelled, so each start is paired with one release.
            Application.getInstance().aquireWIFIWakelock();
            if (DEBUG) Log.v("FileXplorerManager", "Upload >>>>>>> " + mFileinfo.id);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // The row is written only when the percentage changes. With progress reports 0, 0, 1,
            // 1, 2, the database is written three times.
            if (lastprogress != progress[0]) {
                lastprogress = progress[0];

                mFileinfo.uploadStatus = UPLOAD_STATE_PROCESSING;
                mFileinfo.progress = progress[0];
                db.updateUploadInfo(mFileinfo);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (DEBUG) Log.v("FileXplorerManager", "Upload <<<<<<< " + mFileinfo.id);
            // A finished upload's row is deleted; a failed one is kept with status FAIL and its
            // last progress.
            mFileinfo.uploadStatus = result ? UPLOAD_STATE_DONE : UPLOAD_STATE_FAIL;
            if (result)
                db.deleteUploadInfo(mFileinfo.id);
            else
                db.updateUploadInfo(mFileinfo);
            // The task leaves the map before processNextQueue runs, and processNextQueue then
            // starts the next pending row.
            mUploadTaskQueue.remove(mFileinfo.id);
            if (!result)
                mFileinfo.httpcode = mCode;
            if (mFileXplorerManagerListener != null) {
                mFileXplorerManagerListener.OnUploadReady(mFileinfo);
            }
            // processNextQueue runs the next task's onPreExecute synchronously, so the next
            // wakelock is taken before this one is released.
            processNextQueue();
            Application.getInstance().releaseWIFIWakelock();
        }

        @Override
        protected void onCancelled(Boolean result) {
            // A cancelled upload skips onPostExecute, so its wakelock is released here.
            Application.getInstance().releaseWIFIWakelock();
        }

        @Override
        protected Boolean doInBackground(FileInfo... info) {
            // Priority 3 is below Thread.NORM_PRIORITY (5), so the upload yields to the UI and
            // other work.
            Thread.currentThread().setPriority(3);

            // The destination path on the device is derived from the row's relpath by
            // HostUtils.getFilePath.
            String terminalpath = HostUtils.getFilePath(mFileinfo.relpath);

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Ten attempts are counted for tunnel failures and request exceptions. A missing
            // network does not use an attempt, so the loop keeps waiting in 5-second steps until a
            // network appears.
            int retry = 10;
            while (retry > 0) {
                final String sid = mFileinfo.sid;

                // setup P2P
                p2ping = true;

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
                // A new P2P connection is requested on every pass. onConnect records the local
                // file-server port, or -1, and releases the wait below.
                ZenvivioP2PManager.getInstance().CreateP2PManagerFromID(Application.getInstance(),
                        sid,
                        9,
                        "rdz.relay.example",
                        Application.getInstance().remotePortList,
                        new ZenvivioP2PManager.P2P_OnConnectionReadyListener() {

                            @Override
                            public void onConnect(int errorCode, P2PManager manager) {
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

                // A cancel that came during the delay or the tunnel wait ends the task unsent.
                if (isCancelled())
                    break;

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

                // When an extra Authorization value exists for the device, an interceptor adds it
                // to each request, looking the value up at send time.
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
                    RequestBody requestBodyA = new MultipartBuilder()
                            .type(MultipartBuilder.FORM)
                            .addFormDataPart("dst", terminalpath)
                            .addFormDataPart("upload_file", binaryFile.getName(), RequestBody.create(streamtype, binaryFile))
                            .build();

                    // Progress is bytes written over the total length, truncated, so 512000 of
                    // 2048000 bytes gives 25.
                    CountingRequestBody requestBody = new CountingRequestBody(requestBodyA, new CountingRequestBody.Listener() {
                        @Override
                        public void onRequestProgress(long bytesWritten, long contentLength) {
                            publishProgress((int) ((float) bytesWritten / contentLength * 100F));
                        }
                    });


                    // OkHttp's multipart length includes boundaries and part headers, so the
                    // percentage covers the whole request, not the file alone.
                    totalSize = requestBodyA.contentLength();
                    if (DEBUG)
                        Log.v("FileXplorerManager", retry + ": UploadTask: multipartContent: " + totalSize + "\n");
                    HostInfo hostinfo = Application.getInstance().SID_get(mFileinfo.mDeviceID);
                    // Reports 0% so the row shows as processing before the first bytes are sent.
                    publishProgress(0);

                    Response response = httpClient.newCall(new Request.Builder()
                            .url(postUrl)
                            .post(requestBody)
                            .addHeader("access-token", hostinfo.token)
                            .build()).execute();

                    int retcode = response.code();
                    // Only 200 and 201 count as success. Any other status ends the task with
                    // false, without another attempt.
                    if ((retcode == 200) || (retcode == 201)) {
                        response.body().string();
                        if (DEBUG) Log.v("FileXplorerManager", "Send post data result: " + retcode);
                        return true;
                    } else {
                        mCode = retcode;
                        if (mThecusAuth == null)
                            mCode = -1;
                        if (DEBUG) Log.v("FileXplorerManager", "Send post data result failed: " + mCode);
                        response.body().close();
                    }
                } catch (SocketTimeoutException e) {
                    if (DEBUG) Log.v("FileXplorerManager", "U SocketTimeoutException: " + e.toString());
                    if (mymanager != null)
                        mymanager.StopConnectHost(true);
                    try { Thread.sleep(3000);} catch (InterruptedException e1) { e1.printStackTrace();}
                    retry--;
                    continue;   // retry
                } catch (InterruptedIOException e) {
                    if (DEBUG) Log.v("FileXplorerManager", "U InterruptedIOException: " + e.toString());
                    break;      // exit retry
                } catch (Exception e) {
                    // Any other exception, such as a missing local file or a refused connection,
                    // uses an attempt and waits 3 seconds.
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
    /**
     * Lists one folder of a device through a freshly built P2P tunnel, filling an XplorerInfo that
     * onPostExecute hands to the listener whether the listing succeeded or not.
     */
    private class GetFileListTask extends AsyncTask<String, Integer, Boolean> {
        private XplorerInfo mXplorerInfo;
        boolean enablecache = false;
        String mDeviceId;
        private volatile boolean p2ping = true;
        private int myPort = -1;
        private P2PManager mymanager;
        private boolean retryXMPP = true;

        public GetFileListTask(boolean enablecache, String deviceId) {
            this.enablecache = enablecache;
            this.mDeviceId = deviceId;
        }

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
            // Makes at most LOADLIST_RETRY_COUNT + 1 = 11 passes, and each pass checks XMPP again
            // and requests a new P2P connection.
            while((retry <= LOADLIST_RETRY_COUNT) && !isCancelled())
            {
                HostInfo hostInfo = Application.getInstance().SID_get(mDeviceId);
                boolean connectstatus = RoosterConnection.isAvailable(mDeviceId);
                // Without XMPP the task ends at once with false, leaving httpResult as the new
                // XplorerInfo had it.
                if (!connectstatus) {
                    if (hostInfo.sid != null) {
                        ZenvivioP2PManager.getInstance().freeP2PManager(hostInfo.sid, 6);
                        ZenvivioP2PManager.getInstance().freeP2PManager(hostInfo.sid, 9);
                    }
                    return false;
                }

                p2ping = true;
                ZenvivioP2PManager.getInstance().CreateP2PManagerFromID(Application.getInstance(), hostInfo.sid, 9,
                       "rdz.vendor.example", Application.getInstance().remotePortList, new ZenvivioP2PManager.P2P_OnConnectionReadyListener() {
                            @Override
                            public void onConnect(int result, P2PManager m) {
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

                // The link is reset from the caller's value on each pass, so the port rewrite
                // always starts from the original text.
                mXplorerInfo.endpointLink = params[0];

                if(myPort > 0 && mymanager != null) {
                    try {
                        // a ":-1/" port placeholder is swapped for a valid one so the URI parses before the tunnel port is set
                        URI uri = new URI(mXplorerInfo.endpointLink.replace(":-1/", ":99999/"));
                        mXplorerInfo.endpointLink = setUriPort2(uri, myPort);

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

                    // The list is emptied before each request, so a retried pass does not append
                    // to entries left by a failed one.
                    mXplorerInfo.contents.clear();

                    // httpResult starts at 200 and is overwritten with the status code of a
                    // rejected reply, or with -1 on a timeout or parse failure.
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
                            response.body().close();
                            // A rejected reply ends the task without a retry, and the listener
                            // sees its status code in httpResult.
                            mXplorerInfo.httpResult = (mThecusAuth == null) ? -1 : code;
                            return false;
                        }

                        String res = response.body().string();
                        jObj = new JSONObject(res);
                        JSONObject meta = (JSONObject) jObj.get("meta");
                        JSONArray listArray = (JSONArray) jObj.get("objects");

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
                                    // name, abspath, api_url, download_url, ext, is_dir, mime,
                                    // relpath and mtime are required. One missing field throws,
                                    // sets httpResult to -1, and retries the whole listing.
                                    fileInfo.name = listObj.getString("name");
                                    fileInfo.abspath = listObj.getString("abspath");
                                    fileInfo.api_url = listObj.getString("api_url");
                                    fileInfo.download_url = listObj.getString("download_url");
                                    fileInfo.ext = listObj.getString("ext");
                                    fileInfo.is_dir = listObj.getBoolean("is_dir");
                                    fileInfo.mime = listObj.getString("mime");
                                    fileInfo.relpath = listObj.getString("relpath");
                                    // BigDecimal avoids scientific notation, so an mtime of
                                    // 1500000000.5 becomes "1500000000.5" rather than
                                    // "1.5000000005E9".
                                    fileInfo.mtime = BigDecimal.valueOf(listObj.getDouble("mtime")).toPlainString();
                                    fileInfo.extension = FileExtensionType.getFileTypeForExtensionAndType(fileInfo.ext, fileInfo.is_dir ? "folder" : "file");

                                    try {
                                        // size is optional and is 0 when missing.
                                        fileInfo.size = listObj.getLong("size");
                                    } catch (JSONException e) {
                                        fileInfo.size = 0;
                                    }

                                    // acl is optional, and its letters are matched
                                    // case-insensitively, so "RW-" gives readable and writeable
                                    // but not executable.
                                    String acl = getString("acl", listObj);
                                    if (acl != null) {
                                        acl = acl.toLowerCase();
                                        fileInfo.readable = acl.contains("r");
                                        fileInfo.writeable = acl.contains("w");
                                        fileInfo.executable = acl.contains("x");
                                    }
                                    mXplorerInfo.contents.add(fileInfo);
                                }
                                // Only non-empty listings are cached, under the rewritten link
                                // that includes the tunnel port; an empty folder is not stored.
                                if (enablecache){
                                    saveXplorerInfo2Cache(mXplorerInfo.endpointLink, mXplorerInfo);
                                }
                            }
                         }

                        // Also reached when objects is empty, which gives an empty listing with
                        // httpResult 200.
                        return true;

                    } catch (SocketTimeoutException e) {
                        if (DEBUG) Log.v("FileXplorerManager", "filelist SocketTimeoutException: " + e.toString());
                        // A timeout stops the P2P host connection before the pass is retried, and
                        // it adds 3 seconds to the 5-second pause below.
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

                    retry++;
                    if(retry > LOADLIST_RETRY_COUNT){
                        break;
                    }
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                else{
                    // No usable tunnel: the P2P managers are released, the UI is asked once per
                    // task to retry XMPP, and the next pass comes after 10 seconds. Running out of
                    // passes here sets httpResult to -1.
                    if (DEBUG) Log.v("FileXplorerManager", "GetFileListTask: Lost connection?? retrying..." + mDeviceId + " " + mXplorerInfo.endpointLink);
                    if (hostInfo != null) {
                        if (hostInfo.sid != null) {
                            ZenvivioP2PManager.getInstance().freeP2PManager(hostInfo.sid, 6);
                            ZenvivioP2PManager.getInstance().freeP2PManager(hostInfo.sid, 9);
                            if (mFileXplorerManagerListener != null && retryXMPP) {
                                retryXMPP = false;
                                mFileXplorerManagerListener.OnRetryXMPP(mDeviceId);
                            }
                        }
                    }
                    retry++;
                    if(retry > LOADLIST_RETRY_COUNT){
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
     * Sends one unlink call per folder name and reports each result through onProgressUpdate as
     * soon as it arrives.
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
                // Progress values are the index and 1 for success or 0 for failure, so the
                // listener gets one call per name, in list order.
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
            // foldernames is the caller's own list, so that list is empty once the task has
            // finished.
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
            // Without a tunnel nothing is sent, and no result is reported for any folder.
            if (port < 0) {
                if (DEBUG) Log.v("FileXplorerManager", "No tunnel port??? " + mDeviceId);
                return false;
            }
            for (int i = 0; i < foldernames.size(); i++) {
                // JSONObject.quote adds the quotes and escapes special characters, so a name a"b
                // is sent as "a\"b".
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
                        publishProgress(i, 1);
                    } else {
                        if (DEBUG) Log.v("FileXplorerManager", "Send post data result failed: " + code);
                        response.body().close();
                        publishProgress(i, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    publishProgress(i, 0);
                }
            }
            // onPostExecute does not use the return value; results reach the listener only through
            // progress.
            return false;
        }
    }

    /**
     * Copies each selected path to one destination with one cp call per path, removing finished
     * paths from the caller's list.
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

            // A null selection returns before any listener call.
            if (copyArray == null) {
                return;
            }

            // mCode is reported only when the task returns false.
            if ((mHttpResponseCodeListener != null) && !result) {
                mHttpResponseCodeListener.OnHttpResponse(mCode);
            }

            if (mFileXplorerManagerListener != null) {
                // With result true the count is the original number of paths, and the list holds
                // the paths that failed. With false nothing was sent and the list is unchanged, so
                // 5 paths with no tunnel give 5 - 5 = 0.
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
                // Timeouts are 30 minutes each, against 30 seconds of connect timeout for a move.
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

                    // A 504 counts like a 200, and the path is treated as copied. Any other code,
                    // including other 2xx codes, keeps the path in the list.
                    if ((code == 200) || (code == 504)) {
                        String res = response.body().string();
                        if (DEBUG) Log.v("FileXplorerManager", "Deleted: " + source + ", " + res);
                        it.remove();
                    } else {
                        mCode = (mThecusAuth == null) ? -1 : code;
                        if (DEBUG) Log.v("FileXplorerManager", "Send post data result failed: " + mCode);
                        response.body().close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Always true once requests were attempted, even if every one failed; the list shows
            // which paths failed.
            return true;
        }
    }

    /**
     * Moves each selected path to one destination with one mv call per path, removing paths
     * accepted with a 2xx reply from the caller's list.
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

            if (moveArray == null) {
                return;
            }

            if ((mHttpResponseCodeListener != null) && !result) {
                mHttpResponseCodeListener.OnHttpResponse(mCode);
            }

            if (mFileXplorerManagerListener != null) {
                // Counts the same way as copy: true passes the original total with the list of
                // failed paths, and false means no tunnel and a count of 0.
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

                    if (response.isSuccessful()) {
                        String res = response.body().string();
                        if (DEBUG) Log.v("FileXplorerManager", "Deleted: " + shareName + ", " + res);
                        it.remove();
                    } else {
                        mCode = (mThecusAuth == null) ? -1 : code;
                        if (DEBUG) Log.v("FileXplorerManager", "Send post data result failed: " + mCode);
                        response.body().close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
    }
    /**
     * Sends a power command, given as the method name, to the device over a P2P tunnel, and on
     * success sets the device's state in HostManager's list.
     */
    private class PowerControlTask extends AsyncTask<String, Integer, Boolean>{
        private String mDeviceId, mSID;
        private zenvivio_config.deviceState mdeviceState;
        private int retry = 3, myPort;
        private volatile boolean p2ping;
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

            // The first tunnel request starts on the main thread before doInBackground, which
            // waits for its callback.
            initConnection();
            super.onPreExecute();
        }
        /**
         * Sets p2ping before asking for a connection. onConnect stores the local port, or -1, and
         * clears the flag, which releases the wait loop.
         */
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
                // The new state is set on every list entry with this device id, then message 0
                // carrying TRUE goes to HostManager's handler.
                for(DeviceItem device: HostManager.getInstance().getHostList()) {
                    if (device.deviceId.equals(mDeviceId)) {
                        device.status = mdeviceState;
                    }
                }
                HostManager.getInstance().mHandler.obtainMessage
                        (0, Boolean.valueOf(true)).sendToTarget();
            }else{
                // A failed command removes the device from the online list and asks for the host
                // list to be refreshed.
                Application.getInstance().mHostOnlineList.remove(mDeviceId);
                HostManager.getInstance().doRefreshHostList(0L, null);
            }
            super.onPostExecute(res);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            OkHttpClient client = null;
            String url, json;
            HostInfo mHostInfo=null;
            json = String.format(xPowerControl, params[0]);

            // There are three tries. A non-2xx reply or an exception uses one; a missing port uses
            // one and requests a new tunnel; losing XMPP ends the loop at once.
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
                    url = String.format("http://switch-local.relay.example:%d/1/rpc", myPort);

                    mHostInfo = Application.getInstance().SID_get(mDeviceId);
                    if (DEBUG) { Log.v("FileXplorerManager", "PowerControlTask: "+url + "\n" + json); }
                    client = Zenvivio_url.getHttpClient();
                    client.setConnectTimeout(30, TimeUnit.SECONDS);// connect timeout

                    if (mThecusAuth.get(mDeviceId) !=null){
                        if (DEBUG) { Log.d("FileXplorerManager", "mThecusAuth set for "+mDeviceId); }
                        client.networkInterceptors().add(new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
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


                        Response okrsp;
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
                            okrsp.body().close();
                            retry--;
                            Thread.sleep(3000);
                        }
                    } catch (Exception e){
                        if (DEBUG) { Log.e("FileXplorerManager", "Exception: "+e.toString());
                        }

                        retry--;
                        // After an exception the P2P managers are released and a new tunnel is
                        // requested, so the next try waits for it.
                        if (mSID != null) {
                            ZenvivioP2PManager.getInstance().freeP2PManager(mSID, 6);
                            ZenvivioP2PManager.getInstance().freeP2PManager(mSID, 9);
                        }
                        initConnection();
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }

                }else{
                    if (DEBUG) { Log.v("FileXplorerManager", "No tunnel port??? "+mDeviceId); }
                    retry--;
                    // There is no pause here: the next pass blocks in the p2ping loop until the
                    // new tunnel reports.
                    initConnection();
                }
            }
            // result stays false; a success returns true directly from inside the loop.
            return result;
        }
    }
    /**
     * Renames one path with a single rename call, with no retry.
     */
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
            // mCode stays -1 when no request was made, for example when there is no tunnel.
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
            String url, json;

            // Set on the worker and read in onPostExecute; AsyncTask makes writes from
            // doInBackground visible there.
            oldname = input[0];
            newname = input[1];

            // Both names pass through JSONObject.quote, so quotes and backslashes in them are
            // escaped.
            json = String.format("{\"jsonrpc\": \"2.0\", \"method\": \"rename\", \"params\": {\"source\": %s, \"dest\": %s}, \"id\": \"1\"}", JSONObject.quote(oldname), JSONObject.quote(newname));

            HostInfo mHostInfo=null;
            fileExplorerPort = getFileExplorerPort(mDeviceId);
            mHostInfo = Application.getInstance().SID_get(mDeviceId);
            if (fileExplorerPort >= 0){
                url = String.format("http://fs-local.relay.example:%d/1/rpc", fileExplorerPort);
                if (DEBUG) { Log.v("FileXplorerManager", "RenameTask: " + url + "\n" + json); }
                client = Zenvivio_url.getHttpClient();
                client.setConnectTimeout(30, TimeUnit.SECONDS);// connect timeout

                if (mThecusAuth.get(mDeviceId) !=null){
                    if (DEBUG) { Log.d("FileXplorerManager", "mThecusAuth set for "+mDeviceId); }
                    client.networkInterceptors().add(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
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

                    Response okrsp;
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
                        okrsp.body().close();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                if (DEBUG) { Log.v("FileXplorerManager", "No tunnel port??? "+mDeviceId); }
            }
            return result;
        }
    }
    /**
     * Deletes each selected path with one rm call per path and removes the deleted ones from the
     * caller's list.
     */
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
            // mCode holds the status of the last rejected delete, or -1 when nothing was rejected
            // or nothing was sent.
            if (mHttpResponseCodeListener != null && !result) {
                mHttpResponseCodeListener.OnHttpResponse(mCode);
            }
            if (mFileXplorerManagerListener != null)
                mFileXplorerManagerListener.OnDeleteDone(deleteArray, total);
            mDeleteTask = null;
        }

        @Override
        protected Boolean doInBackground(ArrayList<String>... params) {
            boolean result = false;
            OkHttpClient client = null;
            String url, json;

            deleteArray = params[0];
            if (deleteArray == null) return result;
            total = deleteArray.size();

            int fileExplorerPort;
            HostInfo mHostInfo=null;
            fileExplorerPort = getFileExplorerPort(mDeviceId);
            // The URL is formatted before the port check, so it may contain -1, but it is not used
            // in that case.
            url = String.format("http://fs-local.relay.example:%d/1/rpc", fileExplorerPort);
            mHostInfo = Application.getInstance().SID_get(mDeviceId);
            if (fileExplorerPort < 0){
                if (DEBUG) { Log.v("FileXplorerManager", "No tunnel port??? "+mDeviceId); }
                return result;
            }
            // successfully deleted entries are removed from deleteArray
            Iterator<String> It= deleteArray.iterator();
            while (It.hasNext()) {
                String sName = It.next();
                json = String.format("{\"jsonrpc\": \"2.0\", \"method\": \"rm\", \"params\": {\"source\": %s}, \"id\": \"1\"}", JSONObject.quote(sName));
                client = Zenvivio_url.getHttpClient();
                // Each rm call gets three-minute connect, read and write timeouts.
                client.setConnectTimeout(3, TimeUnit.MINUTES);// connect timeout
                client.setReadTimeout(3, TimeUnit.MINUTES);       // socket timeout
                client.setWriteTimeout(3, TimeUnit.MINUTES);       // socket timeout

                if (mThecusAuth.get(mDeviceId) !=null){
                    if (DEBUG) { Log.d("FileXplorerManager", "mThecusAuth set for "+mDeviceId); }
                    client.networkInterceptors().add(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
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

                    Response okrsp;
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
                        okrsp.body().close();
                    }

                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            // True only when every path was deleted.
            return deleteArray.isEmpty();
        }
    }
    /**
     * Creates one folder with a mkdir call whose source is the parent path and whose dest is the
     * new name.
     */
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
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            OkHttpClient client = null;
            String url, json;

            // params[0] is the parent path and params[1] the name, and the name is also what the
            // listener gets back.
            foldername = params[1];
            json = String.format("{\"jsonrpc\": \"2.0\", \"method\": \"mkdir\", \"params\": {\"source\": %s, \"dest\": %s}, \"id\": \"1\"}", JSONObject.quote(params[0]), JSONObject.quote(params[1]));

            int fileExplorerPort;
            HostInfo mHostInfo=null;
            fileExplorerPort = getFileExplorerPort(mDeviceId);
            url = String.format("http://fs-local.relay.example:%d/1/rpc", fileExplorerPort);
            mHostInfo = Application.getInstance().SID_get(mDeviceId);
            if (fileExplorerPort >= 0){
                if (DEBUG) { Log.v("FileXplorerManager", "CreateFolderTask: "+url + "\n" + json); }
                client = Zenvivio_url.getHttpClient();
                client.setConnectTimeout(30, TimeUnit.SECONDS);// connect timeout

                if (mThecusAuth.get(mDeviceId) !=null){
                    if (DEBUG) { Log.d("FileXplorerManager", "mThecusAuth set for "+mDeviceId); }
                    client.networkInterceptors().add(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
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

                    Response okrsp;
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
                        okrsp.body().close();
                        mCode = nStatusCode;
                        if (mThecusAuth == null) mCode = -1;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                if (DEBUG) { Log.v("FileXplorerManager", "No tunnel port??? "+mDeviceId); }
            }
            return result;
        }
    }

    /**
     * Maps a device folder by posting its absolute path and a name to /1/map on the file server,
     * with no retry and without the per-device Authorization header.
     */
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
            // newname is the second argument given to StartMAPFolder, passed to the listener as
            // the message.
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
            String url, json;
            newname = path[1];
            url = String.format("http://fs-local.relay.example:%d%s", fileExplorerPort, "/1/map");
            // the absolute path and the name are quoted for the JSON body
            json = String.format("{\"abspath\": %s, \"name\": %s}", JSONObject.quote(path[0]), JSONObject.quote(path[1]));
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

                Response okrsp;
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
                    okrsp.body().close();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            return result;
        }
    }
    /**
     * Lists the device's top level, up to 500 entries, through a P2P tunnel built on each pass,
     * and caches the result under RootCacheID when asked.
     */
    private class GetRootFoldersTask extends AsyncTask<String, Integer, Boolean> {
        boolean enablecache = false;
        private String mDeviceId;
        private P2PManager mymanager;
        private volatile boolean p2ping = true;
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
            if(mFileXplorerManagerListener != null) mFileXplorerManagerListener.OnRootFolderReady(mXplorerInfo);
            mGetRootFoldersTask = null;
        }

        @Override
        protected Boolean doInBackground(String... sUrl) {

            // XMPP is checked only once, at the start; later passes retry only the tunnel.
            if(!RoosterConnection.isAvailable(mDeviceId)) return false;

            // ret is never set to true. A successful pass returns true directly, and every break
            // leads to false.
            Boolean ret = false;
            int retry = 0;
            while(!isCancelled()) {
                HostInfo hinfo = Application.getInstance().SID_get(mDeviceId);
                p2ping = true;
                ZenvivioP2PManager.getInstance().CreateP2PManagerFromID(Application.getInstance(), hinfo.sid, 9, "relay.example",
                        Application.getInstance().remotePortList, new ZenvivioP2PManager.P2P_OnConnectionReadyListener() {
                            @Override
                            public void onConnect(int errorcode, P2PManager p2PManager) {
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

                // A port of 0 also counts as no tunnel. There are up to 10 retries, 10 seconds
                // apart, after which httpResult is set to -1.
                if (myPort <= 0) {
                    if(DEBUG) Log.v("FileXplorerManager", "GetRootFoldersTask: Lost connection?? retrying...." + mDeviceId);
                    if(++retry>LOADLIST_RETRY_COUNT) {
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

                String urlString = String.format("http://files.example:%d/1/ls?limit=500", myPort);
                urlString = urlString.replaceAll(" ", "%20");
                if (DEBUG) Log.d("FileXplorerManager", "GetRootFoldersTask: " + urlString);

                if (myPort < 0) {
                    if (DEBUG) Log.v("FileXplorerManager", "No tunnel port??? " + mDeviceId);
                    mXplorerInfo.httpResult = -1;
                    break;
                }

                OkHttpClient client = Zenvivio_url.getHttpClient();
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

                // Cleared before each request, so a retried pass starts from an empty listing with
                // httpResult 200.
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
                    if (!response.isSuccessful()) {
                        if (DEBUG) Log.d("FileXplorerManager", "GetRootFoldersTask failed = " + responsecode);
                        response.body().close();
                        // A rejected reply ends the task, and the listener sees its status code in
                        // httpResult.
                        mXplorerInfo.httpResult = (mThecusAuth != null) ? responsecode : -1;
                        break;
                    }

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

                                    finfo.name = jObject.getString("name");
                                    finfo.abspath = jObject.getString("abspath");
                                    finfo.api_url = jObject.getString("api_url");
                                    finfo.download_url = jObject.getString("download_url");
                                    finfo.ext = jObject.getString("ext");
                                    finfo.is_dir = jObject.getBoolean("is_dir");
                                    finfo.mime = jObject.getString("mime");
                                    finfo.relpath = jObject.getString("relpath");
                                    finfo.mtime = BigDecimal.valueOf(jObject.getDouble("mtime")).toPlainString();
                                    String access = getString("acl", jObject);
                                    if (access != null) {
                                        // mACLMode turns on once any entry carries an acl field.
                                        if(!mXplorerInfo.mACLMode) {
                                            mXplorerInfo.mACLMode = true;
                                        }
                                        access = access.toLowerCase();
                                        finfo.readable = access.contains("r");
                                        finfo.writeable = access.contains("w");
                                        finfo.executable = access.contains("x");
                                    }
                                    mXplorerInfo.contents.add(finfo);
                                }
                                // Only non-empty root listings are cached.
                                if (enablecache) saveXplorerInfo2Cache(RootCacheID, mXplorerInfo);
                            }
                        }
                    }
                    return true;
                } catch (SocketTimeoutException e) {
                    if (DEBUG) Log.v("FileXplorerManager", "rootlist SocketTimeoutException: " + e.toString());
                    // After a timeout the host connection is stopped, and 3 more seconds pass
                    // before the regular 5-second pause.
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
                // Request failures share this counter with tunnel losses, so 11 failures of either
                // kind end the task.
                if(++retry>LOADLIST_RETRY_COUNT) {
                    break;
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } //while

            return ret;
        }
    }

    /**
     * Asks the device's media service about one file and collects its stream URLs by quality name
     * for the listener.
     */
    private class GetAVInfoTask extends AsyncTask<String, Integer, Boolean> {
        private AVInfoListener mAVInfoListener;
        private int mPos;
        private AVItem mAVItem;
        private String mDeviceId;

        public GetAVInfoTask(String deviceId, int pos, AVInfoListener avinfoListener) {
            mAVInfoListener = avinfoListener;
            mPos = pos;
            mDeviceId = deviceId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mAVItem = new AVItem();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(DEBUG) Log.d("FileXplorerManager", "\nGetAVInfoTask result = " + result + " " + mAVItem + " " + mPos);
            if(mAVInfoListener != null) mAVInfoListener.OnAVInfoReady(result, mAVItem, mPos);
            mGetAVInfoTask = null;
        }

        @Override
        protected Boolean doInBackground(String... sUrl) {
            int tunnelport = getFileExplorerPort(mDeviceId);
            String urlString = "";
            int retry = 0;
            Boolean ret = false;
            HostInfo hinfo = Application.getInstance().SID_get(mDeviceId);

            if (tunnelport < 0) {
                if (DEBUG) Log.v("FileXplorerManager", "No tunnel port??? " + mDeviceId);
                return ret;
            }

            try {
                // Example: /video/my clip.mp4 is encoded to %2Fvideo%2Fmy+clip.mp4, then + becomes
                // %20 and %2F becomes / again, giving /video/my%20clip.mp4, so the path separators
                // stay.
                urlString = String.format("http://media.example:%d/2/start/http://files.example:36480%s",
                        tunnelport, URLEncoder.encode(sUrl[0], "UTF-8").replaceAll("\\+", "%20"));
                urlString = urlString.replaceAll("%2F", "/");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (DEBUG) Log.d("FileXplorerManager", "GetAVInfoTask: " + urlString);

            OkHttpClient client = Zenvivio_url.getHttpClient();
            client.setConnectTimeout(30, TimeUnit.SECONDS);
            // A non-2xx reply ends the task at once. Exceptions, including a missing duration or
            // available_qualities, give up to three attempts five seconds apart.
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
                        response.body().close();
                        break;
                    }
                    String content = response.body().string();
                    JSONObject jObj = new JSONObject(content);
                    if (DEBUG) Log.d("FileXplorerManager", "\nGetAVInfoTask content = " + content);
                    mAVItem.id = getString("id", jObj);
                    // duration is required and is turned into plain decimal text; id and poster
                    // are optional and null when missing.
                    mAVItem.duration = BigDecimal.valueOf(jObj.getDouble("duration")).toPlainString();
                    mAVItem.poster = getString("poster", jObj);

                    JSONObject jgroups = (JSONObject) jObj.get("available_qualities");

                    // A Location header is stored under the key Auto, next to the named qualities.
                    String hLURL = response.headers().get("Location");
                    if (hLURL != null) {
                        mAVItem.mHashList.put("Auto", hLURL);
                    }

                    if(jgroups != null) {
                        if (DEBUG) Log.v("FileXplorerManager", "groups>>" + jgroups.toString());
                        for (Iterator<String> keys = jgroups.keys(); keys.hasNext(); ) {
                            String iKey = keys.next();
                            try {
                                // Each quality maps its name to a URL string; an entry that raises
                                // a JSONException is logged and skipped.
                                String iValue = (String) jgroups.get(iKey);
                                if (DEBUG) Log.v("FileXplorerManager", iKey + ">>" + iValue);
                                mAVItem.mHashList.put(iKey, iValue);
                            } catch (JSONException e) {
                                if (DEBUG) Log.v("FileXplorerManager", "JSONException>>" + e.toString());
                            }
                        }
                        if (DEBUG) Log.v("FileXplorerManager", ">>" + mAVItem.toString());
                        // Success needs at least one stream URL, from the header or from the
                        // quality map.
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

    /**
     * Reads the list of mapped folders from the given URL once, with no retry, and hands the
     * result to the FolderMapListener.
     */
    private class GetMAPTask extends AsyncTask<String, Integer, Boolean> {
        private String mDeviceId;
        private XplorerInfo mXplorerInfo;

        public GetMAPTask(String deviceId) {
            mDeviceId = deviceId;
        }

        @Override
        protected void onPreExecute() {
            mXplorerInfo = new XplorerInfo();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(DEBUG) Log.d("FileXplorerManager", "GetMAPTask result = " + result);
            // The listener always gets an XplorerInfo, which is empty when the request failed.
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

                                    // Only name, abspath, api_url and mtime are read for a mapped
                                    // folder. A missing one throws, and the task ends with
                                    // whatever entries were already added.
                                    finfo.name = jObject.getString("name");
                                    finfo.abspath = jObject.getString("abspath");
                                    finfo.api_url = jObject.getString("api_url");
                                    finfo.mtime = BigDecimal.valueOf(jObject.getDouble("mtime")).toPlainString();
                                    mXplorerInfo.contents.add(finfo);
                                }
                                // True only when at least one mapped folder was listed.
                                ret = true;
                            }
                        }
                    }
                } else {
                    if (DEBUG) Log.d("FileXplorerManager", "GetMAPTask failed = " + responsecode);
                    response.body().close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }
    }
}
