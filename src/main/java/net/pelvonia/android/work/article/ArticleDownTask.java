/*
 * Fetches article data from the app server on a background thread and hands it to a subclass as an
 * ArticleResultSet. Creating an instance starts the task at once: doInBackground calls
 * downloadArticle with the kind given to the constructor, and the subclass's onPostExecute
 * receives the result. downloadArticle checks connectivity, POSTs articleParam as one multipart
 * form field, then parses the JSON reply. Which fields it fills, and which resultCode it sets,
 * depend on kind; 0 is left whenever the request or parsing fails.
 */
package net.pelvonia.android.work.article;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses only supply onPostExecute; an instance can run just once, because the constructor
 * already calls execute.
 */
public abstract  class ArticleDownTask extends AsyncTask<Void, Void, ArticleResultSet> {

	private String kind, articleParam;
	private Context context;
	
	public ArticleDownTask(Context _context, String _kind, String _articleParam)
	{
		this.context = _context;
		this.kind = _kind;
		this.articleParam = _articleParam;
		// Runs the task from inside the constructor, so the context, kind and articleParam fields
		// must be assigned before this call; doInBackground reads them.
		this.execute();
	}
	
	@Override
	protected ArticleResultSet doInBackground(Void... params) {
		
		return downloadArticle(this.kind);
	}
	
