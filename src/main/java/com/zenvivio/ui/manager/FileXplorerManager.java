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

public class FileXplorerManager {
	private static FileXplorerManager instance = null;
	private static final String  TAG = "FileXplorerManager";
	/**
	 * Equivalent to GLOBAL_DEBUG alone.
	 */
	private static final boolean DEBUG = Application.GLOBAL_DEBUG & true;

	/**
	 * Format arguments are the local port, then the path appended after the embedded file-server
	 * URL.
	 */
	public static final String AVInfoLink = "http://media.local-gateway.example:%d/2/start/http://fs.local-gateway.example:36480%s";
	public static final int DEFAULT_LIMIT = 100;
	private static final int DEFAULT_MAX_FETCH_FOLDER = 500;
	private static final int DEFAULT_SHARELINK_CONN_TIMEOUT = 180;
	private static final String EXPIRE_TAG = "expired_date";
	private static final int LOADLIST_RETRY_COUNT = 10;
	/**
	 * Takes the port, the source path and a limit such as DEFAULT_LIMIT.
	 */
	public static final String ListFoldersLink = "http://fs.local-gateway.example:%d/1/ls?src=%s&limit=%d";
	public static final String ListMAPLink = "http://fs.local-gateway.example:%d%s";
	/**
	 * The root listing has its limit fixed at 500, the same value as DEFAULT_MAX_FETCH_FOLDER.
	 */
	public static final String ListRootFoldersLink = "http://fs.local-gateway.example:%d/1/ls?limit=500";
	public static final String MediaViewLink = "http://fs.local-gateway.example:%d%s";
	/**
	 * Takes the port, two path segments, then the file path. The older form below has no slash
	 * between the second segment and the embedded URL.
	 */
	public static final String PhotoViewLink = "http://media.local-gateway.example:%d/1/preview/%s/%s/http://fs.local-gateway.example:36480%s";
	public static final String PhotoViewLinkOld = "http://media.local-gateway.example:%d/1/preview/%s/%shttp://fs.local-gateway.example:36480%s";
	public static final String PostActionLink = "http://fs.local-gateway.example:%d/1/rpc";
	public static final String PostPowerLink = "http://switch.local-gateway.example:%d/1/rpc";
	public static final String RootCacheID = "%ROOT%";
	/**
	 * Upload states stored in the upload rows of the database; processing rows are reconciled in
	 * getInstance.
	 */
	public static final int UPLOAD_STATE_CANCEL = 4;
	public static final int UPLOAD_STATE_DONE = 3;
	public static final int UPLOAD_STATE_FAIL = 2;
	public static final int UPLOAD_STATE_NONE = 0;
	public static final int UPLOAD_STATE_PROCESSING = 1;
	/**
	 * JSON-RPC 2.0 bodies filled with String.format. Values are inserted verbatim, so a quote or
	 * backslash in a path has to be escaped beforehand to keep the JSON valid.
	 */
	public static final String xCopyFile = "{\"jsonrpc\": \"2.0\", \"method\": \"cp\", \"params\": {\"source\": \"%s\", \"dest\": \"%s\"}, \"id\": \"1\"}";
	public static final String xCreateFolder = "{\"jsonrpc\": \"2.0\", \"method\": \"mkdir\", \"params\": {\"source\": \"%s\", \"dest\": \"%s\"}, \"id\": \"1\"}";
	public static final String xDeleteFile = "{\"jsonrpc\": \"2.0\", \"method\": \"rm\", \"params\": {\"source\": \"%s\"}, \"id\": \"1\"}";
	/**
	 * Fills the abspath and name fields in that order.
	 */
	public static final String xMapFolder = "{\"abspath\": \"%s\", \"name\": \"%s\"}";
	public static final String xMoveFile = "{\"jsonrpc\": \"2.0\", \"method\": \"mv\", \"params\": {\"source\": \"%s\", \"dest\": \"%s\"}, \"id\": \"1\"}";
	public static final String xPowerControl = "{\"jsonrpc\": \"2.0\", \"method\": \"%s\", \"params\": {}, \"id\": \"1\"}";
	public static final String xRename = "{\"jsonrpc\": \"2.0\", \"method\": \"rename\", \"params\": {\"source\": \"%s\", \"dest\": \"%s\"}, \"id\": \"1\"}";
	public static final String xUNLinkFolder = "{\"jsonrpc\": \"2.0\", \"method\": \"unlink\", \"params\": {\"source\": \"%s\"}, \"id\": \"1\"}";
	public static final String xplorerLink = "http://fs.local-gateway.example:%d%s";
	public static final String xuploadLink = "http://fs.local-gateway.example:%d/1/upload";
	
