/*
 * Shows one home-screen banner image per fragment, chosen by the arg index, and keeps a local
 * cache of banner files in step with the server. Per-index download states live in ConfigHelper as
 * a set of JSON strings holding bannerIndex and state, one of needDownload, downloading or
 * downloaded. onCreateView loads a cached file or falls back to the bundled banner and schedules
 * downloads; each download runs on a pool thread, updates its state and signals processHandler.
 * When every state reads downloaded, updateSyncBannerState reports to the server, and a successful
 * reply sets CurrentUser's sync state to 1, after which pages load from the cache.
 */
package net.pelvonia.android.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AppHomeBannerFragment extends Fragment {
	/**
	 * Cache folder path used as a file-name prefix; set in onCreateView only when banners exist,
	 * which is the only path that starts downloads, so worker threads always see it set.
	 */
	private String bannerCacheUrl;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
				
		//实例化viewPager容器的布局并绘制其组件
		View view = inflater.inflate(R.layout.app_home_banner, container, false);
		
		// Index of the banner this page shows, supplied in the fragment's arguments, which
		// therefore must be present.
		int arg = getArguments().getInt("arg");
		
		//初始化该viewPager的背景图片
		ImageView iv_backImg = (ImageView) view.findViewById(R.id.iv_backImg);
		iv_backImg.setImageResource(0);
		iv_backImg.setImageBitmap(null);
		
		// With no banners configured the bundled image is shown and nothing is cached or
		// downloaded.
		if (CurrentUser.getBannerCount()==0){
			iv_backImg.setImageResource(R.drawable.banner);
		} else {
			bannerCacheUrl = ToolHelper.getAppCacheDirectoryPath(getActivity()) + ConfigHelper.LOCAL_BANNER_CACHE_FOLDER_NAME;
			// Sync state 1 means the server has acknowledged a complete cache, so this page looks
			// only for its own file; otherwise every index is checked for download.
			if (CurrentUser.getSyncBannerState()==1) {
				//验证存储文件是否存在
				File checkfile = new File(bannerCacheUrl + arg + ".jpg");
				//如果存在文件，直接载入图片到imageview	
				if (checkfile.exists()) {
					// With arg 2 the file is the cache prefix followed by 2.jpg, the same name
					// downloadBannerFromServer writes.
					Bitmap bitmap = BitmapFactory.decodeFile(bannerCacheUrl + arg + ".jpg");
					iv_backImg.setImageBitmap(bitmap);				
				} else {
					//缺省显示banner.jpg
					iv_backImg.setImageResource(R.drawable.banner); 
					//检查是否需要下载					
					if (needStartDownload(arg)) {
						//下载图片文件
						downloadBanner(arg);			
					}
				}				
			} else {
				//同步还未完成，弹首页banner
				iv_backImg.setImageResource(R.drawable.banner); 
				//检查是否需要下载			
				for (int i = 0; i < CurrentUser.getBannerCount(); i++) {
					// needStartDownload lets only needDownload entries through, and downloadBanner
					// marks its index downloading at once, so pages built one after another do not
					// queue the same file twice.
					if (needStartDownload(i)) {
						//下载图片文件
						downloadBanner(i);			
					} 
				}	
			}			
		}

		return view;	
	}
	
	/**
	 * An index with no stored entry, or with any state other than needDownload, yields false, as
	 * does a malformed entry anywhere in the set.
	 */
	private boolean needStartDownload(int FileIndex) {
		try {
			Set<String> AppBannerDownloadState = ConfigHelper.getAppBannerDownloadState(getActivity());
			String[] states = AppBannerDownloadState.toArray(new String[AppBannerDownloadState.size()]);

			for (String state : states) {
				JSONObject stateJson = new JSONObject(state);
				if (stateJson.getInt("bannerIndex") == FileIndex) {
					//找到相关文件信息，则看看是不是需要下载
					return  stateJson.getString("state").equals("needDownload");
				}			
			}		
			return false;
		} catch(JSONException ex) {
			ex.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * Bound to the looper of the thread that constructs the fragment and receives messages posted
	 * from pool threads. Message 1 follows a finished download; message 2 follows a successful
	 * server sync.
	 */
	private Handler processHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (Thread.currentThread().isInterrupted()) {
				// 当线程被打断后，放弃执行
				return;
			}
			
			switch (msg.what) {
			//下载完一个图片文件
			case 1: 									
				//在回调中进一步检测文件同步状态
				if (needUpdateSyncState()) {
					//更新登录后的同步状态
					Runnable runnable=new Runnable() {
						public void run() {
							updateSyncBannerState();
						} 
					};
					MainActivity.cachedThreadPool.execute(runnable);					
				}		
				break;
			case 2:
				//无须提示消息，banner图片已缓存完毕						
				CurrentUser.setSyncBannerState(1);				
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Returns true only when sync is not yet done and every stored entry is downloaded; an empty
	 * state set therefore also returns true, and a malformed entry returns false.
	 */
	private boolean needUpdateSyncState() {
		//验证是否需要启动同步状态更新
		try {
			if (CurrentUser.getSyncBannerState()==1) { 
				//已经同步过了，不需要再次同步
				return false;
			} else {
				Set<String> AppBannerDownloadState = ConfigHelper.getAppBannerDownloadState(getActivity());
				String[] states = AppBannerDownloadState.toArray(new String[AppBannerDownloadState.size()]);

				for (String state : states) {
					JSONObject stateJson = new JSONObject(state);
					if (!stateJson.getString("state").equals("downloaded")) {
						//找到有未下载的文件信息，则无须更新
						return false;
					}
				}		
				return true;		
			}
		} catch(JSONException ex) {
			ex.printStackTrace();
			return false;
		}
	}

	private void setBannerDownloadState(int FileIndex, String state) {
		// 各页的下载线程都会改写下载状态：逐一改写一份拷贝，读取中的集合不被改动
		synchronized (AppHomeBannerFragment.class) {
			try{
				Set<String> AppBannerDownloadState = new HashSet<String>(ConfigHelper.getAppBannerDownloadState(getActivity()));
				String[] states = AppBannerDownloadState.toArray(new String[AppBannerDownloadState.size()]);
			
				String oldEntry = "";			
				for (String entry : states) {
					JSONObject stateJson = new JSONObject(entry);
					if (stateJson.getInt("bannerIndex") == FileIndex) {
						oldEntry = entry;
						break;
					}			
				}							
				// Replaces any earlier entry for this index, so each index keeps a single entry
				// written here.
				AppBannerDownloadState.remove(oldEntry);	
									
				JSONObject newEntry = new JSONObject();				
				newEntry.put("bannerIndex", FileIndex);
				newEntry.put("state", state);
				AppBannerDownloadState.add(newEntry.toString());
			
				// Any failure is only printed, and the stored set then stays as it was.
				ConfigHelper.setAppBannerDownloadState(getActivity(), AppBannerDownloadState);		
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void downloadBanner(final int fileIndex) {
		// Marked downloading before the task is queued, so a page built meanwhile does not queue
		// the same index again.
		setBannerDownloadState(fileIndex, "downloading");
		Runnable runnable=new Runnable() {  
	        public void run() {  
	    		String FileName = fileIndex + ".jpg";
	        	downloadBannerFromServer(fileIndex, FileName, bannerCacheUrl + FileName);	    			
	        } 
	    };
	    MainActivity.fixedThreadPool.execute(runnable);			
	}

	private void downloadBannerFromServer(int fileIndex, String FileName, String strPath) {	
		InputStream input = null;
		FileOutputStream output = null;
		
		try {		
			//从服务器上获取banner图片文件
			String bannerServerPath = "/MobileUpload/BannerCache/";
			if (ConfigHelper.getIsCloudOA(getActivity())) {
				// Cloud mode reads from a per-organisation subfolder: index 2 becomes the root
				// plus /MobileUpload/BannerCache/, the org id, and /2.jpg, otherwise the root plus
				// /MobileUpload/BannerCache/2.jpg.
				bannerServerPath = "/MobileUpload/BannerCache/" + ConfigHelper.getCloudOAOrgId(getActivity()) + "/";
			}
			URL url = new URL(ConfigHelper.getServerWebRoot(getActivity()) + bannerServerPath + FileName);
			input = url.openStream();
			//保存图片文件到本地
			File tempFile = new File(strPath);
			output = new  FileOutputStream(tempFile);			
			byte[] buffer = new byte[1024];				
			int i;
			while((i = input.read(buffer)) != -1){
				output.write(buffer, 0, i);
			}
			input.close();
  	        output.close();
            
		} catch (Exception ex){
			ex.printStackTrace();
			// The partial file is deleted and the state reset to needDownload, so a later page
			// build can retry instead of loading a truncated image or leaving the index stuck at
			// downloading.
			new File(strPath).delete();
			setBannerDownloadState(fileIndex, "needDownload");
			return;
		} finally {
			DownloadHelper.safeClose(input);	
			DownloadHelper.safeClose(output);			
		}
		
		// Success is recorded before message 1 so that needUpdateSyncState sees this index as
		// downloaded.
		setBannerDownloadState(fileIndex, "downloaded");
		processHandler.sendEmptyMessage(1);
	}
	
	private void updateSyncBannerState() {
		Boolean loadResultFlag = false;
		try {
			URL url = null;			
			// Same one-field multipart POST as the leave-type request, here with the field
			// SyncBannerState and the value IWantToSyncBannerState.
			url = new URL(ConfigHelper.getServerWebRoot(getActivity()) + getResources().getString(R.string.server_update_sync_banner_state_handler) + "?key="
					+ ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());
			HttpURLConnection conn = null;
			if (ConfigHelper.getUseHttps(getActivity())) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) ToolHelper.trustAllHosts();
				HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
				conn = httpsConn;
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
			}else {
				conn = (HttpURLConnection) url.openConnection();
			}

			//Allow Inputs & Outputs
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout))*1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout))*1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			//Enable POST method
			conn.setRequestMethod("POST");

			String boundary = "+++++";
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			//fieldBytes holds the single form field, endBytes closes the multipart body.
			byte[] fieldBytes=new StringBuilder().append("--").append(boundary).append("\r\n")
					.append("Content-Disposition: form-data; name=\"").append("SyncBannerState").append("\";").append("\r\n").append("\r\n")
					.append("IWantToSyncBannerState").toString().getBytes("UTF-8");			
			byte[] endBytes = ("\r\n" + "--" + boundary + "--" + "\r\n").getBytes("UTF-8");

			conn.connect();

			OutputStream conStream = null;
			try {
				conStream = conn.getOutputStream();
				conStream.write(fieldBytes);
				conStream.write(endBytes);
				conStream.flush();
			} finally {
				DownloadHelper.safeClose(conStream);
			}

			// For 4xx and 5xx statuses getInputStream below throws, which ends in the silent
			// return.
			int respCode = conn.getResponseCode();
			Log.d("", "response code: " + respCode);
			Log.d("", "response headers: " + conn.getHeaderFields());

			String respContent = "";
			InputStream inputStream = null;
			try {
				inputStream = conn.getInputStream();
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));

				byte[] buffer = new byte[1024];
				int length = 0;
				while( (length = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, length);
				}

				respContent = new String(outputStream.toByteArray(), "UTF-8");
			} finally {
				DownloadHelper.safeClose(inputStream);
			}

			Log.d("", "got response from server");
			Log.d("", respContent.substring(0, Math.min(256, respContent.length())));

			JSONObject rslt = new JSONObject(respContent);
			// Only a 200 reply with Result true leads to message 2; any other outcome returns
			// without a message and leaves the sync state unchanged.
			if (respCode == 200) {
				if (rslt.getBoolean("Result") == true) {
					loadResultFlag = true;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (loadResultFlag == false) {
			return;
		}

		Message msg = processHandler.obtainMessage();
		msg.what = 2;
		msg.sendToTarget();

	}
	
	@Override
    public void onDestroy() {  
	    System.gc(); 
            super.onDestroy(); 
    }  
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
	
}
