package net.pelvonia.android.work.plan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garvetec.filechooser.controller.FileChooserLaunch;
import com.garvetec.filechooser.controller.FileChooserResultListener;
import com.garvetec.filechooser.model.FileInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListWorkPlanAttachItemViewAdapter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.NotesAttachInfo;
import net.pelvonia.android.domain.WorkPlanAttachItem;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.FileSizeUtil;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.apache.cordova.camera.ExifHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkPlanAttachFragment extends Fragment {
    private static final String TAG = "WorkPlanAttachFragment";
    /**
     * Consulted before each page load and before preparing an upload; only a connected network
     * whose type name is wifi, mobile or cellular passes the check.
     */
    private ConnectivityManager sockMan;
    private LinearLayout loadingProgress;
    private TextView txtUploadState;
    /**
     * Registered on the activity in onCreateView and unregistered in onDestroy.
     */
    private ImageDownReceiver imageDownReceiver;
    private EditText txtSearch;
    private PullToRefreshListView lstData; //添加Pulldownrefreload组件
    /**
     * Inner ListView of lstData; the adapter and item clicks are attached here, and its click
     * positions run one ahead of the indices of mDataArrays.
     */
    private ListView mActualListView;// 实际上的listview
    /**
     * Rows shown in the list, in server order with locally added upload rows put at the top;
     * replaced by the first load and by searches, extended by pull-up.
     */
    private ArrayList<WorkPlanAttachItem> mDataArrays;
    private ListWorkPlanAttachItemViewAdapter mAdapter;
    private InputMethodManager imm;
    private Button btnUploadFile;
    private Button btnOk;
    private Button btnEdit;
    /**
     * Cache directory for downloaded attachments and for copies of chosen files; it ends with a
     * slash, so file names are appended directly.
     */
    private String downloadCache;
    private View contextView;
    /**
     * saveImgFile and tmpFile pass the destination and source paths of a JPEG to
     * processResultFromCamera, so both must be set right before that call.
     */
    private String saveImgFile;
    private String tmpFile;

    private ArrayList<NotesAttachInfo> mChoosedFileArrays;//要上传的附件集合
    /**
     * totalFileCount and uploadFileIndex feed the "index/total" text that handler case 7 shows.
     */
    private int totalFileCount;//总文件数量
    private int uploadFileIndex;//要上传文件的索引
    /**
     * Holds the row UUID (kept in fileExtension) of each file whose bytes were fully written, so a
     * failed upload in case 6 keeps those rows and drops the rest.
     */
    private ArrayList<String> mUploadedFileIds;//记录已上传文件的ID集合

    /**
     * Total request body length in bytes, or -1 when it was not computed; used as the fixed
     * streaming length and as the denominator of the progress percentage.
     */
    private int fixedLength;//预设长度
    /**
     * Bytes written so far in the current request; set by the upload thread and read by the
     * handler for the progress text.
     */
    private int totalBytes;//已上传字节数
    /**
     * Work plan id sent with every page request and upload; "0" when no argument is given, and
     * replaced by NewPlanId after an upload succeeds.
     */
    private String planId="0";// 要编辑的工作计划ID

    /**
     * Running counter used to number rows: it is read from the server only while it is 0, then
     * decremented once per parsed row.
     */
    private int totalCount=0;// 服务器总记录数
    /**
     * Set to false once a pull-up or a first page signals the end, which stops further page
     * requests until initData sets it back to true.
     */
    private boolean canPullData=true;
    private int currentPageIndex;// 分页
    /**
     * addTime of the last row received; getRefreshLabel shows it in the pull-up label.
     */
    private String currentEarliestDate;// 当前最早日期
    /**
     * Set when a search is scheduled and cleared by handler cases 2 and 4, so typing while a
     * search is pending schedules no second one.
     */
    private boolean isSearching=false;// 查询中
    /**
     * Server flag taken from each page response; when it is false, case 1 hides the upload button.
     */
    private boolean canPass=true; //是否允许上传附件
    /**
     * Polled by the upload loop before each chunk; when true the upload stops and case 6 is sent.
     * Cases 6 and 8 reset it.
     */
    public boolean  cancleUpload=false;//取消上传
    public boolean isUploading =false;//是否是上传操作触发的

    /**
     * Loads the next page for pull-up: doInBackground fetches on a worker thread and onPostExecute
     * appends the rows on the main thread.
     */
    private class GetMoreWorkPlanAttachTask extends
            AsyncTask<Void, Void, List<WorkPlanAttachItem>> {
        @Override
        protected List<WorkPlanAttachItem> doInBackground(Void... params) {
            try {
                if(canPullData){
                    // Advanced before the request; for example, after page 1 is shown, the first
                    // pull requests page 2.
                    ++currentPageIndex;
                    ArrayList<WorkPlanAttachItem> result = downloadWorkPlanAttachment(currentPageIndex);
                    if (result.size()>0)
                        currentEarliestDate=result.get(result.size()-1).addTime;
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Undoes the increment so the next pull retries the same page; the null result
                // tells onPostExecute that the load failed.
                --currentPageIndex;
                return null;
            }
            // Reached when canPullData is already false; the empty list makes onPostExecute show
            // the all-loaded label again.
            return new ArrayList<WorkPlanAttachItem>();
        }
        @Override
        protected void onPostExecute(List<WorkPlanAttachItem> result) {
            try {
                // A failed page shows an error toast and ends the refresh without touching the
                // rows.
                if (result == null) {
                    Toast.makeText(getActivity(), "加载附件失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    lstData.onRefreshComplete();
                    return;
                }
                final ILoadingLayout proxy =lstData.getLoadingLayoutProxy();
                if(result.size()>0){
                    mDataArrays.addAll(result);
                    notifyAdapter();
                    mActualListView.setSelection(lstData.getBottom());
                    // A page shorter than 15 rows is treated as the last one. With 15 rows the
                    // label shows the earliest date; with 7 rows it says everything is loaded, but
                    // canPullData stays true, so one more pull gets an empty page and sets it to
                    // false.
                    if (result.size()<15)
                    {
                        Toast.makeText(getActivity(), "附件已全部加载", Toast.LENGTH_SHORT).show();
                        proxy.setLastUpdatedLabel("附件已全部加载");
                    }
                    else
                    {
                        proxy.setLastUpdatedLabel(getRefreshLabel());
                    }

                }
                else
                {
                    // An empty page stops further requests until initData runs again.
                    canPullData=false;
                    Toast.makeText(getActivity(), "附件已全部加载", Toast.LENGTH_SHORT).show();
                    proxy.setLastUpdatedLabel("附件已全部加载");
                }
                // Must run on every path, otherwise the pull-to-refresh header stays in its
                // refreshing state.
                lstData.onRefreshComplete();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Pairs the open stream of one chosen file with its length, MIME type and NotesAttachInfo, so
     * the measuring pass and the writing pass of uploadFileToServer handle the same files;
     * uploadFileToServer closes the streams in its finally and catch blocks.
     */
    public static final class OpenForReadResult {
        public final Uri uri;
        public final InputStream inputStream;
        public final String mimeType;
        public final long  length;
        public final NotesAttachInfo noteAttach;
        OpenForReadResult(Uri uri, InputStream inputStream, String mimeType,long length,NotesAttachInfo noteAttach) {
            this.uri = uri;
            this.inputStream = inputStream;
            this.mimeType = mimeType;
            this.length=length;
            this.noteAttach=noteAttach;
        }
    }

    /**
     * 上传附件线程
     */
    private void uploadFileToServer() {
        // Runs on a cached-pool thread that handler case 6 starts after sending message 0. It
        // builds one multipart POST holding a JSON field and every file in mChoosedFileArrays, and
        // it ends by sending message 6 (error or cancel) or message 8 (success).
        String errorMessage="";
        HttpURLConnection conn = null;
        OutputStream dos = null;
        Boolean bRet = false;
        // The result message is taken up front and filled once bRet is known.
        Message msg = this.initialDataHandler.obtainMessage();
        Bundle data = new Bundle();
        ArrayList<OpenForReadResult> files = new ArrayList<OpenForReadResult>();
        try {
            StringBuilder formData;
            byte[] beginBytes;
            byte[] midBytes;
            byte[] endBytes;
            String temp;
            // The upload handler URL carries the access key and the current user id as query
            // parameters.
            String postUrl = ConfigHelper.getServerWebRoot(getActivity())
                    + getResources().getString(R.string.server_upload_file_to_workplan_handler) + "?key="
                    + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId();

            URL url = new URL(postUrl);
            // Plain HTTP unless HTTPS is configured; for HTTPS the server_real_https resource
            // decides whether ToolHelper's trust-all and DO_NOT_VERIFY settings are applied.
            if (!ConfigHelper.getUseHttps(getActivity())) {
                conn = (HttpURLConnection) url.openConnection();
            } else {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                conn = httpsConn;
            }
            // Timeouts are stored in resources as seconds and converted to milliseconds; for
            // example, a value of 30 gives 30000.
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // The same boundary string appears in the Content-Type header and in every part
            // delimiter, which lets the server split the body.
            String boundary = "+++++";
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            String boundaryMessageFirstPart = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; " + "name=\"" + "addWorkPlanParam" + "\";\r\n\r\n";
            String boundaryMessage;
            JSONObject fieldsJson = new JSONObject();
            // EditPlanId names the plan that receives the files ("0" when none was given); the
            // server replies with NewPlanId.
            fieldsJson.put("EditPlanId",planId);
            fieldsJson.put("WorkStart","justUploadFiles");
            boundaryMessage = boundaryMessageFirstPart + fieldsJson.toString() + "\r\n";
            files = new ArrayList<OpenForReadResult>();

            formData = new StringBuilder();
            beginBytes = boundaryMessage.getBytes("UTF-8");
            // endBytes closes the multipart body, and midBytes is the line break written between
            // two file parts.
            temp = "\r\n--" + boundary + "--\r\n";
            midBytes = "\r\n".getBytes("UTF-8");
            endBytes = temp.getBytes("UTF-8");
            totalBytes = 0;
            // The length starts with the JSON part and the closing delimiter; part headers,
            // separators and file sizes are added below, so the total matches what the write pass
            // sends.
            int dataLength = beginBytes.length + endBytes.length;
            totalFileCount=mChoosedFileArrays.size();
            int i = 1;
            int getDataFileLength=0;
            // First pass: builds each part header only to measure it and opens each file to read
            // its size. The bytes themselves are sent in the second pass.
            for (NotesAttachInfo fileInfo : mChoosedFileArrays) {
                String mimeType = ToolHelper.getMimeTypeFromPath(fileInfo.fileUrl);
                formData.append("--");
                formData.append(boundary);
                formData.append("\r\n");
                formData.append("Content-Disposition: form-data; name=\"");
                formData.append("file_");
                formData.append(fileInfo._id);
                formData.append("\";");
                formData.append(" filename=\"");
                formData.append(fileInfo.fileName);
                formData.append('"');
                formData.append("\r\n");
                formData.append("Content-Type: ");
                formData.append(mimeType);
                formData.append("\r\n");
                formData.append("\r\n");
                // 文件之间的分隔换行
                if(i<mChoosedFileArrays.size())
                    formData.append("\r\n");
                i++;

                // Streams opened here stay open until the write pass reads them.
                Uri fileUri=Uri.fromFile(new File(fileInfo.fileUrl));
                FileInputStream fs =  new FileInputStream(fileUri.getPath());
                long fileLength=fs.getChannel().size();
                OpenForReadResult readResult = new OpenForReadResult(fileUri, fs, mimeType,fileLength,fileInfo);
                files.add(readResult);
                if (readResult.length >= 0) {
                    getDataFileLength += (int)readResult.length;
                }
            }
            byte[] beginMessage= formData.toString().getBytes("UTF-8");
            dataLength +=beginMessage.length;
            dataLength += getDataFileLength;
            fixedLength = -1;
            dos = null;
            // fixedLength becomes the computed total when the summed file length is not negative;
            // otherwise it stays -1 and chunked mode is chosen below.
            if (getDataFileLength >= 0) {
                fixedLength = dataLength;
            }
            Log.v(TAG,"需上传文件大小: " + fixedLength);
            // handle chunked streaming mode
            boolean useChunkMode = Build.VERSION.SDK_INT < 8;
            if (useChunkMode || fixedLength == -1) {
                conn.setChunkedStreamingMode(16384);
                conn.setRequestProperty("Transfer-Encoding", "chunked");
            } else {
                conn.setFixedLengthStreamingMode(fixedLength);
            }
            conn.connect();
            try {
                dos = conn.getOutputStream();
                dos.write(beginBytes);
                totalBytes += beginBytes.length;
                // uploadFileIndex counts from 1 for the progress text, and mUploadedFileIds starts
                // empty for this request.
                uploadFileIndex=1;
                mUploadedFileIds=new ArrayList<String>();
                for (OpenForReadResult r : files) {
                    // Part headers are rebuilt in the same form as in the measuring pass, so their
                    // byte count matches the computed length.
                    byte[] headers = ("--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + "file_"+r.noteAttach._id + "\";"
                            + " filename=\"" +r.noteAttach.fileName
                            + '"' + "\r\n" + "Content-Type: "
                            + ToolHelper.getMimeTypeFromPath(r.noteAttach.fileUrl)
                            + "\r\n" + "\r\n").getBytes("UTF-8");
                    dos.write(headers);
                    totalBytes += headers.length;

                    // Reads at most 16384 bytes per chunk, sized by available(); the loop ends
                    // when read returns 0 or less.
                    int bytesAvailable = Math.min(r.inputStream.available(), 16384);
                    byte[] buffer = new byte[bytesAvailable];

                    int bytesRead = r.inputStream.read(buffer, 0, bytesAvailable);
                    long lastBytesRead = 0;
                    while (bytesRead > 0) {
                        // Cancel is checked before each chunk. Clearing the uploaded list makes
                        // case 6 remove every chosen row, and the finally block still closes the
                        // streams.
                        if(cancleUpload)
                        {
                            Message msgErr = initialDataHandler.obtainMessage();
                            msgErr.what = 6;
                            Bundle dataErr = new Bundle();
                            mUploadedFileIds.clear();
                            dataErr.putString("errorInfo", "取消成功");
                            msgErr.setData(dataErr);
                            msgErr.sendToTarget();
                            return;
                        }
                        dos.write(buffer, 0, bytesRead);
                        totalBytes += bytesRead;
                        // Logs roughly once per 100 KB sent.
                        if (totalBytes > lastBytesRead + 100 * 1024) {
                            lastBytesRead = totalBytes;
                            Log.d(TAG,"已上传 " + totalBytes + " of " + fixedLength + " bytes");
                        }
                        bytesAvailable = Math.min(r.inputStream.available(), 16384);
                        bytesRead = r.inputStream.read(buffer, 0, bytesAvailable);
                        //进度条
                        Message msgNotice = this.initialDataHandler.obtainMessage();
                        msgNotice.what=7;
                        Bundle dataNotice = new Bundle();
                        dataNotice.putString("uploadedSize", ((totalBytes*100L)/fixedLength)+"%");
                        msgNotice.setData(dataNotice);
                        msgNotice.sendToTarget();
                        Log.d(TAG,"当前进度 "+((totalBytes*100L)/fixedLength) +"%");
                    }
                    // The separator is written only between files, as counted in the first pass;
                    // with three files it follows the first and the second.
                    if(uploadFileIndex<files.size())
                        dos.write(midBytes);
                    uploadFileIndex++;
                    // Records the row UUID of the finished file, so a later failure keeps that
                    // row.
                    mUploadedFileIds.add(r.noteAttach.fileExtension);
                }
                // Sets the counter to the total, so the final progress text reads n/n.
                uploadFileIndex=mChoosedFileArrays.size();
                dos.write(endBytes);
                totalBytes += endBytes.length;
                dos.flush();
                //进度条
                Message msgNotice = this.initialDataHandler.obtainMessage();
                msgNotice.what=7;
                Bundle dataNotice = new Bundle();
                dataNotice.putString("uploadedSize", ((totalBytes*100L)/fixedLength)+"%");
                msgNotice.setData(dataNotice);
                msgNotice.sendToTarget();
                Log.d(TAG,"当前进度 "+((totalBytes*100L)/fixedLength) +"%");
            } finally {
                // Closes every file stream and the request stream whether the write pass finished,
                // failed or was cancelled.
                for (OpenForReadResult r : files) {
                    DownloadHelper.safeClose(r.inputStream);
                }
                DownloadHelper.safeClose(dos);
            }
            // the number of bytes written should equal the length of the
            // request body
            Log.d(TAG,"已上传 " + totalBytes + " of " + fixedLength);
            // getResponseCode completes the request; the body is read next, before the code is
            // checked.
            int responseCode = conn.getResponseCode();
            Log.d(TAG,"response code: " + responseCode);
            Log.d(TAG,"response headers: " + conn.getHeaderFields());
            InputStream is = null;
            byte[] buffer = new byte[1024];
            try {
                // read the response
                is = conn.getInputStream();
                // Initial capacity is the Content-Length or 1024, whichever is larger, so a
                // missing length (-1) gives 1024.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                int count = -1;
                while ((count = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, count);
                }
                temp = baos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }
            Log.d(TAG,"got response from server");
            Log.d(TAG,temp.substring(0, Math.min(256, temp.length())));
            // The reply is JSON with Result, ErrorMsg and NewPlanId; success needs both HTTP 200
            // and Result true, and any other reply takes the text of ErrorMsg.
            JSONObject objs = new JSONObject(temp);
            if (!((responseCode == 200) && objs.getBoolean("Result"))) {
                errorMessage =objs.getString("ErrorMsg");
            }else
            {
                bRet =true;
                errorMessage = "";
                // NewPlanId is read as a string for cloud OA and as an integer otherwise; either
                // way it becomes planId for later requests.
                if (ConfigHelper.getIsCloudOA(getActivity()))
                    planId = objs.getString("NewPlanId");
                else
                    planId = String.valueOf(objs.getInt("NewPlanId"));
            }
        } catch (Exception e) {
            // Any failure ends here, including a reply that is not JSON; the exception message
            // becomes the error text and the open file streams are closed.
            e.printStackTrace();
            errorMessage=e.getMessage();
            for (OpenForReadResult r : files) {
                DownloadHelper.safeClose(r.inputStream);
            }
        }
        if(!bRet)
        {
            msg.what = 6;
            // A null or empty error text is replaced by a generic failure message, so case 6 sees
            // a non-empty errorInfo and restores the buttons.
            if (errorMessage == null || errorMessage.equals(""))
                errorMessage = "附件上传失败";
            data.putString("errorInfo",errorMessage);
        }else
        {
            msg.what = 8;
            data.putString("opInfo", "附件上传成功");
        }
        msg.setData(data);
        msg.sendToTarget();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the inflated view when the view is created again: it is detached from its old
        // parent, and the watcher is removed so that onResume adds it only once.
        if(this.contextView!=null)
        {
            ViewGroup parent = (ViewGroup) contextView.getParent();
            if (parent != null) {
                parent.removeView(contextView);
            }
            txtSearch.removeTextChangedListener(watcher);
            return contextView;
        }else
        {
            this.contextView =inflater.inflate(R.layout.menu3_workplan_data_details_attach, container, false);
        }
        try
        {
            // 获取软键盘赋值给InputMethodManager
            imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // 获取网络连接赋值给ConnectivityManager
            sockMan = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // 告诉之前的软键盘关闭
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            Bundle args = getArguments();
            // A missing planId argument falls back to "0".
            planId = args.getString("planId");
            if (planId==null)
                planId = "0";
            // 判断并创建缓存目录
            downloadCache = ToolHelper.getAppCacheDirectoryPath(getActivity())+"/Download/";
            File basedir = new File(downloadCache);
            // mkdir creates only the last level, so this relies on the app cache directory already
            // existing.
            if (!basedir.exists()) {
                basedir.mkdir();
            }
            // 获取控件
            loadingProgress = (LinearLayout) contextView.findViewById(R.id.ll_progressAttach);
            txtUploadState = (TextView) contextView.findViewById(R.id.tv_uploadState);
            // 上传文件赋值点击事件
            btnUploadFile = (Button) contextView.findViewById(R.id.btn_uploadFile);
            btnUploadFile.setOnTouchListener(ToolHelper.TouchDark);
            // Opens the file chooser with a confirmation prompt; an empty selection is ignored,
            // otherwise choosedFiles copies the files and starts the upload chain.
            btnUploadFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileChooserLaunch.show(getActivity(), null,"是否确定上传选中的附件？",new FileChooserResultListener() {
                        @Override
                        public void onFileChooserResult(List<FileInfo> fileInfos)
                        {
                            if(fileInfos.size()==0)
                            {
                                return;
                            }
                            isUploading=true;
                            choosedFiles(fileInfos);
                        }
                    });
                }
            });
            // 获取搜索框赋值给txtsearch并隐藏光标
            txtSearch = (EditText) contextView.findViewById(R.id.et_search);
            txtSearch.setCursorVisible(false);
            // The cursor stays hidden until the search box is first touched; returning false lets
            // the EditText handle the touch as well.
            txtSearch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    txtSearch.setCursorVisible(true);
                    return false;
                }
            });
            // 获取刷新组件，赋值给lstData
            lstData = (PullToRefreshListView) contextView.findViewById(R.id.listview);
            // 设置上拉加载的显示文字
            ILoadingLayout proxy=lstData.getLoadingLayoutProxy();
            proxy.setPullLabel("上拉查看更多记录...");
            proxy.setRefreshingLabel("正在加载，请稍后...");
            proxy.setReleaseLabel("放开加载更多...");
            // Pull-up loads the next page through GetMoreWorkPlanAttachTask.
            lstData.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    new GetMoreWorkPlanAttachTask().execute(); //加载更多附件
                }
            });
            // 赋值真正的列表到ListView
            mActualListView = lstData.getRefreshableView();
            // 触摸列表时隐藏软键盘
            mActualListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return false;
                }
            });
            mDataArrays = new ArrayList<WorkPlanAttachItem>();
            mActualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Subtracts one to turn the list position into an index of mDataArrays, which
                    // assumes one leading row in the list.
                    WorkPlanAttachItem item = mDataArrays.get(position-1);
                    // Rows with no server URL (marked lost) or no local path are not opened.
                    if(item.localFileUrl.equals("")||item.fileUrl.equals(""))
                        return;
                    // Images open in the large-image viewer; other files open from the cache if
                    // present and are downloaded otherwise.
                    if(showPic(mDataArrays,position-1))
                        return;
                    final File file = new File(item.localFileUrl);
                    // 判断文件是否下载
                    if (file.exists()) {
                        try {
                            ToolHelper.openFile(getActivity(),file,item);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    } else {
                        // Downloads into the cache under the name part of localFileUrl; for
                        // example, /…/Download/report_12.pdf is saved as report_12.pdf.
                        DownloadHelper.DownloadWorkPlanAttach(getActivity(),ConfigHelper.getServerWebRoot(getActivity()) + item.fileUrl,item.localFileUrl.substring(item.localFileUrl.lastIndexOf("/")+1),"附件下载",mActualListView, mAdapter, item);
                    }
                }
            });

            // 注册接受图片下载广播接收器
            IntentFilter downloadFilter = new IntentFilter(
                    "net.pelvonia.broadcast.IMAGE_DOWNLOAD");
            // The receiver listens for the IMAGE_DOWNLOAD broadcast and is unregistered in
            // onDestroy.
            imageDownReceiver = new ImageDownReceiver();
            getActivity().registerReceiver(imageDownReceiver, downloadFilter);
            // The first load runs on the single-thread pool: message 3 shows the spinner, and
            // initData(1) fills the list through case 1.
            MainActivity.singleThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    initialDataHandler.sendEmptyMessage(3);
                    initData(1);
                }
            });
        }   catch (Exception e) {
            e.printStackTrace();
        }
        return contextView;
    }

    /**
     * Opens the tapped image in a gallery with up to eight neighbouring images and returns true;
     * for a non-image it returns false, so the caller opens or downloads the file. It takes up to
     * four images before the tapped row, then images after it until there are nine, then more from
     * before if the end ran short. For example, if every row is an image, a tap at index 10 takes
     * 6 to 14 and a tap at index 2 takes 0 to 8.
     */
    private boolean showPic(ArrayList<WorkPlanAttachItem> files, int positionToShow) {
        WorkPlanAttachItem item = files.get(positionToShow);
        if (isImg(item)) {
            ArrayList<String> fileList = new ArrayList<String>();
            fileList.add(getFileUrl(item));
            int matchedCount = 1;
            int head = 0;
            int tail  = files.size() - 1;
            int index = positionToShow;
            // The backward scan stops after four earlier images or at index 0; index keeps that
            // position for the refill loop below.
            while (matchedCount < 5 && index > head) {
                index--;
                WorkPlanAttachItem each = files.get(index);
                if (isImg(each)) {
                    matchedCount++;
                    fileList.add(0, getFileUrl(each));
                }
            }
            int tailIndex = positionToShow;
            while (matchedCount < 9 && tailIndex < tail) {
                tailIndex++;
                WorkPlanAttachItem each = files.get(tailIndex);
                if (isImg(each)) {
                    matchedCount++;
                    fileList.add(getFileUrl(each));
                }
            }
            // 后面不足时，继续向前补足
            while (matchedCount < 9 && index > head) {
                index--;
                WorkPlanAttachItem each = files.get(index);
                if (isImg(each)) {
                    matchedCount++;
                    fileList.add(0, getFileUrl(each));
                }
            }
            // The viewer opens at the tapped image's place in the collected list; indexOf returns
            // the first match if two rows share a path.
            int itemIndex = fileList.indexOf(getFileUrl(item));
            ToolHelper.viewLargeImageList(getActivity(), fileList.toArray(new String[fileList.size()]), itemIndex);
            return true;
        } else {
            return false;
        }
    }
    private String getFileUrl(WorkPlanAttachItem item)
    {
        String url = item.localFileUrl;
        if (!url.startsWith("file")) {
            url = "file://" + url;
        }
        return url;
    }
    /**
     * Decides by the lowercased fileType alone, matching png, gif, jpg, jpeg and bmp; a null item
     * maps to "null" and counts as not an image.
     */
    public static boolean isImg(WorkPlanAttachItem item) {
        String ext = item == null ? "null" : item.fileType.toLowerCase();
        return ext.equals("png")
                || ext.equals("gif")
                || ext.equals("jpg")
                || ext.equals("jpeg")
                || ext.equals("bmp");
    }

    /**
     * Unregisters the download receiver registered in onCreateView; the null check covers a view
     * setup that failed before registration.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 取消图片下载接收器
        if (imageDownReceiver != null) {
            getActivity().unregisterReceiver(imageDownReceiver);
        }
    }
    /**
     * 选择文件后 处理
     */
    private void choosedFiles(final List<FileInfo> fileInfos) {
        // Runs on the cached pool. Message 5 disables the buttons, the network is checked, then
        // each chosen file is copied into downloadCache and gets a list row plus an upload entry.
        // The closing message 6 carries the rows in obj with no errorInfo, which makes the handler
        // prepend them and start the upload; a failure sends 6 with errorInfo instead, and nothing
        // is uploaded.
        MainActivity.cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        initialDataHandler.sendEmptyMessage(5);
                        Message msg = initialDataHandler.obtainMessage();
                        Bundle data = new Bundle();
                        // Error and success paths both send this one code-6 message; only
                        // errorInfo and obj differ.
                        msg.what = 6;
                        NetworkInfo info = sockMan.getActiveNetworkInfo();
                        if (info == null) {
                            data.putString("errorInfo", "网络连接不可用，请稍后再试");
                            msg.setData(data);
                            msg.sendToTarget();
                            return;
                        }
                        String networkName = info.getTypeName();
                        // Same network rule as initData: the network must be connected and its
                        // type name must be wifi, mobile or cellular, compared case-insensitively.
                        if (!info.isConnected()
                                || !(networkName.toLowerCase().equals("wifi")
                                || networkName.toLowerCase().equals("mobile")
                                || networkName.toLowerCase().equals("cellular"))) {
                            data.putString("errorInfo", "网络连接不可用，请稍后再试");
                            msg.setData(data);
                            msg.sendToTarget();
                            return;
                        }
                        ArrayList<WorkPlanAttachItem> mUploadFileList = new ArrayList<WorkPlanAttachItem>();
                        // Rebuilt for each selection; the handler reads it to decide whether to
                        // start an upload and which rows to drop after a failure.
                        mChoosedFileArrays=new ArrayList<NotesAttachInfo>();
                        int j=0;
                        for (FileInfo fileInfo : fileInfos) {
                            String fileName = fileInfo.fileName;
                            // The copy keeps the chosen name, so a cached file with the same name
                            // is overwritten.
                            String newFile = downloadCache + fileName;

                            try {
                                // JPEG files are decoded, scaled, rotated by EXIF and re-encoded
                                // into the cache; other files are copied byte for byte from a
                                // stream opened on their path.
                                if ((fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".jpeg"))) {
                                    saveImgFile=newFile;
                                    tmpFile = fileInfo.filePath;
                                    processResultFromCamera();
                                }else
                                {
                                    InputStream fin = ToolHelper
                                            .getInputStreamFromUriString(
                                                    fileInfo.filePath,
                                                    getActivity());
                                    FileOutputStream fout = null;
                                    try {
                                        fout = new FileOutputStream(newFile);
                                        byte[] data1 = new byte[1024];
                                        int len;
                                        while ((len = fin.read(data1)) != -1) {
                                            fout.write(data1, 0, len);
                                        }
                                        // 关闭流
                                        fin.close();
                                        fout.close();
                                    } finally {
                                        DownloadHelper.safeClose(fin);
                                        DownloadHelper.safeClose(fout);
                                    }
                                }

                                //构建 工作计划面板已上传的附件项：
                                NotesAttachInfo pInfo =new NotesAttachInfo();
                                // _id numbers the files 0, 1, 2… in selection order and names each
                                // form part file_<_id>.
                                pInfo._id=j;
                                j++;
                                pInfo.fileName = fileName;
                                pInfo.fileUrl = newFile;
                                UUID uuid = UUID.randomUUID();
                                // A fresh UUID links the upload entry (fileExtension) to its list
                                // row (id); isChoosedItem and mUploadedFileIds both compare on it.
                                pInfo.fileExtension=uuid.toString();
                                //构建 一份工作计划附件面板附件项，添加到集合：
                                WorkPlanAttachItem pItem = new WorkPlanAttachItem();
                                pItem.countIndex=0;
                                pItem.id = uuid.toString();
                                pItem.userId = CurrentUser.getUserId();
                                pItem.userName = CurrentUser.getUserRealName();
                                pItem.fileName = fileName;
                                // fileUrl "new" marks rows added locally; case 6 considers only
                                // these rows when cleaning up after a failed upload.
                                pItem.fileUrl = "new";
                                File file=new File(newFile);
                                long fileSize= FileSizeUtil.getFileSize(file);

                                pItem.fileSize = fileSize;
                                pItem.fileSizeString = FileSizeUtil.FormatFileSize(fileSize);
                                // The type is the text after the last dot; for example, Photo.JPG
                                // gives jpg, and a name without a dot gives the whole lowercased
                                // name.
                                pItem.fileType =fileName.substring(
                                        fileName.lastIndexOf(".") + 1).toLowerCase();
                                pItem.localFileUrl = newFile;
                                pItem.downloadState = "已下载";
                                pItem.addTime = ToolHelper.dateFormater3.get().format(Calendar.getInstance().getTime());
                                pItem.isNew=true;
                                mUploadFileList.add(pItem);
                                mChoosedFileArrays.add(pInfo);
                            } catch (Exception e) {
                                e.printStackTrace();
                                data.putString("errorInfo", "选取附件出错，请重试");
                                msg.setData(data);
                                msg.sendToTarget();
                                return;
                            }
                        }
                        msg.obj = mUploadFileList;
                        msg.sendToTarget();
                    }
                });
    }
    /**
     * 从相机或SD卡中获取结果时处理
     * @throws IOException
     */
    private void processResultFromCamera()  throws IOException {
        // Re-encodes the JPEG at tmpFile into saveImgFile. It reads the EXIF orientation, scales
        // to the configured maximum size, rotates when the orientation is not 0, writes a JPEG at
        // quality 100 and copies the EXIF data into the new file. An unreadable EXIF leaves rotate
        // at 0, and a null bitmap returns without writing saveImgFile.
        int rotate = 0;
        ExifHelper exif = new ExifHelper();
        try {
            exif.createInFile(tmpFile);
            exif.readExifData();
            rotate = exif.getOrientation();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // The limits come from string resources parsed as ints; a non-numeric value throws
        // NumberFormatException to the caller.
        int maxWidth = Integer.parseInt(getString(R.string.chat_take_pic_maxwidth));
        int maxHeight = Integer.parseInt(getString(R.string.chat_take_pic_maxheight));
        Uri uri = Uri.fromFile(new File(saveImgFile));
        Bitmap b = ToolHelper.getScaledBitmap(tmpFile, maxWidth, maxHeight,getActivity());
        if (b == null) {
            Toast.makeText(getActivity(), "选图失败，请重试", Toast.LENGTH_SHORT).show();
            cleanup(b);
            return;
        }
        if (rotate != 0) {
            b = ToolHelper.getRotatedBitmap(rotate, b, exif);
        }
        OutputStream os;
        // Writes through the content resolver to the file URI of saveImgFile.
        os = getActivity().getContentResolver().openOutputStream(uri);
        b.compress(Bitmap.CompressFormat.JPEG, 100, os);
        os.close();
        // The EXIF data read from the source is written into the re-encoded file.
        exif.createOutFile(uri.getPath());
        exif.writeExifData();
        cleanup(b);
    }

    /**
     * Frees the bitmap's pixel memory and requests a garbage collection after each image; with a
     * null bitmap only the collection is requested.
     */
    private void cleanup(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
        System.gc();
    }

    /**
     * True when the row's id equals the UUID of an entry in the current selection;
     * mChoosedFileArrays must not be null, which case 6 checks before calling.
     */
    private boolean isChoosedItem(WorkPlanAttachItem item) {
        for (NotesAttachInfo info : mChoosedFileArrays) {
            if (info.fileExtension.equals(item.id))
                return true;
        }
        return false;
    }

    /**
     * Creates and attaches the adapter on first use and afterwards only notifies it; the adapter
     * is built on mDataArrays, so changes to that list appear after this call.
     */
    private void notifyAdapter() {
        if (mAdapter == null) {
            mAdapter = new ListWorkPlanAttachItemViewAdapter(getActivity(), mDataArrays);
            mActualListView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The watcher is attached in onResume and removed in onPause, so text changes start searches
     * only while the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        txtSearch.addTextChangedListener(watcher);
    }

    @Override
    public void onPause() {
        txtSearch.removeTextChangedListener(watcher);
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * 描述：收到图片下载广播后下载对应的附件
     */
    public class ImageDownReceiver extends BroadcastReceiver {
        /**
         * Handles the IMAGE_DOWNLOAD broadcast: when its url extra equals a row's localFileUrl,
         * the first matching row is downloaded from the server; broadcasts without a url extra are
         * ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("url")) {
                String url = intent.getStringExtra("url");

                for (WorkPlanAttachItem i : mDataArrays) {
                    if (i.localFileUrl.equals(url)) {
                        DownloadHelper.DownloadWorkPlanAttach(getActivity(),ConfigHelper.getServerWebRoot(getActivity()) + i.fileUrl,i.localFileUrl.substring(i.localFileUrl.lastIndexOf("/")+1),"附件下载",mActualListView, mAdapter, i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only afterTextChanged acts. It schedules one reload 500 ms later on the scheduled pool, and
     * isSearching blocks new schedules until case 2 or 4 clears it; the search text is read when
     * the request is built, so text typed during the wait is included.
     */
    private TextWatcher watcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void afterTextChanged(Editable s) {
            if (isSearching)
                return;
            isSearching = true;
            MainActivity
                    .getScheduledThreadPool()
                    .schedule(
                            new Runnable() {
                                @Override
                                public void run() {
                                    initialDataHandler.sendEmptyMessage(3);
                                    // opWhat 4 makes the handler replace the rows through case 4,
                                    // which keeps the existing adapter.
                                    initData(4);
                                }
                            }, 500, TimeUnit.MILLISECONDS);
        }
    };
    /**
     * Builds the pull-up label from currentEarliestDate parsed with dateFormater3; if parsing
     * fails, the current time is shown instead. The value is formatted as an abbreviated date and
     * time.
     */
    private String getRefreshLabel() {
        Date date = null;
        try {
            date = ToolHelper.dateFormater3.get().parse(currentEarliestDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long current = System.currentTimeMillis(); // 当天
        if (null != date) {
            current = date.getTime(); // 服务器时间
        }
        String format = DateUtils.formatDateTime(getActivity(),current,DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        String lable="查看早于："+ format+"的附件";
        return lable;
    }
    /**
     * Loads page 1 on a background thread and sends the rows with opWhat: 1 for the first load, 4
     * for a search. It first resets canPullData and currentPageIndex, so pull-up continues from
     * page 2; network problems or an exception send code 2 with an error text instead.
     */
    private void initData(int opWhat) {
        try {
            final Message msg = initialDataHandler.obtainMessage();
            msg.what = 2;
            Bundle data = new Bundle();
            NetworkInfo info = sockMan.getActiveNetworkInfo();
            if (info == null) {
                data.putString("errorInfo", "网络连接不可用，请稍后再试");
                msg.setData(data);
                msg.sendToTarget();
                return;
            }
            String networkName = info.getTypeName();
            if (!info.isConnected()
                    || !(networkName.toLowerCase().equals("wifi")
                    || networkName.toLowerCase().equals("mobile")
                    || networkName.toLowerCase().equals("cellular"))) {
                data.putString("errorInfo", "网络连接不可用，请稍后再试");
                msg.setData(data);
                msg.sendToTarget();
                return;
            }
            canPullData=true; //能加载数据
            currentPageIndex = 1;
            ArrayList<WorkPlanAttachItem> result=downloadWorkPlanAttachment(currentPageIndex);
            if(result.size()>0)
            {
                currentEarliestDate=result.get(result.size()-1).addTime;// 最早时间
            }
            // The rows travel in obj so the list itself is changed on the handler's thread.
            msg.obj = result; // 列表在主线程中替换（case 1、4）
            msg.what = opWhat;
            msg.sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
            Message errMsg = initialDataHandler.obtainMessage(2);
            Bundle errData = new Bundle();
            errData.putString("errorInfo", "加载附件失败，请稍后再试");
            errMsg.setData(errData);
            errMsg.sendToTarget();
        }
    }

    /**
     * Created with the looper of the thread that builds the fragment; the workers in this class
     * post here to change views, and msg.what selects the step.
     */
    private Handler initialDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    // Upload start: shows the total size at 0% before uploadFileToServer sends its
                    // first progress update.
                    case 0:
                        String s = "正在上传附件: 0/"+FileSizeUtil.FormatFileSize(fixedLength)+" 进度:0%";
                        txtUploadState.setText(s);
                        loadingProgress.setVisibility(View.VISIBLE);
                        break;
                    // First load: replaces the rows and attaches a new adapter.
                    case 1:
                        try {
                            mDataArrays.clear();
                            mDataArrays.addAll((ArrayList<WorkPlanAttachItem>) msg.obj);
                            mAdapter = new ListWorkPlanAttachItemViewAdapter(getActivity(),mDataArrays);
                            mActualListView.setAdapter(mAdapter);
                            mActualListView.setCacheColorHint(0);
                            loadingProgress.setVisibility(View.GONE);
                            final ILoadingLayout proxy = lstData.getLoadingLayoutProxy();
                            // Fewer than 15 rows means there are no more pages; for example, 9
                            // rows set canPullData to false and show the all-loaded label.
                            if(mDataArrays.size()==0 || mDataArrays.size()<15)
                            {
                                canPullData=false;
                                proxy.setLastUpdatedLabel("附件已全部加载");
                            }
                            else
                                proxy.setLastUpdatedLabel(getRefreshLabel());
                            if(!canPass)
                                btnUploadFile.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Load error: clears isSearching so typing can schedule a new search, and
                    // shows the error text.
                    case 2:
                        isSearching = false;
                        loadingProgress.setVisibility(View.GONE);
                        Toast.makeText(getActivity(),msg.getData().getString("errorInfo"), Toast.LENGTH_LONG).show();
                        break;
                    case 3:
                        loadingProgress.setVisibility(View.VISIBLE);
                        break;
                    // Search result: replaces the rows in place, recomputes whether more pages
                    // exist and allows the next search.
                    case 4: // 搜索
                        mDataArrays.clear();
                        mDataArrays.addAll((ArrayList<WorkPlanAttachItem>) msg.obj);
                        notifyAdapter();
                        final ILoadingLayout proxy = lstData.getLoadingLayoutProxy();
                        if(mDataArrays.size()==0 || mDataArrays.size()<15)
                        {
                            canPullData=false;
                            proxy.setLastUpdatedLabel("附件已全部加载");
                        }
                        else
                            proxy.setLastUpdatedLabel(getRefreshLabel());
                        isSearching = false;
                        loadingProgress.setVisibility(View.GONE);
                        break;
                    // Disables upload, OK and Edit while files are prepared. btnOk and btnEdit are
                    // looked up in the activity here, so cases 6 and 8 depend on this case having
                    // run first.
                    case 5: //上传状态初始化
                        txtUploadState.setText("正在准备要上传的附件，请稍后....");
                        loadingProgress.setVisibility(View.VISIBLE);
                        btnUploadFile.setEnabled(false);
                        btnOk = (Button) getActivity().findViewById(R.id.btn_ok);
                        btnOk.setEnabled(false);
                        btnEdit = (Button) getActivity().findViewById(R.id.btn_edit);
                        btnEdit.setEnabled(false);
                        break;
                    // Serves both the end of file preparation and upload failure or cancel. Rows
                    // in obj go to the top; a non-empty errorInfo restores the buttons and drops
                    // chosen new rows that were not fully uploaded, deleting their cached copies.
                    // If chosen files remain after that, which happens only when no error was
                    // reported, the upload starts.
                    case 6: //上传错误状态
                        if(msg.obj!=null)
                            mDataArrays.addAll(0,(ArrayList<WorkPlanAttachItem>) msg.obj);
                        if(!(msg.getData().getString("errorInfo","").equals("")))
                        {
                            Toast.makeText(getActivity(),msg.getData().getString("errorInfo"), Toast.LENGTH_SHORT).show();
                            btnUploadFile.setEnabled(true);
                            btnOk.setEnabled(true);
                            btnEdit.setEnabled(true);
                            isUploading=false;
                            cancleUpload=false;
                            txtUploadState.setText("正在加载，请稍后...");
                            loadingProgress.setVisibility(View.GONE);
                            // 所有添加的未上传的项目，将被删除
                            if(mChoosedFileArrays!=null&&mChoosedFileArrays.size()>0)
                            {
                                ArrayList<WorkPlanAttachItem> deleteArrays = new ArrayList<WorkPlanAttachItem>();
                                for(WorkPlanAttachItem item : mDataArrays) {
                                    if(item.fileUrl.equals("new"))
                                    {
                                        // A row is removed only if it belongs to the current
                                        // selection and its UUID is not in mUploadedFileIds; after
                                        // a cancel that list was cleared, so every chosen row
                                        // goes.
                                        if(isChoosedItem(item) && (mUploadedFileIds==null || !mUploadedFileIds.contains(item.id)))
                                        {
                                            deleteArrays.add(item);
                                            File file = new File(item.localFileUrl);
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                        }
                                    }
                                }
                                mDataArrays.removeAll(deleteArrays);
                                mChoosedFileArrays.clear();
                                if(mUploadedFileIds!=null)
                                    mUploadedFileIds.clear();
                            }
                        }
                        notifyAdapter();
                        // Scrolls to the top, where the new rows were inserted.
                        mActualListView.setSelection(0);
                        // 选好附件后开始上传
                        if(mChoosedFileArrays!=null&&mChoosedFileArrays.size()>0)
                        {
                            // The upload runs on the cached pool: message 0 shows the start label,
                            // then uploadFileToServer streams the files.
                            MainActivity.cachedThreadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    initialDataHandler.sendEmptyMessage(0);
                                    uploadFileToServer();
                                }
                            });
                        }
                        break;
                    // Shows the file index over the file count, bytes sent over fixedLength, and
                    // the percent text from the message, with "0%" when it is missing.
                    case 7:
                        // 上传状态显示
                        String str = msg.getData().getString("uploadedSize");
                        if (str==null)
                            str="0%";
                        txtUploadState.setText("正在上传附件: " + uploadFileIndex + "/"+ totalFileCount +" "
                                +FileSizeUtil.FormatFileSize(totalBytes)+"/"
                                +FileSizeUtil.FormatFileSize(fixedLength)+ " 进度:" + str);
                        break;
                    // Success restores the buttons and hides the spinner; the new rows stay in the
                    // list with fileUrl "new".
                    case 8: //上传成功
                        Toast.makeText(getActivity(),msg.getData().getString("opInfo"), Toast.LENGTH_SHORT).show();
                        btnUploadFile.setEnabled(true);
                        btnOk.setEnabled(true);
                        btnEdit.setEnabled(true);
                        isUploading=false;
                        cancleUpload=false;
                        txtUploadState.setText("正在加载，请稍后...");
                        loadingProgress.setVisibility(View.GONE);
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Fetches one page of attachments for planId with a multipart POST whose only field is the
     * search text, then maps the JSON reply to rows. A network or parse failure outside the inner
     * block is rethrown as a RuntimeException, so callers treat it as a failed load. A bad field
     * inside the array stops parsing and returns the rows read so far, and a reply with code 200
     * and Result false gives an empty list.
     */
    private ArrayList<WorkPlanAttachItem> downloadWorkPlanAttachment(int pageIndex)
    {
        // A new list, separate from the field of the same name; the caller decides whether it
        // replaces or extends the shown rows.
        ArrayList<WorkPlanAttachItem> mDataArrays = new ArrayList<WorkPlanAttachItem>();
        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(getActivity())
                    + getString(R.string.server_down_work_plan_attach_handler) + "?key="
                    + ConfigHelper.getAppClientAccessServerKey() + "&pid="+planId+"&pgi="+pageIndex+"&uid="+CurrentUser.getUserId());
            HttpURLConnection conn = null;
            if (!ConfigHelper.getUseHttps(getActivity())) {
                conn = (HttpURLConnection) url.openConnection();
            } else {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                conn = httpsConn;
            }
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            String boundary = "+++++";
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            String boundaryMessageFirstPart = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; " + "name=\"" + "downWorkPlanAttachParam"
                    + "\";\r\n\r\n";
            String boundaryMessage;
            JSONObject fieldsJson = new JSONObject();
            // The trimmed search box text is sent as searchCondition inside the JSON field.
            fieldsJson.put("searchCondition", txtSearch.getText().toString().trim());
            boundaryMessage = boundaryMessageFirstPart + fieldsJson.toString();
            String temp = "\r\n--" + boundary + "--\r\n";
            byte[] beginBytes = boundaryMessage.getBytes("UTF-8");
            byte[] endBytes = temp.getBytes("UTF-8");
            OutputStream dos = null;
            conn.connect();
            try {
                dos = conn.getOutputStream();
                dos.write(beginBytes);
                dos.write(endBytes);
                dos.flush();
            } finally {
                DownloadHelper.safeClose(dos);
            }
            int responseCode = conn.getResponseCode();
            Log.d(TAG,"response code: " + responseCode);
            Log.d(TAG,"response headers: " + conn.getHeaderFields());
            InputStream is = null;
            try {
                is = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                byte[] buffer = new byte[1024];
                int count = -1;
                while ((count = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, count);
                }
                temp = baos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }
            Log.d(TAG,"got response from server");
            Log.d(TAG,temp.substring(0, Math.min(256, temp.length())));
            JSONObject objs = new JSONObject(temp);
            // Rows are parsed only when the HTTP code is 200 and Result is true.
            if ((responseCode == 200) && objs.getBoolean("Result")) {

                try {
                    // totalCount is read from the server only while it is 0; each parsed row takes
                    // the current value as countIndex and decrements it, so rows are numbered
                    // downward across pages. For example, a totalCount of 40 numbers page 1 from
                    // 40 down to 26 and leaves 25 for page 2.
                    if(totalCount==0)
                        totalCount =objs.getInt("totalCount");

                    // Refreshed with every page; case 1 hides the upload button when it is false.
                    canPass= objs.getBoolean("canPass");

                    // MyWorkPlanAttach holds the rows as a JSON array inside a string, so it is
                    // parsed a second time.
                    String mfilesStr =objs.getString("MyWorkPlanAttach");
                    JSONArray mfilesJson = new JSONArray(mfilesStr);
                    JSONObject jsonObject;
                    WorkPlanAttachItem item;
                    for(int j = 0; j < mfilesJson.length(); j++)
                    {
                        jsonObject = mfilesJson.getJSONObject(j);
                        item = new WorkPlanAttachItem();
                        item.countIndex=totalCount;
                        totalCount--;
                        // Ids are strings for cloud OA and integers otherwise, and are stored as
                        // text either way.
                        if (ConfigHelper.getIsCloudOA(getActivity()))
                            item.id = jsonObject.getString("id");
                        else
                            item.id =String.valueOf( jsonObject.getInt("id"));
                        item.userId = jsonObject.getString("userId");
                        item.userName= jsonObject.getString("userName");
                        item.fileName=jsonObject.getString("fileName");
                        item.fileUrl=  jsonObject.getString("fileUrl");
                        item.fileSize= jsonObject.getLong("fileSize");
                        item.fileSizeString = FileSizeUtil.FormatFileSize(item.fileSize);
                        item.fileType=jsonObject.getString("fileType").toLowerCase();
                        if(!(item.fileUrl.equals("")
                                )) {
                            String fullFileName = "";
                            // The cached copy name inserts _<id> before the extension, and a file
                            // saved under the plain name is used as a fallback. For example,
                            // report.pdf with id 12 becomes report_12.pdf, and README with id 12
                            // becomes README_12.
                            if (item.fileName.lastIndexOf(".") > 0)
                                fullFileName = item.fileName.substring(0, item.fileName.lastIndexOf(".")) + "_" + item.id + item.fileName.substring(item.fileName.lastIndexOf("."));
                            else
                                fullFileName = item.fileName + "_" + item.id;
                            item.localFileUrl = downloadCache + fullFileName;
                            File file = new File(item.localFileUrl);
                            if (file.exists()) {
                                item.downloadState="已下载";
                            } else {
                                file = new File(downloadCache+ item.fileName);
                                if (file.exists()) {
                                    item.localFileUrl = downloadCache + item.fileName;
                                    item.downloadState="已下载";
                                } else {
                                    item.downloadState="未下载";
                                }
                            }
                        }
                        else
                        {
                            // An empty server URL marks the file as lost with no local path, and
                            // the item click skips such rows.
                            item.localFileUrl="";
                            item.downloadState="丢失";
                        }
                        item.addTime=jsonObject.getString("addTime");
                        mDataArrays.add(item);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return mDataArrays;
    }

}
