/*
 * Shows one work plan's details form and its log of updates, and lets the user add text, image and
 * voice entries to the log and pin entries to its top. Network work runs on MainActivity's thread
 * pools or in an AsyncTask. Results come back through three Handlers whose handleMessage switches
 * on what codes, and those handlers update the views and the shared lists. The log loads page by
 * page into mDataArrays, which keeps pinned entries first; topLogCount marks where a newly
 * uploaded entry is inserted. Image and audio files named by the form or the log are cached in a
 * per-plan folder (logCache); missing ones are queued, downloaded in the background and swapped
 * into the HTML once saved. One upload at a time is held in uploadLogEntity: the send methods fill
 * it, a worker thread posts it, and the upload handler then inserts it or drops it.
 */
package net.pelvonia.android.work.plan;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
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
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListWorkPlanLogItemViewAdapter;
import net.pelvonia.android.adapters.ViewPagerAdapter;
import net.pelvonia.android.chat.ChatSoundMeter;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.WorkPlanDetailsItem;
import net.pelvonia.android.domain.WorkPlanDetailsLogAudioItem;
import net.pelvonia.android.domain.WorkPlanDetailsLogImgItem;
import net.pelvonia.android.domain.WorkPlanDetailsLogItem;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ImageUtil;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.utilities.permission.PermissionListener;
import net.pelvonia.android.utilities.permission.PermissionsUtil;
import net.pelvonia.oa.R;
import net.pelvonia.switchbutton.SwitchButton;

import org.apache.cordova.camera.ExifHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the send and more-functions buttons and as the page listener of
 * the functions pager; its view is inflated once and cached in contextView.
 */
