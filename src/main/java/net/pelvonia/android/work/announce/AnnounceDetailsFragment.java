/*
 * Shows one announcement with its attachments and images. onCreateView reads the announcement id,
 * a needUpdateRead flag and a type from the hosting activity's intent. It then posts a details
 * request on a pool thread while an AsyncTask fetches the attachment list. Results reach the UI
 * through handlers: initialDataHandler fills the text views, rewrites relative link targets and
 * queues downloads of each embedded image. downloadResourceHandler swaps each image source for its
 * cached file and re-renders the HTML through an ImageGetter. When needUpdateRead is set, a
 * further request marks the announcement read, and processHandler then updates counters and, for
 * type 2, group chat state.
 */
package net.pelvonia.android.work.announce;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListAnnounceAttachItemViewAdapter;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.CustomGroupInfo;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ImageUtil;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.XMLReader;

/**
 * The announce field is written on a worker thread by initFormData and read by the handlers only
 * after message 0 has been posted, so UI code must not touch it earlier.
 */
public class AnnounceDetailsFragment extends Fragment {

	private ListView fileListView;// 界面显示附件list
	
	private LinearLayout loadingProgress;
	private LinearLayout announceData;
	TextView txtTitle;
	TextView txtAnnounce;
	TextView announceType;
	TextView startTime;
	TextView startPerson;
	WebView webView;

	/**
	 * Loading indicator for the attachment area; onPostExecute hides it whatever the result.
	 */
	private LinearLayout attachLayout;
	private TextView tvNoFile;

	// //////////可下载的list
	private ArrayList<AnnounceAttachItem> mDataArrays;
	/**
	 * Null until the attachment list loads; it is handed to DownloadHelper together with the
	 * clicked item when a download starts.
	 */
	private ListAnnounceAttachItemViewAdapter mAdapter;
	// ///////////////////////

	private String announceId;
	/**
	 * Intent extra defaulting to false; when true, a read-state request is sent after the details
	 * load.
	 */
	private boolean needUpdateRead;
	/**
	 * Intent extra "type", default 0. The value 2 shows the group row, builds Announce with the
	 * extra flag, picks the group read-state endpoint and updates local chat history.
	 */
	private int type;

	// 工作公告实体
	public Announce announce;

	/**
	 * Kept so that a repeated onCreateView returns the same tree, and the loading below runs once
	 * per fragment instance.
	 */
	private View contextView;
	/**
	 * Reset to false at the start of each initFormData call and set to true only when the server
	 * accepts the request.
	 */
	boolean success = false;

	/**
	 * Built without an explicit Looper, so it binds to the creating thread's looper and runs its
	 * cases there. Message 3 shows the spinner, 0 fills the views from announce, and 2 shows the
	 * errorInfo string from the message bundle.
	 */
	private Handler initialDataHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					// The fragment may already be detached when the network call returns; without
					// this check, getActivity() would be null in the calls below.
					if (getActivity() == null) break;
					txtTitle.setText(announce.getVc_Title());
					txtAnnounce.setText(Html.fromHtml(announce.getVc_Info()));
					announceType.setText(getType(announce.getInt_DicID()));
					// The server time is parsed with dateFormater5 and reformatted with
					// dateFormater3; if parsing fails, the raw string is shown instead.
					try {
						startTime.setText(ToolHelper.dateFormater3.get().format(
										ToolHelper.dateFormater5.get().parse(
												announce.getDt_AddTime())));
					} catch (ParseException e) {
						startTime.setText(announce.getDt_AddTime());
						e.printStackTrace();
					}
					startPerson.setText(announce.getAddUserName());
					loadingProgress.setVisibility(View.GONE);
					announceData.setVisibility(View.VISIBLE);
					// Reports RESULT_OK to the caller as soon as the details are shown.
					getActivity().setResult(Activity.RESULT_OK);
					
					//如果有A标签则需要将目标路径改为相对于WebRoot的绝对路径
					setTagA();
					//下载图片并显示
					downloadContentImg(2);
					if (type == 2) {
						groupLayout.setVisibility(View.VISIBLE);
						txtGroup.setText(announce.groupName);
					}