	public String mAuthorization; 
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
	private HashMap<String, XplorerInfo> mListCache = new HashMap<>();
	/**
	 * Keyed by the upload's id. An id missing here while the database says processing is treated
	 * as a lost upload.
	 */
	private HashMap<Long, UploadTask> mUploadTaskQueue = new HashMap<>();
	private UserInfo mUserinfo = null;
	public HashMap<String, String> mThecusAuth = new HashMap<>();
	private boolean mTestThecus = false;
	private ShareLinkSetSecurityTask mSetShareLinkSecurityTask = null;
	private ShareLinkUpdateTask mUpdateShareLinkSecurityTask = null;
	private ShareLinkSendEmailTask mSendEmailTask = null;
	private ShareLinkDelTask mShareLinkDelTask = null;

	public void setOnHttpResponseCode(HttpResponseCodeListener l) { mHttpResponseCodeListener = l; }
	public String getAuthorization() { return mAuthorization; }
	/**
	 * Never returns null. When no user is set, a new empty UserInfo is returned each time, so
	 * changes to it are not kept.
	 */
	public UserInfo getUserInfo() { return ((mUserinfo != null) ? mUserinfo : new UserInfo()) ; }
	/**
	 * Authorization and user info are always replaced together.
	 */
	public void setAuthorization(String authorization, UserInfo userinfo)  { mAuthorization = authorization; mUserinfo = userinfo; }
	public interface FileListener {
		public void OnTaskBusy(boolean isBusy);
		
		public void OnRetryXMPP(String trackerID);
		
		public void OnRootFolderReady(final XplorerInfo Xplorerinfo);
		
		public void OnCreateFolderDone(boolean bsuccess, String message);
		public void OnDeleteDone(ArrayList<String> sel, int result);
		public void OnUNLinkFolderDone(Boolean bsuccess, String message);
		public void OnRenameDone(boolean ret, String oldname, String newname, boolean isLink);
		public void OnMoveDone(ArrayList<String> sel, int result, String message);
		public void OnCopyDone(ArrayList<String> sel, int result, String message);
		public void OnFolderListReady(final XplorerInfo Xplorerinfo);
		public void OnUploadTaskCreated(final FileInfo fInfo);
		public void OnUploadReady(FileInfo fInfo);
		public void OnFolderMapDone(boolean bSuccess, String message);
	};

	public interface FolderMapListener {
		public void OnFolderReady(final XplorerInfo Xplorerinfo);
	}
	
	public interface AVInfoListener {
		public void OnAVInfoReady(Boolean success, AVItem item, int retCode);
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
		public void OnSetPromoteCodeDone(boolean bSetPromoteCodeSuccess, int retCode, String promoteCode, String productId);
	}		
	
	private FileListener mFileXplorerManagerListener = null;
	private MemberInfoListener mMemberInfoListener = null;
	private HttpResponseCodeListener mHttpResponseCodeListener = null;
	private SetMemberInfoListener mSetMemberInfoListener = null;
	private FolderMapListener mFolderMapListener = null;
	private GetProductListener mGetProductListener = null;
	private SetProductListener mSetProductListener = null; 
	private SetPromoteCodeListener mSetPromoteCodeListener = null;
	
	/**
	 * Only one listener is held; registering replaces the previous one.
	 */
	public void registerListener(FileListener listener) {
		mFileXplorerManagerListener = listener;
	}
	
	public void registerFolderMapListener(FolderMapListener listener) {
		mFolderMapListener = listener;
	}

	protected V4DatabaseManager db;