	private ArticleResultSet downloadArticle(String kind) {
		
		ArticleResultSet result = new ArticleResultSet();
				
		ConnectivityManager connectivityManager = (ConnectivityManager) context
		          .getSystemService(Context.CONNECTIVITY_SERVICE);
		  
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		
		// With no active network the result is returned as the ArticleResultSet constructor left
		// it, before resultCode is set to 0 below.
		if(networkInfo == null)
		{
			return result;
		}
		
		String type = networkInfo.getTypeName();
		
		// Only connected networks whose type name matches wifi, mobile or cellular, ignoring case,
		// are used; any other type skips the request.
		if(networkInfo.isConnected() &&
				 (type.toLowerCase().equals("wifi") || type.toLowerCase().equals("mobile") || type.toLowerCase().equals("cellular"))
				)
		{
		    HttpURLConnection connection = null;
		    
			try {
				
				  // Marks the result as failed up front, so any exception caught at the end leaves
				  // 0 unless a later branch has already changed it.
				  result.resultCode = 0;
				  
			      URL url = new URL(ConfigHelper.getServerWebRoot(context) + context.getString(R.string.server_article_handler) + "?key=" 
					  + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId() + "&kind=" + kind);

			      if(ConfigHelper.getUseHttps(context)){
			      	// 判断是否真实https通讯
			      	if(!Boolean.parseBoolean(context.getString(R.string.server_real_https))){
			      		ToolHelper.trustAllHosts();
			      	}
			      	
			      	HttpsURLConnection tempConnection = (HttpsURLConnection)url.openConnection();
			      	
			      	if(!Boolean.parseBoolean(context.getString(R.string.server_real_https))){
			      		tempConnection.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
			      	}
			      	
			      	connection = tempConnection;
			      }
			      else{
					  connection = (HttpURLConnection)url.openConnection();
			      }
				  
			      // Both timeout resources are seconds turned into milliseconds, e.g. "30" gives
			      // 30000; non-numeric text throws and ends in the outer catch.
			      connection.setConnectTimeout(Integer.parseInt(context.getString(R.string.chat_upload_connection_timeout)) * 1000);
			      connection.setReadTimeout(Integer.parseInt(context.getString(R.string.chat_upload_read_timeout)) * 1000);
				  connection.setDoInput(true);
				  connection.setDoOutput(true);
				  connection.setUseCaches(false);
				  connection.setRequestMethod("POST");
				  connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");
						  
				  // The body holds one part named ArticleParam, then the closing boundary; the
				  // boundary text must match the one declared in the Content-Type header above.
				  byte[] header = ("--+++++\r\n" + "Content-Disposition: form-data; name=\"ArticleParam\";\r\n\r\n" + articleParam).getBytes("UTF-8");
		          byte[] tail   = "\r\n--+++++--\r\n".getBytes("UTF-8");
		          	          
		          connection.connect();
		          
			      InputStream in = null;
			      OutputStream out = null;
			      
			      try
			      {
			        out = connection.getOutputStream();
			        out.write(header);
			        out.write(tail);
			        out.flush();
			      }
			      finally
			      {
			        DownloadHelper.safeClose(out);
			      }
			      
			      // Reading the status first sends the request. For an error status,
			      // getInputStream below throws, so the outer catch leaves resultCode at 0.
			      int httpStatus = connection.getResponseCode();
			      
			      String json;
			      
			      try
			      {
			        in = connection.getInputStream();
			        // getContentLength is -1 when unknown, so the buffer starts at 1024 bytes or
			        // more; a 5000-byte reply sizes it to 5000.
			        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, connection.getContentLength()));
			        byte[] buffer = new byte[1024];
			        int           readLen;
			        
			        // read returns -1 at end of stream, which stops the loop.
			        while((readLen = in.read(buffer)) > 0)
			        {
			          bos.write(buffer, 0, readLen);
			        }

			        json = new String(bos.toString("UTF-8"));
			      }
			      finally
			      {
			        DownloadHelper.safeClose(in);
			      }
				  
			      JSONObject jsonObject = new JSONObject(json);
			      		      
			      // The reply is parsed before the status is checked, so a non-JSON body also ends
			      // in the outer catch. The status must be 200 and Result true.
			      if(httpStatus == 200 && jsonObject.getBoolean("Result"))
			      {
			    	  result.resultCode = 1;

			    	  // The list kinds share parsing. MyFavoritesList ends with resultCode 10 so
			    	  // the caller can tell it apart from list, which keeps 1.
			    	  if(kind.equals("list") || kind.equals("MyFavoritesList"))
			    	  {
			    		  try{
			    			  
			    			  JSONArray articleJsonArray = new JSONArray(jsonObject.getString("ArticleList"));  
			    			  
			    			  result.articleList = new ArrayList<ArticleModel>();
			    			  
			    			  for(int i=0; i<articleJsonArray.length(); i++) {  
			    				  JSONObject articleJsonObject = articleJsonArray.getJSONObject(i);  
			    				  ArticleModel item = new ArticleModel(0, articleJsonObject);
			    				  result.articleList.add(item);
			    			  }
			    			  			    			  
			    			  if(jsonObject.has("UnreadCount")){
			    				  result.unreadCount = jsonObject.getInt("UnreadCount");
			    			  }
			    			  else{
			    				  // -1 marks a reply without UnreadCount.
			    				  result.unreadCount = -1;
			    			  }
			    			  
			    			  if(kind.equals("MyFavoritesList")){
			    				  result.resultCode = 10;
			    			  }  
			    		  }  
			    		  catch(JSONException e)   {  
			    			  result.resultCode = 0;
			    			  
			    			  e.printStackTrace();  
			    		  }
			    	  }
			    	  else if(kind.equals("detail")){
			    		  
			    		  try{
			    			  JSONObject articleJsonObject = jsonObject.getJSONObject("ArticleDetail");
			    			  // Detail results keep resultCode 1; the flag and comment count are
			    			  // optional fields.
			    			  result.articleDetail = new ArticleModel(1, articleJsonObject);
			    			  
			    			  if(jsonObject.has("IsAddToFavorites")){
			    				  result.articleDetail.isAddToFavorites = jsonObject.getBoolean("IsAddToFavorites");
			    			  }
			    			  
			    			  if(jsonObject.has("Count")){
			    				  result.commentCount = jsonObject.getInt("Count");
			    			  }
			    		  }
			    		  catch(Exception e){
			    			  result.resultCode = 0;
			    			  e.printStackTrace();
			    		  }
			    	  }
			    	  else if(kind.equals("update")){
			    		  
			    		  result.resultCode = 2;
			    	  }
			    	  else if(kind.equals("attach")){
			    		  
			    		  try {
			    			  JSONArray attachJsonArray = jsonObject.getJSONArray("AttachList");
			    			  
			    			  String currentCacheDirectory = ToolHelper.getAppCacheDirectoryPath(context);
			    			  
			    			  result.attachList = new ArrayList<ArticleAttachItem>();
			    			  
			    			  for(int i=0; i<attachJsonArray.length(); i++)
			    			  {
			    				  JSONObject attachJsonObject = attachJsonArray.getJSONObject(i);
			    				  
			    				  ArticleAttachItem item = new ArticleAttachItem(attachJsonObject);
			    				  
			    				  // An empty file URL gets no local path and a fixed state label.
			    				  if(item.vc_FileUrl.equals("")){
			    					  item.localFileUrl = "";
			    					  item.downloadState = "丢失";
			    				  }
			    				  else{
			    					  
			    					  String fileName = "";
			    					  
			    					  // The item ID is put before the extension so same-named
			    					  // files from different items don't collide. For example,
			    					  // "report.pdf" with ID 42 gives "report_42.pdf" and "README"
			    					  // gives "README_42". A name whose only dot is first, like
			    					  // ".cfg", gives ".cfg_42".
			    					  if(item.vc_FileName.lastIndexOf(".") > 0){
			    						  fileName = item.vc_FileName.substring(0, item.vc_FileName.lastIndexOf(".")) + "_" + item.ID + item.vc_FileName.substring(item.vc_FileName.lastIndexOf("."));
			    					  }
			    					  else{
			    						  fileName = item.vc_FileName + "_" + item.ID;
			    					  }
			    					   
			    					  item.localFileUrl = currentCacheDirectory + "/Download/" + fileName;
			    					  File localFile = new File(item.localFileUrl);
			    					  // The state label depends only on whether the file already
			    					  // exists in the cache Download folder.
			    					  item.downloadState = localFile.exists()?"已下载":"未下载";
			    				  }
			    				  
			    				  result.attachList.add(item);
			    			  }
			    			  
			    			  result.resultCode = 3;
			    		  }
			    		  catch(Exception e){
			    			  result.resultCode = 0;
			    			  e.printStackTrace();
			    		  }
			    	  }
			    	  else if(kind.equals("AllReadState")){
			    		  
			    		  result.resultCode = 4;
			    	  }
			    	  else if(kind.equals("comments")){
			    		  
						  try {
							  // Set before parsing and reset to 0 on a JSON error.
							  result.resultCode = 5;
							  
				    		  JSONArray commentJsonArray = new JSONArray(jsonObject.getString("CommentList"));
				    		  
				    		  result.commentList = new ArrayList<ArticleComment>();
				    		  
				    		  for(int i=0; i< commentJsonArray.length(); i++) {
				    			  JSONObject commentJsonObject = commentJsonArray.getJSONObject(i);
				    			  ArticleComment item = new ArticleComment(commentJsonObject);
				    			  result.commentList.add(item);
				    		  }
				    		  
				    		  if(jsonObject.has("Count")){
				    			  result.commentCount = jsonObject.getInt("Count");
				    		  }
				    		  				    		  
						  } catch (JSONException e) {
							  result.resultCode = 0;
							
							  e.printStackTrace();
						  }
			    	  }
			    	  else if(kind.equals("AddComments")){
			    		  
			    		  result.resultCode = 6;
			    	  }
			    	  else if(kind.equals("ConvertToLearningMaterials")){
			    		  
			    		  // A missing ConvertResult throws into the outer catch, leaving
			    		  // resultCode at 1; otherwise 7 or -7 reports the outcome.
			    		  if(jsonObject.getBoolean("ConvertResult"))
			    		  	result.resultCode = 7;
			    		  else
			    			result.resultCode = -7;
			    	  }
			    	  else if(kind.equals("Add2MyFavorite")){
			    		  
			    		  result.resultCode = 8;
			    	  }
			    	  else if(kind.equals("DeleteFromMyFavorite")){
			    		  
			    		  result.resultCode = 9;
			    	  }
			      }
			      else{
			    	  
			    	  // Same value as falling through to the final return, with resultCode still
			    	  // 0.
			    	  return result;
			      }
									
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
		return result;
	}

	/**
	 * Runs on the UI thread with the value downloadArticle returned; the caller reads resultCode
	 * to see which kind succeeded.
	 */
	@Override
	abstract protected void onPostExecute(ArticleResultSet result) ;
}
