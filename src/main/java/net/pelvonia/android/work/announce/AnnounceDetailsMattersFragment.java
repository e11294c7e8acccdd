/*
 * Shows the read status of one announcement or notice and its reply log, and lets the current user
 * post text, image or voice replies to it. When the view is first created, two background jobs
 * start. One marks the announcement as read and then fetches who has read it. The other fetches
 * the first page of replies. Pulling the list up fetches later pages. Each job posts its result to
 * one of three Handlers. Those Handlers update the views, start downloads of reply images and
 * audio that are not cached yet, and insert a posted reply once the server accepts it. State such
 * as the current page, the pinned-reply count and the pending upload lives in fields shared by
 * these paths.
 */
package net.pelvonia.android.work.announce;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ViewPagerAdapter;
import net.pelvonia.android.chat.ChatSoundMeter;
import net.pelvonia.android.controls.ExpandableTextView;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.WorkPlanDetailsItem;
import net.pelvonia.android.domain.WorkPlanDetailsLogAudioItem;
import net.pelvonia.android.domain.WorkPlanDetailsLogImgItem;
import net.pelvonia.android.domain.WorkPlanDetailsLogItem;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ImageUtil;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.utilities.permission.PermissionListener;
import net.pelvonia.android.utilities.permission.PermissionsUtil;
import net.pelvonia.oa.R;

import org.apache.cordova.camera.ExifHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公告详情：阅读情况与回复记录
 */