					// The read mark goes to the server only when requested. Otherwise a type-2
					// announcement is marked read in local chat history right away. The
					// unread-refresh broadcast is sent only if the group id is non-empty and the
					// group exists locally.
					if (needUpdateRead) {
						MainActivity.cachedThreadPool.execute(new Runnable() {
							@Override
							public void run() {
								updateReadState();
							}
						});
					} else if (type == 2) {
						DBManager.getInstance(getActivity())
						.updateChatHistoryReadStatusByAnnounceId(
									announceId);
						if (announce.groupId != null
								&& !announce.groupId.isEmpty()) {
							Intent intent = new Intent(
									ChatMsgEntity.UPDATE_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION);
							CustomGroupInfo group = DBManager.getInstance(getActivity())
									.queryCustomGroupById(announce.groupId);
							if (group != null) {
								intent.putExtra("NotifyId",
										String.valueOf(group.notifyId));
								getActivity().sendBroadcast(intent);
							}
						}
					}
					break;
				case 2:
					// 服务器数据访问出错
					loadingProgress.setVisibility(View.GONE);
					announceData.setVisibility(View.GONE);
					Toast.makeText(getActivity(),
							msg.getData().getString("errorInfo"),
							Toast.LENGTH_LONG).show();
					break;
				case 3:
					// 加载中
					loadingProgress.setVisibility(View.VISIBLE);
					announceData.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}

			super.handleMessage(msg);
		};
	};
	// 更新阅读状态修改handler
	private Handler processHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 1:
					// Runs only after the server has accepted the read mark, so the local counters
					// and the chat state follow the server.
					OfflineMsgHelper.updateWorkModuleNum(getActivity(), 2, 1);
					OfflineMsgHelper.updateHomePageNum(getActivity(), 1, 3);
					if (type == 2) {
						DBManager.getInstance(getActivity())
								.updateChatHistoryReadStatusByAnnounceId(
										announceId);
						if (announce.groupId != null
								&& !announce.groupId.isEmpty()) {
							Intent intent = new Intent(
									ChatMsgEntity.UPDATE_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION);
							CustomGroupInfo group = DBManager
									.getInstance(getActivity()).queryCustomGroupById(
											announce.groupId);
							if (group != null) {
								intent.putExtra("NotifyId",
										String.valueOf(group.notifyId));
								getActivity().sendBroadcast(intent);
							}
						}
						// When the caller passed a "position" extra, its own intent is returned as
						// the result data so the caller gets that position back.
						if (getActivity().getIntent().hasExtra("position")) {
							getActivity().setResult(Activity.RESULT_OK,
									getActivity().getIntent());
						}
					}
					break;
				case 2:
					Toast.makeText(getActivity(), "网络连接不可用，请稍后再试",
							Toast.LENGTH_LONG).show();
					break;
				case 3:
					Toast.makeText(getActivity(), "操作成功", Toast.LENGTH_LONG).show();
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
					break;

				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	//********************下载的资源******************
	private Handler downloadResourceHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				String sourceUrl = msg.getData().getString("sourceUrl");
				String fileName = msg.getData().getString("fileName");
				switch (msg.what) {
				case 0:
					break;
				case 2://将图片地址替换为本地缓存文件并显示
					announce.setVc_Info(announce.getVc_Info().replace(sourceUrl, fileName));
					txtAnnounce.setText(Html.fromHtml(announce.getVc_Info(), imageGetterFromUrl, tagHandler));
					break;
				case 3://内嵌base64图片，无需下载
					txtAnnounce.setText(Html.fromHtml(announce.getVc_Info(), imageGetterFromUrl, tagHandler));
					break;
				}
			}
			super.handleMessage(msg);
		};
	};
	
	private List<String> imgList = new ArrayList<String>();
	/**
     * HTML内容中的文本可以回调ImageSpan.html中的ImageGetter,在重写的ImageGetter键入逻辑，实现对IMG标签的图片的抓取、显示
     * 
     */
    public Html.ImageGetter imageGetterFromUrl = new Html.ImageGetter() {
        // 当html解析器检测到图象标记时，会调此方法，并传入图象地址str，然后抓取、显示
        public Drawable getDrawable(String source) {
        	// A source still containing "http" returns null, so no image is drawn until
        	// downloadResource has swapped it for a local path. A data URI is decoded directly,
        	// and any other source is treated as a local file and decoded to the text view width
        	// minus 5.
        	Drawable drawable = null;
			if(source.contains("http")){
				return null;
			}else{
				// Group 1 is everything after "base64,", the encoded image bytes.
				Pattern pattern = Pattern.compile("data:image[^,]*?base64,(.*)");
				Matcher matcher = pattern.matcher(source);
				if(matcher.matches()){
					byte[] decodeArray = Base64.decode(matcher.group(1), Base64.DEFAULT);
					Bitmap bitmap = BitmapFactory.decodeByteArray(decodeArray, 0, decodeArray.length);
					drawable = new BitmapDrawable(getActivity().getResources(), bitmap);
				}else{
					try {
						Bitmap bitmap = ImageUtil.safeDecodeStream(getActivity(), source, txtAnnounce.getWidth()-5);
						drawable = new BitmapDrawable(getActivity().getResources(), bitmap);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}	
			//设置图片大小
			if(drawable != null){
				// Scale is the integer part of xdpi/80: at xdpi 320 a 100-px-wide image becomes
				// 400 px. Width is capped at the view width minus 5, and height keeps the aspect
				// ratio. For a 100x50 image capped to 300 px wide, the height is 300*50/100 = 150.
				DisplayMetrics metrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int scale = (int) metrics.xdpi / 80;
				int width = drawable.getIntrinsicWidth() * scale;
				if(width > txtAnnounce.getWidth() - 5) width = txtAnnounce.getWidth() - 5;
				int height = drawable.getIntrinsicHeight() * width / drawable.getIntrinsicWidth();
				drawable.setBounds(0, 0, width, height);
			}
            return drawable;
        }
    };

	public Html.TagHandler tagHandler = new MTagHandler(getActivity());
    /**
     * When called for a closing img tag, it places a clickable span over the one character
     * carrying the ImageSpan. LinkMovementMethod on txtAnnounce then routes taps on the image to
     * MSpan.onClick.
     */
    class MTagHandler implements Html.TagHandler {
        private final Context mContext;
        private int sIndex;
        private int eIndex;

        MTagHandler(Context context) {
            sIndex = 0;
            eIndex = 0;
            mContext = context;
        }

        @Override
        public void handleTag(boolean opening, String tag, Editable output,
                XMLReader xmlReader) {
            if (tag.toLowerCase().equals("img")) {
                if (!opening) {
                	// The ImageSpan sits on the last character written so far, hence the range
                	// from eIndex-1 to eIndex.
                	eIndex = output.length();
                	String _imgURL = ((ImageSpan) output.getSpans(eIndex - 1, eIndex,
                            ImageSpan.class)[0]).getSource();
                	MSpan span = new MSpan(_imgURL);
                	output.setSpan(span, eIndex - 1, eIndex,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        private class MSpan extends ClickableSpan implements View.OnClickListener {
            String imgURL;
            MSpan(String _imgURL) {
                imgURL = "file://" + _imgURL;
            }

            @Override
            public void onClick(View widget) {
            	String[] strings = imgList.toArray(new String[imgList.size()]);
            	ToolHelper.viewLargeImageList(getActivity(), strings, imgList.indexOf(imgURL));
            }
        }
    }
	
	private LinearLayout groupLayout;
	private TextView txtGroup;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Detaching the cached view from its old parent lets it be returned and attached again
		// without a duplicate-parent error.
		if (contextView != null) {
			// 防止视图树出现重复对象，return之前先清除之前contextView有的内容，相当于onResume()
			ViewGroup vGroup = (ViewGroup) contextView.getParent();
			if (vGroup != null) {
				vGroup.removeView(contextView);
			}
			return contextView;
		}

		contextView = inflater.inflate(R.layout.menu3_announce_details_content,
				container, false);

		// Read once here; the other methods rely on these fields.
		announceId = getActivity().getIntent().getStringExtra("announceId");
		needUpdateRead = getActivity().getIntent().getBooleanExtra("needUpdateRead",
				false);
		type = getActivity().getIntent().getIntExtra("type", 0);
		groupLayout = (LinearLayout) contextView.findViewById(R.id.rl_groupName);
        txtGroup = (TextView) contextView.findViewById(R.id.tv_groupName);
        
		loadingProgress = (LinearLayout) contextView.findViewById(R.id.ll_progress);
		announceData = (LinearLayout) contextView.findViewById(R.id.ll_announce);
		txtTitle = (TextView) contextView.findViewById(R.id.tv_announceTitle); // 工作公告标题
		txtAnnounce = (TextView) contextView.findViewById(R.id.tv_announce);// 工作公告内容
		// Needed for links and the image ClickableSpans in the announcement text to react to taps.
		txtAnnounce.setMovementMethod(LinkMovementMethod.getInstance());
		announceType = (TextView) contextView
				.findViewById(R.id.tv_announce_type);
		startTime = (TextView) contextView.findViewById(R.id.tv_start_time);
		startPerson = (TextView) contextView.findViewById(R.id.tv_start_person);
		

		attachLayout = (LinearLayout) contextView.findViewById(R.id.ll_file_progress); 
		tvNoFile = (TextView) contextView.findViewById(R.id.tv_no_file);
		
		//////////显示附件list
		fileListView = (ListView) contextView.findViewById(R.id.file_list_view);
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				AnnounceAttachItem listViewItem = mDataArrays
						.get(position);
				// Rows marked lost have an empty localFileUrl, so tapping them does nothing.
				if (!listViewItem.localFileUrl.equals("")
						&& !listViewItem.vc_FileUrl.equals("")) {
					// ////////已下载
					File f = new File(listViewItem.localFileUrl);
					// A file already in the download cache is opened directly; an open failure is
					// shown as a toast, and no download is attempted.
					if (f.exists()) {
						try {
							ToolHelper.openFile(getActivity(), f,listViewItem);
						} catch (Exception e) {
							Toast.makeText(getActivity(),
									e.getMessage(), Toast.LENGTH_LONG)
									.show();
							e.printStackTrace();
						}
						return;
					}
					// ////////未下载//////////
					String urlString = ConfigHelper
							.getServerWebRoot(getActivity())
							+ listViewItem.vc_FileUrl;
					String fileName = "";
					// Inserts "_" and the ID before the extension: "report.pdf" with ID 12 gives
					// "report_12.pdf", "README" gives "README_12" and ".bashrc" gives
					// ".bashrc_12", since a dot at index 0 fails the > 0 test. The rule must stay
					// the same as in downloadAttachList, or the existence check there will not
					// find downloaded files.
					if (listViewItem.vc_FileName.lastIndexOf(".") > 0) {
						fileName = listViewItem.vc_FileName.substring(0,
								listViewItem.vc_FileName.lastIndexOf("."))
								+ "_"
								+ listViewItem.ID
								+ listViewItem.vc_FileName
										.substring(listViewItem.vc_FileName
												.lastIndexOf("."));
					} else {
						fileName = listViewItem.vc_FileName + "_"
								+ listViewItem.ID;
					}
					DownloadHelper.DownloadAnnounceAttach(
							getActivity(), urlString, fileName, "附件下载",
							fileListView, mAdapter, listViewItem);
				}
			}
		});
		//////////////////////////////

		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				initialDataHandler.sendEmptyMessage(3);
				initFormData();
			}
		});
		// 启动线程获取附件列表
		GetAnnounceAttachListTask loadAttachListTask = new GetAnnounceAttachListTask();
		loadAttachListTask.execute();

		return contextView;
	}

	/**
	 * Runs on a worker thread. It sends a multipart POST whose URL carries key, uid and aid. It
	 * builds announce only when the HTTP status is 200 and the JSON "Result" is true. Any
	 * exception (network, non-200 stream or bad JSON) leaves success false, which posts message 2
	 * with a generic network error text.
	 */
	private void initFormData() {
		this.success = false;
		HttpURLConnection conn =null;
		InputStream in = null;
		OutputStream out = null;
		try {
			URL httpurl = new URL(ConfigHelper.getServerWebRoot(getActivity())
					+ getString(R.string.server_download_announce_details_handler)
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey()+"&uid="+CurrentUser.getUserId()
					+"&aid="+announceId);
			if (ConfigHelper.getUseHttps(getActivity())) {
				if(!Boolean.parseBoolean(getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();
				HttpsURLConnection httpsConn = (HttpsURLConnection) httpurl.openConnection();
				if(!Boolean.parseBoolean(getString(R.string.server_real_https)))
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				conn = httpsConn;
			} else {
				conn = (HttpURLConnection) httpurl.openConnection();
			}
			// The timeout resources are in seconds and are multiplied to milliseconds.
			conn.setConnectTimeout(Integer.parseInt(this.getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(this.getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=+++++");
			StringBuilder stringBuilder = new StringBuilder();
			// The body is a single form field, "--+++++", the Content-Disposition line, a blank
			// line and the value. The closing "\r\n--+++++--\r\n" ends the multipart body, and the
			// boundary must match the Content-Type header.
			stringBuilder.append("--").append("+++++").append("\r\n").append(
					"Content-Disposition: form-data; name=\"").append(
					"downAnnounceDetailsData").append("\";").append("\r\n").append("\r\n").append(
					"IWantToViewAnnounceDetail");

			byte[] paramsBytes = stringBuilder.toString()
					.getBytes("UTF-8");
			byte[] endBytes = ("\r\n--" + "+++++" + "--\r\n").getBytes("UTF-8");

			conn.connect();
			// 数据传送
			out = conn.getOutputStream();
			out.write(paramsBytes);
			out.write(endBytes);
			out.flush();
			// 获得相应的数据
			int code = conn.getResponseCode();
			in = conn.getInputStream();
			// getContentLength returns -1 when unknown, so the buffer starts at a minimum of 1024
			// bytes.
			ByteArrayOutputStream out2 = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
			byte[] buffer = new byte[1024];
			int count = 0;
			while ((count = in.read(buffer)) > 0) {
				out2.write(buffer, 0, count);
			}
			String responseString = out2.toString("UTF-8");
			JSONObject jsonObj = new JSONObject(responseString);
			if (code == 200 && jsonObj.getBoolean("Result")) {
				JSONObject json = jsonObj.getJSONObject("Announce");
				// Type 2 uses the four-argument Announce constructor with true; the other types
				// use the three-argument one.
				if(this.type == 2){
					this.announce = new Announce(json, getString(R.string.server_web_root), true);
				}else{
					this.announce = new Announce(json, getString(R.string.server_web_root));
				}
				
				this.success = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DownloadHelper.safeClose(out);
			DownloadHelper.safeClose(in);
		}
		Message msg = this.initialDataHandler.obtainMessage();
		Bundle bundle = new Bundle();
		if (!success) {
			msg.what = 2;
			bundle.putString("errorInfo", "网络连接不可用，请稍后再试");
			msg.setData(bundle);
			msg.sendToTarget();	
			return;
		}
		msg.what = 0;
		msg.sendToTarget();		
	}

	/**
	 * Same request shape as initFormData. For type 2 it targets the group read-state endpoint with
	 * the map user id instead of the user id. It runs on a pool thread and reports to
	 * processHandler with 1 on acceptance and 2 otherwise.
	 */
	private void updateReadState() {
		HttpURLConnection conn =null;
		InputStream in = null;
		OutputStream out = null;
		Boolean success = false;
		try {
			URL httpurl = null;
			if (getActivity().getIntent().getIntExtra("type", 0) != 2) {
				httpurl = new URL(ConfigHelper.getServerWebRoot(getActivity())
									+ getResources().getString(
										R.string.server_update_announce_read_state_handler)
									+ "?key=" + ConfigHelper.getAppClientAccessServerKey()+"&uid="+CurrentUser.getUserId()
				+"&aid="+announceId);
			} else {
				httpurl = new URL(ConfigHelper.getServerWebRoot(getActivity())
										+ getResources()
												.getString(
										R.string.server_update_msg_group_announce_readstate_handler)
										+ "?key="
										+ ConfigHelper.getAppClientAccessServerKey()
										+"&uid="+CurrentUser.getMapUserId()
				+"&aid="+announceId);
			}
			if (ConfigHelper.getUseHttps(getActivity())) {
				if(!Boolean.parseBoolean(getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();
				HttpsURLConnection httpsConn = (HttpsURLConnection) httpurl.openConnection();
				if(!Boolean.parseBoolean(getString(R.string.server_real_https)))
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				conn = httpsConn;
			} else {
				conn = (HttpURLConnection) httpurl.openConnection();
			}
			conn.setConnectTimeout(Integer.parseInt(this.getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(this.getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=+++++");
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("--").append("+++++").append("\r\n").append(
					"Content-Disposition: form-data; name=\"").append(
					"updateAnnounceRead").append("\";").append("\r\n").append("\r\n").append(
					"IWantToUpdateAnnounceRead");

			byte[] paramsBytes = stringBuilder.toString()
					.getBytes("UTF-8");
			byte[] endBytes = ("\r\n--" + "+++++" + "--\r\n").getBytes("UTF-8");

			conn.connect();
			// 数据传送
			out = conn.getOutputStream();
			out.write(paramsBytes);
			out.write(endBytes);
			out.flush();
			// 获得相应的数据
			int code = conn.getResponseCode();
			// Logs the status, the headers and at most the first 256 characters of the body.
			Log.d("","response code: " + code);
			Log.d("","response headers: " + conn.getHeaderFields());
			in = conn.getInputStream();
			ByteArrayOutputStream out2 = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
			byte[] buffer = new byte[1024];
			int count = 0;
			while ((count = in.read(buffer)) > 0) {
				out2.write(buffer, 0, count);
			}
			String responseString = out2.toString("UTF-8");
			Log.d("","got response from server");
			Log.d("",responseString.substring(0, Math.min(256, responseString.length())));
			JSONObject jsonObj = new JSONObject(responseString);
			if (code == 200 && jsonObj.getBoolean("Result")) {
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DownloadHelper.safeClose(out);
			DownloadHelper.safeClose(in);
		}
		if (!success) {
			this.processHandler.sendEmptyMessage(2);
			return;
		}
		Message msg = processHandler.obtainMessage();
		msg.what = 1;
		msg.sendToTarget();

	}

	// /////////////////////////////////////////

	private ArrayList<AnnounceAttachItem> downloadAttachList() {
		ArrayList<AnnounceAttachItem> list = new ArrayList<AnnounceAttachItem>();
		HttpURLConnection conn =null;
		InputStream in = null;
		OutputStream out = null;
		try {
			URL httpurl = new URL(ConfigHelper.getServerWebRoot(getActivity())
										+ getString(R.string.server_down_announce_attach_handler)
										+ "?key=" + ConfigHelper.getAppClientAccessServerKey()+"&uid="+CurrentUser.getUserId()
				+"&aid="+announceId);
			if (ConfigHelper.getUseHttps(getActivity())) {
				if(!Boolean.parseBoolean(getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();
				HttpsURLConnection httpsConn = (HttpsURLConnection) httpurl.openConnection();
				if(!Boolean.parseBoolean(getString(R.string.server_real_https)))
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				conn = httpsConn;
			} else {
				conn = (HttpURLConnection) httpurl.openConnection();
			}
			conn.setConnectTimeout(Integer.parseInt(this.getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(this.getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=+++++");
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("--").append("+++++").append("\r\n").append(
					"Content-Disposition: form-data; name=\"").append(
					"downAnnounceAttachParam").append("\";").append("\r\n").append("\r\n").append(
					"IWantToDownAnnounceAttachList");

			byte[] paramsBytes = stringBuilder.toString()
					.getBytes("UTF-8");
			byte[] endBytes = ("\r\n--" + "+++++" + "--\r\n").getBytes("UTF-8");

			conn.connect();
			// 数据传送
			out = conn.getOutputStream();
			out.write(paramsBytes);
			out.write(endBytes);
			out.flush();
			// 获得相应的数据
			int code = conn.getResponseCode();
			in = conn.getInputStream();
			ByteArrayOutputStream out2 = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
			byte[] buffer = new byte[1024];
			int count = 0;
			while ((count = in.read(buffer)) > 0) {
				out2.write(buffer, 0, count);
			}
			String responseString = out2.toString("UTF-8");
			JSONObject jsonObj = new JSONObject(responseString);
			// 转化为JSONObject获取
			if (code == 200 && jsonObj.getBoolean("Result")) {
				String appCachePath = ToolHelper.getAppCacheDirectoryPath(getActivity());
				JSONArray ja = new JSONArray(jsonObj.getString("Files"));
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					AnnounceAttachItem li = new AnnounceAttachItem(jo,getString(R.string.server_web_root));
					if (!li.vc_FileUrl.equals("")) {
						String localFileName = ""; // 本地文件名称
						if (li.vc_FileName.lastIndexOf(".") > 0) {
							localFileName = li.vc_FileName.substring(0,li.vc_FileName.lastIndexOf("."))
									+ "_"
									+ li.ID
									+ li.vc_FileName.substring(li.vc_FileName.lastIndexOf("."));
						} else {
							localFileName = li.vc_FileName + "_" + li.ID;
						}
						// The local path is the cache directory plus "/Download/" and the same
						// name rule as the click handler. The state shows 已下载 only when that file
						// already exists.
						li.localFileUrl = appCachePath + "/Download/"+ localFileName;
						File f = new File(li.localFileUrl);
						li.downloadState = f.exists() ? "已下载" : "未下载";
					} else {
						// With no server URL there is nothing to download, so the path stays empty
						// and the row is marked lost.
						li.localFileUrl = "";
						li.downloadState = "丢失";
					}
					list.add(li);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			list = null;
		}finally{
			DownloadHelper.safeClose(out);
			DownloadHelper.safeClose(in);
		}
		return list;
	}

	// /////////////
	// GetAnnounceAttachListTask
	// ///////////////
	private class GetAnnounceAttachListTask extends
			AsyncTask<Void, Void, List<AnnounceAttachItem>> {

		@Override
		protected List<AnnounceAttachItem> doInBackground(Void... params) {
			try {
				return downloadAttachList();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<AnnounceAttachItem> result) {
			try {
				if(result == null){
					attachLayout.setVisibility(View.GONE);
					Toast.makeText(getActivity(), "网络连接不可用，请稍后再试",
							Toast.LENGTH_LONG).show();
				}else if(result.size() > 0){
					mDataArrays = new ArrayList<AnnounceAttachItem>();
					mDataArrays.addAll(result);
					attachLayout.setVisibility(View.GONE);
					tvNoFile.setVisibility(View.GONE);
					fileListView.setVisibility(View.VISIBLE);
					mAdapter = new ListAnnounceAttachItemViewAdapter(getActivity(),
							R.layout.menu3_announce_attach_item, mDataArrays);
					fileListView.setAdapter(mAdapter);	
					// Sizes the list to the summed height of its rows so that every attachment
					// shows without the list scrolling on its own.
					setListViewHeightBasedOnChildren(fileListView);
				}else{
					attachLayout.setVisibility(View.GONE);
					tvNoFile.setVisibility(View.VISIBLE);
					fileListView.setVisibility(View.GONE);
				}		
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	// ////////////////////////////////////////////
	
	/**
	 * 将A标签的目标路径都改为相对于WebRoot的绝对路径
	 * 
	 */
	private void setTagA(){
		String content = announce.getVc_Info();
		
		Pattern pattern = Pattern.compile("(<a[^>]*?href=\")(?!http)([^\"]*\")");
		Matcher matcher = pattern.matcher(content);
		while(matcher.find()){
			String url = matcher.group(2);
			if(url.toLowerCase().startsWith("http")){
				continue;
			}else{
				String absoluteURL = ConfigHelper.getServerWebRoot(getActivity())+url;
				// 匹配内容按字面替换，避免其中的?、.等被当作正则
				content = content.replaceFirst(Pattern.quote(matcher.group()),
						Matcher.quoteReplacement(matcher.group(1)+absoluteURL));
			}
		}
		
		announce.setVc_Info(content);
	}
	
	//下载公告内容中的图片
	private void downloadContentImg(final int what){
		String content = announce.getVc_Info();
		Pattern pattern = Pattern.compile("<img[^>]*?src=\"([^\">]*)\"");
		Matcher matcher = pattern.matcher(content);
		final String fileCache = ToolHelper.getAppCacheDirectoryPath(getActivity()) + "/Announce/";
		File f = new File(fileCache);
		if (!f.exists()) {
			f.mkdir();//在客户端cache目录下新建文件夹
		}
		while (matcher.find()) {
			final String imgUrl = matcher.group(1);
			MainActivity.singleThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					downloadResource(imgUrl, fileCache, what);
				}
			});
 		}
	}

	/**
	 * A data URI sends message 3 at once. Any other source is cached as fileCache + announceId +
	 * "_" + the part after the last '/'. The network is skipped when that file already exists. A
	 * full URL is used as given, and a relative one is prefixed with the web root. On failure, the
	 * partial file is deleted and message 0 is sent.
	 */
	private void downloadResource(String imgUrl, String fileCache, int what) {
		Boolean success = false;
		FileOutputStream fos = null;
        InputStream iis = null;
        //内嵌的base64图片无需下载
		Pattern p = Pattern.compile("data:image.*base64.*");
		Matcher m = p.matcher(imgUrl);
		if(!m.matches()){
			String fileUrl = fileCache + announceId
					+ "_" + imgUrl.substring(imgUrl.lastIndexOf('/') + 1); // 客户端存储路径
			imgList.add("file://"+fileUrl);
			try {
				File file = new File(fileUrl);//本地缓存文件
				if (!file.exists()) {
					String urlString = "";
					if (imgUrl.toLowerCase().contains("http://") || imgUrl.toLowerCase().contains("https://")) {
						urlString = imgUrl;
					} else {
						urlString = ConfigHelper.getServerWebRoot(getActivity()) + imgUrl;
					}
					
					iis = new URL(urlString).openStream();
					fos = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					int len;
					while ((len = iis.read(buf)) != -1) {
						fos.write(buf, 0, len);
					}
					iis.close();
					fos.close();
				}
				success = true;
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				DownloadHelper.safeClose(iis);
				DownloadHelper.safeClose(fos);
			}
			Message msg = downloadResourceHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString("sourceUrl", imgUrl);
			bundle.putString("fileName", fileUrl);
			msg.setData(bundle);
			if(!success){
				new File(fileUrl).delete();
				msg.what = 0;
				msg.sendToTarget();
			}else{
				msg.what = what;
				msg.sendToTarget();
			}	
		}else{
			downloadResourceHandler.sendEmptyMessage(3);
		}
	}
	
	// ////////////////////////////////////////////
	public void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() -1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}
	/**
	 * Maps dictionary ids 1 to 4 to notice type labels; any other id falls to the default label.
	 */
	private String getType(int Dicid) {
		String type = "";
		switch (Dicid) {
		case 1:
			type = "一般通知";
			break;
		case 2:
			type = "紧急通知";
			break;
		case 3:
			type = "会议通知";
			break;
		case 4:
			type = "放假通知";
			break;
		default:
			type = "其他通知";
			break;
		}
		return type;
	}

}