public class WorkPlanDetailsFragment extends Fragment implements
        View.OnClickListener, ViewPager.OnPageChangeListener {
    private static final String TAG = "WorkPlanDetailsFragment";
    /**
     * Delay in milliseconds before the first amplitude poll after recording starts; after that,
     * mPollTask2 reschedules itself every 100 ms.
     */
    private static final int POLL_INTERVAL = 300;
    private LinearLayout loadingProgress;
    private LinearLayout loadingProgressLog;
    public LinearLayout logList;
    /**
     * Path of the per-plan cache folder, ending in a slash, set by initFolder; image, audio and
     * voice file paths are built by appending a file name to it. It stays null when planId is "0".
     */
    private String logCache;
    private ConnectivityManager sockMan;
    private Button mBtnRcd;
    private Vibrator myVibrator;
    private ListView mActualListView;
    private InputMethodManager imm;
    /**
     * Plan details parsed by initFormData on a worker thread and read by the handlers; the send
     * methods copy planId and the assistant ids from it, so they rely on the form having loaded.
     */
    public WorkPlanDetailsItem currentWorkPlanEntity;
    private PullToRefreshListView lstData;
    private ListWorkPlanLogItemViewAdapter mAdapter;

    private RelativeLayout rlBottom;
    private RelativeLayout.LayoutParams rlBottomSingleParams;
    private RelativeLayout.LayoutParams rlBottomMutilParams;
    private RelativeLayout rlFunctions;
    private RelativeLayout rlLogBottom;
    private RelativeLayout rlTitle;
    private RelativeLayout mBottom;
    private RelativeLayout btnShowAndHideLog;

    /**
     * The list behind the adapter; it is passed to each new adapter, changed in place and followed
     * by notifyDataSetChanged. Pinned entries come first, then the rest.
     */
    private ArrayList<WorkPlanDetailsLogItem> mDataArrays;
    /**
     * Scratch lists used only inside reOrderLogListByTopItem to split pinned and unpinned entries;
     * both are empty between calls.
     */
    private ArrayList<WorkPlanDetailsLogItem> mTopItemArrays = new ArrayList<WorkPlanDetailsLogItem>();
    private ArrayList<WorkPlanDetailsLogItem> mRestArrays = new ArrayList<WorkPlanDetailsLogItem>();
    /**
     * Queues of images and audio files found missing from the cache while parsing; downloadLogImg
     * and downloadLogAudio submit one download per item and then empty them.
     */
    private ArrayList<WorkPlanDetailsLogImgItem> mLogImgDataArrays;
    private ArrayList<WorkPlanDetailsLogAudioItem> mLogAudioDataArrays;

    private String planId = "";
    /**
     * Last log page requested; initData resets it to 1, each pull adds one, and a failed pull
     * takes the step back.
     */
    private int currentPageIndex;
    /**
     * opTime text of the oldest entry on the latest page, shown in the pull label by
     * getRefreshLabel.
     */
    private String currentEarliestDate;
    /**
     * Cleared once no more log pages are expected; while it is false, a pull returns an empty list
     * without contacting the server.
     */
    private boolean canPullData = true;
    /**
     * Set when the first log page reaches the list, so showing the log panel again does not reload
     * it.
     */
    private boolean isLogInitialized = false;
    private TextView txtTitle;
    private TextView txtTitle2;
    private TextView txtStartUser;
    private TextView txtWorkAssisstantUser;
    private TextView txtWorkCreateTime;
    private TextView txtWorkStartDate;
    private TextView txtWorkEndDate;
    private TextView txtWorkContent;
    private TextView txtUploadState;
    private TextView txtShowAndHideLog;
    private ImageView imgShowAndHideLog;
    private EditText mEditTextContent;
    private ChatSoundMeter mSensor;
    private View rcChat_popup;
    private LinearLayout voice_rcd_hint_loading;
    private LinearLayout voice_rcd_hint_rcding;
    private LinearLayout voice_rcd_hint_tooshort;
    private LinearLayout voice_rcd_hint_cancel;
    private Handler mHandler = new Handler();
    private ImageView volume;
    private TextView mBtnLoseHandText;
    private TextView mBtnTimeout;
    private ImageButton chatting_mode_btn;
    /**
     * Set while the too-short hint is on screen, so the delayed switch to the recording hint does
     * not cover it.
     */
    private boolean isShosrt = false;
    /**
     * True while the bottom bar is in voice mode, with the hold-to-talk button in place of the
     * text editor; onTouchEvent ignores touches otherwise.
     */
    private boolean btn_vocie = false;
    /**
     * Recording state for onTouchEvent: 1 when idle, 2 while a clip is recording; a release ends a
     * recording only in state 2.
     */
    private int flag = 1;
    /**
     * Full path of the clip being recorded (logCache plus voiceFileName); voiceFileName is the
     * bare random name ending in .ogg.
     */
    private String voiceName;
    private String voiceFileName;
    /**
     * Wall-clock milliseconds at which recording began, used for the clip length and the time
     * limit.
     */
    private long startVoiceT;
    /**
     * Root view, inflated once; later onCreateView calls hand it back instead of inflating again.
     */
    private View contextView;


    private SwitchButton remindSwitchButton;

    private ImageButton mChooseMoreForRecord;
    /**
     * Target path for the picked or captured image: logCache plus MsgId plus .jpg, which
     * processResultFromGallery changes to .gif for gifs.
     */
    private String saveImgFile;
    /**
     * The one entry being uploaded: a send method fills it on the main thread, the upload worker
     * reads it, and the success branch of uploadLogResourceHandler inserts it. It is set back to
     * null when the upload ends.
     */
    private WorkPlanDetailsLogItem uploadLogEntity;
    private String MsgId;
    /**
     * Path of the camera's raw output, which is read, scaled and rotated into saveImgFile and then
     * deleted.
     */
    private String tmpFile;
    /**
     * Entry whose pin state is being changed, plus the milliseconds sent to the server; both are
     * applied to the list when the request succeeds.
     */
    private WorkPlanDetailsLogItem topEntity;
    private long setTopTime;
    /**
     * Number of pinned entries at the head of mDataArrays. New uploads are inserted at this index,
     * so they land right after the pinned block. The count grows as pages are parsed and follows
     * each pin toggle.
     */
    private int topLogCount = 0;


    /**
     * Updates the UI with the results of loading the plan form and its log.
     */
    private Handler initialDataHandler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            // Skips the update if the handling thread has been interrupted, still passing the
            // message to the base class.
            if (Thread.currentThread().isInterrupted()) {
                super.handleMessage(inputMessage);
                return;
            }
            // What codes: 0 form loaded, 1 first log page loaded (list in obj), 2 error with its
            // text under errorInfo, 3 and 4 show the form and log spinners, 5 a pin toggle the
            // server accepted.
            switch (inputMessage.what) {
                case 0:
                    txtTitle.setText(Html.fromHtml(currentWorkPlanEntity.title));
                    txtTitle2.setText(Html.fromHtml(currentWorkPlanEntity.title));
                    txtStartUser.setText(currentWorkPlanEntity.startUser);
                    txtWorkAssisstantUser.setText(Html.fromHtml(currentWorkPlanEntity.assisstantUsers));
                    txtWorkCreateTime.setText(currentWorkPlanEntity.createTime);
                    txtWorkStartDate.setText(currentWorkPlanEntity.startDate);
                    txtWorkEndDate.setText(currentWorkPlanEntity.endDate);
                    remindSwitchButton.setChecked(currentWorkPlanEntity.msgRemindWork == 1, false);
                    // A contentType of 1 is rendered without an image getter; other types resolve
                    // img tags through ToolHelper.imageGetterFromUrl.
                    if (currentWorkPlanEntity.contentType == 1) {
                        txtWorkContent.setText(Html.fromHtml(currentWorkPlanEntity.htmlContent));
                    } else {
                        txtWorkContent.setText(Html.fromHtml(currentWorkPlanEntity.htmlContent, ToolHelper.imageGetterFromUrl, null));
                    }
                    ((Button) getActivity().findViewById(R.id.btn_ok)).setVisibility(currentWorkPlanEntity.completeWork == 0 ? View.VISIBLE : View.GONE);
                    ((Button) getActivity().findViewById(R.id.btn_edit)).setVisibility(currentWorkPlanEntity.canEdit == 0 ? View.GONE : View.VISIBLE);
                    // Starts downloads for form images found missing from the cache; code 2 makes
                    // downloadLogResourceHandler put each saved file into the plan HTML.
                    downloadLogImg(2);
                    loadingProgress.setVisibility(View.GONE);
                    break;
                case 1:
                    try {
                        // The list is refilled in place and a new adapter is set, so a reload
                        // replaces any earlier entries.
                        mDataArrays.clear();
                        mDataArrays.addAll((ArrayList<WorkPlanDetailsLogItem>) inputMessage.obj);
                        mAdapter = new ListWorkPlanLogItemViewAdapter(getActivity(), mDataArrays);
                        mActualListView.setAdapter(mAdapter);
                        mActualListView.setCacheColorHint(0x00000000);
                        loadingProgressLog.setVisibility(View.GONE);
                        ILoadingLayout proxy = lstData.getLoadingLayoutProxy();
                        // A first page shorter than 15 entries is taken as the whole log. With 12
                        // entries, pulling is turned off and the label says everything is loaded;
                        // with 15, the label shows the oldest loaded time.
                        if (mDataArrays.size() == 0 || mDataArrays.size() < 15) {
                            canPullData = false;
                            proxy.setLastUpdatedLabel("执行情况已全部加载");
                        } else {
                            proxy.setLastUpdatedLabel(getRefreshLabel());
                        }
                        isLogInitialized = true;
                        // Code 1 routes finished files to the log-entry branch of
                        // downloadLogResourceHandler.
                        downloadLogImg(1);
                        downloadLogAudio(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    loadingProgress.setVisibility(View.GONE);
                    loadingProgressLog.setVisibility(View.GONE);
                    Bundle errorBundle = inputMessage.getData();
                    String errorInfo = errorBundle.getString("errorInfo");
                    Toast.makeText(getActivity(), errorInfo, Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    loadingProgress.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    loadingProgressLog.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    // Applies a pin toggle after the server accepted it. Pinning adds one to
                    // topLogCount and unpinning subtracts one, and the entry's topDateTime takes
                    // the same milliseconds that were posted.
                    topEntity.isTop = !topEntity.isTop;
                    if (topEntity.isTop) {
                        topLogCount++;
                    } else {
                        topLogCount--;
                    }
                    topEntity.topDateTime = setTopTime;
                    // Reorders the list so pinned entries lead and jumps to the top; a newly
                    // pinned entry has the largest pin time, so it sits first.
                    reOrderLogListByTopItem();
                    mActualListView.setSelection(0);
                    loadingProgressLog.setVisibility(View.GONE);
                    break;
            }
            super.handleMessage(inputMessage);
        }
    };
    /**
     * Applies downloaded log images and audio files to the UI.
     */
    private Handler downloadLogResourceHandler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            if (Thread.currentThread().isInterrupted()) {
                super.handleMessage(inputMessage);
                return;
            }
            // Each message carries the entry's eventId, the URL the file was fetched from and the
            // local path it was saved to.
            Bundle logBundle = inputMessage.getData();
            String eventId = logBundle.getString("eventId");
            String sourceUrl = logBundle.getString("sourceUrl");
            String fileName = logBundle.getString("fileName");
            switch (inputMessage.what) {
                // Code 0 is a failed download; only audio entries (content types 3 and 5) show a
                // failure text, and images keep their remote URL.
                case 0:
                    if (mAdapter == null) return;
                    WorkPlanDetailsLogItem logItem1 = mAdapter.getItemById(eventId);
                    if (logItem1 == null) return;
                    if (logItem1.contentType == 3 || logItem1.contentType == 5) {
                        logItem1.audioDownloadStr = "服务器语音文件丢失，下载失败";
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                // Code 1 is a log file saved to the cache. For image entries (types 2 and 4) the
                // remote URL in the HTML is replaced by the local path; for any other type, taken
                // as audio, the downloading text is cleared.
                case 1:
                    WorkPlanDetailsLogItem logItem = mAdapter.getItemById(eventId);
                    if (logItem == null) return;
                    if (logItem.contentType == 2 || logItem.contentType == 4) {
                        logItem.htmlContent = logItem.htmlContent.replace(sourceUrl, fileName);
                    } else {
                        logItem.audioDownloadStr = "";
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
                // Code 2 is a form image: the plan HTML is rewritten to use the local path and
                // rendered again with the URL image getter.
                case 2:
                    currentWorkPlanEntity.htmlContent = currentWorkPlanEntity.htmlContent.replace(sourceUrl, fileName);
                    txtWorkContent.setText(Html.fromHtml(currentWorkPlanEntity.htmlContent, ToolHelper.imageGetterFromUrl, null));
                    break;
            }

            super.handleMessage(inputMessage);
        }
    };
    /**
     * Shows the progress and result of log uploads.
     */
    private Handler uploadLogResourceHandler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            if (Thread.currentThread().isInterrupted()) {
                super.handleMessage(inputMessage);
                return;
            }
            // Codes: 0 upload started, 1 succeeded, 2 failed, 3 progress with a percentage under
            // uploadedSize.
            switch (inputMessage.what) {
                case 0:
                    txtUploadState.setText("正在上传，请稍后....  0%");
                    loadingProgressLog.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    // Always-scroll transcript mode is on only while the new entry goes in, and is
                    // set back to normal below.
                    mActualListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    // The new entry goes straight after the pinned block; with two pinned entries
                    // it becomes index 2.
                    mDataArrays.add(topLogCount, uploadLogEntity);
                    mAdapter.notifyDataSetChanged();
                    mActualListView.setSelection(lstData.getTop());
                    // Builds a comma-separated list of users to notify: the plan's assistant
                    // users, members of its assistant groups from the local database not listed
                    // yet, and the plan's starter when that is not the current user.
                    StringBuilder sb = new StringBuilder();

                    if (!uploadLogEntity.assisstantUserIds.equals("")) {
                        sb.append(uploadLogEntity.assisstantUserIds);
                        sb.append(",");
                    }
                    if (!uploadLogEntity.assisstantGroupIds.equals("")) {
                        DBManager dbManager = DBManager.getInstance(getActivity());
                        List<ColleagueInfo> groupArrays = dbManager.queryColleagueByGroupIds(uploadLogEntity.assisstantGroupIds);
                        for (ColleagueInfo info : groupArrays) {
                            // Group members already in the list are skipped. With assistant ids
                            // 5,7 and a group holding users 7 and 9, the text becomes 5,7,9, at
                            // this point.
                            if (sb.toString().contains(String.valueOf(info.userId) + ",")) continue;
                            sb.append(String.valueOf(info.userId));
                            sb.append(",");
                        }
                    }
                    if (currentWorkPlanEntity.startUserId != Integer.parseInt(CurrentUser.getUserId())) {
                        sb.append(String.valueOf(currentWorkPlanEntity.startUserId));
                        sb.append(",");
                    }
                    // The trailing comma is cut off (5,7,9, becomes 5,7,9) and a command broadcast
                    // goes to those users, carrying planId, the sender's id and a notice text
                    // joined by #. Nothing is sent when the list is empty.
                    if (sb.length() > 0) {
                        String content = CurrentUser.getUserRealName() + "更新了任务计划。";
                        OfflineMsgHelper.sendCmdBroadCast(getActivity(),
                                sb.toString().substring(0, sb.length() - 1),
                                "ReceiveAddWorkPlanLogTask" + "#" + planId + "#" + CurrentUser.getUserId() + "#" + content);
                    }
                    // Clearing the entry ends this upload; the next send creates a new one.
                    uploadLogEntity = null;
                    loadingProgressLog.setVisibility(View.GONE);
                    txtUploadState.setText("正在加载，请稍后....");
                    mActualListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                    break;
                case 2:
                    txtUploadState.setText("正在加载，请稍后....");
                    uploadLogEntity = null;
                    loadingProgressLog.setVisibility(View.GONE);
                    break;
                case 3:
                    Bundle progressBundle = inputMessage.getData();
                    String uploadedSize = progressBundle.getString("uploadedSize");
                    // A missing percentage is shown as 0%.
                    if (uploadedSize == null) uploadedSize = "0%";
                    txtUploadState.setText("正在上传，请稍后....  " + uploadedSize);
                    break;
            }
            super.handleMessage(inputMessage);
        }
    };
    /**
     * Resolves image sources as paths inside the app's assets, sized to the image's own
     * dimensions; an asset that cannot be opened gives null.
     */
    Html.ImageGetter imageGetterFromAssets = new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
            Drawable drawable = null;
            AssetManager assets = getActivity().getAssets();
            InputStream is;
            try {
                is = assets.open(source);
                drawable = Drawable.createFromStream(is, "");
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return drawable;
        }
    };

    /**
     * Resolves image sources given as drawable resource ids.
     */
    Html.ImageGetter imageGetterFromDrawable = new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
            Drawable drawable = null;
            int id = Integer.parseInt(source);
            // The source must be a decimal resource id; other text makes parseInt throw.
            drawable = getResources().getDrawable(id);
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            return drawable;
        }
    };

    /**
     * Holds an opened file stream with its Uri, MIME type and byte length; uploadLogToServer uses
     * the length to size the request body.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // On a repeat call, the cached view is first detached from its old parent, because a view
        // that still has a parent cannot be added to another.
        if (contextView != null) {
            ViewGroup parent = (ViewGroup) contextView.getParent();
            if (parent != null) {
                parent.removeView(contextView);
            }
            return contextView;
        }
        contextView = inflater.inflate(R.layout.menu3_workplan_data_details_form, container, false);
        try {
            imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            myVibrator = (Vibrator) getActivity().getSystemService(
                    Service.VIBRATOR_SERVICE);
            sockMan = (ConnectivityManager) getActivity().getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            // Pans the window for the keyboard and keeps the keyboard hidden when the screen
            // opens.
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // Two layouts for the bottom bar: pinned to the parent's bottom while the functions
            // panel is hidden, and placed above rl_functions while it is shown.
            rlBottomSingleParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rlBottomSingleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlBottomMutilParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rlBottomMutilParams.addRule(RelativeLayout.ABOVE, R.id.rl_functions);
            // planId has to be read before initFolder, which names the cache folder after it.
            planId = getArguments().getString("planId");
            initFolder();
            loadingProgress = (LinearLayout) contextView.findViewById(R.id.ll_progress);
            loadingProgressLog = (LinearLayout) contextView.findViewById(R.id.ll_progressLog);
            lstData = (PullToRefreshListView) contextView.findViewById(R.id.listview);
            ILoadingLayout proxy = lstData.getLoadingLayoutProxy();
            proxy.setPullLabel("上拉查看更多记录...");
            proxy.setRefreshingLabel("正在加载，请稍后...");
            proxy.setReleaseLabel("放开加载更多...");
            // Pulling the list loads the next page of the log
            lstData.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    new GetMoreWorkPlanDataTask().execute();
                }
            });
            mActualListView = lstData.getRefreshableView();
            // Touching the list closes the functions panel and the keyboard; returning false lets
            // the list still scroll.
            mActualListView.setOnTouchListener(new View.OnTouchListener() {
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

            final Button mBtnSend = (Button) contextView.findViewById(R.id.btn_send);
            final ImageButton mChooseMore = (ImageButton) contextView.findViewById(R.id.btnChooseMore);
            mChooseMoreForRecord = (ImageButton) contextView.findViewById(R.id.btnChooseMoreForRecord);
            mBtnSend.setOnClickListener(this);
            mBtnSend.setOnTouchListener(ToolHelper.TouchDark);
            mChooseMore.setOnTouchListener(ToolHelper.TouchDark);
            mChooseMore.setOnClickListener(this);
            mChooseMoreForRecord.setOnTouchListener(ToolHelper.TouchDark);
            mChooseMoreForRecord.setOnClickListener(this);
            rlBottom = (RelativeLayout) contextView.findViewById(R.id.rl_bottom);
            rlBottom.setLayoutParams(rlBottomSingleParams);//最底部的布局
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
            // Tapping the editor closes the functions panel and shows the cursor; returning false
            // leaves normal editing to the EditText.
            mEditTextContent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    rlFunctions.setVisibility(View.GONE);
                    rlBottom.setLayoutParams(rlBottomSingleParams);
                    mEditTextContent.setCursorVisible(true);
                    return false;
                }
            });
            mEditTextContent.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before,
                                          int count) {

                }

                // With an empty editor the more-functions button shows and the editor sits to its
                // left; once text is typed, the send button takes its place.
                @Override
                public void afterTextChanged(Editable editable) {
                    RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(
                            android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    if (mEditTextContent.getText().toString().equals("")) {
                        editTextParams.addRule(RelativeLayout.LEFT_OF, R.id.btnChooseMore);
                        mChooseMore.setVisibility(View.VISIBLE);
                        mBtnSend.setVisibility(View.GONE);
                        chatting_mode_btn.setBackgroundResource(R.drawable.voiccbtn1);
                    } else {
                        editTextParams.addRule(RelativeLayout.LEFT_OF, R.id.btn_send);
                        mChooseMore.setVisibility(View.GONE);
                        mBtnSend.setVisibility(View.VISIBLE);
                        chatting_mode_btn.setBackgroundResource(R.drawable.voiccbtn);
                    }
                    mEditTextContent.setLayoutParams(editTextParams);
                }
            });

            // 录音按钮及录音提示
            mBtnRcd = (Button) contextView.findViewById(R.id.btn_rcd);
            mBtnLoseHandText = (TextView) contextView.findViewById(R.id.voice_rcd_hint_losehandtext);
            mBtnTimeout = (TextView) contextView.findViewById(R.id.voice_rcd_hint_timeout);
            chatting_mode_btn.setOnTouchListener(ToolHelper.TouchDark);
            // Switches the bottom bar between voice mode (hold-to-talk button, keyboard hidden)
            // and text mode (editor focused, keyboard toggled).
            chatting_mode_btn.setOnClickListener(new View.OnClickListener() {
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
            // Touches on the hold-to-talk button drive the recording state in onTouchEvent;
            // returning false keeps the button's own touch handling.
            mBtnRcd.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    onTouchEvent(motionEvent);
                    return false;
                }
            });

            // The functions pager holds a single page, with the photo and gallery buttons.
            List<View> views = new ArrayList<View>();
            View view1 = inflater.inflate(R.layout.menu3_workplan_data_details_log_more_func, null);
            views.add(view1);


            initMoreFuncPage1(view1);
            ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(views, getActivity());
            ViewPager viewPager = (ViewPager) contextView.findViewById(R.id.otherfunction_viewpager);
            viewPager.setOnPageChangeListener(this);
            viewPager.setAdapter(pagerAdapter);

            mLogImgDataArrays = new ArrayList<WorkPlanDetailsLogImgItem>();
            mLogAudioDataArrays = new ArrayList<WorkPlanDetailsLogAudioItem>();
            mDataArrays = new ArrayList<WorkPlanDetailsLogItem>();
            logList = (LinearLayout) contextView.findViewById(R.id.ll_log);
            btnShowAndHideLog = (RelativeLayout) contextView.findViewById(R.id.rl_showAndHideLog);
            txtShowAndHideLog = (TextView) contextView.findViewById(R.id.tv_showAndHideLog);
            imgShowAndHideLog = (ImageView) contextView.findViewById(R.id.iv_showAndHideLog);
            rlLogBottom = (RelativeLayout) contextView.findViewById(R.id.rl_bottom);
            btnShowAndHideLog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAndHideLog(v);
                }
            });
            txtUploadState = (TextView) contextView.findViewById(R.id.tv_uploadState);
            txtTitle = (TextView) contextView.findViewById(R.id.tv_workPlanTitle);
            txtTitle2 = (TextView) contextView.findViewById(R.id.tv_workPlanTitle2);
            rlTitle = (RelativeLayout) contextView.findViewById(R.id.rl_workPlanTitle);
            txtStartUser = (TextView) contextView.findViewById(R.id.tv_workStarUser);
            txtWorkAssisstantUser = (TextView) contextView.findViewById(R.id.tv_workAssisstantUser);
            txtWorkCreateTime = (TextView) contextView.findViewById(R.id.tv_workCreateTime);
            txtWorkStartDate = (TextView) contextView.findViewById(R.id.tv_workStartDate);
            txtWorkEndDate = (TextView) contextView.findViewById(R.id.tv_workEndDate);
            txtWorkContent = (TextView) contextView.findViewById(R.id.tv_workContent);
            txtWorkContent.setAutoLinkMask(Linkify.ALL);
            txtWorkContent.setMovementMethod(LinkMovementMethod.getInstance());
            remindSwitchButton = (SwitchButton) contextView.findViewById(R.id.sb_alert);

            // Each change of the remind switch goes to the host activity, which must be a
            // WorkPlanDetails for this cast to work.
            remindSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    ((WorkPlanDetails) getActivity()).changeRemindState();
                }
            });
            // Toggles once right away, so the log panel ends up in the opposite of its layout
            // state; if it becomes visible, the first log page starts loading.
            showAndHideLog(null);
            // The form loads on a pool thread: code 3 shows its spinner, then initFormData posts
            // code 0 or 2.
            MainActivity.cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    initialDataHandler.sendEmptyMessage(3);
                    initFormData();
                }
            });
        } catch (Exception e) {
            // A setup failure is only logged, and the view is returned as far as it was built.
            e.printStackTrace();
        }
        return contextView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void showAndHideLog(View v) {
        // The title bar and the bottom input bar follow the log panel's new visibility.
        logList.setVisibility(logList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        rlTitle.setVisibility(logList.getVisibility());
        txtShowAndHideLog.setText(logList.getVisibility() == View.VISIBLE ? "点击隐藏执行情况" : "点击显示执行情况");
        imgShowAndHideLog.setImageDrawable(logList.getVisibility() == View.VISIBLE ? getResources().getDrawable(R.drawable.mm_down_submenu) : getResources().getDrawable(R.drawable.mm_up_submenu));
        rlBottom.setVisibility(logList.getVisibility());
        // The first page loads only while the log is shown and not yet loaded. isLogInitialized is
        // set only when a page arrives, so each show before that queues another load.
        if (logList.getVisibility() == View.VISIBLE && !isLogInitialized) {
            MainActivity.singleThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    initialDataHandler.sendEmptyMessage(4);
                    initData();
                }
            });
        }
        // Each toggle also closes the functions panel and hides the cursor; when called from a
        // tap, it hides the keyboard too.
        rlLogBottom.setLayoutParams(rlBottomSingleParams);
        rlFunctions.setVisibility(View.GONE);
        mEditTextContent.setCursorVisible(false);
        if (v != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Runs on a worker thread. It posts a multipart form to the plan-info handler, parses
     * WorkPlanEntity into currentWorkPlanEntity and reports code 0, or code 2 with a network
     * message on any failure.
     */
    private void initFormData() {
        boolean getDataflag = false;
        try {
            // The query carries the client access key, the plan id and the current user id.
            String urlWebService = ConfigHelper.getServerWebRoot(
                    getActivity()).
                    concat(getString(R.string.server_down_work_plan_info_handler)).concat("?key=") +
                    ConfigHelper.getAppClientAccessServerKey() +
                    "&pid=" + planId +
                    "&uid=" + CurrentUser.getUserId();
            URL url = new URL(urlWebService);
            HttpURLConnection httpConn;
            if (ConfigHelper.getUseHttps(getActivity())) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection conn;
                conn = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    conn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                httpConn = conn;
            } else {
                HttpURLConnection conn;
                conn = (HttpURLConnection) url.openConnection();
                httpConn = conn;
            }
            // The timeout resources are in seconds and are turned into milliseconds here.
            httpConn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            httpConn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.setUseCaches(false);
            httpConn.setRequestMethod("POST");
            // The boundary declared here, +++++, must match the one written into the body below.
            httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");

            OutputStream output = null;
            String value = "IWantToViewWorkPlanDetail";
            // The body is one form field, downWorkPlanDetailData, followed by the closing
            // boundary.
            byte[] fileHeader = (
                    "--" + "+++++" + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + "downWorkPlanDetailData" + "\";" + "\r\n"
                            + "\r\n"
                            + value).getBytes("UTF-8");
            byte[] fileFooter = ("\r\n--" + "+++++" + "--\r\n").getBytes("UTF-8");
            httpConn.connect();
            int responseCode;
            String responseBody;
            try {
                output = httpConn.getOutputStream();
                output.write(fileHeader);
                output.write(fileFooter);
                output.flush();
            } finally {
                DownloadHelper.safeClose(output);
            }
            responseCode = httpConn.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + httpConn.getHeaderFields());
            InputStream istream = null;
            try {
                istream = httpConn.getInputStream();
                // The buffer starts at the reported length or 1024 bytes, whichever is larger; an
                // unknown length of -1 gives 1024.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, httpConn.getContentLength()));
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = istream.read(buffer)) > 0) {
                    baos.write(buffer, 0, len);
                }
                responseBody = baos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(istream);
            }
            Log.d(TAG, "got response from server");
            // Only the first 256 characters of the response are logged.
            Log.d(TAG, responseBody.substring(0, Math.min(256, responseBody.length())));
            JSONObject jobject = new JSONObject(responseBody);
            // Success needs both status 200 and a true Result field; otherwise getDataflag stays
            // false and an error is reported.
            if (responseCode == 200 && jobject.getBoolean("Result")) {
                JSONObject jWorkPlanEntity = null;
                try {
                    jWorkPlanEntity = jobject.getJSONObject("WorkPlanEntity");
                    currentWorkPlanEntity = new WorkPlanDetailsItem();
                    // When ConfigHelper reports a cloud setup, ids are read as strings; otherwise
                    // they are read as numbers and turned into text.
                    if (ConfigHelper.getIsCloudOA(getActivity())) {
                        currentWorkPlanEntity.planId = jWorkPlanEntity.getString("planId");
                    } else {
                        currentWorkPlanEntity.planId = String.valueOf(jWorkPlanEntity.getInt("planId"));
                    }

                    currentWorkPlanEntity.title = jWorkPlanEntity.getString("title");
                    currentWorkPlanEntity.startUserId = jWorkPlanEntity.getInt("startUserId");
                    currentWorkPlanEntity.startUser = jWorkPlanEntity.getString("startUser");
                    currentWorkPlanEntity.assisstantUsers = jWorkPlanEntity.getString("assisstantUser");
                    currentWorkPlanEntity.assisstantUserIds = jWorkPlanEntity.getString("assisstantUserIds");
                    currentWorkPlanEntity.assisstantGroupIds = jWorkPlanEntity.getString("assisstantGroupIds");
                    currentWorkPlanEntity.createTime = jWorkPlanEntity.getString("createTime");
                    currentWorkPlanEntity.startDate = jWorkPlanEntity.getString("startDate");
                    currentWorkPlanEntity.endDate = jWorkPlanEntity.getString("endDate");
                    currentWorkPlanEntity.htmlContent = jWorkPlanEntity.getString("htmlContent");
                    currentWorkPlanEntity.contentType = jWorkPlanEntity.getInt("contentType");
                    currentWorkPlanEntity.completeWork = jWorkPlanEntity.getInt("completeWork");
                    currentWorkPlanEntity.msgRemindWork = jWorkPlanEntity.getInt("msgRemindWork");
                    // imgUrls arrives as a JSON array held inside a string.
                    currentWorkPlanEntity.imgUrls = new JSONArray(jWorkPlanEntity.getString("imgUrls"));
                    if (currentWorkPlanEntity.imgUrls.length() > 0) {
                        for (int j = 0; j < currentWorkPlanEntity.imgUrls.length(); j++) {
                            JSONObject image = currentWorkPlanEntity.imgUrls.getJSONObject(j);
                            WorkPlanDetailsLogImgItem logImgItem = new WorkPlanDetailsLogImgItem();
                            if (ConfigHelper.getIsCloudOA(getActivity())) {
                                logImgItem.eventId = image.getString("EventID");
                            } else {
                                logImgItem.eventId = String.valueOf(image.getInt("EventID"));
                            }
                            logImgItem.imgUrl = image.getString("ImgUrl");
                            logImgItem.fileName = image.getString("FileName");
                            File file = new File(logCache, logImgItem.fileName);
                            // Missing images are queued and downloaded after the form shows;
                            // cached ones are swapped into the HTML now, as logCache plus the file
                            // name.
                            if (!file.exists()) {
                                mLogImgDataArrays.add(logImgItem);
                            } else {
                                currentWorkPlanEntity.htmlContent = currentWorkPlanEntity.htmlContent.replace(logImgItem.imgUrl, logCache + logImgItem.fileName);
                            }

                        }
                    }
                    // canEdit is optional; the form is shown without it
                    try {
                        currentWorkPlanEntity.canEdit = 0;
                        currentWorkPlanEntity.canEdit = jWorkPlanEntity.getInt("canEdit");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    getDataflag = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    getDataflag = false;
                }


            }

        } catch (Exception e) {
            e.printStackTrace();
            getDataflag = false;
        }

        Message message = initialDataHandler.obtainMessage();
        Bundle bundle = new Bundle();
        // Every earlier failure, parse errors included, ends up here and is reported as code 2.
        if (!getDataflag) {
            message.what = 2;
            bundle.putString("errorInfo", "网络连接不可用，请稍后再试");
            message.setData(bundle);
            message.sendToTarget();
        } else {
            message.what = 0;
            message.sendToTarget();
        }
    }

    /**
     * Wires the two buttons on the functions page: take a photo, or pick one from the gallery.
     */
    private void initMoreFuncPage1(View view) {
        ImageButton btnTakePhoto = (ImageButton) view.findViewById(R.id.btn_takePic);
        btnTakePhoto.setOnTouchListener(ToolHelper.TouchDark);
        btnTakePhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The permission request runs on a pool thread. takePhoto runs only after camera
                // and storage access are granted, and a denial does nothing.
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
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
        ImageButton btnChooseFromGallery = (ImageButton) view.findViewById(R.id.btn_choosePic);
        btnChooseFromGallery.setOnTouchListener(ToolHelper.TouchDark);
        btnChooseFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // A fresh id names both the local copy and the upload; the picker's result
                        // comes back to onActivityResult under request code 1003.
                        MsgId = UUID.randomUUID().toString();
                        saveImgFile = logCache + MsgId + ".jpg";
                        Intent i = new Intent();
                        i.setType("image/*");
                        i.setAction(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(Intent.createChooser(i, "选取图片发送"), 1003);
                    }
                });
            }
        });


    }

    /**
     * Sets up the file names and starts the camera with request code 1002; the camera writes its
     * full image to the hidden temp file .Pic.jpg in logCache.
     */
    private void takePhoto() {
        MsgId = UUID.randomUUID().toString();
        saveImgFile = logCache + MsgId + ".jpg";
        tmpFile = logCache + ".Pic.jpg";

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photo = new File(logCache, ".Pic.jpg");
        // Up to API 23 a file Uri is passed; later versions get a content Uri from the
        // FileProvider, since newer Android rejects file Uris shared with other apps.
        if (Build.VERSION.SDK_INT <= 23) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        } else {
            Uri photoURI = FileProvider.getUriForFile(getActivity().getApplicationContext(), ConfigHelper.FILEPROVIDER_AUTHORITIES, photo);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        }
        startActivityForResult(takePictureIntent, 1002);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera result: the temp image is scaled, rotated and saved to saveImgFile, then sent; an
        // IO error shows a failure toast instead.
        if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    processResultFromCamera();
                    sendLogImg();
                } catch (IOException e) {
                    Toast.makeText(getActivity(), "发送图片失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

        } else if (requestCode == 1003) {
            // Gallery result: the image is sent only if the picked file was an accepted type and
            // could be saved.
            if (resultCode == Activity.RESULT_OK) {
                if (processResultFromGallery(data)) {
                    sendLogImg();
                }
            }

        } else if (requestCode == 1004) {
            // Result from the log menu: the returned logId names the entry whose pin state is
            // toggled, and "0" ends handling with no request.
            if (resultCode == Activity.RESULT_OK) {
                final String logId = data.getStringExtra("logId");
                if (logId.equals("0")) return;
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The lookup and the request run on a pool thread; code 4 shows the
                            // log spinner until setTopToServer reports code 5 or 2.
                            topEntity = mAdapter.getItemById(logId);
                            if (topEntity == null) return;
                            initialDataHandler.sendEmptyMessage(4);
                            // The current time becomes both the posted value and, on success, the
                            // entry's topDateTime.
                            setTopTime = Calendar.getInstance().getTimeInMillis();
                            setTopToServer(topEntity.id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


            }
        }
    }

    /**
     * Runs on a worker thread and asks the server to toggle the pin of one log entry, posting code
     * 5 on success or code 2 with an error text.
     */
    private void setTopToServer(String logId) {
        Message message = initialDataHandler.obtainMessage();
        Bundle bundle = new Bundle();
        NetworkInfo activeNetworkInfo = sockMan.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            message.what = 2;
            bundle.putString("errorInfo", "网络连接不可用，请稍后再试");
            message.setData(bundle);
            message.sendToTarget();
            return;
        }
        String typeName = activeNetworkInfo.getTypeName();
        // Only a connected Wi-Fi, mobile or cellular network counts; anything else reports the
        // network error without making a request.
        if (!activeNetworkInfo.isConnected()
                || !(typeName.toLowerCase().equals("wifi")
                || typeName.toLowerCase().equals("mobile")
                || typeName.toLowerCase().equals("cellular"))) {
            message.what = 2;
            bundle.putString("errorInfo", "网络连接不可用，请稍后再试");
            message.setData(bundle);
            message.sendToTarget();
            return;
        }
        Boolean setTopFlag = false;
        try {
            String urlWebService = ConfigHelper.getServerWebRoot(
                    getActivity()).
                    concat(getResources().getString(R.string.server_set_work_plan_log_top_handler)) + "?key="
                    + ConfigHelper.getAppClientAccessServerKey() + "&logid=" + logId;
            URL url = new URL(urlWebService);
            HttpURLConnection httpConn;
            if (ConfigHelper.getUseHttps(getActivity())) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection conn;
                conn = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    conn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                httpConn = conn;
            } else {
                HttpURLConnection conn;
                conn = (HttpURLConnection) url.openConnection();
                httpConn = conn;
            }
            httpConn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            httpConn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.setUseCaches(false);
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");

            OutputStream output = null;

            // The single field setTopParam carries the pin time in milliseconds.
            byte[] fileHeader = (
                    "--" + "+++++" + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + "setTopParam" + "\";" + "\r\n"
                            + "\r\n"
                            + setTopTime).getBytes("UTF-8");
            byte[] fileFooter = ("\r\n--" + "+++++" + "--\r\n").getBytes("UTF-8");
            httpConn.connect();
            int responseCode;
            String responseBody;
            try {
                output = httpConn.getOutputStream();
                output.write(fileHeader);
                output.write(fileFooter);
                output.flush();
            } finally {
                DownloadHelper.safeClose(output);
            }
            responseCode = httpConn.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + httpConn.getHeaderFields());
            InputStream istream = null;
            try {
                istream = httpConn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, httpConn.getContentLength()));
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = istream.read(buffer)) > 0) {
                    baos.write(buffer, 0, len);
                }
                responseBody = baos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(istream);
            }
            Log.d(TAG, "got response from server");
            Log.d(TAG, responseBody.substring(0, Math.min(256, responseBody.length())));
            JSONObject jobject = new JSONObject(responseBody);
            if (responseCode == 200 && jobject.getBoolean("Result")) {
                setTopFlag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            setTopFlag = false;
        }
        if (!setTopFlag) {
            message.what = 2;
            bundle.putString("errorInfo", "操作失败，请重试");
        } else {
            // Code 5 does not read the success text in the bundle; it only applies the toggle.
            message.what = 5;
            bundle.putString("errorInfo", "操作成功");
        }
        message.setData(bundle);
        message.sendToTarget();
    }

    /**
     * Rebuilds mDataArrays with pinned entries first, latest pin first, then the others by
     * opDateTime, latest first. For example, pinned A (pin 200) and C (pin 300) with unpinned B
     * (10:05) and D (10:00) become C, A, B, D.
     */
    private void reOrderLogListByTopItem() {
        for (WorkPlanDetailsLogItem itemEntity : mDataArrays) {
            if (itemEntity.isTop) {
                mTopItemArrays.add(itemEntity);
            } else {
                mRestArrays.add(itemEntity);
            }
        }
        mDataArrays.clear();
        Collections.sort(mRestArrays, new SortByDate());
        // Unpinned entries go in first, and the pinned block is then inserted at index 0 ahead of
        // them.
        mDataArrays.addAll(0, mRestArrays);
        mRestArrays.clear();
        if (mTopItemArrays.size() > 0) {
            Collections.sort(mTopItemArrays, new SortByTopDate());
            mDataArrays.addAll(0, mTopItemArrays);
            mTopItemArrays.clear();
        }
    }


    /**
     * Turns the camera's temp file into the image to send. It is scaled to the configured maximum
     * size, rotated by its EXIF orientation and saved as JPEG at quality 100 to saveImgFile. The
     * EXIF data is then copied back and the temp file deleted.
     */
    private void processResultFromCamera() throws IOException {
        // Create an ExifHelper to save the exif data that is lost during compression
        ExifHelper exif = new ExifHelper();
        int rotate;
        try {
            exif.createInFile(tmpFile);
            exif.readExifData();
            // Unreadable EXIF data leaves the image unrotated.
            rotate = exif.getOrientation();
        } catch (IOException e) {
            e.printStackTrace();
            rotate = 0;
        }

        Uri uri = Uri.fromFile(new File(saveImgFile));
        Bitmap bitmap = ToolHelper.getScaledBitmap(tmpFile,
                Integer.parseInt(getString(R.string.chat_take_pic_maxwidth)),
                Integer.parseInt(getString(R.string.chat_take_pic_maxheight)), getActivity());
        // A failed decode shows a toast and removes the temp file.
        if (bitmap == null) {
            Toast.makeText(getActivity(), "拍照失败，请重试", Toast.LENGTH_SHORT).show();
            cleanup(tmpFile, bitmap);
            return;
        }

        // Rotate the bitmap if necessary
        if (rotate != 0) {
            bitmap = ToolHelper.getRotatedBitmap(rotate, bitmap, exif);
        }

        // Add compressed version of captured image to the target file
        OutputStream os = this.getActivity().getContentResolver().openOutputStream(uri);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        os.close();


        // Restore exif data to file
        exif.createOutFile(uri.getPath());
        exif.writeExifData();

        cleanup(tmpFile, bitmap);
    }

    /**
     * Copies the picked image into saveImgFile. It returns true when there is a file to send, and
     * otherwise false after a toast.
     */
    private boolean processResultFromGallery(Intent intent) {
        Uri uri = intent.getData();
        String uriString = uri.toString();
        // Only images can be sent
        String mimeType = ToolHelper.getMimeType(uriString, getActivity());
        // JPEG, PNG and GIF are the accepted types, matched case-insensitively; anything else
        // stops here.
        if (!"image/jpeg".equalsIgnoreCase(mimeType) && !"image/png".equalsIgnoreCase(mimeType) && !"image/gif".equalsIgnoreCase(mimeType)) {
            Toast.makeText(getActivity(), "对不起，只能发送图片文件", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Gifs are copied unchanged
        if (mimeType.equalsIgnoreCase("image/gif")) {
            try {
                // A gif keeps its format, so the target extension changes to .gif, which
                // sendLogImg later reads back as the upload extension.
                saveImgFile = saveImgFile.replace(".jpg", ".gif");
                InputStream input = ToolHelper.getInputStreamFromUriString(uriString, getActivity());
                OutputStream os = new FileOutputStream(saveImgFile);
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = input.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                input.close();
                os.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "选取图片失败，请重试", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        int rotate = 0;
        Bitmap bitmap = null;
        try {
            // The image is decoded already scaled to the configured maximum width and height; a
            // decode error leaves bitmap null and ends with a toast.
            bitmap = ToolHelper.getScaledBitmap(uriString, Integer.parseInt(getString(R.string.chat_take_pic_maxwidth)),
                    Integer.parseInt(getString(R.string.chat_take_pic_maxheight)), getActivity());
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            Toast.makeText(getActivity(), "选取图片失败，请重试", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Rotate the bitmap if necessary
        rotate = ToolHelper.getImageOrientation(getActivity(), uri);
        // The orientation comes from ToolHelper for the original Uri. If rotating runs out of
        // memory, the unrotated bitmap is kept.
        if (rotate != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotate);
            try {
                // Lets rotate the original bitmap and render it over the old one
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } catch (OutOfMemoryError oom) {
            }
        }
        OutputStream os = null;
        try {
            // PNG and JPEG picks are both re-encoded as JPEG at quality 100 into saveImgFile.
            uri = Uri.fromFile(new File(saveImgFile));
            os = getActivity().getContentResolver().openOutputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);

        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The bitmap is freed right after writing; the saved file is what gets uploaded.
        bitmap.recycle();
        System.gc();
        return true;
    }

    /**
     * Frees the bitmap if there is one, and deletes the given file if it exists.
     */
    private void cleanup(String fileLocation, Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
        File file = new File(fileLocation);
        if (file.exists()) {
            file.delete();
        }
        System.gc();
    }

    /**
     * Creates a WorkPlan folder in the app cache and a subfolder named after planId, and stores
     * the subfolder's path, with a trailing slash, in logCache. mkdir makes one level at a time,
     * so the parent is created first. For planId "0" nothing is created.
     */
    private void initFolder() {
        if (planId.equals("0")) return;
        String path = ToolHelper.getAppCacheDirectoryPath(getActivity()).concat("/WorkPlan/");
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        this.logCache = path.concat(planId + "/");
        File file2 = new File(logCache);
        if (!file2.exists()) {
            file2.mkdir();
        }
    }

    /**
     * Handles the send button and both more-functions buttons, which share one branch.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send:
                sendLogText();
                break;
            case R.id.btnChooseMore:
            case R.id.btnChooseMoreForRecord:
                // If the functions panel is open, it closes and the keyboard comes back for the
                // editor. Otherwise the panel opens above the bottom bar and the keyboard hides,
                // and voice mode, if on, switches back to text mode.
                if (rlFunctions.getVisibility() == View.VISIBLE) {//already
                    rlFunctions.setVisibility(View.GONE);
                    rlBottom.setLayoutParams(rlBottomSingleParams);
                    mEditTextContent.requestFocus();
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    mEditTextContent.setCursorVisible(true);
                } else {//havent
                    rlFunctions.setVisibility(View.VISIBLE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    rlBottom.setLayoutParams(rlBottomMutilParams);
                    mEditTextContent.setCursorVisible(false);
                    if (btn_vocie) {
                        mBtnRcd.setVisibility(View.GONE);
                        mChooseMoreForRecord.setVisibility(View.GONE);
                        mBottom.setVisibility(View.VISIBLE);
                        btn_vocie = false;
                        chatting_mode_btn.setBackgroundResource(R.drawable.voiccbtn1);
                    }
                }
                break;
        }
    }


    /**
     * Orders pinned entries by topDateTime, larger first.
     */
    class SortByTopDate implements Comparator<WorkPlanDetailsLogItem> {
        public int compare(WorkPlanDetailsLogItem first,
                           WorkPlanDetailsLogItem second) {
            return (first.topDateTime > second.topDateTime) ? -1 : 1;
        }
    }

    /**
     * Orders entries by opDateTime, later first.
     */
    class SortByDate implements Comparator<WorkPlanDetailsLogItem> {
        public int compare(WorkPlanDetailsLogItem first,
                           WorkPlanDetailsLogItem second) {
            return first.opDateTime.after(second.opDateTime) ? -1 : 1;
        }
    }

    /**
     * Packs the fields of uploadLogEntity sent as the uploadLogContent form part;
     * uploadHtmlContent is either the typed text or the server path of the attached file.
     */
    private JSONObject getUploadLogJsonObject() throws Exception {
        JSONObject jobject = new JSONObject();
        jobject.put("planId", uploadLogEntity.planId);
        jobject.put("assisstantUserIds", uploadLogEntity.assisstantUserIds);
        jobject.put("assisstantGroupIds", uploadLogEntity.assisstantGroupIds);
        jobject.put("uploadHtmlContent", uploadLogEntity.uploadHtmlContent);
        jobject.put("contentType", uploadLogEntity.contentType);
        jobject.put("audioTime", uploadLogEntity.audioTime);
        return jobject;
    }

    /**
     * Sends the trimmed editor text as a text entry (logContentType 0, contentType 1); blank text
     * only shows a toast.
     */
    private void sendLogText() {
        String content = mEditTextContent.getText().toString().trim();
        if (content.length() > 0) {
            uploadLogEntity = new WorkPlanDetailsLogItem();
            uploadLogEntity.planId = currentWorkPlanEntity.planId;
            uploadLogEntity.assisstantUserIds = currentWorkPlanEntity.assisstantUserIds;
            uploadLogEntity.assisstantGroupIds = currentWorkPlanEntity.assisstantGroupIds;
            uploadLogEntity.uploadLogType = 3;
            uploadLogEntity.htmlContent = content;
            uploadLogEntity.uploadHtmlContent = content;
            uploadLogEntity.logContentType = 0;
            uploadLogEntity.contentType = 1;
            uploadLogEntity.userId = CurrentUser.getUserId();
            uploadLogEntity.userName = CurrentUser.getUserRealName();
            // The time is formatted and then parsed back, so opDateTime has the same precision as
            // times parsed from the server and sorts alongside them.
            uploadLogEntity.opTime = ToolHelper.dateFormater3.get().format(Calendar.getInstance().getTime());
            uploadLogEntity.isTop = false;
            try {
                uploadLogEntity.opDateTime = ToolHelper.dateFormater3.get().parse(uploadLogEntity.opTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The editor is cleared before the upload starts.
            mEditTextContent.setText("");
            uploadLogResource();
        } else {
            Toast.makeText(getActivity(), "请输入要发送的内容", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds an image entry for saveImgFile (logContentType 1, contentType 2). The HTML shown on
     * this device points at the local file, while uploadHtmlContent names the server path. For
     * example, planId 42, id abc and .jpg give /MobileUpload/WorkPlanCache/42/abc.jpg.
     */
    private void sendLogImg() {
        uploadLogEntity = new WorkPlanDetailsLogItem();
        uploadLogEntity.planId = currentWorkPlanEntity.planId;
        uploadLogEntity.uploadId = MsgId;
        // The extension, dot included, is taken from saveImgFile, so it is .jpg or .gif.
        uploadLogEntity.uploadImgExtension = saveImgFile.substring(saveImgFile.lastIndexOf('.'));
        uploadLogEntity.assisstantUserIds = currentWorkPlanEntity.assisstantUserIds;
        uploadLogEntity.assisstantGroupIds = currentWorkPlanEntity.assisstantGroupIds;
        uploadLogEntity.uploadLogType = 2;
        String content = "/MobileUpload/WorkPlanCache/"
                + uploadLogEntity.planId + "/"
                + MsgId
                + uploadLogEntity.uploadImgExtension;
        uploadLogEntity.htmlContent = "";
        uploadLogEntity.htmlContent = "<img src=\"" + saveImgFile + "\" />";
        // localImgUrls holds the local file, turned into a Uri string by ImageUtil.
        uploadLogEntity.localImgUrls = new String[]{ImageUtil.getImageUrlToUri(saveImgFile).toString()};
        uploadLogEntity.localResourceFile = saveImgFile;
        uploadLogEntity.uploadHtmlContent = content;
        uploadLogEntity.logContentType = 1;
        uploadLogEntity.contentType = 2;
        uploadLogEntity.userId = CurrentUser.getUserId();
        uploadLogEntity.userName = CurrentUser.getUserRealName();
        uploadLogEntity.opTime = ToolHelper.dateFormater3.get().format(Calendar.getInstance().getTime());
        uploadLogEntity.isTop = false;
        try {
            uploadLogEntity.opDateTime = ToolHelper.dateFormater3.get().parse(uploadLogEntity.opTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        uploadLogResource();
    }

    /**
     * Builds a voice entry for the clip just recorded (logContentType 2, contentType 3). uploadId
     * is the file name without .ogg, and the server path ends in the full .ogg name.
     */
    private void sendLogAudio(long audioTime) {
        uploadLogEntity = new WorkPlanDetailsLogItem();
        uploadLogEntity.planId = currentWorkPlanEntity.planId;
        uploadLogEntity.uploadId = voiceFileName.replace(".ogg", "");
        uploadLogEntity.assisstantUserIds = currentWorkPlanEntity.assisstantUserIds;
        uploadLogEntity.assisstantGroupIds = currentWorkPlanEntity.assisstantGroupIds;
        uploadLogEntity.uploadLogType = 3;
        String content = "/MobileUpload/WorkPlanCache/"
                + uploadLogEntity.planId + "/"
                + voiceFileName;
        // audioUrl and localResourceFile both hold the local path; uploadLogToServer reads the
        // file from localResourceFile.
        uploadLogEntity.audioUrl = voiceName;
        uploadLogEntity.localResourceFile = voiceName;
        uploadLogEntity.audioDownloadStr = "";
        uploadLogEntity.htmlContent = "";
        uploadLogEntity.uploadHtmlContent = content;
        // The duration is stored with a trailing double quote as a seconds mark, so 7 becomes 7".
        uploadLogEntity.audioTime = audioTime + "\"";
        uploadLogEntity.logContentType = 2;
        uploadLogEntity.contentType = 3;
        uploadLogEntity.userId = CurrentUser.getUserId();
        uploadLogEntity.userName = CurrentUser.getUserRealName();
        uploadLogEntity.opTime = ToolHelper.dateFormater3.get().format(Calendar.getInstance().getTime());
        uploadLogEntity.isTop = false;
        try {
            uploadLogEntity.opDateTime = ToolHelper.dateFormater3.get().parse(uploadLogEntity.opTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        uploadLogResource();
    }


    /**
     * Starts the upload of uploadLogEntity on a pool thread after posting code 0. Without a
     * connected Wi-Fi, mobile or cellular network, it waits one second, then posts code 2 and
     * shows a toast. That delayed work runs on the handler's thread, which is where the Toast is
     * created.
     */
    private void uploadLogResource() {
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                uploadLogResourceHandler.sendEmptyMessage(0);
                NetworkInfo activeNetworkInfo = sockMan.getActiveNetworkInfo();
                if (activeNetworkInfo == null) {
                    uploadLogResourceHandler.postDelayed(new Runnable() {
                        public void run() {
                            uploadLogResourceHandler.sendEmptyMessage(2);
                            Toast.makeText(getActivity(), "网络连接不可用，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                    }, 1000);
                } else {
                    String typeName = activeNetworkInfo.getTypeName();
                    if (activeNetworkInfo.isConnected()
                            && (typeName.toLowerCase().equals("wifi")
                            || typeName.toLowerCase().equals("mobile")
                            || typeName.toLowerCase().equals("cellular"))) {
                        uploadLogToServer();
                    } else {
                        uploadLogResourceHandler.postDelayed(new Runnable() {
                            public void run() {
                                uploadLogResourceHandler.sendEmptyMessage(2);
                                Toast.makeText(getActivity(), "网络连接不可用，请稍后再试！", Toast.LENGTH_SHORT).show();
                            }
                        }, 1000);
                    }
                }
            }
        });
    }

    /**
     * Posts uploadLogEntity to the log upload handler. On success it stores the new id in the
     * entry and reports code 1; on any failure it reports code 2.
     */
    private void uploadLogToServer() {
        Boolean uploadLogFlag = false;
        try {
            String urlWebService = ConfigHelper.getServerWebRoot(
                    getActivity()).
                    concat(getResources().getString(R.string.server_upload_work_plan_log_handler)) + "?key="
                    + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId();
            URL url = new URL(urlWebService);
            HttpURLConnection httpConn;
            byte[] fileHeader;
            byte[] fileFooter;

            String fileName = "";

            String mimeType = "";

            Uri fileUri;
            int logContentType = uploadLogEntity.logContentType;
            // The file part depends on logContentType: 1 is the image, named uploadId plus its
            // extension; 2 is the clip, named uploadId.ogg; anything else is text with no file.
            switch (logContentType) {
                case 1:
                    fileUri = Uri.parse(uploadLogEntity.localResourceFile);
                    fileName = uploadLogEntity.uploadId + uploadLogEntity.uploadImgExtension;
                    mimeType = uploadLogEntity.uploadImgExtension.equals(".gif") ? "image/gif" : "image/jpeg";
                    break;
                case 2:
                    fileUri = Uri.parse(uploadLogEntity.localResourceFile);
                    fileName = uploadLogEntity.uploadId + ".ogg";
                    mimeType = "application/ogg";
                    break;
                default:
                    fileUri = Uri.parse("");
                    mimeType = "text/plain";
            }

            if (ConfigHelper.getUseHttps(getActivity())) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection conn;
                conn = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    conn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                httpConn = conn;
            } else {
                HttpURLConnection conn;
                conn = (HttpURLConnection) url.openConnection();
                httpConn = conn;
            }
            httpConn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            httpConn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.setUseCaches(false);
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");

            OutputStream os = null;
            InputStream is = null;
            // Text entries send only the JSON part.
            if (uploadLogEntity.logContentType == 0) {
                fileHeader = (
                        "--" + "+++++" + "\r\n"
                                + "Content-Disposition: form-data; name=\"" + "uploadLogContent" + "\";" + "\r\n"
                                + "\r\n"
                                + getUploadLogJsonObject().toString()).getBytes("UTF-8");
                fileFooter = ("\r\n--" + "+++++" + "--\r\n").getBytes("UTF-8");
                httpConn.connect();
                try {
                    os = httpConn.getOutputStream();
                    os.write(fileHeader);
                    os.write(fileFooter);
                    os.flush();
                } finally {
                    DownloadHelper.safeClose(os);
                }
            } else {
                // Other entries send the JSON part and then a file part whose header names the
                // file and its MIME type; the file bytes follow that header, and the closing
                // boundary follows them.
                fileHeader = (
                        "--" + "+++++" + "\r\n"
                                + "Content-Disposition: form-data; name=\"" + "uploadLogContent" + "\";" + "\r\n"
                                + "\r\n"
                                + getUploadLogJsonObject().toString() + "\r\n"
                                + "--" + "+++++" + "\r\n"
                                + "Content-Disposition: form-data; name=\"" + "file" + "\";"
                                + " filename=\"" + fileName + '"' + "\r\n"
                                + "Content-Type: " + mimeType + "\r\n"
                                + "\r\n").getBytes("UTF-8");
                fileFooter = ("\r\n--" + "+++++" + "--\r\n").getBytes("UTF-8");
                // The file is read from the path of the Uri parsed out of localResourceFile.
                FileInputStream fileInput = new FileInputStream(fileUri.getPath());
                OpenForReadResult readResult = new OpenForReadResult(fileUri, fileInput, ToolHelper.getMimeTypeFromPath(fileUri.getPath()), fileInput.getChannel().size());
                int chunkedMode = 0;
                int total = -1;
                int transferredTotail = 0;
                // The total counts the file plus the header and footer bytes. A 10,000-byte file
                // with 300 bytes of framing gives 10,300, which becomes the fixed request length.
                int headerFooterLength = fileHeader.length + fileFooter.length;
                if (readResult.length >= 0) {
                    total = (int) readResult.length + headerFooterLength;
                }
                Log.v(TAG, "需上传文件大小: " + total);
                // Chunked mode is used when the length is unknown, or on API levels below 8.
                if (Build.VERSION.SDK_INT < 8 || total == -1) {
                    chunkedMode = 1;
                }
                if (chunkedMode != 0) {
                    httpConn.setChunkedStreamingMode(16384);
                    httpConn.setRequestProperty("Transfer-Encoding", "chunked");
                } else {
                    httpConn.setFixedLengthStreamingMode(total);
                }
                httpConn.connect();


                try {
                    os = httpConn.getOutputStream();
                    // Send the first part of the multipart
                    os.write(fileHeader);
                    transferredTotail += fileHeader.length;
                    // Write the file content and report the progress
                    final int logStep = 102400;
                    int lastLoggedBytes = 0;
                    // Each read uses a buffer of up to 16 KB, sized from what the stream reports
                    // as available.
                    byte[] buffer = new byte[Math.min(readResult.inputStream.available(), 16384)];
                    is = readResult.inputStream;
                    for (int len = is.read(buffer, 0, buffer.length); len > 0; len = is.read(buffer, 0, buffer.length)) {
                        os.write(buffer, 0, len);
                        transferredTotail += len;
                        // A log line is written about every 100 KB sent.
                        if (transferredTotail > logStep + lastLoggedBytes) {
                            Log.d(TAG, "已上传 " + transferredTotail + " of " + total + " bytes");
                            lastLoggedBytes = transferredTotail;
                        }
                        buffer = new byte[Math.min(readResult.inputStream.available(), 16384)];
                        Message message = uploadLogResourceHandler.obtainMessage();
                        message.what = 3;
                        Bundle bundle = new Bundle();
                        // The percentage is worked out with a long so large files do not overflow:
                        // 30,000,000 bytes times 100 is beyond the int range. With 5,150 of 10,300
                        // bytes sent, this reports 50%.
                        bundle.putString("uploadedSize", (transferredTotail * 100L) / total + "%");
                        message.setData(bundle);
                        message.sendToTarget();
                        Log.d(TAG, "当前进度 " + (transferredTotail * 100L) / total + "%");
                    }
                    // send multipart form data necesssary after file data...
                    os.write(fileFooter);
                    transferredTotail += fileFooter.length;
                    // Send it
                    os.flush();
                    // One last progress message follows the footer; with the example total, 10,300
                    // of 10,300 gives 100%.
                    Message message = uploadLogResourceHandler.obtainMessage();
                    message.what = 3;
                    Bundle bundle = new Bundle();
                    bundle.putString("uploadedSize", (transferredTotail * 100L) / total + "%");
                    message.setData(bundle);
                    message.sendToTarget();
                    Log.d(TAG, "当前进度 " + (transferredTotail * 100L) / total + "%");
                } finally {
                    DownloadHelper.safeClose(readResult.inputStream);
                    DownloadHelper.safeClose(os);
                }

                Log.d(TAG, "已上传 " + transferredTotail + " of " + total);

            }


            // 获取响应码
            int responseCode = httpConn.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + httpConn.getHeaderFields());
            InputStream istream = null;
            String responseBody;
            try {
                istream = httpConn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, httpConn.getContentLength()));
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = istream.read(buffer)) > 0) {
                    baos.write(buffer, 0, len);
                }
                responseBody = baos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(istream);
            }
            Log.d(TAG, "got response from server");
            Log.d(TAG, responseBody.substring(0, Math.min(256, responseBody.length())));
            JSONObject jobject = new JSONObject(responseBody);
            // The server's new id is read as a string or a number, by the cloud setting, and
            // stored in the entry before code 1 puts it into the list.
            if (responseCode == 200 && jobject.getBoolean("Result")) {
                uploadLogFlag = true;
                if (ConfigHelper.getIsCloudOA(getActivity())) {
                    uploadLogEntity.id = jobject.getString("newLogId");
                } else {
                    uploadLogEntity.id = String.valueOf(jobject.getInt("newLogId"));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!uploadLogFlag) {
            uploadLogResourceHandler.sendEmptyMessage(2);
        } else {
            uploadLogResourceHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Builds the pull label from currentEarliestDate, with the date and time abbreviated; if the
     * text cannot be parsed, the current time is used.
     */
    private String getRefreshLabel() {
        Date refreshDate = null;
        try {
            refreshDate = ToolHelper.dateFormater3.get().parse(currentEarliestDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long refreshTime = refreshDate != null ? refreshDate.getTime() : System.currentTimeMillis();
        String label = "查看早于：" + DateUtils.formatDateTime(getActivity(), refreshTime,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL) + "的执行情况";
        return label;
    }


    /**
     * Loads the next, older log page when the user pulls the list.
     */
    private class GetMoreWorkPlanDataTask extends AsyncTask<Void, Void, List<WorkPlanDetailsLogItem>> {
        @Override
        protected List<WorkPlanDetailsLogItem> doInBackground(Void... params) {
            try {
                // When canPullData is false, no request is made, and the empty list below sends
                // onPostExecute down its all-loaded path.
                if (canPullData) {
                    currentPageIndex++;
                    ArrayList<WorkPlanDetailsLogItem> entityArray = downloadWorkPlanLogData(currentPageIndex);
                    // A failed request rolls the page index back, so the next pull asks for the
                    // same page; null makes onPostExecute show a network toast.
                    if (entityArray == null) {
                        currentPageIndex--;
                        return null;
                    }
                    if (entityArray.size() > 0) {
                        currentEarliestDate = entityArray.get(entityArray.size() - 1).opTime;
                    }
                    return entityArray;
                }
            } catch (Exception e) {
                // An exception also falls through to the empty list, which turns pulling off.
                e.printStackTrace();
            }

            return new ArrayList<WorkPlanDetailsLogItem>();
        }

        @Override
        protected void onPostExecute(List<WorkPlanDetailsLogItem> result) {
            try {
                ILoadingLayout proxy = lstData.getLoadingLayoutProxy();
                if (result == null) {
                    Toast.makeText(getActivity(), "网络连接不可用，请稍后再试", Toast.LENGTH_SHORT).show();
                } else if (result.size() > 0) {
                    mDataArrays.addAll(result);
                    mAdapter.notifyDataSetChanged();
                    mActualListView.setSelection(lstData.getBottom());
                    // A page with fewer than 15 entries shows the all-loaded message but leaves
                    // canPullData set. The next pull then asks for one more page, and an empty
                    // answer clears the flag.
                    if (result.size() < 15) {
                        Toast.makeText(getActivity(), "执行情况已全部加载", Toast.LENGTH_SHORT).show();
                        proxy.setLastUpdatedLabel("执行情况已全部加载");
                    } else {
                        proxy.setLastUpdatedLabel(getRefreshLabel());
                    }
                    // Media queued while parsing the new page is downloaded with code 1.
                    downloadLogImg(1);
                    downloadLogAudio(1);
                } else {
                    canPullData = false;
                    Toast.makeText(getActivity(), "执行情况已全部加载", Toast.LENGTH_SHORT).show();
                    proxy.setLastUpdatedLabel("执行情况已全部加载");
                }
                // The pull indicator is reset after whichever of the three outcomes ran.
                lstData.onRefreshComplete();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Runs on a worker thread. It checks the network, resets paging to page 1, downloads that page
     * and posts the list as code 1; on failure it posts code 2 with a network message.
     */
    private void initData() {
        try {
            Message message = initialDataHandler.obtainMessage();
            Bundle bundle = new Bundle();

            NetworkInfo activeNetworkInfo = sockMan.getActiveNetworkInfo();
            if (activeNetworkInfo == null) {
                message.what = 2;
                bundle.putString("errorInfo", "网络连接不可用，请稍后再试");
                message.setData(bundle);
                message.sendToTarget();
                return;
            }
            String typeName = activeNetworkInfo.getTypeName();
            if (!activeNetworkInfo.isConnected()
                    || !(typeName.toLowerCase().equals("wifi")
                    || typeName.toLowerCase().equals("mobile")
                    || typeName.toLowerCase().equals("cellular"))) {
                message.what = 2;
                bundle.putString("errorInfo", "网络连接不可用，请稍后再试");
                message.setData(bundle);
                message.sendToTarget();
                return;
            }

            // Paging starts over: canPullData is turned back on and page 1 is requested.
            canPullData = true;
            currentPageIndex = 1;
            ArrayList<WorkPlanDetailsLogItem> entityArray = downloadWorkPlanLogData(currentPageIndex);
            if (entityArray == null) {
                message.what = 2;
                bundle.putString("errorInfo", "网络连接不可用，请稍后再试");
                message.setData(bundle);
                message.sendToTarget();
                return;
            }
            // The oldest time on the page feeds the pull label.
            if (entityArray.size() > 0) {
                currentEarliestDate = entityArray.get(entityArray.size() - 1).opTime;
            }

            message.obj = entityArray; // the shown list is replaced on the main thread (case 1)
            message.what = 1;
            message.sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one page of log entries in server order, queuing missing media along the way. It
     * returns null if the request, the response or a date parse fails, and an empty list when
     * Result is false. If a JSON error hits inside the list, it returns the entries parsed before
     * it.
     */
    private ArrayList<WorkPlanDetailsLogItem> downloadWorkPlanLogData(int pageIndex) {
        ArrayList<WorkPlanDetailsLogItem> entityArray = new ArrayList<WorkPlanDetailsLogItem>();
        try {
            String urlWebService = ConfigHelper.getServerWebRoot(
                    getActivity()).
                    concat(getString(R.string.server_down_work_plan_log_info_handler)).concat("?key=") +
                    ConfigHelper.getAppClientAccessServerKey() +
                    "&uid=" + CurrentUser.getUserId() +
                    "&pid=" + planId +
                    "&pgi=" + pageIndex;
            URL url = new URL(urlWebService);
            HttpURLConnection httpConn;
            if (ConfigHelper.getUseHttps(getActivity())) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection conn;
                conn = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    conn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                httpConn = conn;
            } else {
                HttpURLConnection conn;
                conn = (HttpURLConnection) url.openConnection();
                httpConn = conn;
            }
            httpConn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            httpConn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.setUseCaches(false);
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");

            OutputStream output = null;
            String value = "IWantToViewWorkPlanLog";
            byte[] fileHeader = (
                    "--" + "+++++" + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + "downWorkPlanLogData" + "\";" + "\r\n"
                            + "\r\n"
                            + value).getBytes("UTF-8");
            byte[] fileFooter = ("\r\n--" + "+++++" + "--\r\n").getBytes("UTF-8");
            httpConn.connect();
            int responseCode;
            try {
                output = httpConn.getOutputStream();
                output.write(fileHeader);
                output.write(fileFooter);
                output.flush();
            } finally {
                DownloadHelper.safeClose(output);
            }
            responseCode = httpConn.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + httpConn.getHeaderFields());
            InputStream istream = null;
            String responseBody;
            try {
                istream = httpConn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, httpConn.getContentLength()));
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = istream.read(buffer)) > 0) {
                    baos.write(buffer, 0, len);
                }
                responseBody = baos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(istream);
            }
            Log.d(TAG, "got response from server");
            Log.d(TAG, responseBody.substring(0, Math.min(256, responseBody.length())));
            JSONObject jobject = new JSONObject(responseBody);
            if (responseCode == 200 && jobject.getBoolean("Result")) {
                JSONArray jarray = null;
                try {
                    // MyWorkPlanLogList is a JSON array carried inside a string.
                    jarray = new JSONArray(jobject.getString("MyWorkPlanLogList"));
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject row = jarray.getJSONObject(i);
                        WorkPlanDetailsLogItem logItem = new WorkPlanDetailsLogItem();
                        if (ConfigHelper.getIsCloudOA(getActivity())) {
                            logItem.id = row.getString("id");
                        } else {
                            logItem.id = String.valueOf(row.getInt("id"));
                        }

                        logItem.userId = row.getString("userId");
                        logItem.userName = row.getString("userName");
                        logItem.opTime = row.getString("opTime");
                        logItem.opDateTime = ToolHelper.dateFormater3.get().parse(logItem.opTime);
                        logItem.contentType = row.getInt("contentType");
                        logItem.htmlContent = row.getString("htmlContent");
                        // Each entry keeps the cache folder path.
                        logItem.logCache = logCache;
                        logItem.imgUrls = new JSONArray(row.getString("imgUrls"));
                        ArrayList<String> tmpimgs = new ArrayList<String>();
                        if (logItem.imgUrls.length() > 0) {
                            for (int j = 0; j < logItem.imgUrls.length(); j++) {
                                JSONObject image = logItem.imgUrls.getJSONObject(j);
                                WorkPlanDetailsLogImgItem logImgItem = new WorkPlanDetailsLogImgItem();
                                if (ConfigHelper.getIsCloudOA(getActivity())) {
                                    logImgItem.eventId = image.getString("EventID");
                                } else {
                                    logImgItem.eventId = String.valueOf(image.getInt("EventID"));
                                }

                                logImgItem.imgUrl = image.getString("ImgUrl");
                                logImgItem.fileName = image.getString("FileName");
                                File file = new File(logCache, logImgItem.fileName);
                                // localImgUrls lists the cache path of every image, whether or not
                                // the file exists yet. Only missing files are queued; files
                                // already present are swapped into the HTML at once.
                                tmpimgs.add(ImageUtil.getImageUrlToUri(file.toString()).toString());
                                if (!file.exists()) {
                                    mLogImgDataArrays.add(logImgItem);
                                } else {
                                    logItem.htmlContent = logItem.htmlContent.replace(logImgItem.imgUrl, logCache + logImgItem.fileName);
                                }
                            }
                        }
                        logItem.localImgUrls = tmpimgs.toArray(new String[tmpimgs.size()]);
                        logItem.audioUrl = row.getString("audioUrl");
                        logItem.audioDownloadStr = "";
                        // audioUrl is the text null when the entry has no audio; otherwise it is a
                        // JSON object string with EventID, AudioUrl and FileName. A missing file
                        // is queued and the entry marked as downloading. Either way, audioUrl is
                        // then replaced by the local path.
                        if (!logItem.audioUrl.equals("null")) {
                            JSONObject row2 = new JSONObject(logItem.audioUrl);
                            WorkPlanDetailsLogAudioItem logAudioItem = new WorkPlanDetailsLogAudioItem();
                            if (ConfigHelper.getIsCloudOA(getActivity())) {
                                logAudioItem.eventId = row2.getString("EventID");
                            } else {
                                logAudioItem.eventId = String.valueOf(row2.getInt("EventID"));
                            }

                            logAudioItem.audioUrl = row2.getString("AudioUrl");
                            logAudioItem.fileName = row2.getString("FileName");
                            File file = new File(logCache, logAudioItem.fileName);
                            if (!file.exists()) {
                                mLogAudioDataArrays.add(logAudioItem);
                                logItem.audioDownloadStr = "下载中...";
                            }
                            logItem.audioUrl = logCache + logAudioItem.fileName;
                        }
                        logItem.audioTime = row.getString("audioTime");
                        // Every pinned entry parsed adds one to topLogCount, on the first page and
                        // on later pulls alike.
                        logItem.isTop = row.getInt("IsTop") != 0;
                        if (logItem.isTop) {
                            topLogCount++;
                        }
                        logItem.topDateTime = row.getLong("TopTime");
                        entityArray.add(logItem);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return entityArray;
    }

    /**
     * Submits one download per queued image to MainActivity.singleThreadPool with the given
     * handler code, then empties the queue. Each task keeps its own item reference, so clearing
     * the queue does not affect tasks already submitted.
     */
    private void downloadLogImg(final int what) {
        if (mLogImgDataArrays.size() == 0) return;
        for (final WorkPlanDetailsLogImgItem item : mLogImgDataArrays) {
            MainActivity.singleThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    downloadResource(item.eventId, item.imgUrl, logCache + item.fileName, what);
                }
            });
        }
        mLogImgDataArrays.clear();
    }

    /**
     * Works like downloadLogImg, for queued audio files.
     */
    private void downloadLogAudio(final int what) {
        if (mLogAudioDataArrays.size() == 0) return;
        for (final WorkPlanDetailsLogAudioItem item : mLogAudioDataArrays) {
            MainActivity.singleThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    downloadResource(item.eventId, item.audioUrl, logCache + item.fileName, what);
                }
            });
        }
        mLogAudioDataArrays.clear();
    }

    /**
     * Saves one remote file to fileName and reports through downloadLogResourceHandler: the
     * caller's code on success, code 0 on failure. The bundle carries the original url so the
     * handler can replace exactly that text in the HTML.
     */
    private void downloadResource(String eventId, String url, String fileName, int what) {
        InputStream in = null;
        FileOutputStream os = null;
        Boolean downloadOk = false;
        try {
            String src = url.toLowerCase().contains("http://") || url.toLowerCase().contains("https://") ? url : ConfigHelper.getServerWebRoot(
                    getActivity()).
                    concat(url);
            URL sourceUrl = null;

            sourceUrl = new URL(src);
            in = sourceUrl.openStream();

            File someFile = new File(fileName);
            os = new FileOutputStream(someFile);
            byte b[] = new byte[1024];

            int length;
            while ((length = in.read(b)) != -1) {
                os.write(b, 0, length);
            }
            // Setting both streams to null after a clean close leaves the finally block nothing to
            // close.
            in.close();
            os.close();
            in = null;
            os = null;
            downloadOk = true;
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DownloadHelper.safeClose(in);
            DownloadHelper.safeClose(os);
            // A failure after the output file was opened deletes the partial file; if the file was
            // never opened, there is nothing to remove.
            if (!downloadOk && os != null) {
                new File(fileName).delete();
            }
        }
        Message message = downloadLogResourceHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("eventId", eventId);
        bundle.putString("sourceUrl", url);
        bundle.putString("fileName", fileName);
        message.setData(bundle);
        if (!downloadOk) {
            message.what = 0;
            message.sendToTarget();
        } else {
            message.what = what;
            message.sendToTarget();
        }
    }

    /**
     * Opens the log entry menu with the entry's id, pin state and author; its result comes back to
     * onActivityResult under request code 1004.
     */
    public void showPopMenu(WorkPlanDetailsLogItem itemEntity) {
        Intent detailIntent = new Intent(getActivity(), WorkPlanLogPopMenu.class);
        detailIntent.putExtra("logId", itemEntity.id);
        detailIntent.putExtra("logIsTop", itemEntity.isTop);
        detailIntent.putExtra("userName", itemEntity.userName);
        startActivityForResult(detailIntent, 1004);
    }

    // Voice recording: press to record, slide up to cancel, release to send
    private void onTouchEvent(MotionEvent event) {
        // Touches are ignored outside voice mode.
        if (!btn_vocie) {
            return;
        }
        Log.v(TAG, "1.正在触摸按钮");
        // The button's screen position is read only for logging; the hit tests use the event's
        // coordinates, which are relative to the button.
        int[] location = new int[2];
        mBtnRcd.getLocationOnScreen(location);
        int btn_rc_Y = location[1];
        int btn_rc_X = location[0];

        if ((event.getAction() == MotionEvent.ACTION_DOWN) && flag == 1) {
            Log.v(TAG, "2.按下了按钮");
            // Recording starts only when idle, and only on a press more than 10 pixels inside each
            // edge of the button.
            if (event.getY() > 10 && event.getY() < (mBtnRcd.getHeight() - 10)
                    && event.getX() > 10 && event.getX() < (mBtnRcd.getWidth() - 10)) {
                Log.v(TAG, "3.位置在录音范围内，开始录音" + " event.getY:" + event.getY() + "  btn_rc_Y:" + btn_rc_Y
                        + " event.getX:" + event.getX() + "  btn_rc_X:" + btn_rc_X);
                rcChat_popup.setVisibility(View.VISIBLE);
                voice_rcd_hint_rcding.setVisibility(View.GONE);
                voice_rcd_hint_loading.setVisibility(View.VISIBLE);
                voice_rcd_hint_tooshort.setVisibility(View.GONE);
                mBtnRcd.setBackgroundResource(R.drawable.voice_rcd_btn_pressed1);
                mBtnRcd.setText("松开 结束");
                // The start sound's player releases itself when playback completes.
                MediaPlayer mp = MediaPlayer.create(getActivity(),
                        R.raw.talkroom_begin);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mp.start();
                // 300 ms later the loading hint gives way to the recording hint with a short
                // vibration, unless the clip has already been rejected as too short.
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
                startVoiceT = Calendar.getInstance().getTimeInMillis();
                // Each clip gets a random .ogg name inside the plan's cache folder.
                voiceFileName = UUID.randomUUID().toString() + ".ogg";
                voiceName = logCache + voiceFileName;
                startRecord(voiceName);
                flag = 2;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP && flag == 2) {
            Log.v(TAG, "4.松开了手指");
            mBtnRcd.setBackgroundResource(R.drawable.voice_rcd_btn_normal);
            mBtnRcd.setText("按住 说话");
            // The cancel hint is showing when the finger was last near or above the button's top
            // edge, so a release there stops the clip and deletes it.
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
                // The length is counted in whole seconds, truncated: 3,700 ms gives 3. Clips under
                // 1,500 ms are dropped: the too-short hint shows for 500 ms and the file is
                // deleted.
                long voiceTime = (endVoiceT - startVoiceT) / 1000;
                if (endVoiceT - startVoiceT < 1500) {
                    isShosrt = true;
                    voice_rcd_hint_loading.setVisibility(View.GONE);
                    voice_rcd_hint_tooshort.setVisibility(View.VISIBLE);
                    mHandler.postDelayed(new Runnable() {
                        @Override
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
                sendLogAudio(voiceTime);
            }

        }

        // Runs for every event in voice mode. A finger less than 10 pixels below the button's top
        // edge, or above it, shows the cancel hint; otherwise the recording hint is shown.
        if (event.getY() < 10) {
            Log.v(TAG, "5.正在录音中，位置不在录音范围内"
                    + " event.getY:" + event.getY()
                    + " btn_rc_Y:" + btn_rc_Y);

            mBtnRcd.setText(flag == 2 ? "松开手指，取消发送" : "按住 说话");
            if (voice_rcd_hint_cancel.getVisibility() != View.VISIBLE) {
                voice_rcd_hint_cancel.setVisibility(View.VISIBLE);
            }
            if (voice_rcd_hint_rcding.getVisibility() != View.GONE) {
                voice_rcd_hint_rcding.setVisibility(View.GONE);
            }
        } else {
            Log.v(TAG, "8.正在录音中，且在录音手势范围");
            // The label is rewritten only when it differs from the release-to-finish text.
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

    private Runnable mSleepTask2 = new Runnable() {
        public void run() {
            stopRecord();
        }
    };

    /**
     * Polls the sound level every 100 ms while recording. It updates the volume icon, shows a
     * countdown in the last 10 seconds and ends the clip at the limit set in chat_max_voice_time.
     */
    private Runnable mPollTask2 = new Runnable() {
        public void run() {
            double amp = mSensor.getAmplitude();
            updateDisplay(amp);
            // The next run is scheduled before the limit check, so the stopRecord call below
            // removes that run too.
            mHandler.postDelayed(mPollTask2, 100);
            // Elapsed time is in whole seconds, so s - 0.6 >= limit holds from one second past the
            // limit. With a limit of 60, the clip is sent when s reaches 61 and is stamped as 60
            // seconds.
            long s = (Calendar.getInstance().getTimeInMillis() - startVoiceT) / 1000;
            if ((s - 0.6) >= Integer.parseInt(getResources().getString(R.string.chat_max_voice_time))) {
                mBtnRcd.setBackgroundResource(R.drawable.voice_rcd_btn_normal);
                mBtnRcd.setText("按住 说话");
                voice_rcd_hint_rcding.setVisibility(View.GONE);
                stopRecord();
                // flag returns to 1, so the finger's later release does not end a recording a
                // second time.
                flag = 1;
                sendLogAudio(Long.parseLong(getResources().getString(R.string.chat_max_voice_time)));
            }
            // With a limit of 60, the countdown starts at s = 50 and shows 10 seconds left.
            if (s >= Integer.parseInt(getResources().getString(R.string.chat_max_voice_time)) - 10) {
                mBtnTimeout.setVisibility(View.VISIBLE);
                mBtnLoseHandText.setVisibility(View.GONE);
                mBtnTimeout.setText("录音还剩余:" + (Integer.parseInt(getResources().getString(R.string.chat_max_voice_time)) - s) + "秒");
            }

        }
    };

    /**
     * Starts ChatSoundMeter writing to the given file and schedules the first poll after
     * POLL_INTERVAL.
     */
    private void startRecord(String voiceName) {
        mSensor.start(voiceName);
        mHandler.postDelayed(mPollTask2, POLL_INTERVAL);
    }

    /**
     * Resets the button and all the hints, cancels any pending poll and stops the meter;
     * exceptions are only logged.
     */
    private void stopRecord() {
        try {
            mBtnRcd.setBackgroundResource(R.drawable.voice_rcd_btn_normal);
            mBtnRcd.setText("按住 说话");
            rcChat_popup.setVisibility(View.GONE);
            voice_rcd_hint_rcding.setVisibility(View.GONE);
            voice_rcd_hint_cancel.setVisibility(View.GONE);
            voice_rcd_hint_tooshort.setVisibility(View.GONE);
            mHandler.removeCallbacks(mSleepTask2);
            mHandler.removeCallbacks(mPollTask2);
            mSensor.stop();
            volume.setImageResource(R.drawable.amp1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the amplitude, truncated to an int, to seven icons in steps of two: 5.8 becomes 5 and
     * shows amp3. A value of 12 or more, or any other value not listed, shows amp7.
     */
    private void updateDisplay(double signalEMA) {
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
     * The functions pager has one page, so page events need no handling.
     */
    @Override
    public void onPageScrollStateChanged(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }
}