	/**
	 * Lazily creates the single shared instance. On first creation it also reconciles the upload
	 * rows stored in the database with the in-memory task map.
	 */
	public static FileXplorerManager getInstance() {
		if (instance == null) {
			instance = new FileXplorerManager();
			// The database handle must be set before the upload sync below reads and writes
			// through it.
			instance.db = V4DatabaseManager.getInstance(Application.getInstance());
			// uploads still marked as processing but without a running task are marked failed
			ArrayList<FileInfo> fileInfoDBlist = instance.db.getUploadQueueByStatus(FileXplorerManager.UPLOAD_STATE_PROCESSING);
			// On a fresh instance the task map is still empty. So whenever any row is stored as
			// processing, the sizes differ, and every such row is marked failed with progress
			// reset to 0.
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
	
	public int getFileExplorerPort(String deviceID) {
		final HostInfo hostInfo = Application.getInstance().SID_get(deviceID);
		final P2PManager p2pManager = (hostInfo != null) ? ZenvivioP2PManager.getInstance().getP2PManagerFromID(hostInfo.sid) : null;
		// Returns -1 when the device has no host entry, no P2P manager, or no mapped port.
		// Otherwise it returns the local end of the mapping for the configured file-explorer port,
		// which the %d in the links below expects.
		return (p2pManager != null && p2pManager.isPortMapped()) ? p2pManager.getLocalPort(zenvivio_config.fileExplorerPort.intValue()) : -1;
	}	
	
	/**
	 * Each call builds its own single-thread executor, so tasks started this way run in parallel
	 * rather than queuing on AsyncTask's shared serial executor.
	 */
	private void executeAsync(String para, AsyncTask<String, Integer, Boolean> task) {
		task.executeOnExecutor(Executors.newSingleThreadExecutor(), para);
	}
	
	/**
	 * Contents are emptied before the map is cleared, so references handed out earlier also become
	 * empty.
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
	 * The entry being replaced has its contents cleared, so anyone still holding it sees an empty
	 * list. Passing null removes the key.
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
		// Returns null when nothing is cached under cacheID.
		return mListCache.get(cacheID);
	}
	
	/**
	 * Listeners are cleared after all stops, so tasks that finish later have no listener
	 * registered here.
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
	
	public void StartGetRootFolders(String devID, boolean bCache) {
		// Busy is reported before the previous task of the same kind is stopped and replaced. Only
		// one task per kind is tracked at a time.
		if (mFileXplorerManagerListener != null) mFileXplorerManagerListener.OnTaskBusy(true);
		if (DEBUG) Log.d(TAG, "StartGetRootFolders  "+mGetRootFoldersTask);
		StopGetRootFolders();
		mGetRootFoldersTask = new GetRootFoldersTask(bCache, devID);
		executeAsync("", mGetRootFoldersTask);
	}
	
	public void StopGetRootFolders() {
		if (mGetRootFoldersTask != null) {
			if (DEBUG) Log.d(TAG, "StopGetRootFolders  "+mGetRootFoldersTask);
			// cancel(false) does not interrupt a request already running. AsyncTask then calls
			// onCancelled instead of onPostExecute when it finishes.
			mGetRootFoldersTask.cancel(false);
			mGetRootFoldersTask = null;
		}
	}
	
	public void StartUNLinkFolderTask(String devID, ArrayList<String> parameters){
		if (mFileXplorerManagerListener != null) mFileXplorerManagerListener.OnTaskBusy(true);
		if (DEBUG) Log.d(TAG, "StartUNLinkFolderTask ");
		StopUNLinkFolderTask();
		mUNLinkFolderTask = new UNLinkFolderTask(devID);
		// Build.VERSION.SDK is a string and is parsed here. executeOnExecutor exists only from API
		// 11; below that, execute() is used.
		if(Integer.valueOf(android.os.Build.VERSION.SDK) >= 11){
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
		if(Integer.valueOf(android.os.Build.VERSION.SDK) >= 11){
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
		
		if(Integer.valueOf(android.os.Build.VERSION.SDK) >= 11){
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
		// Only "sleep", "shutdown" and "restart" map to a specific state. Any other method yields
		// Offline.
		final zenvivio_config.deviceState state = "sleep".equals(method) ? zenvivio_config.deviceState.Sleeping : "shutdown".equals(method) ? zenvivio_config.deviceState.Shutting : "restart".equals(method) ? zenvivio_config.deviceState.Restarting : zenvivio_config.deviceState.Offline;
		// A previous power task is not stopped here; the field keeps only the newest one for
		// StopPowerControlTask.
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
		
		// Cached listings are dropped before mapping, so later listings are fetched again instead
		// of served from the cache.
		cleanListCache();
				
		StopMAPFolder();
		mSetMAPTask = new SetMAPTask(devID);
		if(Integer.valueOf(android.os.Build.VERSION.SDK) >= 11){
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
		if(Integer.valueOf(android.os.Build.VERSION.SDK) >= 11){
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
		
		if(Integer.valueOf(android.os.Build.VERSION.SDK) >= 11){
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
		
		if(Integer.valueOf(android.os.Build.VERSION.SDK) >= 11){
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
		if(Integer.valueOf(android.os.Build.VERSION.SDK) >= 11){
			mGetAVInfoTask.executeOnExecutor(Executors.newSingleThreadExecutor(),path);
		}else{
			mGetAVInfoTask.execute(path);
		}
	}

	public void StopGetAVInfo() {
		if (mGetAVInfoTask != null) {
			if (DEBUG) Log.d(TAG, "StopGetAVInfo  "+mGetAVInfoTask);
			// Unlike the other stops, this interrupts the worker thread.
			mGetAVInfoTask.cancel(true);
			mGetAVInfoTask = null;
		}
	}		

}
