/*
 * An activity that lists one year's attendance history from the server and lets the user pick a
 * month, which it returns to the caller with the year. onCreate reads the type and year from the
 * intent, shows a spinner and submits initMyAttendanceHistoryList to the shared thread pool. The
 * previous-year and next-year labels change qyear and submit the same task again. The task POSTs a
 * small multipart body, parses the JSON reply and posts a message to the handler. On the UI
 * thread, the handler binds the list, shows the year arrows that have data, and dismisses the
 * spinner. Each reply carries the year it asked for, so a reply for a year the user has already
 * left is ignored.
 */
package net.pelvonia.android.utilities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.DialogHistoryListAdpter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogHistoryList extends BaseActivity {
   
	private List<Map<String,Object>> listHistory;//历史记录
	private String sType,qyear;//类型，年份
	private String shownYear;//当前列表显示的年份
	private TextView tv_qyear,tv_subyear,tv_addyear;//日期，跳转
	private ProgressDialog pdg;//对话框
	private ListView lsStatistical;//记录列表
	private static final String TAG = "DialogHistoryList";
	/**
	 * Holds the years the server reports as having records. It is replaced on each accepted reply
	 * and decides which year arrows are shown.
	 */
	List<Integer> listOtherYear=new ArrayList<Integer>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_dialog_history_list);
		lsStatistical = (ListView) findViewById(R.id.app_dialog_history_list_item);//记录列表
		tv_qyear = (TextView) findViewById(R.id.tv_qyear);
		tv_subyear = (TextView) findViewById(R.id.tv_subyear);
		tv_addyear = (TextView) findViewById(R.id.tv_addyear);	
		// Both extras are read without a null check, and qyear must be an integer string because
		// the arrow handlers pass it to Integer.valueOf.
		sType=this.getIntent().getExtras().getString("stype");
		qyear=this.getIntent().getExtras().getString("qyear");
		//加载对话框
		pdg = new ProgressDialog(this);  
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在加载考勤数据，请稍候...");  
		pdg.setCancelable(false);  
		// The spinner cannot be cancelled by the user. Only the handler dismisses it: on an
		// accepted reply or on a failure.
		pdg.show();  
		//返回按钮事件
		ImageButton btn_back=(ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnTouchListener(ToolHelper.TouchDark);
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back returns RESULT_CANCELED with no intent data.
				setResult(RESULT_CANCELED);
				 finish();
			}
		});		
		
		Runnable run_getMyAttendanceHistory = new Runnable() 
	    {
	         public void run()
	         {
	        	  initMyAttendanceHistoryList();
	         }
    	 };
    	 // The first load runs on the pool because it does network I/O, which must stay off the UI
    	 // thread.
    	 MainActivity.cachedThreadPool.execute(run_getMyAttendanceHistory);
    	 //历史列表按钮事件
    	 tv_subyear.setOnClickListener(new View.OnClickListener() {
		    		@Override
		    		public void onClick(View v) {
		    			// qyear changes before the request starts. The task copies it into reqYear
		    			// at its start, and the handler compares that copy with the then-current
		    			// qyear.
		    			qyear=String.valueOf(Integer.valueOf(qyear)-1);
	    				Runnable run_getMyAttendanceHistory = new Runnable() 
		    	  	    {
		    	  	          public void run()
		    	  	          {
		    	  	        	  initMyAttendanceHistoryList();
		    	  	          }
		    	     	 };
		    	  MainActivity.cachedThreadPool.execute(run_getMyAttendanceHistory);
		    		}	    		
		    	 });
    	 tv_addyear.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    				qyear=String.valueOf(Integer.valueOf(qyear)+1);
	    				Runnable run_getMyAttendanceHistory = new Runnable() 
		    	  	    {
		    	  	          public void run()
		    	  	          {
		    	  	        	  initMyAttendanceHistoryList();
		    	  	          }
		    	     	 };
		    	  MainActivity.cachedThreadPool.execute(run_getMyAttendanceHistory);
	    		}	    		
	    	 });
	}
 
	/**
	 * The Handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs on that thread and may touch views.
	 */
	private Handler searchAttendanceListHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if(!Thread.currentThread().isInterrupted())
			{
				switch(msg.what)
				{
					case 0: 
						//可以显示对话框的标记
						pdg.show();
					    //不break，继续执行case 1中的程序
					case 1:
						Object[] res = (Object[]) msg.obj;
						// res holds {requested year, list, other years}. If the user moved from
						// year Y to Y-1 while Y's request was still running, Y's reply stops here,
						// and the spinner is left for the newer request to dismiss.
						if(!res[0].equals(qyear)) break;//不是当前查询年份的结果则忽略
						// shownYear records the year actually on screen. The item click and the
						// failure rollback use it rather than qyear.
						shownYear = qyear;
						listHistory = (List<Map<String,Object>>) res[1];
						listOtherYear = (List<Integer>) res[2];
						tv_qyear.setText(qyear+"年");
			    		// Both arrows are hidden first, and the loop below shows only the ones
			    		// that have other years on their side.
			    		tv_subyear.setVisibility(View.GONE);
						tv_addyear.setVisibility(View.GONE);
						lsStatistical.setAdapter(new DialogHistoryListAdpter(DialogHistoryList.this,listHistory));//列表内容绑定
						 //点击列表子项触发事件，在此处返回所选的年份和月份
						lsStatistical.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							    			@Override
						    				public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
						    				{ 
						    					HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);		    				
					    						// The month is the first two characters of the month
					    						// label with "月" removed. For example, "3月…" gives
					    						// "3" and "12月…" gives "12".
					    						String qmonth=String.valueOf(((HashMap<String, Object>) item).get("tv_monthAttendance").toString()).substring(0,2).replace("月", "");				    					
						    					Intent intent = new Intent();
						    					intent.putExtra("qyear", shownYear);
						    					intent.putExtra("qmonth", qmonth);
						    					setResult(RESULT_OK,intent);
						    					finish();
						    				}
						    			});
						Integer i = 0;
						if(listOtherYear.size()>0){	
							// The GONE checks make each arrow turn visible at most once. With
							// qyear Y and other years {Y-2, Y+1}, both arrows show; with only
							// {Y-1}, only the minus arrow shows.
							for (Integer year : listOtherYear) {
								if(year>Integer.valueOf(qyear))
								{
									//当有大于当前查询年份的记录，则显示加一功能
									if(tv_addyear.getVisibility() == View.GONE)
									{
										tv_addyear.setVisibility(View.VISIBLE);
										i++;
									}
								}
								if(Integer.valueOf(qyear)>year)
								{
									//当有小于当前查询年份的记录，则显示减一功能
									if(tv_subyear.getVisibility() == View.GONE)
									{
										tv_subyear.setVisibility(View.VISIBLE);
										i++;
									}
								}
							}
						}		
						pdg.dismiss(); 						
						
						break;		
					case 2:
						//当前年份加载失败时恢复为列表显示的年份
						if(qyear.equals(msg.obj) && shownYear != null) qyear = shownYear;
						//关闭对话框
						pdg.dismiss();
						break;
				}
				super.handleMessage(msg);
			}
		}
	};
	
	 private void initMyAttendanceHistoryList()
	 {
		  boolean getAttendanceDataSuccess = false;
		  // Takes a copy because the UI thread may change qyear while this task runs. The copy is
		  // used in the URL and in both reply messages.
		  final String reqYear = qyear;
		  List<Integer> otherYears = new ArrayList<Integer>();
		  List<Map<String,Object>> loaded = null;
		  try
		  { 
			  //获取网络路径，以及相关参数，配置相关参数，类型，服务器网址，用户ID
			  //读取历史考勤列表数据
			  URL url = new URL(ConfigHelper.getServerWebRoot(this) + 
					  getResources().getString(R.string.server_get_history_list_handler) +
					  "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId() + "&qyear="+reqYear+"&stype="+sType);
			  HttpURLConnection conn = null;			   
			  // ConfigHelper decides whether HTTPS is used. The server_real_https resource then
			  // decides whether the extra ToolHelper setup is applied.
			  if(ConfigHelper.getUseHttps(this))
			  {
				  // Install the all-trusting trust manager if setting is fake https
				  if (!Boolean.parseBoolean(this.getString(R.string.server_real_https)))
				  {
					  ToolHelper.trustAllHosts();
				  }
				  HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
				  conn = httpsConn;
				  // Install host name verifier if setting is fake https
				  if (!Boolean.parseBoolean(this.getString(R.string.server_real_https)))
				  {
					  httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				  }
			   }
			   else
			   {
				   conn = (HttpURLConnection) url.openConnection();
			   }
			   // The timeouts come from string resources in seconds and are multiplied to
			   // milliseconds, so "30" gives 30000. A non-numeric resource throws here, and the
			   // outer catch reports that as a failure.
			   conn.setConnectTimeout(Integer.parseInt(this.getString(R.string.chat_upload_connection_timeout)) * 1000);
	           conn.setReadTimeout(Integer.parseInt(this.getString(R.string.chat_upload_read_timeout)) * 1000);
	           conn.setDoInput(true);
	           conn.setDoOutput(true);
	           conn.setUseCaches(false);
	           conn.setRequestMethod("POST");
	           String BOUNDARY ="+++++";
	           String PREFIX = "--";
	           String LINEND = "\r\n";
	           // The body is a single multipart form field named getattendancelist; the actual
	           // query parameters travel in the URL.
	           conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);		   
	           String _fromTableName = "getattendancelist";
	           StringBuffer fileTempStr = new StringBuffer();
	           fileTempStr.append(PREFIX);
	           fileTempStr.append(BOUNDARY);
	           fileTempStr.append(LINEND);
	           fileTempStr.append("Content-Disposition: form-data; name=\"" + _fromTableName + "\";");
	           fileTempStr.append(LINEND);
	           fileTempStr.append(LINEND);
	           fileTempStr.append("IWantToGetAttendanceList");
	           byte[] fileTemp = fileTempStr.toString().getBytes("UTF-8");
		       // The closing delimiter is CRLF, "--", the boundary, "--", CRLF, which ends the
		       // multipart body after the single field.
		       byte[] end_datas = (LINEND + PREFIX + BOUNDARY + PREFIX + LINEND).getBytes("UTF-8");	
		       conn.connect();
		       OutputStream os = null;
		       InputStream is = null;
		       try 
		       {
		    	   os = conn.getOutputStream();
		    	   os.write(fileTemp);  
		           // write the end of datas
			       os.write(end_datas);
			       os.flush();
		       }
		       finally 
		       {
		    	   // The output stream is closed before the response code is read, so the request
		    	   // is complete by then.
		    	   DownloadHelper.safeClose(os);
		       }
		       int responseCode = conn.getResponseCode();
		       Log.d(TAG, "response code: " + responseCode);
		       Log.d(TAG, "response headers: " + conn.getHeaderFields());
		       String result_post = null;//保存加载的数据
		       try 
		       {
		    	   is = conn.getInputStream();
		           // getContentLength returns -1 when the server sends no length, so the buffer
		           // always starts at 1024 bytes or more.
		           ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
			       byte[] tempBytes = new byte[1024];
			       int readBytes = 0;
			       // read returns -1 at end of stream, and the loop also stops if a read returns
			       // 0.
			       while ((readBytes = is.read(tempBytes)) > 0) 
			       {
			    	   baos.write(tempBytes, 0, readBytes);
			       }
			       result_post = baos.toString("UTF-8");
		       }
		       finally
		       {
		    	   DownloadHelper.safeClose(is);
		       }
		       Log.d(TAG, "got response from server");
		       // Only the first 256 characters of the reply are logged, so a long body does not
		       // flood the log.
		       Log.d(TAG, result_post.substring(0, Math.min(256, result_post.length())));
		       // Parsing happens before the status check, so a body that is not JSON throws and
		       // ends up as a failure.
		       JSONObject json_post = new JSONObject(result_post);//转化成json对象
		       List<Map<String,Object>> attendance = new ArrayList<Map<String,Object>>();//加载的记录
		       if(responseCode == 200)
		       {	
		    	   if(json_post.getBoolean("Result"))//检测返回结果
		    	   {
		    		   JSONArray jsonArray = new JSONArray(json_post.getString("HistoryList"));//获取json对象中的历史记录；
			    	   for(int i=0;i<jsonArray.length();i++)
			    	   {
			               String item = String.valueOf(i + 1);
			               JSONObject json_node=jsonArray.getJSONObject(i);//获取历史记录的具体信息
		  	               Map<String,Object> map = new HashMap<String,Object>();
		  	               
		     		       map.put("tv_monthAttendance", json_node.getString("tv_monthAttendance"));//月份
		     		       map.put("tv_auditCount", json_node.getString("tv_auditCount"));
		     		       // getString and getInt throw when a key is missing, which aborts the
		     		       // whole load, so a partly parsed list is never shown.
		     		       map.put("caseType", json_node.getInt("caseType"));
		     		      
		     		       attendance.add(map); //加载到加载的list中		     		      
			    	   }
			    	   loaded=attendance;//保存到历史记录列表
			    	   
			    	   // AttendanceOtherHistoryList is read as a string and parsed again as an
			    	   // array, and each element must have an integer YEAR.
			    	   JSONArray jsonArray1 = new JSONArray(json_post.getString("AttendanceOtherHistoryList"));//获取其它年份的记录列表
			    	   for(int i=0;i<jsonArray1.length();i++)
			    	   {
		  	               JSONObject json_node=jsonArray1.getJSONObject(i);//获取年份信息
		  	               otherYears.add(json_node.getInt("YEAR"));
			    	   }
			    	   // Success is set only after both arrays parse. Any exception before this
			    	   // point leaves it false and leads to the failure message.
			    	   getAttendanceDataSuccess=true;
		    	   }
		       }
		   }		   
		   catch(Exception e)
		   {
			   e.printStackTrace();
		   }  
		  //发送消息，显示加载的结果
		  if(!getAttendanceDataSuccess) 
		  {	          
			  // The failure message carries the requested year so the handler can decide whether
			  // to roll back qyear.
			  searchAttendanceListHandler.obtainMessage(2, reqYear).sendToTarget();
			  return;
		  }
		  Message m = searchAttendanceListHandler.obtainMessage();
		  m.what = 1;
		  // The order of the array is fixed: the handler reads the year at index 0, the list at 1
		  // and the other years at 2.
		  m.obj = new Object[]{reqYear, loaded, otherYears};
		  m.sendToTarget();	
	 }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		  // Any touch that no child view consumes closes the activity without setting a result, so
		  // the caller receives the default RESULT_CANCELED.
		  finish(); 
		  return true;
	}

}