@SuppressLint("HandlerLeak")
public class AnnounceDetailsMattersFragment extends Fragment implements OnClickListener, OnPageChangeListener {
    /**
     * Root view kept across onCreateView calls. Once it is set, later calls reuse it instead of
     * inflating again, so all view fields below are bound only once.
     */
    private View contextView;
    private LinearLayout loadingProgress, loadingProgressLog;
    private PullToRefreshListView lstData;
    private ListView mActualListView;
    private AnnounceLogItemViewAdapter mAdapter;
    /**
     * Reply items shown in the list, in server order. initData clears and fills it with page 1,
     * more pages are appended by GetMoreWorkPlanDataTask, and uploaded replies are inserted after
     * the pinned ones.
     */
    private ArrayList<WorkPlanDetailsLogItem> mDataArrays;
    /**
     * opTime of the last item of the most recently fetched page, in ToolHelper.dateFormater3
     * format. getRefreshLabel parses it for the pull-up label.
     */
    private String currentEarliestDate;
    ExpandableTextView expTv1;//阅读人员列表
    private TextView personNumText;
    private TextView noReplyText;
    private static final String TAG = "WorkPlanDetailsFragment";
    public WorkPlanDetailsItem currentWorkPlanEntity;
    /**
     * Images referenced by fetched replies whose files are not yet in logCache.
     * downloadWorkPlanLogData fills it, and downloadLogImg queues one download per entry and then
     * empties it.
     */
    private ArrayList<WorkPlanDetailsLogImgItem> mLogImgDataArrays;
    /**
     * Voice files referenced by fetched replies that are not yet cached. It is filled and drained
     * the same way as the image list, through downloadLogAudio.
     */
    private ArrayList<WorkPlanDetailsLogAudioItem> mLogAudioDataArrays;
    private ArrayList<WorkPlanDetailsLogItem> mTopItemArrays = new ArrayList<WorkPlanDetailsLogItem>();
    private ArrayList<WorkPlanDetailsLogItem> mRestArrays = new ArrayList<WorkPlanDetailsLogItem>();
    private List<AnnounceReadState> readStateArray;
    /**
     * Random UUID of the image being sent. It names both the local saved file and the uploadId
     * sent to the server.
     */
    private String MsgId;
    private InputMethodManager imm;
    private EditText mEditTextContent;
    /**
     * False once the server has no more pages. A page shorter than 15 or an empty page sets this.
     * While false, a pull-up fetches nothing and only reports that all replies are loaded.
     */
    private boolean canPullData = true;
    private RelativeLayout rlFunctions;
    private RelativeLayout rlBottom;
    private RelativeLayout mBottom;
    /**
     * Two layouts for the input bar. The single one pins it to the parent bottom when the function
     * panel is hidden. The multi one places it above rl_functions when the panel is shown. Every
     * place that toggles rlFunctions also swaps between these two.
     */
    private RelativeLayout.LayoutParams rlBottomSingleParams;
    private RelativeLayout.LayoutParams rlBottomMutilParams;
    private ImageButton mChooseMoreForRecord;//录音部分更多按钮
    private boolean isLogInitialized = false;
    /**
     * saveImgFile is the processed image that gets uploaded, logCache plus MsgId plus ".jpg" or
     * ".gif". tmpFile is the fixed ".Pic.jpg" path the camera writes to. cleanup deletes tmpFile
     * after processing.
     */
    private String saveImgFile, tmpFile;
    /**
     * Cache folder for this announcement, ending in "/". initFolder sets it, and it stays null
     * when no announceId was passed. Camera output, saved images, recordings and downloaded reply
     * media all go here.
     */
    private String logCache;
    private Handler mHandler = new Handler();
    /**
     * Delay in milliseconds before the first amplitude poll after recording starts. Later polls
     * run every 100 ms from inside mPollTask.
     */
    private static final int POLL_INTERVAL = 300;
    private ImageButton chatting_mode_btn;
    private ChatSoundMeter mSensor;
    /**
     * Set while the "too short" hint is shown. It stops the delayed 300 ms task started on
     * ACTION_DOWN from swapping in the recording hint after a recording has already been rejected.
     */
    private boolean isShosrt = false;
    private Button mBtnRcd;//录音按钮
    /**
     * True in voice mode, where the hold-to-talk button replaces the text box. onTouchEvent
     * ignores every touch while this is false.
     */
    private boolean btn_vocie = false;//默认是文字
    private View rcChat_popup;
    private ImageView volume;
    private LinearLayout voice_rcd_hint_loading,
            /*cancel提示框*/
            voice_rcd_hint_cancel,
            /*正在录音提示框*/
            voice_rcd_hint_rcding,
            /*太短提示框*/
            voice_rcd_hint_tooshort;
    /*录音失效提示*/
    private TextView mBtnLoseHandText;
    /*录音剩余时间提示*/
    private TextView mBtnTimeout;
    private Vibrator myVibrator;
    private long setTopTime;
    /**
     * Recording state for onTouchEvent. 1 means idle, so a press may start recording. 2 means
     * recording, so a release stops it. The value returns to 1 on release, on cancel and on the
     * automatic stop at maximum length, so one recording is sent at most once.
     */
    private int flag = 1;
    private String voiceName, voiceFileName;
    /*录音开始时间*/
    private long startVoiceT;
    private ConnectivityManager sockMan;
    private String announceId;//公告ID
    /**
     * The reply currently being posted. The send methods build it, the upload thread reads it, and
     * the upload handler inserts it into the list on success and then clears it. It is null
     * between uploads.
     */
    private WorkPlanDetailsLogItem uploadLogEntity;
    private int type;//消息类型 公告或者通知
    /**
     * 1-based page last fetched successfully. initData resets it to 1. The pull-up task increments
     * it before a fetch and rolls it back when the fetch fails.
     */
    private int currentPageIndex;
    /**
     * Running count of pinned items seen across all fetched pages. A newly posted reply is
     * inserted at this index, so it appears right after the pinned replies and before the other
     * replies.
     */
    private int topLogCount = 0;
    private WorkPlanDetailsLogItem topEntity;
    private TextView txtUploadState;
    /**
     * handler常量定义
     */
    private static final int DISMISS_LOADING_DIALOG = 0;
    /**
     * The message codes overlap by value, for example three constants equal 2. Each code is only
     * meaningful to the Handler it is sent to: the first group to initialDataHandler,
     * DOWNLOAD_RESOURCE_FAILED together with UPDATE_LISTVIEW_COMPLETE and DOWNLOAD_HTML_COMPLETE
     * to downloadLogResourceHandler, and the upload group to uploadLogResourceHandler.
     */
    private static final int UPDATE_LISTVIEW_COMPLETE = 1;
    private static final int DOWNLOAD_HTML_COMPLETE = 2;
    private static final int SHOW_ERROR_INFO = 2;
    private static final int SHOW_LOADING_DIALOG = 3;
    private static final int SHOW_LOADINGLOG_DIALOG = 4;
    /**
     * downloadResource posts this code on failure and otherwise posts the caller's "what" value,
     * which is 1 for list items, so the two cannot collide.
     */
    private static final int DOWNLOAD_RESOURCE_FAILED = 0;
    private static final int SHOW_UPLOADSTATUS = 0;
    private static final int UPLOAD_COMPLETE = 1;
    private static final int UPLOAD_FAILED = 2;
    private static final int UPDATE_UPLOAD_STATUS = 3;
    /**
     * 下载工作执行情况附件处理对象
     */
    private Handler downloadLogResourceHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Stops handling when the thread running this Handler has been interrupted.
            if (Thread.currentThread().isInterrupted())
                return;
            // The bundle carries the reply guid, the URL that was downloaded, and the local path
            // it was saved to. The last two are used to rewrite the reply's HTML.
            String guid = msg.getData().getString("eventId");
            String oldUrl = msg.getData().getString("sourceUrl");
            String newUrl = msg.getData().getString("fileName");
            switch (msg.what) {
                case DOWNLOAD_RESOURCE_FAILED://附件下载失败
                    // Downloads can finish before the list adapter exists, and then there is no
                    // item to mark.
                    if (mAdapter == null) return;
                    WorkPlanDetailsLogItem entity = mAdapter.getItemByGuid(guid);
                    // Only content types 3 and 5 get the failure text in audioDownloadStr. A
                    // failed image download leaves the remote URL in the HTML.
                    if (entity != null && (entity.contentType == 3 || entity.contentType == 5)) {
                        entity.audioDownloadStr = "服务器语音文件丢失，下载失败";
                        // The reply's list position is used as a view id to find its row. The
                        // entity field is already changed above, so the new text is in the data
                        // even when no row is found.
                        View convertView = mActualListView.findViewById(mAdapter.getPosition(guid));
                        if (convertView != null)//不处于第一屏的话，convertView就为null
                            mAdapter.updateItemContent(convertView, entity);
                    }
                    break;
                case UPDATE_LISTVIEW_COMPLETE://执行情况附件下载完成
                    entity = mAdapter.getItemByGuid(guid);
                    if (entity != null) {
                        // For types 2 and 4 the remote image URL inside htmlContent is replaced by
                        // the saved path. For example "/up/a.jpg" becomes logCache + "a.jpg".
                        // Other types only clear the "下载中..." text set while downloading.
                        if (entity.contentType == 2 || entity.contentType == 4)
                            entity.htmlContent = entity.htmlContent.replace(oldUrl, newUrl);
                        else
                            entity.audioDownloadStr = "";
                        View convertView = mActualListView.findViewById(mAdapter.getPosition(guid));
                        if (convertView != null)//不处于第一屏的话，convertView就为null
                            mAdapter.updateItemContent(convertView, entity);
                    }
                    break;
                case DOWNLOAD_HTML_COMPLETE:
                    // Nothing in this class posts this code to this Handler with the value 2. It
                    // would rewrite the main announcement's HTML in the same way.
                    currentWorkPlanEntity.htmlContent = currentWorkPlanEntity.htmlContent.replace(oldUrl, newUrl);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * 阅读情况及执行情况/日志条目获取处理对象
     */
    private Handler initialDataHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (Thread.currentThread().isInterrupted())
                return;
            switch (msg.what) {
                case DISMISS_LOADING_DIALOG://获取到阅读情况
                    StringBuilder builder = new StringBuilder();
                    // count gains 1 for each reader and loses 1 for each non-reader, so it equals
                    // readers minus non-readers. It is compared with zero to pick the base color.
                    int count = 0;
                    for (AnnounceReadState state : readStateArray) {
                        count += state.getReadState() ? 1 : -1;
                    }
                    // Readers are computed as (total + count) / 2. With 5 people and 3 readers,
                    // count is 3 − 2 = 1 and (5 + 1) / 2 gives "阅读情况(3/5)". With an empty list the
                    // text is (0/0).
                    personNumText.setText(String.format("阅读情况(%d/%d)：", (readStateArray.size() + count) / 2, readStateArray.size()));
                    // The majority color becomes the TextView color, and only the minority names
                    // get an inline font tag. With a tie, count is 0 and red is the base. The list
                    // is built as HTML with &nbsp; separators and rendered through Html.fromHtml.
                    if (count > 0) {//已读多
                        ((TextView) expTv1.findViewById(R.id.expandable_text)).setTextColor(Color.BLACK);
                        for (AnnounceReadState item : readStateArray) {
                            builder.append(item.getReadState() ? item.getUserRealName() : String.format("<font color='red'>%s</font>", item.getUserRealName()));
                            builder.append("&nbsp;");
                        }
                    } else {//未读多
                        ((TextView) expTv1.findViewById(R.id.expandable_text)).setTextColor(Color.RED);
                        for (AnnounceReadState item : readStateArray) {
                            builder.append(item.getReadState() ? String.format("<font color='black'>%s</font>", item.getUserRealName()) : item.getUserRealName());
                            builder.append("&nbsp;");
                        }
                    }
                    builder.append("<br><br>" +
                            "<font color='blue'>注：</font><font color='red'>红色</font><font color='blue'>代表未读，</font><font color='black'>黑色</font><font color='blue'>代表已读。</font>");
                    expTv1.setText(Html.fromHtml(builder.toString()));
                    // Only the read-status spinner is hidden here. The reply-list spinner is
                    // hidden when the list result arrives.
                    loadingProgress.setVisibility(View.GONE);
                    break;
                case SHOW_LOADING_DIALOG://显示加载弹框
                    loadingProgress.setVisibility(View.VISIBLE);
                    break;
                case SHOW_LOADINGLOG_DIALOG://显示加载弹框
                    loadingProgressLog.setVisibility(View.VISIBLE);
                    break;
                case UPDATE_LISTVIEW_COMPLETE://获取到列表数据
                    try {
                        // A new adapter is bound on each first-page load, over the same
                        // mDataArrays list that later appends and inserts modify in place.
                        mAdapter = new AnnounceLogItemViewAdapter(getActivity(), mDataArrays);
                        mActualListView.setAdapter(mAdapter);
                        mActualListView.setCacheColorHint(0);
                        loadingProgressLog.setVisibility(View.GONE);
                        ILoadingLayout mProxy = lstData.getLoadingLayoutProxy();
                        // 15 is taken as the page size. A first page with 0 to 14 items means
                        // there is nothing more, so pull-up is switched off. With exactly 15 or
                        // more, the label shows the date of the earliest loaded reply.
                        if (mDataArrays.size() == 0 || mDataArrays.size() < 15) {//总共只有不满一页或为空（上拉刷新隐藏）
                            canPullData = false;
                            mProxy.setLastUpdatedLabel("执行情况已全部加载");
                        } else //可以分页刷新
                            mProxy.setLastUpdatedLabel(getRefreshLabel());
                        // "No replies" is shown only when page 1 itself came back empty.
                        if (mDataArrays.size() == 0 && currentPageIndex == 1) //第一次获取就为0个
                            noReplyText.setVisibility(View.VISIBLE);
                        isLogInitialized = true;
                        // Starts the media downloads queued while the page was parsed. This runs
                        // after the adapter exists, so the completion messages can find their
                        // rows.
                        downloadLogImg(1);
                        downloadLogAudio(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case SHOW_ERROR_INFO://显示错误信息
                    loadingProgress.setVisibility(View.GONE);
                    loadingProgressLog.setVisibility(View.GONE);
                    // Both spinners are hidden because either initial job can fail. The toast text
                    // comes from the "errorInfo" bundle entry.
                    Toast.makeText(getActivity(), msg.getData().getString("errorInfo"), Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * handler对象，用来派发线程更新UI
     */
    private Handler uploadLogResourceHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            switch (msg.what) {
                case UPLOAD_COMPLETE://上传成功
                    // Always-scroll transcript mode is on only around the insert and the scroll,
                    // and it is set back to normal at the end of this case.
                    mActualListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    // Inserting at topLogCount keeps pinned replies first. With 2 pinned replies
                    // the new one goes to index 2. The guid from the server is already set on the
                    // entity, so later download messages can find it.
                    mDataArrays.add(topLogCount, uploadLogEntity);
                    mAdapter.notifyDataSetChanged();
                    // Scrolls toward the top, where the new reply sits just below the pinned
                    // items.
                    mActualListView.setSelection(mActualListView.getTop());
                    noReplyText.setVisibility(View.GONE);
                    mEditTextContent.setText("");
                    imm.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), 0);
                    // Clears the pending reply so the next send builds a fresh entity. The
                    // progress text is reset for the next loading or upload.
                    uploadLogEntity = null;
                    loadingProgressLog.setVisibility(View.GONE);
                    txtUploadState.setText("正在加载，请稍后....");
                    mActualListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                    break;
                case UPLOAD_FAILED://上传失败
                    // On failure the reply is dropped and the typed text stays in the box, so it
                    // can be sent again.
                    uploadLogEntity = null;
                    loadingProgressLog.setVisibility(View.GONE);
                    txtUploadState.setText("正在加载，请稍后....");
                    break;
                case UPDATE_UPLOAD_STATUS://更新上传进度
                    Bundle bundle = msg.getData();
                    String uploadedSize = bundle.getString("uploadedSize");
                    // uploadedSize arrives as a ready string such as "42%". A missing value shows
                    // 0%.
                    txtUploadState.setText("正在上传，请稍后....  "
                            + (uploadedSize == null ? "0%" : uploadedSize));
                    break;
                case SHOW_UPLOADSTATUS://显示上传弹框
                    // Shown before any network check, so the spinner also appears for uploads that
                    // fail at once.
                    loadingProgressLog.setVisibility(View.VISIBLE);
                    txtUploadState.setText("正在上传，请稍后....  0%");
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Builds the screen once and starts loading. Later calls return the same view. The try around
     * all of it means a failure part way leaves the remaining fields unset, and the view is
     * returned as it is.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 已创建过视图时直接复用
        if (contextView != null) {
            // The cached view may still be attached to the container from an earlier creation. A
            // view can have only one parent, so it is detached before being returned again.
            ViewGroup parent = (ViewGroup) contextView.getParent();
            if (null != parent) {
                parent.removeView(contextView);
            }
            return contextView;
        }
        contextView = inflater.inflate(R.layout.menu3_announce_details_matters, container, false);
        try {
            // type 2 selects the group-message server endpoints in every request. Any other value,
            // including the default 0, uses the announcement endpoints.
            type = getActivity().getIntent().getIntExtra("type", 0);
            imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            /*震动*/
            myVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            sockMan = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Adjust-pan with the keyboard hidden at start, so the list is not resized when the
            // input box takes focus.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            rlBottomSingleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rlBottomSingleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlBottomMutilParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rlBottomMutilParams.addRule(RelativeLayout.ABOVE, R.id.rl_functions);
            // announceId must be read before initFolder, which returns early and leaves logCache
            // null when the id is missing.
            announceId = getActivity().getIntent().getStringExtra("announceId");
            initFolder();
            expTv1 = (ExpandableTextView) contextView.findViewById(R.id.expand_text_view).findViewById(R.id.expand_text_view);
            personNumText = (TextView/*标签---阅读情况(XX/XX)*/) contextView.findViewById(R.id.tv_lable1);
            loadingProgress = (LinearLayout) contextView.findViewById(R.id.ll_progress_person);
            loadingProgressLog = (LinearLayout) contextView.findViewById(R.id.ll_progress);
            noReplyText = (TextView) contextView.findViewById(R.id.tv_noReply);
            lstData = (PullToRefreshListView) contextView.findViewById(R.id.listview);
            // The pull labels describe loading older replies from the bottom of the list, not
            // refreshing at the top.
            ILoadingLayout mProxy = lstData.getLoadingLayoutProxy();
            mProxy.setPullLabel("上拉查看更多记录...");
            mProxy.setRefreshingLabel("正在加载，请稍后...");
            mProxy.setReleaseLabel("放开加载更多...");
            // Each pull-up runs a new task. The task itself checks canPullData and returns an
            // empty list when paging is finished.
            lstData.setOnRefreshListener(new OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    new GetMoreWorkPlanDataTask().execute();
                }
            });
            mActualListView = (ListView) lstData.getRefreshableView();
            // Any touch on the list closes the function panel and the keyboard. Returning false
            // lets the list still scroll and handle clicks.
            mActualListView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (rlFunctions.getVisibility() == View.VISIBLE) {
                        rlFunctions.setVisibility(View.GONE);
                        rlBottom.setLayoutParams(rlBottomSingleParams);
                    }
                    mEditTextContent.setCursorVisible(false);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return false;
                }
            });
            // Declared final because the text watcher below swaps their visibility.
            final Button mBtnSend = (Button) contextView.findViewById(R.id.btn_send);
            final ImageButton mChooseMore = (ImageButton) contextView.findViewById(R.id.btnChooseMore);
            mChooseMore.setOnTouchListener(ToolHelper.TouchDark);
            mChooseMoreForRecord = (ImageButton) contextView.findViewById(R.id.btnChooseMoreForRecord);
            mBtnSend.setOnClickListener(this);
            mBtnSend.setOnTouchListener(ToolHelper.TouchDark);
            mChooseMoreForRecord.setOnTouchListener(ToolHelper.TouchDark);
            mChooseMore.setOnClickListener(this);
            mChooseMoreForRecord.setOnClickListener(this);
            rlBottom = (RelativeLayout) contextView.findViewById(R.id.rl_bottom);
            rlBottom.setLayoutParams(rlBottomSingleParams);
            mBottom = (RelativeLayout) contextView.findViewById(R.id.btn_bottom);
            rlFunctions = (RelativeLayout) contextView.findViewById(R.id.rl_functions);
            rlFunctions.setVisibility(View.GONE);
            chatting_mode_btn = (ImageButton) contextView.findViewById(R.id.ivPopUp);
            volume = (ImageView) contextView.findViewById(R.id.volume);
            rcChat_popup = contextView.findViewById(R.id.rcChat_popup);
            voice_rcd_hint_cancel = (LinearLayout) contextView.findViewById(R.id.voice_rcd_hint_cancel);
            voice_rcd_hint_rcding = (LinearLayout) contextView.findViewById(R.id.voice_rcd_hint_rcding);
            voice_rcd_hint_loading = (LinearLayout) contextView.findViewById(R.id.voice_rcd_hint_loading);
            voice_rcd_hint_tooshort = (LinearLayout) contextView.findViewById(R.id.voice_rcd_hint_tooshort);
            mSensor = new ChatSoundMeter();
            mEditTextContent = (EditText) contextView.findViewById(R.id.et_sendmessage);
            mEditTextContent.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    rlFunctions.setVisibility(View.GONE);
                    rlBottom.setLayoutParams(rlBottomSingleParams);
                    mEditTextContent.setCursorVisible(true);
                    return false;
                }
            });
            // Only afterTextChanged does work. An empty box shows the "more" button and the voice
            // icon variant. Non-empty text shows the send button. The input box is re-anchored to
            // whichever of the two is visible.
            mEditTextContent.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    RelativeLayout.LayoutParams mParmas = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    if (mEditTextContent.getText().toString().equals("")) {
                        mParmas.addRule(RelativeLayout.LEFT_OF, R.id.btnChooseMore);
                        mChooseMore.setVisibility(View.VISIBLE);
                        mBtnSend.setVisibility(View.GONE);
                        chatting_mode_btn.setBackgroundResource(R.drawable.voiccbtn1);
                    } else {
                        mParmas.addRule(RelativeLayout.LEFT_OF, R.id.btn_send);
                        mChooseMore.setVisibility(View.GONE);
                        mBtnSend.setVisibility(View.VISIBLE);
                        chatting_mode_btn.setBackgroundResource(R.drawable.voiccbtn);
                    }
                    mEditTextContent.setLayoutParams(mParmas);
                }
            });
            mBtnRcd = (Button) contextView.findViewById(R.id.btn_rcd);
            mBtnLoseHandText = (TextView) contextView.findViewById(R.id.voice_rcd_hint_losehandtext);
            mBtnTimeout = (TextView) contextView.findViewById(R.id.voice_rcd_hint_timeout);
            chatting_mode_btn.setOnTouchListener(ToolHelper.TouchDark);
            // Toggles between text and voice input, keeping btn_vocie, the visible controls and
            // the keyboard in step. Both directions also close the function panel and restore the
            // single-row bottom layout.
            chatting_mode_btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (btn_vocie) {
                        mBtnRcd.setVisibility(View.GONE);
                        mChooseMoreForRecord.setVisibility(View.GONE);
                        mBottom.setVisibility(View.VISIBLE);
                        btn_vocie = false;
                        chatting_mode_btn.setBackgroundResource(R.drawable.voiccbtn1);
                        mEditTextContent.requestFocus();
                        mEditTextContent.setCursorVisible(true);
                        rlFunctions.setVisibility(View.GONE);
                        rlBottom.setLayoutParams(rlBottomSingleParams);
                        // Going back to text mode toggles the keyboard open, with the focus
                        // requested just before.
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    } else {
                        mBtnRcd.setVisibility(View.VISIBLE);
                        mChooseMoreForRecord.setVisibility(View.VISIBLE);
                        mBottom.setVisibility(View.GONE);
                        chatting_mode_btn.setBackgroundResource(R.drawable.keyboard1);
                        btn_vocie = true;
                        rlFunctions.setVisibility(View.GONE);
                        rlBottom.setLayoutParams(rlBottomSingleParams);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            });
            mBtnRcd.setOnTouchListener(new OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every touch on the record button goes to onTouchEvent. Returning false
                    // leaves the button's own handling in place.
                    onTouchEvent(event);
                    return false;
                }
            });

            // The function pager holds one page: the camera and gallery buttons set up by
            // initMoreFuncPage1.
            List<View> viewContainter = new ArrayList<View>();
            View view_page1 = inflater.inflate(R.layout.menu3_workplan_data_details_log_more_func, null);
            viewContainter.add(view_page1);

            //添加页1功能按钮组
            initMoreFuncPage1(view_page1);
            ViewPagerAdapter mViewPagerAdapter = new ViewPagerAdapter(viewContainter, getActivity());
            ViewPager pager = (ViewPager) contextView.findViewById(R.id.otherfunction_viewpager);
            pager.setOnPageChangeListener(this);
            pager.setAdapter(mViewPagerAdapter);

            // These lists must exist before the background jobs below start, because initData and
            // downloadWorkPlanLogData write into them.
            mLogImgDataArrays = new ArrayList<>();
            mLogAudioDataArrays = new ArrayList<>();
            mDataArrays = new ArrayList<>();
            txtUploadState = (TextView) contextView.findViewById(R.id.tv_uploadState);
            contextView.findViewById(R.id.ll_track).setVisibility(View.VISIBLE);
            //在线程池中异步获取阅读情况
            MainActivity.cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    initialDataHandler.sendEmptyMessage(SHOW_LOADING_DIALOG);
                    //先更新已读状态，再获取阅读情况
                    if (updateReadState())
                        initFormData();
                    else {
                        Message m = initialDataHandler.obtainMessage();
                        Bundle b = new Bundle();
                        m.what = SHOW_ERROR_INFO;
                        b.putString("errorInfo", "网络连接不可用，请稍后再试");
                        m.setData(b);
                        m.sendToTarget();
                    }
                }
            });
            //在单线程池中执行初始化数据
            MainActivity.singleThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    initialDataHandler.sendEmptyMessage(SHOW_LOADINGLOG_DIALOG);
                    initData();//初始化执行情况数据
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contextView;
    }

    /**
     * Runs on a worker thread. It POSTs a one-field multipart body to the read-state list
     * endpoint, parses "ReadStateList" into readStateArray and reports through initialDataHandler.
     * Any failure, including a non-200 status or Result false, shows the network error toast.
     */
    private void initFormData() {
        boolean result = false;
        try {
            // Query parameters: the client access key, articleid as the announcement id, and uid
            // as the current user id.
            URL url = new URL(ConfigHelper.getServerWebRoot(getActivity())
                    + getString((type == 2) ? R.string.server_get_msg_group_announce_user_readstate_list_handler : R.string.server_get_announce_user_read_state_list_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey()
                    + "&articleid=" + announceId
                    + "&uid=" + CurrentUser.getUserId());
            HttpURLConnection conn;
            //判断是http还是https
            if (ConfigHelper.getUseHttps(getActivity())) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {//非正式证书时信任所有主机
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                conn = httpsConn;
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {//非正式证书时不校验主机名
                    httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            // Both timeout resources hold seconds and are converted to milliseconds. A non-numeric
            // value throws and ends up as a failed result.
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // The boundary is the literal "+++++". The header starts that one part and the footer
            // "\r\n--+++++--\r\n" closes the body.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");

            // The body has a single form field, downAnnounceParam, with a fixed value. The actual
            // query is carried in the URL.
            byte[] header = new StringBuilder()
                    .append("--").append("+++++").append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append("downAnnounceParam").append("\";").append("\r\n")
                    .append("\r\n").append("IWantToViewWorkPlanDetail").toString().getBytes("UTF-8");
            byte[] footer = "\r\n--+++++--\r\n".getBytes("UTF-8");

            // connect to the server
            conn.connect();

            OutputStream out = null;
            InputStream in = null;
            String json = null;
            try {
                out = conn.getOutputStream();
                out.write(header);
                out.write(footer);
                out.flush();
            } finally {
                DownloadHelper.safeClose(out);
            }

            // The status is read first. getInputStream throws on error statuses, and that
            // exception is caught below as a failure.
            int status = conn.getResponseCode();
            Log.d(TAG, "response code: " + status);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());
            try {
                in = conn.getInputStream();
                // The buffer is pre-sized to the content length with a floor of 1024. This also
                // covers a length of -1 when the server sends none.
                ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                byte[] buf = new byte[1024];
                int n = 0;
                while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
                json = bos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(in);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, json.substring(0, Math.min(256, json.length())));

            JSONObject resultJson = new JSONObject(json);
            // The status is checked after the body has been parsed, so a non-JSON body fails
            // through the exception path even when the status is 200.
            if (status != 200 || !resultJson.getBoolean("Result")) {
                result = false;
            } else {
                result = true;
                // A new list replaces the old one. A JSONException part way through keeps the
                // names parsed so far, and result stays true.
                readStateArray = new ArrayList<>();
                try {
                    JSONArray mLogJA = resultJson.getJSONArray("ReadStateList");
                    for (int i = 0; i < mLogJA.length(); i++) {
                        JSONObject o = mLogJA.getJSONObject(i);
                        AnnounceReadState readState = new AnnounceReadState();
                        readState.setUserRealName(o.getString("UserRealName"));
                        readState.setReadState(o.getBoolean("ReadState"));
                        readStateArray.add(readState);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        // One message is sent either way. DISMISS_LOADING_DIALOG tells the handler that
        // readStateArray is ready to render.
        Message m = initialDataHandler.obtainMessage();
        Bundle b = new Bundle();
        if (!result) {
            m.what = SHOW_ERROR_INFO;
            b.putString("errorInfo", "网络连接不可用，请稍后再试");
            m.setData(b);
            m.sendToTarget();
            return;
        }
        m.what = DISMISS_LOADING_DIALOG;
        m.sendToTarget();
    }

    /**
     * Wires the camera and gallery buttons on the function page. Both keep shared capture state
     * (MsgId, saveImgFile), which onActivityResult reads later.
     */
    private void initMoreFuncPage1(View mView) {
        ImageButton btnTakePic = (ImageButton) mView.findViewById(R.id.btn_takePic);
        btnTakePic.setOnTouchListener(ToolHelper.TouchDark);
        btnTakePic.setOnClickListener(new OnClickListener() {
            public void onClick(final View arg0) {
                // The permission request runs on a pool thread. takePhoto is called from the grant
                // callback, and nothing happens on denial.
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Camera and external storage permission are both needed, because the
                        // camera writes its output into logCache.
                        PermissionsUtil.requestPermission(getActivity(), new PermissionListener() {
                            @Override
                            public void permissionGranted(@NonNull String[] permissions) {
                                takePhoto();
                            }

                            @Override
                            public void permissionDenied(@NonNull String[] permissions) {
                            }
                        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                });
            }
        });
        ImageButton btnChoosePic = (ImageButton) mView.findViewById(R.id.btn_choosePic);
        btnChoosePic.setOnTouchListener(ToolHelper.TouchDark);
        btnChoosePic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // A fresh id and target name are chosen before the picker opens.
                        // processResultFromGallery writes to this saveImgFile and may switch its
                        // extension to .gif.
                        MsgId = UUID.randomUUID().toString();
                        saveImgFile = logCache + MsgId + ".jpg";
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(Intent.createChooser(intent, "选取图片发送"), 1003);
                    }
                });
            }
        });
    }


    /**
     * Starts the camera with request code 1002 and makes it write to tmpFile. saveImgFile and
     * MsgId are set here for the processing and upload that follow in onActivityResult.
     */
    private void takePhoto() {
        MsgId = UUID.randomUUID().toString();
        saveImgFile = logCache + MsgId + ".jpg";
        // tmpFile and the File passed to the camera point to the same path, because logCache ends
        // in "/".
        tmpFile = logCache + ".Pic.jpg";
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(logCache, ".Pic.jpg");
        //7.0以下直接使用文件Uri
        if (Build.VERSION.SDK_INT <= 23) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        } else {
            //满足7.0以上的文件共享
            Uri contentUri = FileProvider.getUriForFile(getActivity().getApplicationContext(),
                    ConfigHelper.FILEPROVIDER_AUTHORITIES, file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        }
        startActivityForResult(intent, 1002);
    }

    /**
     * 更新公告阅读状态
     */
    private boolean updateReadState() {
        // Runs on a worker thread before initFormData. It POSTs to the mark-read endpoint with the
        // mapped user id and the announcement id as aid, and returns true only for a 200 status
        // with Result true. Any exception returns false.
        Boolean result = false;
        try {
            URL url;
            // The type is read again from the intent here, with the same rule as the field: 2
            // selects the group endpoint and any other value selects the announcement endpoint.
            if (getActivity().getIntent().getIntExtra("type", 0) != 2)
                url = new URL(ConfigHelper.getServerWebRoot(getActivity()) + getResources().getString(R.string.server_update_announce_read_state_handler) + "?key="
                        + ConfigHelper.getAppClientAccessServerKey() + "&uid="
                        + CurrentUser.getMapUserId()
                        + "&aid=" + announceId);
            else
                url = new URL(ConfigHelper.getServerWebRoot(getActivity()) + getResources().getString(R.string.server_update_msg_group_announce_readstate_handler) + "?key="
                        + ConfigHelper.getAppClientAccessServerKey() + "&uid="
                        + CurrentUser.getMapUserId()
                        + "&aid=" + announceId);
            HttpURLConnection conn;
            //判断是http还是https
            if (ConfigHelper.getUseHttps(getActivity())) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {//非正式证书时信任所有主机
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                conn = httpsConn;
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {//非正式证书时不校验主机名
                    httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");

            byte[] header = new StringBuilder()//
                    .append("--").append("+++++").append("\r\n")//
                    .append("Content-Disposition: form-data; name=\"").append("updateAnnounceRead").append("\";").append("\r\n")//
                    .append("\r\n").append("IWantToUpdateAnnounceRead").toString().getBytes("UTF-8");
            byte[] footer = "\r\n--+++++--\r\n".getBytes("UTF-8");

            // connect to the server
            conn.connect();

            OutputStream out = null;
            InputStream in = null;
            String json = null;
            try {
                out = conn.getOutputStream();
                out.write(header);
                out.write(footer);
                out.flush();
            } finally {
                DownloadHelper.safeClose(out);
            }

            int status = conn.getResponseCode();
            Log.d("", "response code: " + status);
            Log.d("", "response headers: " + conn.getHeaderFields());
            try {
                in = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
                json = bos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(in);
            }

            Log.d("", "got response from server");
            Log.d("", json.substring(0, Math.min(256, json.length())));
            JSONObject resultJson = new JSONObject(json);
            // A 200 status whose body lacks "Result" throws and is caught, so the method returns
            // false.
            if (status == 200 && resultJson.getBoolean("Result"))
                result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Handles both image sources. Request code 1002 is the camera, 1003 is the gallery picker.
     * Cancelled results are ignored, and only a successfully processed image leads to sendLogImg.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // An IOException from camera processing shows a toast and nothing is sent. Failures that
        // processResultFromCamera handles itself only show its own toast.
        if (requestCode == 1002) {//拍照获取图片
            if (resultCode == Activity.RESULT_OK) {
                try {
                    processResultFromCamera();
                    sendLogImg();
                } catch (IOException e) {
                    Toast.makeText(getActivity(), "发送图片失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 1003) {//相册选择图片
            if (resultCode == Activity.RESULT_OK) {
                // The gallery path returns false after showing its own toast, so sendLogImg runs
                // only for a saved image.
                if (processResultFromGallery(intent))
                    sendLogImg();
            }
        }
    }


    /**
     * Turns the raw camera file into the upload image. It reads the EXIF orientation, scales the
     * image to the configured maximum size, rotates it if needed, writes it as JPEG quality 100 to
     * saveImgFile, copies the EXIF data over, and then deletes tmpFile.
     */
    private void processResultFromCamera() throws IOException {
        String sourcePath = tmpFile;
        ExifHelper exif = new ExifHelper();
        // An EXIF read failure is only logged. rotate stays 0 and the image is kept unrotated.
        int rotate = 0;
        try {
            exif.createInFile(sourcePath);
            exif.readExifData();
            rotate = exif.getOrientation();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Uri fileToUri = Uri.fromFile(new File(saveImgFile));
        // A failure while scaling throws IOException to onActivityResult. A null bitmap is handled
        // below.
        Bitmap bitmap = ToolHelper.getScaledBitmap(sourcePath, Integer.parseInt(getString(R.string.chat_take_pic_maxwidth)),
                Integer.parseInt(getString(R.string.chat_take_pic_maxheight)), getActivity());

        // Double-check the bitmap.
        if (bitmap == null) {
            // On a null bitmap the toast is shown and tmpFile is deleted. The method still returns
            // normally, so onActivityResult goes on to sendLogImg.
            Toast.makeText(getActivity(), "拍照失败，请重试", Toast.LENGTH_SHORT).show();
            this.cleanup( sourcePath, bitmap);
            return;
        }
        // Rotation goes through ToolHelper with the ExifHelper passed in. The EXIF data is written
        // back to the saved file afterward.
        if (rotate != 0) {
            bitmap = ToolHelper.getRotatedBitmap(rotate, bitmap, exif);
        }
        // The saved file is opened through the content resolver with a file Uri.
        OutputStream fos = this.getActivity().getContentResolver().openOutputStream(fileToUri);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.close();

        // Restore exif data to file
        exif.createOutFile(fileToUri.getPath());
        // The EXIF data copied from the camera file is written into the saved JPEG before cleanup
        // removes the camera file.
        exif.writeExifData();
        this.cleanup( sourcePath, bitmap);
    }

    /**
     * Copies or converts the picked image into saveImgFile. Only JPEG, PNG and GIF MIME types are
     * accepted. GIFs are copied byte for byte with a .gif name. Other types are scaled, rotated by
     * the media orientation and saved as JPEG. Returns true when a file was written.
     */
    private boolean processResultFromGallery(Intent intent) {
        Uri uri = intent.getData();
        String uriString = uri.toString();
        Bitmap bitmap = null;
        String mimeType = ToolHelper.getMimeType(uriString, this.getActivity());
        // The MIME type comes from the Uri string. An unknown type fails all three checks and is
        // rejected with a toast.
        if (!"image/jpeg".equalsIgnoreCase(mimeType)
                && !"image/png".equalsIgnoreCase(mimeType)
                && !"image/gif".equalsIgnoreCase(mimeType)) {
            Toast.makeText(getActivity(), "对不起，只能发送图片文件", Toast.LENGTH_SHORT).show();
            return false;
        }
        // gif直接复制原文件
        if (mimeType.equalsIgnoreCase("image/gif")) {
            InputStream inputStream = null;
            FileOutputStream fos = null;
            try {
                // Renaming to .gif here also changes the extension sendLogImg reads. For example
                // ".../<MsgId>.jpg" becomes ".../<MsgId>.gif", and the upload is then sent as
                // image/gif.
                saveImgFile = saveImgFile.replace(".jpg", ".gif");
                inputStream = ToolHelper.getInputStreamFromUriString(uriString, getActivity());
                fos = new FileOutputStream(saveImgFile);
                byte[] buf = new byte[1024];
                int len;
                // A raw copy keeps the GIF frames, which decoding to a bitmap would lose. The
                // streams are closed here and again in finally.
                while ((len = inputStream.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                fos.close();
                inputStream.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "选取图片失败，请重试", Toast.LENGTH_SHORT).show();
            } finally {
                DownloadHelper.safeClose(inputStream);
                DownloadHelper.safeClose(fos);
            }
            return false;
        }
        try {
            // Scaling errors are logged, and a null bitmap is reported just below.
            bitmap = ToolHelper.getScaledBitmap(uriString, Integer.parseInt(getString(R.string.chat_take_pic_maxwidth)),
                    Integer.parseInt(getString(R.string.chat_take_pic_maxheight)), getActivity());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Double-check the bitmap.
        if (bitmap == null) {
            Toast.makeText(getActivity(), "选取图片失败，请重试", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Orientation is read from the picked Uri. When it is non-zero, the bitmap is rotated with
        // a Matrix.
        int rotate = ToolHelper.getImageOrientation(this.getActivity(), uri);
        if (rotate != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotate);
            try {
                // If rotating runs out of memory, the unrotated bitmap is kept and saved.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } catch (OutOfMemoryError oom) {
            }
        }
        Uri fileToUri = Uri.fromFile(new File(saveImgFile));
        OutputStream fos = null;
        try {
            fos = this.getActivity().getContentResolver().openOutputStream(fileToUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // PNG sources are saved as JPEG too, under the .jpg name set when the picker opened.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        bitmap.recycle();
        System.gc();
        return true;
    }

    /**
     * Frees the bitmap, deletes the source file if present, and requests garbage collection. Used
     * after camera processing on both the null-bitmap path and the success path.
     */
    private void cleanup(String sourcePath, Bitmap bitmap) {
        //1.回收位图
        if (bitmap != null) {
            bitmap.recycle();
        }
        //2.删除文件
        File sourceFile = new File(sourcePath);
        if (sourceFile.exists()) {
            sourceFile.delete();
        }
        System.gc();
    }

    /**
     * Creates the cache folder for this announcement one level at a time, because mkdir creates
     * only the last segment. Example: <cache>/Announce/ first, then
     * <cache>/Announce/<announceId>/.
     */
    private void initFolder() {

        // Without an id, logCache stays null and no folders are made.
        if (announceId == null)
            return;
        logCache = ToolHelper.getAppCacheDirectoryPath(getActivity()) + "/Announce/";
        File logCacheFolder = new File(logCache);
        if (!logCacheFolder.exists())
            logCacheFolder.mkdir();
        logCache += announceId + "/";
        logCacheFolder = new File(logCache);
        if (!logCacheFolder.exists()) {
            logCacheFolder.mkdir();
        }
    }

    /**
     * Handles the send button and both "more" buttons. The voice-mode and text-mode "more" buttons
     * behave the same way.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnChooseMoreForRecord:
            case R.id.btnChooseMore://更多
                // Closing the panel restores the single-row layout and reopens the keyboard on the
                // text box. Opening it hides the keyboard and moves the bar above the panel.
                if (rlFunctions.getVisibility() == View.VISIBLE) {
                    rlFunctions.setVisibility(View.GONE);
                    rlBottom.setLayoutParams(rlBottomSingleParams);
                    mEditTextContent.requestFocus();
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    mEditTextContent.setCursorVisible(true);
                } else {
                    rlFunctions.setVisibility(View.VISIBLE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    rlBottom.setLayoutParams(rlBottomMutilParams);
                    mEditTextContent.setCursorVisible(false);
                    // Opening the panel while in voice mode also switches back to text mode, so
                    // the record button is hidden while the panel is up.
                    if (btn_vocie) {
                        mBtnRcd.setVisibility(View.GONE);
                        mChooseMoreForRecord.setVisibility(View.GONE);
                        mBottom.setVisibility(View.VISIBLE);
                        btn_vocie = false;
                        chatting_mode_btn.setBackgroundResource(R.drawable.voiccbtn1);
                    }
                }
                break;
            case R.id.btn_send://发送
                sendLogText();
                break;
            default:
                break;
        }
    }

    /**
     * 获取要提交的执行情况
     */
    private JSONObject getUploadLogJsonObject() throws Exception {
        // Builds the JSON form field sent with every reply: planId is the announcement id, plus
        // the server-side content path or text, the content type and audioTime. uploadLogEntity
        // must be set before this is called.
        JSONObject o = new JSONObject();
        o.put("planId", announceId);
        o.put("uploadHtmlContent", uploadLogEntity.uploadHtmlContent);
        o.put("contentType", uploadLogEntity.contentType);
        o.put("audioTime", uploadLogEntity.audioTime);
        return o;
    }

    /**
     * 发送文本
     */
    private void sendLogText() {
        // 得到输入框中输入的聊天内容
        String content = mEditTextContent.getText().toString().trim();
        // Whitespace-only input trims to empty and gets the toast instead of an upload.
        if (content.length() > 0) {
            uploadLogEntity = new WorkPlanDetailsLogItem();
            uploadLogEntity.planId = null;
            uploadLogEntity.assisstantUserIds = "";
            uploadLogEntity.assisstantGroupIds = "";
            // logContentType 0 makes uploadLogToServer send only the JSON part. contentType 1 is
            // the list's text type.
            uploadLogEntity.uploadLogType = 3;
            uploadLogEntity.htmlContent = content;
            uploadLogEntity.uploadHtmlContent = content;
            uploadLogEntity.logContentType = 0;
            uploadLogEntity.contentType = 1;
            uploadLogEntity.userId = CurrentUser.getMapUserId();
            uploadLogEntity.userName = CurrentUser.getUserRealName();
            Calendar date = Calendar.getInstance();
            // opTime is formatted from the current time and parsed back, so opTime and opDateTime
            // agree to the formatter's precision.
            uploadLogEntity.opTime = ToolHelper.dateFormater3.get().format(date.getTime());
            uploadLogEntity.isTop = false;
            try {
                uploadLogEntity.opDateTime = ToolHelper.dateFormater3.get().parse(uploadLogEntity.opTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            uploadLogResource();
        } else {
            Toast.makeText(getActivity(), "请输入要发送的内容", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 发送图片
     */
    private void sendLogImg() {
        // Builds an image reply from the file chosen or taken. It needs MsgId and saveImgFile set
        // by the capture path. htmlContent points at the local file for the list, and
        // uploadHtmlContent is the server path sent in the JSON.
        uploadLogEntity = new WorkPlanDetailsLogItem();
        uploadLogEntity.uploadId = MsgId;
        // The extension is taken from the last dot, for example ".jpg" or ".gif". It selects the
        // MIME type and the uploaded file name.
        uploadLogEntity.uploadImgExtension = saveImgFile.substring(saveImgFile.lastIndexOf('.'));
        uploadLogEntity.uploadLogType = 2;
        // The server path is formed as
        // /MobileUpload/AnnounceCache/<announceId>/<MsgId><extension>, matching the uploaded file
        // name uploadId + extension.
        String uploadHtmlContent = "/MobileUpload/AnnounceCache/" + announceId + "/" + MsgId + uploadLogEntity.uploadImgExtension;
        uploadLogEntity.htmlContent = "";
        uploadLogEntity.htmlContent = "<img src=\"" + saveImgFile + "\" />";
        uploadLogEntity.localResourceFile = saveImgFile;
        uploadLogEntity.localImgUrls = new String[]{"file://" + saveImgFile};
        uploadLogEntity.uploadHtmlContent = uploadHtmlContent;
        uploadLogEntity.logContentType = 1;
        uploadLogEntity.contentType = 2;
        uploadLogEntity.userId = CurrentUser.getMapUserId();
        uploadLogEntity.userName = CurrentUser.getUserRealName();
        Calendar date = Calendar.getInstance();
        uploadLogEntity.opTime = ToolHelper.dateFormater3.get().format(date.getTime());
        uploadLogEntity.isTop = false;
        try {
            uploadLogEntity.opDateTime = ToolHelper.dateFormater3.get().parse(uploadLogEntity.opTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        uploadLogResource();
    }

    /**
     * 发送语音
     */
    private void sendLogAudio(final long audioTime) {
        // Builds a voice reply from the current recording. voiceName and voiceFileName were set
        // when recording started. audioTime is the duration in whole seconds.
        uploadLogEntity = new WorkPlanDetailsLogItem();
        uploadLogEntity.planId = null;
        // uploadId is the random file name without ".ogg". The upload names the part uploadId +
        // ".ogg", matching the server path built below.
        uploadLogEntity.uploadId = voiceFileName.replace(".ogg", "");
        uploadLogEntity.assisstantUserIds = "";
        uploadLogEntity.assisstantGroupIds = "";
        uploadLogEntity.uploadLogType = 3;
        String uploadHtmlContent = "/MobileUpload/AnnounceCache/" + announceId + "/" + voiceFileName;
        //保存在本地记录列表中的日志内容
        uploadLogEntity.localResourceFile = uploadLogEntity.audioUrl = voiceName;
        //上传到服务器的日志内容
        uploadLogEntity.audioDownloadStr = "";
        uploadLogEntity.htmlContent = "";
        uploadLogEntity.uploadHtmlContent = uploadHtmlContent;
        // The duration gets a trailing double-quote mark for display, so 5 becomes 5".
        uploadLogEntity.audioTime = audioTime + "\"";
        uploadLogEntity.logContentType = 2;
        // logContentType 2 makes the upload attach the .ogg file. contentType 3 is the list's
        // audio type, which also receives download failure text.
        uploadLogEntity.contentType = 3;
        uploadLogEntity.userId = CurrentUser.getMapUserId();
        uploadLogEntity.userName = CurrentUser.getUserRealName();
        Calendar date = Calendar.getInstance();
        uploadLogEntity.opTime = ToolHelper.dateFormater3.get().format(date.getTime());
        uploadLogEntity.isTop = false;
        try {
            uploadLogEntity.opDateTime = ToolHelper.dateFormater3.get().parse(uploadLogEntity.opTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        uploadLogResource();
    }

    /**
     * 上传执行情况附件
     */
    private void uploadLogResource() {
        // The network check and the upload run on a pool thread. The upload handler shows its
        // spinner before anything else happens.
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                uploadLogResourceHandler.sendEmptyMessage(SHOW_UPLOADSTATUS);
                // No active network counts as offline. Failure and its toast are posted one second
                // later through the upload handler, so both run on the handler's thread.
                NetworkInfo activeInfo = sockMan.getActiveNetworkInfo();//判断网络连接是否可用
                if (activeInfo == null) {
                    uploadLogResourceHandler.postDelayed(new Runnable() {
                        public void run() {
                            uploadLogResourceHandler.sendEmptyMessage(UPLOAD_FAILED);
                            Toast.makeText(getActivity(), "网络连接不可用，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                    }, 1000);
                    return;
                }
                // Only a connected network whose type name is wifi, mobile or cellular, in any
                // letter case, lets the upload go ahead.
                String type = activeInfo.getTypeName();
                //判断是否连接网络（无论wifi、2G、3G、4G）
                if (!(activeInfo.isConnected() && (type.toLowerCase().equals("wifi") || type.toLowerCase().equals("mobile") || type.toLowerCase().equals("cellular")))) {
                    uploadLogResourceHandler.postDelayed(new Runnable() {
                        public void run() {
                            uploadLogResourceHandler.sendEmptyMessage(UPLOAD_FAILED);
                            Toast.makeText(getActivity(), "网络连接不可用，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                    }, 1000);
                    return;
                }
                uploadLogToServer();
            }
        });
    }

    /**
     * 上传执行情况附件到服务器
     */
    private void uploadLogToServer() {
        // Runs on the pool thread. It POSTs uploadLogEntity as multipart to the reply endpoint.
        // Text replies send one JSON field. Image and voice replies send the JSON field plus the
        // file, with progress messages. On a 200 status with Result true, the returned newLogId
        // becomes the entity's guid, and the handler is told to insert it. Every other outcome
        // sends UPLOAD_FAILED.
        Boolean result = false;
        try {
            // type 2 selects the group-message reply endpoint. The user id goes in the URL, and
            // the announcement id is inside the JSON.
            URL url = new URL(ConfigHelper.getServerWebRoot(getActivity())
                    + getResources().getString((type == 2) ? R.string.server_add_msg_group_announce_reply_handler : R.string.server_add_announce_reply_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey()
                    + "&uid=" + CurrentUser.getUserId());
            HttpURLConnection conn;
            //判断是http还是https
            if (ConfigHelper.getUseHttps(getActivity())) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {//非正式证书时信任所有主机
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                conn = httpsConn;
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {//非正式证书时不校验主机名
                    httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");

            String fileName = "";
            Uri uri;
            byte[] header;
            byte[] footer;
            String mimeType = ""; // Content type

            // 准备头信息和尾信息
            StringBuilder sb = new StringBuilder();
            sb.append("--");
            sb.append("+++++");
            sb.append("\r\n");
            // 如果是文本，直接添加内容
            if (uploadLogEntity.logContentType == 0) {
                // Text replies need no length setup. The JSON part and the closing boundary are
                // written in one go.
                sb.append("Content-Disposition: form-data; name=\"").append("uploadLogContent").append("\";").append("\r\n")//
                        .append("\r\n").append(getUploadLogJsonObject().toString());
                header = sb.toString().getBytes("UTF-8");
                footer = "\r\n--+++++--\r\n".getBytes("UTF-8");

                conn.connect();
                OutputStream out = null;
                try {
                    out = conn.getOutputStream();
                    out.write(header);
                    out.write(footer);
                    out.flush();
                } finally {
                    DownloadHelper.safeClose(out);
                }
            } else {
                // 如果是图片或路径则添加数据流
                switch (uploadLogEntity.logContentType) {
                    // Images upload as <uploadId><extension> with image/gif for ".gif" and
                    // image/jpeg for anything else. Voice uploads as <uploadId>.ogg with
                    // application/ogg.
                    case 1:
                        uri = Uri.parse(uploadLogEntity.localResourceFile);
                        fileName = uploadLogEntity.uploadId + uploadLogEntity.uploadImgExtension;
                        mimeType = uploadLogEntity.uploadImgExtension.equals(".gif") ? "image/gif" : "image/jpeg";
                        break;
                    case 2:
                        uri = Uri.parse(uploadLogEntity.localResourceFile);
                        fileName = uploadLogEntity.uploadId + ".ogg";
                        mimeType = "application/ogg";
                        break;
                    default:
                        uri = Uri.parse("");
                        mimeType = "text/plain";
                        break;
                }
                // The JSON part is closed with CRLF before the file part starts. The header ends
                // with the blank line that separates the file part's headers from its bytes.
                sb.append("Content-Disposition: form-data; name=\"").append("uploadLogContent").append("\";").append("\r\n")//
                        .append("\r\n").append(getUploadLogJsonObject().toString()).append("\r\n");
                sb.append("--").append("+++++").append("\r\n");
                sb.append("Content-Disposition: form-data; name=\"").append("file").append("\";").append(" filename=\"").append(fileName).append('"')
                        .append("\r\n");
                sb.append("Content-Type: ").append(mimeType).append("\r\n");
                sb.append("\r\n");
                header = sb.toString().getBytes("UTF-8");
                footer = "\r\n--+++++--\r\n".getBytes("UTF-8");

                // localResourceFile is a plain path. Uri.parse keeps it as the Uri path, so
                // uri.getPath() gives back the same file path.
                FileInputStream fileInputStream = new FileInputStream(uri.getPath());
                OpenForReadResult fileResult = new OpenForReadResult(uri, fileInputStream, ToolHelper.getMimeTypeFromPath(uri.getPath()), fileInputStream.getChannel()
                        .size());
                // The total size is the body length in bytes. For example a 200-byte header, a
                // 12-byte footer and a 10,000-byte file give 10,212. It feeds fixed-length
                // streaming and the percentages.
                int totalLength = header.length + footer.length + (int) fileResult.length;
                Log.v(TAG, "需上传文件大小: " + totalLength);
                // Chunked mode in 16 KB chunks is used below API level 8 or when the length is -1.
                // Otherwise the exact length is declared, so the body must match totalLength byte
                // for byte.
                boolean streaming = (Build.VERSION.SDK_INT < 8) || (totalLength == -1);
                if (streaming) {
                    conn.setChunkedStreamingMode(1024 * 16);
                    conn.setRequestProperty("Transfer-Encoding", "chunked");
                } else {
                    conn.setFixedLengthStreamingMode(totalLength);
                }

                conn.connect();
                OutputStream out = null;
                int totalBytesWritten;
                try {
                    out = conn.getOutputStream();
                    out.write(header);
                    totalBytesWritten = header.length;
                    int lastBytesWritten = 0;
                    // The read size is limited to what available() reports, at most 16 KB, and the
                    // buffer is allocated at the first such size.
                    int bytesAvailable = fileResult.inputStream.available();
                    int bytesWritten = Math.min(bytesAvailable, 1024 * 16);
                    byte[] tmpByteBuffer = new byte[bytesWritten];
                    int bytesRead = fileResult.inputStream.read(tmpByteBuffer, 0, bytesWritten);
                    // The loop ends when a read returns 0 or less. Once available() reports 0, the
                    // next read asks for 0 bytes and returns 0.
                    while (bytesRead > 0) {
                        out.write(tmpByteBuffer, 0, bytesRead);
                        totalBytesWritten += bytesRead;
                        // A debug line is written each time more than 100 KB has gone out since
                        // the last one.
                        if (totalBytesWritten > lastBytesWritten + 1024 * 100) {
                            Log.d(TAG, "已上传 " + totalBytesWritten + " of " + totalLength + " bytes");
                            lastBytesWritten = totalBytesWritten;
                        }
                        bytesAvailable = fileResult.inputStream.available();
                        bytesWritten = Math.min(bytesAvailable, 1024 * 16);
                        bytesRead = fileResult.inputStream.read(tmpByteBuffer, 0, bytesWritten);

                        // 将进度显示在界面上
                        Message msg = uploadLogResourceHandler.obtainMessage();
                        // A progress message is sent after each chunk. With the 10,212-byte
                        // example, after the header plus 10,000 file bytes it reads 10,200 × 100 /
                        // 10,212 = 99%. The multiplication uses long, so large files do not
                        // overflow.
                        msg.what = UPDATE_UPLOAD_STATUS;
                        Bundle b = new Bundle();
                        b.putString("uploadedSize", totalBytesWritten * 100L / totalLength + "%");
                        msg.setData(b);
                        msg.sendToTarget();
                        Log.d(TAG, "当前进度 " + totalBytesWritten * 100L / totalLength + "%");
                    }
                    //数据结束符
                    out.write(footer);
                    // After the footer, the count equals totalLength and the final message reads
                    // 100%.
                    totalBytesWritten += footer.length;
                    out.flush();
                    Message msg = uploadLogResourceHandler.obtainMessage();
                    msg.what = UPDATE_UPLOAD_STATUS;
                    Bundle b = new Bundle();
                    b.putString("uploadedSize", totalBytesWritten * 100L / totalLength + "%");
                    msg.setData(b);
                    msg.sendToTarget();
                    Log.d(TAG, "当前进度 " + totalBytesWritten * 100L / totalLength + "%");
                } finally {
                    DownloadHelper.safeClose(fileResult.inputStream);
                    DownloadHelper.safeClose(out);
                }
                Log.d(TAG, "已上传 " + totalBytesWritten + " of " + totalLength);
            }
            // The status and the body are read the same way for text and file uploads. A missing
            // newLogId on success throws, and the upload counts as failed.
            int status = conn.getResponseCode();
            Log.d(TAG, "response code: " + status);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());

            String json = null;
            InputStream in = null;
            try {
                in = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                byte[] buf = new byte[1024];
                int n = 0;
                while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
                json = bos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(in);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, json.substring(0, Math.min(256, json.length())));

            JSONObject resultJson = new JSONObject(json);
            if (status != 200 || !resultJson.getBoolean("Result")) {
                result = false;
            } else {
                result = true;
                // The server-assigned id becomes the guid used to find this reply later, for
                // example by the download handler.
                uploadLogEntity.guid = resultJson.getString("newLogId");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Exactly one completion message is sent for each upload, which the upload handler relies
        // on to hide its spinner.
        if (!result) {
            uploadLogResourceHandler.sendEmptyMessage(UPLOAD_FAILED);
            return;
        }
        uploadLogResourceHandler.sendEmptyMessage(UPLOAD_COMPLETE);
    }

    /**
     * Immutable holder for a file opened for upload: its Uri, open stream, MIME type and byte
     * length. The upload reads only the stream and the length.
     */
    public static final class OpenForReadResult {
        public final Uri uri;
        public final InputStream inputStream;
        public final String mimeType;
        public final long length;

        OpenForReadResult(Uri uri, InputStream inputStream, String mimeType, long length) {
            this.uri = uri;
            this.inputStream = inputStream;
            this.mimeType = mimeType;
            this.length = length;
        }
    }

    /**
     * Fetches the next page on a pull-up. doInBackground returns null on a network or parse
     * failure, an empty list when nothing more is available or paging is off, and otherwise the
     * new items. onPostExecute merges them and ends the refresh animation.
     */
    private class GetMoreWorkPlanDataTask extends AsyncTask<Void, Void, List<WorkPlanDetailsLogItem>> {
        @Override
        protected List<WorkPlanDetailsLogItem> doInBackground(Void... params) {
            List<WorkPlanDetailsLogItem> mEntityList = new ArrayList<WorkPlanDetailsLogItem>();
            try {
                // When paging is off, no request is made and the empty list leads to the "all
                // loaded" path.
                if (canPullData) {
                    currentPageIndex++;
                    mEntityList = downloadWorkPlanLogData(currentPageIndex);
                    if (mEntityList == null) {
                        // The page index is rolled back on failure, so the next pull retries the
                        // same page.
                        currentPageIndex--;
                        return null;
                    }
                    // currentEarliestDate is updated only when the page has items. getRefreshLabel
                    // reads it for the label.
                    if (mEntityList.size() > 0)
                        currentEarliestDate = mEntityList.get(mEntityList.size() - 1).opTime;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mEntityList;
        }

        @Override
        protected void onPostExecute(List<WorkPlanDetailsLogItem> result) {
            // Runs on the main thread. Every branch ends with onRefreshComplete, unless an
            // exception skips it.
            try {
                ILoadingLayout mProxy = lstData.getLoadingLayoutProxy();
                // null means the fetch failed. Paging stays on so the user can pull again.
                if (result == null) {
                    Toast.makeText(getActivity(), "网络连接不可用，请稍后再试", Toast.LENGTH_SHORT).show();
                } else if (result.size() > 0) {
                    // New items are appended to the same list the adapter holds, and the adapter
                    // is notified.
                    mDataArrays.addAll(result);
                    mAdapter.notifyDataSetChanged();
                    mActualListView.setSelection(mActualListView.getBottom());
                    // A page shorter than 15 is reported as the end, but canPullData stays true
                    // here, so the next pull fetches again and gets an empty page.
                    if (result.size() < 15) {
                        Toast.makeText(getActivity(), "执行情况已全部加载", Toast.LENGTH_SHORT).show();
                        mProxy.setLastUpdatedLabel("执行情况已全部加载");
                    } else
                        mProxy.setLastUpdatedLabel(getRefreshLabel());
                    // Media queued while this page was parsed is downloaded now.
                    downloadLogImg(1);
                    downloadLogAudio(1);
                } else {
                    // An empty page switches paging off for good, until initData runs again.
                    canPullData = false;
                    Toast.makeText(getActivity(), "执行情况已全部加载", Toast.LENGTH_SHORT).show();
                    mProxy.setLastUpdatedLabel("执行情况已全部加载");
                }
                // Ends the pull-to-refresh animation.
                lstData.onRefreshComplete();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    //上拉提示：查看早于当前最早记录时间的执行情况
    private String getRefreshLabel() {
        // Builds the pull-up label from currentEarliestDate, falling back to the current time when
        // parsing fails. It is only called after a full page of 15 or more has set that field.
        Date d = null;
        try {
            d = ToolHelper.dateFormater3.get().parse(currentEarliestDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Date, time and abbreviated fields are formatted with the device locale's DateUtils.
        long lable = d != null ? d.getTime() : System.currentTimeMillis();
        return "查看早于：" + DateUtils.formatDateTime(getActivity(), lable, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) + "的执行情况";
    }

    /**
     * Runs on the pool thread. It checks connectivity, resets paging, fetches page 1 into
     * mDataArrays, and then posts UPDATE_LISTVIEW_COMPLETE, or SHOW_ERROR_INFO when offline or
     * when the fetch fails.
     */
    private void initData() {
        try {
            //初始化服务器连接状态,如果网络连接不可用，直接返回
            Message m = initialDataHandler.obtainMessage();
            Bundle b = new Bundle();

            // The connectivity rule is the same as for uploads: a connected wifi, mobile or
            // cellular network, with the type name compared in lower case.
            NetworkInfo activeInfo = sockMan.getActiveNetworkInfo();
            if (activeInfo == null) {
                m.what = SHOW_ERROR_INFO;
                b.putString("errorInfo", "网络连接不可用，请稍后再试");
                m.setData(b);
                m.sendToTarget();
                return;
            }
            String type = activeInfo.getTypeName();
            if (!(activeInfo.isConnected() &&
                    (type.toLowerCase().equals("wifi") || type.toLowerCase().equals("mobile") || type.toLowerCase().equals("cellular")))) {
                m.what = SHOW_ERROR_INFO;
                b.putString("errorInfo", "网络连接不可用，请稍后再试");
                m.setData(b);
                m.sendToTarget();
                return;
            }

            // Paging is reset before the fetch, so a later reload starts again from page 1 with an
            // empty list.
            canPullData = true;
            mDataArrays.clear();
            currentPageIndex = 1;
            ArrayList<WorkPlanDetailsLogItem> mLogList = downloadWorkPlanLogData(currentPageIndex);//获取执行情况
            // null from the fetch means a request or parse error, which is shown as a network
            // error.
            if (mLogList == null) {
                m.what = SHOW_ERROR_INFO;
                b.putString("errorInfo", "网络连接不可用，请稍后再试");
                m.setData(b);
                m.sendToTarget();
                return;
            }
            // currentEarliestDate is set only for a non-empty page. getRefreshLabel reads it, and
            // it is needed only when 15 or more items came back.
            if (mLogList.size() > 0) {
                mDataArrays.addAll(mLogList);
                currentEarliestDate = mLogList.get(mLogList.size() - 1).opTime;//刷新时候设置获取的时间
            }
            // The handler builds the adapter over mDataArrays after the fetch has filled it.
            m.what = UPDATE_LISTVIEW_COMPLETE;
            m.sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one page of replies and turns each JSON entry into a list item. Media already in
     * logCache has its remote references pointed at the local copy. Media that is missing is
     * queued in the shared image and audio lists for download. A request failure, or a date that
     * fails to parse, returns null. A JSONException part way returns the items parsed so far.
     */
    private ArrayList<WorkPlanDetailsLogItem> downloadWorkPlanLogData(int pageIndex) {
        ArrayList<WorkPlanDetailsLogItem> mResultList = new ArrayList<>();
        try {
            // pgi is the 1-based page number. The server decides which replies each page holds.
            URL url = new URL(ConfigHelper.getServerWebRoot(getActivity())
                    + getString((type == 2) ? R.string.server_get_msg_group_announce_reply_list_handler : R.string.server_get_announce_reply_list_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey()
                    + "&uid=" + CurrentUser.getUserId()
                    + "&articleid=" + announceId
                    + "&pgi=" + pageIndex);//第几页
            HttpURLConnection conn;
            //判断是http还是https
            if (ConfigHelper.getUseHttps(getActivity())) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {//非正式证书时信任所有主机
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                conn = httpsConn;
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {//非正式证书时不校验主机名
                    httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");

            // The body is the same single-field multipart as the read-state request, only with a
            // different value.
            byte[] header = new StringBuilder()//
                    .append("--").append("+++++").append("\r\n")//
                    .append("Content-Disposition: form-data; name=\"").append("downAnnounceParam").append("\";").append("\r\n")//
                    .append("\r\n").append("IWantToViewWorkPlanLog").toString().getBytes("UTF-8");
            byte[] footer = "\r\n--+++++--\r\n".getBytes("UTF-8");

            // connect to the server
            conn.connect();

            OutputStream out = null;
            InputStream in = null;
            String json = null;
            try {
                out = conn.getOutputStream();
                out.write(header);
                out.write(footer);
                out.flush();
            } finally {
                DownloadHelper.safeClose(out);
            }

            int status = conn.getResponseCode();
            Log.d(TAG, "response code: " + status);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());
            try {
                in = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                byte[] buf = new byte[1024];
                int n = 0;
                while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
                json = bos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(in);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, json.substring(0, Math.min(256, json.length())));

            JSONObject resultJson = new JSONObject(json);
            // A non-200 status or a false Result returns an empty list, not null, so callers treat
            // it as the end of paging.
            if (status == 200 && resultJson.getBoolean("Result")) {
                try {
                    // MyWorkPlanLogList arrives as a string holding a JSON array and is parsed a
                    // second time. imgUrls and audioUrl are handled the same way further down.
                    JSONArray mLogJA = new JSONArray(resultJson.getString("MyWorkPlanLogList"));
                    for (int i = 0; i < mLogJA.length(); i++) {
                        JSONObject o = mLogJA.getJSONObject(i);
                        WorkPlanDetailsLogItem mLogItem = new WorkPlanDetailsLogItem();
                        mLogItem.id = null;
                        mLogItem.guid = o.getString("id");
                        mLogItem.userId = o.getString("userId");
                        mLogItem.userName = o.getString("userName");
                        mLogItem.opTime = o.getString("opTime");
                        // A ParseException here is not caught by the inner handler. It reaches the
                        // outer catch, and the whole page returns null.
                        mLogItem.opDateTime = ToolHelper.dateFormater3.get().parse(mLogItem.opTime);
                        mLogItem.contentType = o.getInt("contentType");
                        mLogItem.htmlContent = o.getString("htmlContent");
                        mLogItem.logCache = logCache;
                        mLogItem.imgUrls = new JSONArray(o.getString("imgUrls"));
                        //单独解析图片
                        ArrayList<String> mImgsUrl = new ArrayList<>();
                        if (mLogItem.imgUrls.length() > 0) {
                            for (int k = 0; k < mLogItem.imgUrls.length(); k++) {
                                JSONObject imgObject = mLogItem.imgUrls.getJSONObject(k);
                                WorkPlanDetailsLogImgItem mImgItem = new WorkPlanDetailsLogImgItem();
                                mImgItem.eventGuid = imgObject.getString("EventID");
                                mImgItem.imgUrl = imgObject.getString("ImgUrl");
                                mImgItem.fileName = imgObject.getString("FileName");
                                // localImgUrls always points at the cache path, whether or not the
                                // file exists yet. A missing file is queued. An existing one has
                                // its remote URL in htmlContent replaced by the local path right
                                // away, the same way the download handler does after a download.
                                File file = new File(logCache, mImgItem.fileName);
                                mImgsUrl.add(ImageUtil.getImageUrlToUri(file.toString()).toString());
                                if (!file.exists()) {
                                    mLogImgDataArrays.add(mImgItem);
                                } else {
                                    mLogItem.htmlContent = mLogItem.htmlContent.replace(mImgItem.imgUrl, logCache + mImgItem.fileName);
                                }
                            }
                        }
                        // Cache-path Uris for all of this reply's images, in server order.
                        mLogItem.localImgUrls = mImgsUrl.toArray(new String[mImgsUrl.size()]);
                        mLogItem.audioUrl = o.getString("audioUrl");
                        mLogItem.audioDownloadStr = "";
                        // The literal string "null" marks a reply without audio. Otherwise
                        // audioUrl holds a JSON object with EventID, AudioUrl and FileName.
                        if (!mLogItem.audioUrl.equals("null")) {
                            JSONObject logAudioJO = new JSONObject(mLogItem.audioUrl);
                            WorkPlanDetailsLogAudioItem logAudio = new WorkPlanDetailsLogAudioItem();
                            logAudio.eventGuid = logAudioJO.getString("EventID");
                            logAudio.audioUrl = logAudioJO.getString("AudioUrl");
                            logAudio.fileName = logAudioJO.getString("FileName");
                            if (!new File(logCache, logAudio.fileName).exists()) {
                                mLogAudioDataArrays.add(logAudio);
                                mLogItem.audioDownloadStr = "下载中...";
                            }
                            // audioUrl is switched to the local path even when the file is still
                            // downloading. audioDownloadStr shows "下载中..." until the handler
                            // clears it.
                            mLogItem.audioUrl = logCache + logAudio.fileName;
                        }
                        mLogItem.audioTime = o.getString("audioTime");
                        // IsTop is an integer flag. Each pinned item also bumps topLogCount, which
                        // sets where new uploads are inserted.
                        mLogItem.isTop = (o.getInt("IsTop") != 0);
                        if (mLogItem.isTop)
                            topLogCount++;
                        mLogItem.topDateTime = o.getLong("TopTime");
                        mResultList.add(mLogItem);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return mResultList;
    }

    /**
     * 下载日志图片
     */
    private void downloadLogImg(final int what) {
        if (mLogImgDataArrays.size() == 0)
            return;
        for (final WorkPlanDetailsLogImgItem item : mLogImgDataArrays) {
            MainActivity.singleThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    downloadResource(item.eventGuid, item.imgUrl, logCache + item.fileName, what);
                }
            });
        }
        mLogImgDataArrays.clear();
    }

    /**
     * 下载日志语音文件
     */
    private void downloadLogAudio(final int what) {
        if (mLogAudioDataArrays.size() == 0)
            return;
        for (final WorkPlanDetailsLogAudioItem item : mLogAudioDataArrays) {
            MainActivity.singleThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    downloadResource(item.eventGuid, item.audioUrl, logCache + item.fileName, what);
                }
            });
        }
        mLogAudioDataArrays.clear();
    }

    /**
     * 从指定路径地址下载到手机指定位置
     *
     * @param sourceUrl    资源链接(绝对或相对路径)
     * @param saveFullPath 保存路径(包括文件名)
     */
    private void downloadResource(String eventId, String sourceUrl, String saveFullPath, int what) {
        Boolean result = false;
        URL url = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            String uri;
            if (sourceUrl.toLowerCase().contains("http://") || sourceUrl.toLowerCase().contains("https://"))//绝对路径
                uri = sourceUrl;
            else //相对路径
                uri = ConfigHelper.getServerWebRoot(getActivity()) + sourceUrl;
            url = new URL(uri);
            in = url.openStream();
            File resultFile = new File(saveFullPath);
            out = new FileOutputStream(resultFile);
            byte[] b = new byte[1024];
            int end = -1;
            while ((end = in.read(b)) != -1) {
                out.write(b, 0, end);
            }
            in.close();
            out.close();
            result = true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DownloadHelper.safeClose(in);
            DownloadHelper.safeClose(out);
            // The file is deleted only when its output stream was opened, which is the only case
            // where a partial file can exist.
            if (!result && out != null) {
                new File(saveFullPath).delete();
            }
        }
        // The original sourceUrl is sent back because the handler replaces that exact string in
        // the reply's HTML.
        Message msg = downloadLogResourceHandler.obtainMessage();
        Bundle bd = new Bundle();
        bd.putString("eventId", eventId);
        bd.putString("sourceUrl", sourceUrl);
        bd.putString("fileName", saveFullPath);
        msg.setData(bd);
        if (!result) {
            msg.what = DOWNLOAD_RESOURCE_FAILED;
            msg.sendToTarget();
            return;
        }
        msg.what = what;
        msg.sendToTarget();
    }

    /**
     * Hold-to-talk state machine for the record button, active only in voice mode. A press inside
     * the button, 10 px from each edge, starts recording (flag 1 to 2). A release stops it (flag 2
     * to 1) and either discards or sends the recording. On every event, the finger position
     * updates the cancel hint.
     */
    private void onTouchEvent(MotionEvent event) {
        if (!btn_vocie)
            return;
        Log.v(TAG, "1.正在触摸按钮");
        int[] location = new int[2];
        mBtnRcd.getLocationOnScreen(location);
        int btn_rc_Y = location[1];// 获取按钮在屏幕中的Y坐标,这是一个绝对值
        int btn_rc_X = location[0];
        // A press is accepted only while idle, so a second ACTION_DOWN during a recording is
        // ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN && flag == 1) {
            Log.v(TAG, "2.按下了按钮");
            // The event coordinates are relative to the button. A press within 10 px of any edge
            // does not start recording.
            if (event.getY() > 10
                    && event.getY() < (mBtnRcd.getHeight() - 10)
                    && event.getX() > 10
                    && event.getX() < (mBtnRcd.getWidth() - 10)) {// 判断手势按下的位置是否是语音录制按钮的范围内
                Log.v(TAG, "3.位置在录音范围内，开始录音"
                        + " event.getY:" + event.getY() + "  btn_rc_Y:" + btn_rc_Y
                        + " event.getX:" + event.getX() + "  btn_rc_X:" + btn_rc_X);
                rcChat_popup.setVisibility(View.VISIBLE);
                voice_rcd_hint_rcding.setVisibility(View.GONE);
                voice_rcd_hint_loading.setVisibility(View.VISIBLE);
                voice_rcd_hint_tooshort.setVisibility(View.GONE);
                mBtnRcd.setBackgroundResource(R.drawable.voice_rcd_btn_pressed1);
                mBtnRcd.setText("松开 结束");
                // The start sound is played with a player that releases itself when playback
                // completes.
                MediaPlayer beginPlayer = MediaPlayer.create(getActivity(), R.raw.talkroom_begin);
                beginPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                beginPlayer.start();
                // The "loading" hint changes to the "recording" hint with a short vibration after
                // 300 ms, unless the recording was already rejected as too short.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (!isShosrt) {
                            voice_rcd_hint_loading.setVisibility(View.GONE);
                            voice_rcd_hint_rcding.setVisibility(View.VISIBLE);
                            mBtnTimeout.setVisibility(View.GONE);
                            mBtnLoseHandText.setVisibility(View.VISIBLE);
                            myVibrator.vibrate(50);
                        }
                    }
                }, 300);
                // The start time is used both for the too-short check and for the maximum-length
                // countdown in mPollTask.
                startVoiceT = Calendar.getInstance().getTimeInMillis();
                voiceFileName = UUID.randomUUID() + ".ogg";
                voiceName = logCache + voiceFileName;
                startRecord(voiceName);
                // flag 2 is set after recording starts, so the matching ACTION_UP is the only one
                // that stops it.
                flag = 2;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP && flag == 2) {// 松开手势时执行录制完成
            // The release is handled only when flag is 2. After an automatic stop at maximum
            // length, flag is already 1 and this branch is skipped.
            Log.v(TAG, "4.松开了手指");
            mBtnRcd.setBackgroundResource(R.drawable.voice_rcd_btn_normal);
            mBtnRcd.setText("按住 说话");

            // The cancel hint is visible when the finger was above the top edge. The recording is
            // stopped and its file deleted without sending.
            if (voice_rcd_hint_cancel.getVisibility() == View.VISIBLE) {
                Log.v(TAG, "7.手指在按钮之外松开，删除录音，取消发送");
                rcChat_popup.setVisibility(View.GONE);
                stopRecord();
                flag = 1;
                File file = new File(voiceName);
                if (file.exists()) {
                    file.delete();
                }
            } else {
                voice_rcd_hint_rcding.setVisibility(View.GONE);
                stopRecord();
                long endVoiceT = Calendar.getInstance().getTimeInMillis();
                flag = 1;
                // The duration sent is whole seconds, truncated. For example 3,700 ms gives 3.
                long time = (endVoiceT - startVoiceT) / 1000;
                // Recordings under 1,500 ms are discarded. The "too short" hint stays for 500 ms,
                // and isShosrt blocks the delayed recording hint during that time.
                if (endVoiceT - startVoiceT < 1500) {
                    isShosrt = true;
                    voice_rcd_hint_loading.setVisibility(View.GONE);
                    voice_rcd_hint_tooshort.setVisibility(View.VISIBLE);
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            rcChat_popup.setVisibility(View.GONE);
                            isShosrt = false;
                        }
                    }, 500);
                    File file = new File(voiceName);
                    if (file.exists()) {
                        file.delete();
                    }
                    return;
                }
                Log.v(TAG, "6.手指在按钮上松开，保存录音，发送信息");
                // Builds and uploads the voice reply. The file from startRecord stays in logCache
                // as the local copy.
                sendLogAudio(time);

            }
        }
        // 手指移出录音范围时提示取消
        if (event.getY() < 10) {
            // Above the top edge, the hint switches to cancel. Releasing there discards the
            // recording.
            Log.v(TAG, "5.正在录音中，位置不在录音范围内"
                    + " event.getY:" + event.getY() + " btn_rc_Y:" + btn_rc_Y);
            mBtnRcd.setText(flag == 2 ? "松开手指，取消发送" : "按住 说话");
            if (voice_rcd_hint_cancel.getVisibility() != View.VISIBLE) {
                voice_rcd_hint_cancel.setVisibility(View.VISIBLE);
            }
            if (voice_rcd_hint_rcding.getVisibility() != View.GONE) {
                voice_rcd_hint_rcding.setVisibility(View.GONE);
            }

        } else {
            Log.v(TAG, "8.正在录音中，且在录音手势范围");
            // Inside the button, the label is restored and the recording hint replaces the cancel
            // hint. These changes also run for a press that did not start a recording.
            if (!mBtnRcd.getText().equals("松开 结束")) {
                mBtnRcd.setText(flag == 2 ? "松开 结束" : "按住 说话");
            }
            if (voice_rcd_hint_cancel.getVisibility() != View.GONE) {
                voice_rcd_hint_cancel.setVisibility(View.GONE);
            }
            if (voice_rcd_hint_rcding.getVisibility() != View.VISIBLE) {
                voice_rcd_hint_rcding.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Starts the sound meter writing to the given file and schedules the first amplitude poll
     * after POLL_INTERVAL.
     */
    private void startRecord(String voiceName) {
        mSensor.start(voiceName);
        mHandler.postDelayed(mPollTask, POLL_INTERVAL);
    }

    /**
     * Stops the meter and resets the button, the popups and the volume image. Both mSleepTask and
     * mPollTask are removed first, so no poll runs after the meter stops. Exceptions are only
     * logged.
     */
    private void stopRecord() {
        try {
            mBtnRcd.setBackgroundResource(R.drawable.voice_rcd_btn_normal);
            mBtnRcd.setText("按住 说话");
            rcChat_popup.setVisibility(View.GONE);
            voice_rcd_hint_rcding.setVisibility(View.GONE);
            voice_rcd_hint_cancel.setVisibility(View.GONE);
            voice_rcd_hint_tooshort.setVisibility(View.GONE);
            mHandler.removeCallbacks(mSleepTask);
            mHandler.removeCallbacks(mPollTask);
            mSensor.stop();
            volume.setImageResource(R.drawable.amp1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runnable that stops recording when run.
     */
    private Runnable mSleepTask = new Runnable() {
        @Override
        public void run() {
            stopRecord();
        }
    };
    /**
     * Runs every 100 ms while recording. It updates the volume image, shows a countdown during the
     * last 10 seconds, and stops and sends the recording once the maximum length has passed.
     */
    private Runnable mPollTask = new Runnable() {
        @Override
        public void run() {
            double amp = mSensor.getAmplitude();
            updateDisplay(amp);
            // The next poll is scheduled before the limit check. When the limit is reached,
            // stopRecord removes that scheduled poll, so polling stops.
            mHandler.postDelayed(mPollTask, 100);
            //录音达到最大时长，保存录音并发送
            long currentTime = Calendar.getInstance().getTimeInMillis();
            long interval = (currentTime - startVoiceT) / 1000;
            // interval is whole seconds, so interval − 0.6 ≥ max holds only from max + 1 seconds
            // on. If the resource held 60, the stop would come after 61 seconds. The sent duration
            // is the configured maximum, and flag 1 keeps a later release from sending the
            // recording again.
            if (interval - 0.6 >= Integer.parseInt(getResources().getString(R.string.chat_max_voice_time))) {
                mBtnRcd.setBackgroundResource(R.drawable.voice_rcd_btn_normal);
                mBtnRcd.setText("按住 说话");
                voice_rcd_hint_rcding.setVisibility(View.GONE);
                stopRecord();
                flag = 1;
                sendLogAudio(Long.parseLong(getResources().getString(R.string.chat_max_voice_time)));
            }
            // The countdown covers the last 10 seconds. If the resource held 60, at interval 52
            // the text reads "录音还剩余:8秒". It keeps updating each poll until the stop.
            if (interval >= Integer.parseInt(getResources().getString(R.string.chat_max_voice_time)) - 10) {//倒数10秒提示剩余时间
                mBtnTimeout.setVisibility(View.VISIBLE);
                mBtnLoseHandText.setVisibility(View.GONE);
                mBtnTimeout.setText("录音还剩余:" + (Integer.parseInt(getResources().getString(R.string.chat_max_voice_time)) - interval) + "秒");
            }
        }
    };

    /**
     * Maps the meter amplitude to one of seven volume images, two whole units per step.
     */
    private void updateDisplay(double signalEMA) {
        // The fraction is truncated. For example 5.8 becomes 5 and shows amp3. Any value from 12
        // up, or a truncated value below 0, shows amp7.
        switch ((int) signalEMA) {
            case 0:
            case 1:
                volume.setImageResource(R.drawable.amp1);
                break;
            case 2:
            case 3:
                volume.setImageResource(R.drawable.amp2);

                break;
            case 4:
            case 5:
                volume.setImageResource(R.drawable.amp3);
                break;
            case 6:
            case 7:
                volume.setImageResource(R.drawable.amp4);
                break;
            case 8:
            case 9:
                volume.setImageResource(R.drawable.amp5);
                break;
            case 10:
            case 11:
                volume.setImageResource(R.drawable.amp6);
                break;
            default:
                volume.setImageResource(R.drawable.amp7);
                break;
        }
    }

    /**
     * The page callbacks do nothing. The pager holds only the single function page.
     */
    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
    }
}
