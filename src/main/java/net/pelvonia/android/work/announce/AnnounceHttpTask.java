/*
 * Runs one announce request off the main thread and hands a ResultSet to the subclass's
 * onPostExecute. Every constructor stores its arguments and calls execute itself, so creating an
 * instance starts the request and it must not be executed again. doAnnounceTask checks
 * connectivity, then posts announceParam as a one-part multipart form to a URL built from config,
 * the current user and kind. It then parses the JSON reply and maps kind to a result code. Any
 * exception is printed, and the ResultSet built so far is returned.
 */
package net.pelvonia.android.work.announce;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AnnounceHttpTask extends AsyncTask<Void, Void, ResultSet>{
	Context context;
	String kind;
	String announceParam;
	int ty;
	String urlParams;
	
	public AnnounceHttpTask(Context context,String kind, String announceParam){
		this.context = context;
		this.kind = kind;
		this.announceParam = announceParam;
		this.ty = 0;
		this.urlParams = "";
		execute();
	}
	
	public AnnounceHttpTask(Context context,String kind,String announceParam,int ty){
		this.context = context;
		this.kind = kind;
		this.announceParam = announceParam;
		this.ty = ty;
		this.urlParams = "";
		execute();
	}
	
	public AnnounceHttpTask(Context context,String kind,String announceParam,int ty,String urlParams){
		this.context = context;
		this.kind = kind;
		this.announceParam = announceParam;
		this.ty = ty;
		this.urlParams = urlParams;
		execute();
	}
	
	@Override
	protected ResultSet doInBackground(Void... params) {
		return doAnnounceTask(kind);
	}
	
	@Override
	protected abstract void onPostExecute(ResultSet result);
	
	/**
	 * 根据参数做不同的任务处理：查询、提交数据
	 * @param kind
	 * @return
	 */
	private ResultSet doAnnounceTask(final String kind){
		//默认返回结果集
		ResultSet rs = new ResultSet();
		
		//检查网络状态
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without an active network, or with a type other than wifi, mobile or cellular, the
		// default ResultSet is returned and no request is made.
		NetworkInfo aNet = cm.getActiveNetworkInfo(); 
		//没有网络时为null，所以要先判断
		if(aNet == null){
			return rs;
		}
		String tmpNetWorkTypeName = aNet.getTypeName(); 
		
		if (!aNet.isConnected() || (!tmpNetWorkTypeName.toLowerCase().equals("wifi") && !tmpNetWorkTypeName.toLowerCase().equals("mobile") && !tmpNetWorkTypeName.toLowerCase().equals("cellular"))) {
			//网络不可用
			return rs;
		}
		
		try {
			// resultCode stays 0 from here unless a success branch below sets it, including when
			// the request or parsing throws.
			rs.resultCode = 0;
			// urlParams is appended as given after Ty, so it must start with & and already be
			// URL-encoded.
			URL url = new URL(ConfigHelper.getServerWebRoot(context) + context.getString(R.string.server_download_announce_other_handler)
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId() + 
					"&iuid=" + CurrentUser.getMapUserId() + "&kind=" + kind + "&Ty=" + ty + urlParams);
			HttpURLConnection con = null;
			if(ConfigHelper.getUseHttps(context)){
				if(!Boolean.parseBoolean(context.getString(R.string.server_real_https))){
					//服务器不是真实可信证书时，信任任何证书
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
				con = (HttpURLConnection)httpsConn;
				if(!Boolean.parseBoolean(context.getString(R.string.server_real_https))){
					// 不校验主机名
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			}else{
				con = (HttpURLConnection) url.openConnection();
			}
			// Both timeouts are stored in resources as seconds and converted to milliseconds.
			con.setConnectTimeout(Integer.parseInt(context.getString(R.string.chat_upload_connection_timeout)) * 1000);
			con.setReadTimeout(Integer.parseInt(context.getString(R.string.chat_upload_read_timeout)) * 1000);
			con.setDoInput(true);	// Allow Inputs
			con.setDoOutput(true);	// Allow Outputs
			con.setUseCaches(false);// Don't use a Cached Copy
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");
			
			//构造提交数据
			final String crlf = "\r\n";
			final String twoHyphens = "--";
			// The body is one part: --+++++, a Content-Disposition header naming AnnounceParam, a
			// blank line and the raw announceParam text. It is followed by this closing
			// \r\n--+++++--\r\n delimiter, which matches the boundary in the Content-Type header.
			final byte[] newLineBytes =(crlf + twoHyphens + "+++++" + twoHyphens + crlf).getBytes("UTF-8");
	        StringBuffer jsonDatas = new StringBuffer();
	        jsonDatas.append(twoHyphens + "+++++" + crlf);
			jsonDatas.append("Content-Disposition: form-data; name=\"" + "AnnounceParam" + "\";" + crlf);
			jsonDatas.append( crlf);
			jsonDatas.append( announceParam);
	        final byte[] dataBytes = jsonDatas.toString().getBytes("UTF-8");
			
			con.connect();
			
			//写入数据
			OutputStream os = null;
			try{
				os = con.getOutputStream();
				os.write(dataBytes);
				os.write(newLineBytes);
				os.flush();
			}finally{
				DownloadHelper.safeClose(os);
			}
			
			//读取返回值
			int returnCode = con.getResponseCode();
			InputStream is = null;
			String returnData = "";
			// getInputStream throws for HTTP error statuses such as 404 or 500, which lands in the
			// outer catch with resultCode still 0.
			try{
				is = con.getInputStream();
				// getContentLength returns -1 when the length is unknown, so the initial buffer is
				// never smaller than 1024 bytes.
				ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, con.getContentLength()));
				byte[] buffer = new byte[1024];
				int buflen = 0 ;
				while((buflen = is.read(buffer)) > 0){
					bos.write(buffer, 0, buflen);
				}
				returnData = bos.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(is);
			}
			
			//解析返回值
			JSONObject jobjRoot = new JSONObject(returnData);
			if(returnCode == HttpURLConnection.HTTP_OK){
				if(jobjRoot.getBoolean("Result")){	//如果服务端没有返回这个字段，会抛出 JSONException
					if(kind.equals("MyFavoritesList")){
						// A JSONException while reading items leaves lstData holding the items
						// read so far and resultCode at 0. A StartTime that fails to parse throws
						// to the outer catch with the same effect.
						try {
							JSONArray jArray = new JSONArray(jobjRoot.getString("AnnounceList"));
							rs.lstData = new ArrayList<>();
							for (int i =0;i < jArray.length();i++) {
								JSONObject obj = jArray.getJSONObject(i);
								AnnounceListItem item = new AnnounceListItem();
								String time = obj.getString("StartTime");
								Date date = ToolHelper.dateFormater6.get().parse(time);
								time = ToolHelper.dateFormater4.get().format(date);
								
								item.id = obj.getString("ID");
								item.title = obj.getString("Title");
								item.startUser = obj.getString("StartUser");
								item.startTime = time;	
								item.catName = obj.getString("CatName");
								item.color = obj.getString("Color");
								// IsAdd2Favorites is optional; without it the item keeps
								// isAddToFavorites false.
								if(obj.has("IsAdd2Favorites")){
									item.isAddToFavorites = obj.getBoolean("IsAdd2Favorites");
								}
								rs.lstData.add(item);
							}
							// Reached only after every item has parsed.
							if(kind.equals("MyFavoritesList")) rs.resultCode = 10;	//收藏列表刷新成功
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else if(kind.equals("AllReadState")){
						rs.resultCode = 4;	//全部已读成功
					}else if(kind.equals("Add2MyFavorite")){
						rs.resultCode = 8;	//加入收藏成功
					}else if(kind.equals("DeleteFromMyFavorite")){
						rs.resultCode = 9;	//取消收藏成功
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rs;
	}

}
