package net.pelvonia.android.chat;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaritix.util.QuariTixUtil;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garvetec.filechooser.controller.FileChooserLaunch;
import com.garvetec.filechooser.controller.FileChooserResultListener;
import com.garvetec.filechooser.model.FileInfo;
import com.viewpagerindicator.TabPageIndicator;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ChatMsgViewAdapter;
import net.pelvonia.android.adapters.ViewPagerAdapter;
import net.pelvonia.android.baiduai.trans.TransUtils;
import net.pelvonia.android.broadcast.receiver.ReceiveChatMessageReceiver;
import net.pelvonia.android.chat.smallvideo.MyCamPara;
import net.pelvonia.android.chat.smallvideo.SmallVideoActivity;
import net.pelvonia.android.domain.ChatHistoryInfo;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.CustomGroupInfo;
import net.pelvonia.android.domain.DepartmentInfo;
import net.pelvonia.android.main.AppMainFrame;
import net.pelvonia.android.main.ColleagueInfoList;
import net.pelvonia.android.main.GroupDetails;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.main.UserDetails;
import net.pelvonia.android.tts.TtsUtils;
import net.pelvonia.android.utilities.BaseFragmentActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.FileSizeUtil;
import net.pelvonia.android.utilities.ImageUtil;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.utilities.permission.PermissionListener;
import net.pelvonia.android.utilities.permission.PermissionsUtil;
import net.pelvonia.android.video.ChooseMode;
import net.pelvonia.android.video.RtcActivity;
import net.pelvonia.android.work.announce.AnnounceMain;
import net.pelvonia.oa.R;
import net.pelvonia.switchbutton.SwitchButton;

import org.apache.cordova.camera.ExifHelper;
import org.json.JSONObject;

/**
 * Main chat screen; it is itself the click listener for the toolbar buttons (dispatched by view id
 * in onClick) and the page-change listener for the more-functions pager, whose page dots it
 * updates.
 */
@SuppressWarnings({"unused", "deprecation", "ResultOfMethodCallIgnored"})
public class ChatMainActivity extends BaseFragmentActivity implements OnClickListener, ViewPager.OnPageChangeListener {
    private EditText mEditTextContent;
    private RelativeLayout mBottom;
    private RelativeLayout rlFunctions;
    private RelativeLayout rlBottom;
    // Bottom-bar layout used while the function panel is hidden: the input row is pinned to the
    // bottom of the parent.
    private RelativeLayout.LayoutParams rlBottomSingleParams;
    // Bottom-bar layout used while the function panel is open: the input row sits directly above
    // rl_functions so the panel shows underneath it.
    private RelativeLayout.LayoutParams rlBottomMutilParams;
    private ImageView closeImage;
    private TextView tipsText;
    private LinearLayout tipsFloagLayout;
    private ListView mActualListView;
    private PullToRefreshListView mListView;
    private ChatMsgViewAdapter mAdapter;
    private ImageButton mbtnUserDetails;
    private ImageButton mbtnSpeech;
    private ImageButton mbtnTrans;
    private InputMethodManager imm;
    private TextView mBtnRcd;
    private SwitchButton mAutoPlay;
    private TextView mBtnLoseHandText;
    private TextView mBtnTimeout;
    private Vibrator myVibrator;
    private ConnectivityManager sockMan;

    // True while voice mode is on (record button visible, text input hidden); onTouchEvent ignores
    // touches for recording unless this is true.
    private boolean btn_vocie = false;
    // Recording gesture state: 1 means idle, 2 means ACTION_DOWN over the record button started a
    // recording; ACTION_UP only stops and sends when it is 2, so a release after an automatic
    // timeout stop does nothing.
    private int flag = 1;

    // Delay in milliseconds before the first amplitude poll after recording starts; later polls
    // are rescheduled every 100 ms by mPollTask.
    private static final int POLL_INTERVAL = 300;

    private ViewPager moreFuncViewPager;
    private ImageView mPage0;
    private ImageView mPage1;
    private ImageView mPage2;
    private LinearLayout voice_rcd_hint_loading, voice_rcd_hint_rcding,
            voice_rcd_hint_tooshort, voice_rcd_hint_cancel;
    private View rcChat_popup;
    private ImageButton chatting_mode_btn;
    private ImageView volume;

    // Set when a recording is rejected for being under 1.5 seconds; the 300 ms runnable posted at
    // press time reads it so it does not switch the popup to the recording hint after the
    // too-short hint is shown, and it is cleared 500 ms later.
    private boolean isShosrt = false;

    // Wall-clock milliseconds taken at press and at release; their difference decides the
    // too-short check and the whole-second duration sent with the audio.
    private long startVoiceT, endVoiceT;

    // Created during construction on the main thread, so every runnable posted to it (poll task,
    // hint timers) runs on the UI thread.
    private Handler mHandler = new Handler();
    public TextView mTitle;

    private ChatSoundMeter mSensor;
    // Full path of the current recording: voiceCache + voiceFileName + ".ogg".
    private String voiceName;
    // "send_" followed by a random UUID, with no folder and no extension; sendAudio strips the
    // prefix to get the message id.
    private String voiceFileName;
    private String voiceCache;

    // Article JSON set from an activity result before sendArticle reads it; sendArticle takes its
    // content only from this field.
    String articleJson;

    // Path of the camera's raw output file (".Pic.jpg" in imgCache); processResultFromCamera reads
    // its EXIF data and scales it, and cleanup deletes it afterwards.
    private String tmpFile;
    // 拍照后的Cache保存路径
    public String imgCache;
    // 图片聚集索引
    private int imageIndex = 0;
    // 图片聚集url地址
    private List<String> lstImgUrls = new ArrayList<String>();
    // 小视频Cache保存路径
    private String videoCache;
    // When checked while sending text, the message is also forwarded by SMS; uploadResource or the
    // upload handler unchecks it once the forward is started.
    private CheckBox chkSms;
    private ImageButton mChooseMoreForRecord;

    // 显示小视频的bitmap地址
    private String saveImgFile;
    private String saveVideoFile;
    // Id shared by the files and the entity of the capture in progress; takePhoto, openCamera and
    // the gallery chooser overwrite it, so only one capture can be pending at a time.
    private String MsgId;

    // Set on the older instance when a new chat window replaces it in onCreate; onStop reads and
    // resets it.
    public static boolean isSecondWindow = false;
    public static boolean isPaused = false;
    // Current chat screen, assigned at the end of onCreate; a newer instance uses it to close this
    // one through cleanAndExit.
    public static ChatMainActivity instance = null;
    private ReceiveChatMessageReceiver mReceiver;

    private int currIndex = 0; // 当前页卡编号
    // Backing list of the chat adapter, in chronological order. initData fills it on a pool thread
    // before the adapter exists; after that it is changed from handlers and UI callbacks, and each
    // change is followed by notifyDataSetChanged.
    private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();

    // Created by initData; getChatMsgEntity adds unread non-text, non-info history items here, and
    // handler message 2 replays them through the receive methods and then clears the list.
    private ArrayList<ChatMsgEntity> unReadList;

    // Send time of the last history item that showed a time header; getChatMsgEntity compares each
    // next item against it, and it is null until the first item is converted.
    private String displayTimePhase;

    // "sendDate sendTime" of the oldest loaded record; passed to the database to fetch the next
    // older page and parsed for the pull label.
    private String currentEarliestDate;

    protected ProgressDialog mainPd;

    private String userHeadPicCache;

    // Kept in step with the TTS callbacks below; the speech button stops speaking when this is
    // true and starts reading the list otherwise.
    private boolean isSpeeching = false;

    // TTS start callback; it may arrive off the UI thread, so the flag and button changes are
    // posted with runOnUiThread.
    public TtsUtils.SpeakingInterface onStart = new TtsUtils.SpeakingInterface() {
        @Override
        public void onResult() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isSpeeching = true;
                    mbtnSpeech.setImageResource(R.drawable.ofm_mic_icon2);
                    mbtnSpeech.startAnimation(TtsUtils.getAnimation());
                }
            });
        }
    };

    // TTS stop callback; restores the idle icon and stops the pulsing animation on the UI thread.
    public TtsUtils.SpeakingInterface onStop = new TtsUtils.SpeakingInterface() {
        @Override
        public void onResult() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isSpeeching = false;
                    mbtnSpeech.setImageResource(R.drawable.ofm_mic_icon);
                    mbtnSpeech.clearAnimation();
                }
            });
        }
    };

    // Asset folders of the emotion sets, one pager tab each; EMOTIONNAME holds their tab titles in
    // the same order, so both arrays must be kept aligned when a set is added or removed.
    private static final String[] EMOTIONPATH = {"emotion/basic", "emotion/tsj", "emotion/ldw", "emotion/bobo", "emotion/babycat", "emotion/face", "emotion/youa"};
    private static final String[] EMOTIONNAME = {"基本", "兔斯基", "绿豆蛙", "BOBO", "baby猫", "泡泡", "有啊"};

    // Runs on pull-to-refresh and prepends the next page of older history; the query runs in
    // doInBackground and the list is changed only in onPostExecute on the UI thread.
    private class GetMoreChatDataTask extends AsyncTask<Void, Void, List<ChatMsgEntity>> {

        @Override
        protected List<ChatMsgEntity> doInBackground(Void... params) {
            ArrayList<ChatHistoryInfo> chatHistoryList = DBManager.getInstance(ChatMainActivity.this).queryMoreChatListOnSpecifyUser(CurrentChatToUser.getUserId(), currentEarliestDate);
            List<ChatMsgEntity> result = new ArrayList<>();
            if (chatHistoryList.size() > 0) {
                // Sorting ascending puts the oldest record first, so currentEarliestDate moves
                // back to it and the next pull continues further into the past.
                Collections.sort(chatHistoryList, new SortByDate());

                ChatHistoryInfo firstItem = chatHistoryList.get(0);

                currentEarliestDate = firstItem.sendDate + " " + firstItem.sendTime;

                for (ChatHistoryInfo item : chatHistoryList) {
                    // getChatMsgEntity shares displayTimePhase, imageIndex and lstImgUrls with the
                    // initial load, so images on older pages receive gallery indexes after those
                    // already loaded.
                    result.add(getChatMsgEntity(item));
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<ChatMsgEntity> result) {
            if (result.size() > 0) {
                // Normal transcript mode keeps the list from jumping to the bottom when rows are
                // inserted at the top.
                mActualListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                // Inserting at index 0 keeps mDataArrays chronological because the older page is
                // itself sorted oldest first.
                mDataArrays.addAll(0, result);
                mAdapter.notifyDataSetChanged();

                // A page of fewer than 15 records is taken as the end of history: pulling is
                // disabled and a toast says everything is loaded; a full page keeps pulling
                // enabled with a refreshed label.
                if (result.size() < 15) {
                    mListView.setMode(PullToRefreshBase.Mode.DISABLED);
                    Toast.makeText(ChatMainActivity.this, "聊天记录已全部加载", Toast.LENGTH_LONG).show();
                } else {
                    ILoadingLayout loadingLayout = mListView.getLoadingLayoutProxy();
                    loadingLayout.setLastUpdatedLabel(getRefreshLabel());
                }

                // Converting a page can mark text and info records read in the database, so the
                // main frame is told to recount its unread badges.
                setAppMainMessageReadNum();
            } else {
                mListView.setMode(PullToRefreshBase.Mode.DISABLED);
            }

            // Called on both branches so the refresh spinner stops even when nothing was found.
            mListView.onRefreshComplete();

            // The page may have added unread media items to unReadList; message 2 replays them.
            // unReadList is created by initData, so this relies on the initial load having run.
            if (unReadList.size() > 0) {
                Message msg2 = initialDataHandler.obtainMessage();
                msg2.what = 2;
                msg2.sendToTarget();
            }

            super.onPostExecute(result);
        }
    }

    // Builds the pull label from currentEarliestDate; if the string does not parse with
    // dateFormater3, the current time is used, so the label never fails to render.
    private String getRefreshLabel() {
        Date lastLabelDate;
        try {
            lastLabelDate = ToolHelper.dateFormater3.get().parse(currentEarliestDate);
        } catch (ParseException e) {
            e.printStackTrace();
            lastLabelDate = null;
        }
        long lastLabel = lastLabelDate != null ? lastLabelDate.getTime() : System.currentTimeMillis();
        return "查看早于：" + DateUtils.formatDateTime(getApplicationContext(), lastLabel, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) + "的记录";
    }

    // Main-thread handler for initial loading and deletion: message 1 binds the list, 2 replays
    // unread items, 17 toasts the "info" string, and 18 runs deleteUserChat. It is handed to
    // ToolHelper.deleteUserChatHistory in the delete-menu path.
    private Handler initialDataHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (message.what) {
                    case 1:
                        // The adapter is created only here, after initData filled mDataArrays, and
                        // it shares lstImgUrls so image rows can open the gallery at their
                        // imageIndex.
                        mAdapter = new ChatMsgViewAdapter(ChatMainActivity.this, mDataArrays, lstImgUrls);
                        mActualListView.setAdapter(mAdapter);
                        mActualListView.setCacheColorHint(0);

                        // Fewer than 15 initial records means there is nothing older to pull,
                        // matching the page rule in GetMoreChatDataTask.
                        if (mDataArrays.size() == 0 || mDataArrays.size() < 15) {
                            mListView.setMode(PullToRefreshBase.Mode.DISABLED);
                        } else {
                            ILoadingLayout loadingLayout = mListView.getLoadingLayoutProxy();
                            loadingLayout.setLastUpdatedLabel(getRefreshLabel());
                        }

                        if (ToolHelper.isAppDebugable(ChatMainActivity.this)) {
                            Toast.makeText(ChatMainActivity.this, "ChatMainActivityDestory, 注册了用户" + CurrentChatToUser.getUserRealName() + "的广播监听", Toast.LENGTH_SHORT).show();
                        }

                        // The public channel has no details screen; otherwise a notify id above
                        // the public id marks a group and switches the details button to the group
                        // icon.
                        if (CurrentChatToUser.getUserId().equals(getString(R.string.app_public_message_id))) {
                            mbtnUserDetails.setVisibility(View.GONE);
                        } else { // 表明是群组
                            if (CurrentChatToUser.getNotifyId() > Integer.parseInt(getString(R.string.app_public_message_id))) {
                                mbtnUserDetails.setBackgroundResource(R.drawable.ofm_group_icon);
                            }
                        }

                        mTitle.setText(CurrentChatToUser.getUserRealName());

                        // A "resendEntity" extra means the screen was opened to forward a message;
                        // it is resent only now because the send paths append to mDataArrays and
                        // notify mAdapter.
                        ChatMsgEntity extra = (ChatMsgEntity) getIntent().getSerializableExtra("resendEntity");

                        if (extra != null) {
                            resendMsg(extra);
                        }

                        // Closes the blocking dialog shown at the start of onCreate.
                        mainPd.dismiss();

                        // 在初始化完成后，认为需要检测该用户的头像是否需要更新。
                        ChatMsgEntity fakeMsg = new ChatMsgEntity();

                        fakeMsg.setUserId(CurrentChatToUser.getUserId());
                        fakeMsg.setHeadUrl(CurrentChatToUser.getUserHeadPicUrl());
                        fakeMsg.setHeadCacheUrl(userHeadPicCache);
                        fakeMsg.setLocalHeadFile(fakeMsg.getHeadCacheUrl() + fakeMsg.getUserId() + getString(R.string.user_head_extension));

                        if (CurrentChatToUser.getNotifyId() < Integer.parseInt(getString(R.string.app_public_message_id))) {
                            checkHeadPicAndDownload(fakeMsg);
                        }

                        break;
                    case 2:
                        // Replays by content type: 0 text, 1 image, 2 audio, 3 video, 6 article, 7
                        // info; any other type is skipped but still marked read below.
                        for (ChatMsgEntity item : unReadList) {
                            switch (item.getMsgContentType()) {
                                case 0:
                                    receiveText(item);
                                    break;
                                case 1:
                                    receiveImg(item);
                                    break;
                                case 2:
                                    receiveAudio(item);
                                    break;
                                case 3:
                                    receiveVideo(item);
                                    break;
                                case 6:
                                    receiveArticle(item);
                                    break;
                                case 7:
                                    receiveInfo(item);
                                    break;
                            }

                            // Audio and article records keep their unread status in the database
                            // here; every other replayed record is marked read.
                            if (item.getMsgContentType() != 2 && item.getMsgContentType() != 6) {
                                DBManager.getInstance(ChatMainActivity.this).updateChatHistoryReadStatusById(item.getMsgId());
                            }
                        }

                        // Cleared so a later page load does not replay the same items again.
                        unReadList.clear();

                        break;
                    case 17:
                        String infoString = message.getData().getString("info");
                        Toast.makeText(ChatMainActivity.this, infoString, Toast.LENGTH_SHORT).show();
                        break;
                    case 18:
                        deleteUserChat();
                        break;
                }
            }

            super.handleMessage(message);
        }
    };

    // Order matters: the progress dialog is shown first, the chat target is resolved into
    // CurrentChatToUser, initView reads it, and only then does the pool thread create folders,
    // load history and register the receiver.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);

        // Translucent window format for the chat layout.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        myVibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        sockMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        rlBottomSingleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlBottomSingleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlBottomMutilParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlBottomMutilParams.addRule(RelativeLayout.ABOVE, R.id.rl_functions);

        // The keyboard stays hidden when the screen opens; it appears only when the input box is
        // touched.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mainPd = new ProgressDialog(this);
        mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mainPd.setMessage("正在加载数据，请稍候...");
        mainPd.setCancelable(false);
        mainPd.show();

        // When the intent carries "receiveMessageEntity", the chat target is derived from that
        // message instead of the existing CurrentChatToUser values.
        ChatMsgEntity receiveMessageEntity = (ChatMsgEntity) getIntent().getSerializableExtra("receiveMessageEntity");

        if (receiveMessageEntity != null) {
            // An already open chat window is closed so only one instance owns the static chat
            // state; isSecondWindow tells that window's onStop it was replaced.
            if (instance != null) {
                isSecondWindow = true;
                instance.cleanAndExit();
            }

            String chatUserId;
            String chatUserName;
            int chatNotifyId;

            // Id ranges pick the target: a sendTo id below the public id is a personal chat, so
            // the sender becomes the partner; equal to it is the public channel; below the team
            // start id is a department group named from the database; anything else is a custom
            // group. With public id P and team start T, an id between P and T names a department.
            if (Integer.parseInt(receiveMessageEntity.getSendToUserId()) < Integer.parseInt(getString(R.string.app_public_message_id))) { // 表明是个人
                chatUserId = receiveMessageEntity.getUserId();
                chatUserName = receiveMessageEntity.getName();
                chatNotifyId = receiveMessageEntity.getNotifyId();
            } else {
                if (Integer.parseInt(receiveMessageEntity.getSendToUserId()) == Integer.parseInt(getString(R.string.app_public_message_id))) { // 表明是公共消息
                    chatUserId = receiveMessageEntity.getSendToUserId();
                    chatUserName = getString(R.string.app_public_message_name);
                    chatNotifyId = Integer.parseInt(receiveMessageEntity.getSendToUserId());
                } else {
                    if (Integer.parseInt(receiveMessageEntity.getSendToUserId()) < Integer.parseInt(getString(R.string.app_team_message_start_id))) { // 表明是公共组
                        chatUserId = receiveMessageEntity.getSendToUserId();
                        chatUserName = DBManager.getInstance(this).queryDepartmentNameByNotifyId(receiveMessageEntity.getNotifyId());
                        chatNotifyId = Integer.parseInt(receiveMessageEntity.getSendToUserId());
                    } else {
                        chatUserId = receiveMessageEntity.getSendToUserId();
                        chatUserName = DBManager.getInstance(this).queryCustomGroupNameByNotifyId(receiveMessageEntity.getNotifyId());
                        chatNotifyId = Integer.parseInt(receiveMessageEntity.getSendToUserId());
                    }
                }
            }

            // CurrentChatToUser is static and read all over this class, so it must be set before
            // initView runs.
            CurrentChatToUser.setUserId(chatUserId);
            CurrentChatToUser.setUserRealName(chatUserName);
            CurrentChatToUser.setUserHeadPicUrl(receiveMessageEntity.getHeadUrl());
            CurrentChatToUser.setLocalHeadFile(receiveMessageEntity.getLocaHeadFile());
            CurrentChatToUser.setNotifyId(chatNotifyId);
        }

        initView();

        // The speech engine is only initialised when reading aloud or auto-speak is enabled.
        if (TtsUtils.getTtsEnabled(this) || TtsUtils.getTtsAutoSpeakEnabled(this)) {
            TtsUtils.initTts(this); // 初始化语言合成器
        }

        // initFolder must run before initData because getChatMsgEntity builds paths from imgCache,
        // voiceCache and videoCache; the receiver is registered last, after history is loaded. Any
        // exception here finishes the screen.
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    initFolder(CurrentChatToUser.getUserId());
                    initData();
                    setAppMainMessageReadNum();
                    registerBroadcastReceiver();
                } catch (Exception e) {
                    finish();
                }
            }
        });

        ChatMainActivity.instance = this;

        // The chat screen cannot work without the main screens alive, so it closes itself if
        // either static instance is missing.
        if (MainActivity.instance == null || AppMainFrame.instance == null) {
            finish();
        }
    }

    // Finds the views and wires listeners; layouts whose visibility depends on the chat type read
    // CurrentChatToUser, which onCreate has already set.
    private void initView() {
        mListView = findViewById(R.id.listview);
        ILoadingLayout endLabels = mListView.getLoadingLayoutProxy();
        endLabels.setPullLabel("下拉查看更多聊天记录...");
        endLabels.setRefreshingLabel("正在加载，请稍后...");
        endLabels.setReleaseLabel("放开加载更多...");

        mListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                new GetMoreChatDataTask().execute();
            }
        });

        mActualListView = mListView.getRefreshableView();
        // Touching the message list collapses the function panel and hides the keyboard; returning
        // false lets the list still scroll and handle clicks.
        mActualListView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (rlFunctions.getVisibility() == View.VISIBLE) {
                    rlFunctions.setVisibility(View.GONE);
                    rlBottom.setLayoutParams(rlBottomSingleParams);
                    moreFuncViewPager.setCurrentItem(0);
                }

                mEditTextContent.setCursorVisible(false);// 失去光标
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);// 隐藏软件盘

                return false;
            }
        });

        final Button mBtnSend = findViewById(R.id.btn_send);
        chkSms = findViewById(R.id.chkSms);

        // When satellite SMS is enabled, the forward checkbox is relabelled for it.
        if (ConfigHelper.SATELITE_SMS_ENABLE) {
            chkSms.setText("卫星短信");
        }

        final ImageButton mBtnRcChat_More = findViewById(R.id.btnChooseMore);
        mChooseMoreForRecord = findViewById(R.id.btnChooseMoreForRecord);
        mBtnSend.setOnClickListener(this);
        mBtnSend.setOnTouchListener(ToolHelper.TouchDark);
        mBtnRcChat_More.setOnTouchListener(ToolHelper.TouchDark);
        mBtnRcChat_More.setOnClickListener(this);
        mChooseMoreForRecord.setOnTouchListener(ToolHelper.TouchDark);
        mChooseMoreForRecord.setOnClickListener(this);

        // 按钮监听之后退出
        ImageButton mBtnBack = findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(this);
        mBtnBack.setOnTouchListener(ToolHelper.TouchDark);

        // 用户或者组的详情按钮
        mbtnUserDetails = findViewById(R.id.btnUserDetails);
        mbtnUserDetails.setOnClickListener(this);
        mbtnUserDetails.setOnTouchListener(ToolHelper.TouchDark);

        mbtnSpeech = findViewById(R.id.btnSpeech);
        mbtnSpeech.setOnClickListener(this);
        mbtnSpeech.setOnTouchListener(ToolHelper.TouchDark);

        mbtnTrans = findViewById(R.id.btnTrans);
        mbtnTrans.setOnClickListener(this);
        mbtnTrans.setOnTouchListener(ToolHelper.TouchDark);

        if (!TtsUtils.getTtsEnabled(this)) {
            mbtnSpeech.setVisibility(View.GONE);
        }

        rlBottom = findViewById(R.id.rl_bottom);
        rlBottom.setLayoutParams(rlBottomSingleParams);
        mBottom = findViewById(R.id.btn_bottom);

        rlFunctions = findViewById(R.id.rl_functions);
        rlFunctions.setVisibility(View.GONE);

        // 发送语音
        chatting_mode_btn = findViewById(R.id.ivPopUp);
        volume = findViewById(R.id.volume);
        rcChat_popup = findViewById(R.id.rcChat_popup);
        voice_rcd_hint_cancel = findViewById(R.id.voice_rcd_hint_cancel);
        voice_rcd_hint_rcding = findViewById(R.id.voice_rcd_hint_rcding);
        voice_rcd_hint_loading = findViewById(R.id.voice_rcd_hint_loading);
        voice_rcd_hint_tooshort = findViewById(R.id.voice_rcd_hint_tooshort);

        mTitle = findViewById(R.id.tv_chatUser);
        mTitle.setText(CurrentChatToUser.getUserRealName());
        mSensor = new ChatSoundMeter();

        mEditTextContent = findViewById(R.id.et_sendmessage);
        // Touching the input box switches to always-scroll mode and jumps to the last message,
        // closes the panel and shows the cursor; returning false lets the EditText still take
        // focus.
        mEditTextContent.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mActualListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                mActualListView.setSelection(mListView.getBottom());
                rlFunctions.setVisibility(View.GONE);
                rlBottom.setLayoutParams(rlBottomSingleParams);
                mEditTextContent.setCursorVisible(true);// 显示光标
                moreFuncViewPager.setCurrentItem(0);

                return false;
            }
        });

        /**
         * 初始化
         */
        mEditTextContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (mEditTextContent.getText().toString().equals("")) {
                    params.addRule(RelativeLayout.LEFT_OF, R.id.btnChooseMore);
                    mBtnRcChat_More.setVisibility(View.VISIBLE);
                    mBtnSend.setVisibility(View.GONE);
                    chkSms.setVisibility(View.GONE);
                    chatting_mode_btn.setBackgroundResource(R.drawable.voiccbtn1);
                } else {
                    params.addRule(RelativeLayout.LEFT_OF, R.id.btn_send);
                    mBtnRcChat_More.setVisibility(View.GONE);
                    mBtnSend.setVisibility(View.VISIBLE);
                    chkSms.setVisibility(View.VISIBLE);
                    chatting_mode_btn.setBackgroundResource(R.drawable.voiccbtn);
                }

                mEditTextContent.setLayoutParams(params);
            }
        });

        mBtnRcd = findViewById(R.id.btn_rcd);
        mAutoPlay = findViewById(R.id.sb_autoplay);
        mBtnLoseHandText = findViewById(R.id.voice_rcd_hint_losehandtext);
        mBtnTimeout = findViewById(R.id.voice_rcd_hint_timeout);

        mAutoPlay.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mBtnRcd.setText("按住 对讲");
                } else {
                    mBtnRcd.setText("按住 说话");
                }
            }
        });

        // 语音文字切换按钮
        chatting_mode_btn.setOnTouchListener(ToolHelper.TouchDark);
        chatting_mode_btn.setOnClickListener(new OnClickListener() {

            public void onClick(final View v) {
                mActualListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

                // Leaving voice mode restores the text row, focuses the input and toggles the
                // keyboard open.
                if (btn_vocie) {
                    mBtnRcd.setVisibility(View.GONE);
                    mChooseMoreForRecord.setVisibility(View.GONE);
                    mAutoPlay.setVisibility(View.GONE);
                    mBottom.setVisibility(View.VISIBLE);
                    btn_vocie = false;
                    chatting_mode_btn.setBackgroundResource(R.drawable.voiccbtn1);

                    mEditTextContent.requestFocus();
                    mEditTextContent.setCursorVisible(true);// 显示光标
                    rlFunctions.setVisibility(View.GONE);
                    rlBottom.setLayoutParams(rlBottomSingleParams);

                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                } else {
                    // 请求录音权限
                    PermissionsUtil.requestPermission(ChatMainActivity.this, new PermissionListener() {
                        @Override
                        public void permissionGranted(@NonNull String[] permissions) {
                            mBtnRcd.setVisibility(View.VISIBLE);
                            mChooseMoreForRecord.setVisibility(View.VISIBLE);
                            mAutoPlay.setVisibility(View.VISIBLE);
                            mBottom.setVisibility(View.GONE);
                            chatting_mode_btn.setBackgroundResource(R.drawable.keyboard1);
                            btn_vocie = true;
                            rlFunctions.setVisibility(View.GONE);
                            rlBottom.setLayoutParams(rlBottomSingleParams);

                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }

                        @Override
                        public void permissionDenied(@NonNull String[] permissions) {
                            // 录音权限获取失败，均不开启录音
                        }
                    }, Manifest.permission.RECORD_AUDIO);
                }
            }
        });

        // Returning false leaves the record button's events unconsumed so they can reach the
        // activity's onTouchEvent, which tracks the recording gesture by screen position.
        mBtnRcd.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        tipsFloagLayout = findViewById(R.id.ll_float);
        closeImage = findViewById(R.id.iv_float_close);
        tipsText = findViewById(R.id.tv_float_tips);

        // 由于CurrentChatToUser还未完成数据初始化，所以此处判断CurrentChatToUser的UserId为空值
        if (CurrentChatToUser.getUserId() != null && Integer.parseInt(CurrentChatToUser.getUserId()) >= Integer.parseInt(getString(R.string.app_team_message_start_id))) {
            closeImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    tipsFloagLayout.setVisibility(View.GONE);
                }
            });

            tipsFloagLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ChatMainActivity.this, AnnounceMain.class);
                    intent.putExtra("NotifyId", CurrentChatToUser.getNotifyId());
                    intent.putExtra("GroupName", CurrentChatToUser.getUserRealName());
                    // The announcement screen's result comes back as request 1008 in
                    // onActivityResult.
                    startActivityForResult(intent, 1008);
                }
            });

            updateFloatLayout();
        }

        mPage0 = findViewById(R.id.page0);
        mPage1 = findViewById(R.id.page1);
        LayoutInflater inflater = LayoutInflater.from(this);

        List<View> views = new ArrayList<>();

        // The first page holds the action buttons and the second the emotion pager; note the first
        // page is passed to initMoreFuncPage1 and the second to initMoreFuncPage2.
        View page0 = inflater.inflate(R.layout.chat_more_func_page0, null);
        View page1 = inflater.inflate(R.layout.chat_more_func_page1, null);
        views.add(page0);
        views.add(page1);

        initMoreFuncPage1(page0);
        initMoreFuncPage2(page1);

        // This local adapter serves the more-functions pager and only shadows the chat adapter
        // field inside this method.
        ViewPagerAdapter mAdapter = new ViewPagerAdapter(views, this);
        moreFuncViewPager = findViewById(R.id.otherfunction_viewpager);
        moreFuncViewPager.setOnPageChangeListener(this);
        moreFuncViewPager.setAdapter(mAdapter);
    }

    // For custom groups, looks up the group by notify id and starts AnnounceTask to refresh the
    // banner counts; for other chats or an unknown group it does nothing.
    public void updateFloatLayout() {
        if (Integer.parseInt(CurrentChatToUser.getUserId()) >= Integer.parseInt(getString(R.string.app_team_message_start_id))) {
            CustomGroupInfo curGroup = DBManager.getInstance(this).queryCustomGroupByNotifyId(CurrentChatToUser.getNotifyId());

            if (curGroup != null) {
                new AnnounceTask().execute(curGroup);
            }
        }
    }

    // Wires the first function page: photo, gallery, small video, optional video call, location,
    // and announcement buttons that depend on the chat type.
    private void initMoreFuncPage1(View page1) {
        ImageButton btnTakePic = page1.findViewById(R.id.btn_takePic); // 拍照功能
        btnTakePic.setOnTouchListener(ToolHelper.TouchDark);
        btnTakePic.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Taking a photo needs both camera and storage permission; nothing happens if
                // either is refused.
                PermissionsUtil.requestPermission(ChatMainActivity.this, new PermissionListener() {
                    @Override
                    public void permissionGranted(@NonNull String[] permissions) {
                        takePhoto();
                    }

                    @Override
                    public void permissionDenied(@NonNull String[] permissions) {
                        // 相机或存储权限获取失败，均不开启拍照
                    }
                }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        });

        ImageButton btnChoosePic = page1.findViewById(R.id.btn_choosePic); // 选择图片或动图
        btnChoosePic.setOnTouchListener(ToolHelper.TouchDark);
        btnChoosePic.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // These static flags mark that a child screen is picking media for this activity;
                // they are reset after the chooser returns.
                ChatMsgEntity.ChatTakePictureParentActivity = ChatMainActivity.this;
                ChatMsgEntity.ifRelease = false;

                Intent fileChooserOpenIntent = new Intent();
                // The chooser allows up to nine files filtered to jpg, jpeg, png and gif.
                fileChooserOpenIntent.putExtra("FileCount", 9);
                fileChooserOpenIntent.putExtra("CustomTypes", new String[]{"jpg", "jpeg", "png", "gif"});
                fileChooserOpenIntent.putExtra("FilePathType", 0);
                FileChooserLaunch.show(ChatMainActivity.this, fileChooserOpenIntent, new FileChooserResultListener() {
                    @Override
                    public void onFileChooserResult(List<FileInfo> list) {
                        if (list.size() != 0) {
                            mutliChoosePicCount = list.size();
                            // With one file, processResultFromGallery writes the prepared copy to
                            // saveImgFile (renaming it to .gif for animations) and sendImg uploads
                            // it immediately.
                            if (mutliChoosePicCount == 1) {
                                MsgId = UUID.randomUUID().toString();
                                saveImgFile = imgCache + "send_" + MsgId + ".jpg";
                                // 保存当前Cache图片并替换位置
                                if (processResultFromGallery(list.get(0).filePath)) {
                                    sendImg(saveImgFile, MsgId, new ChatMsgEntity(), false);
                                }
                            } else {//多选图片
                                // With several files, each gets its own id and cache file and a
                                // fully built entity is queued in lstMutliChoosePic; they are then
                                // uploaded one after another, the next started from the upload
                                // handler.
                                for (FileInfo item : list) {
                                    MsgId = UUID.randomUUID().toString();
                                    saveImgFile = imgCache + "send_" + MsgId + ".jpg";
                                    //将图片生成加入列表
                                    // 保存当前Cache图片并替换位置
                                    if (processResultFromGallery(item.filePath)) {
                                        ChatMsgEntity entity = new ChatMsgEntity();
                                        int currentChatUserId = Integer.parseInt(CurrentChatToUser.getUserId());
                                        int msgOnNotifyId;
                                        int chatMode = ToolHelper.getChatModeBySendToUserId(ChatMainActivity.this, currentChatUserId);
                                        // In chat mode 0 the notify id is the sender's own id,
                                        // otherwise it is the chat target's id; every send method
                                        // applies the same rule.
                                        msgOnNotifyId = chatMode == 0 ? Integer.parseInt(CurrentUser.getUserId()) : Integer.parseInt(CurrentChatToUser.getUserId());
                                        entity.setMsgId(MsgId); // 每次都产生新ID
                                        entity.setUserId(CurrentUser.getUserId());
                                        entity.setNotifyId(msgOnNotifyId);
                                        entity.setSendToUserId(CurrentChatToUser.getUserId());
                                        String currentDateTime = ToolHelper.getCurrentDateTime();
                                        entity.setSendDate(currentDateTime);
                                        entity.setDate(currentDateTime);
                                        entity.setName(CurrentUser.getUserRealName());
                                        entity.setHeadCacheUrl(userHeadPicCache);
                                        entity.setLocalHeadFile(entity.getHeadCacheUrl() + entity.getUserId() + getResources().getString(R.string.user_head_extension));
                                        entity.setHeadUrl(CurrentUser.getUserHeadPicUrl());
                                        entity.setMsgType(false); // 表示发送出去
                                        entity.setChatMode(chatMode);
                                        entity.setImgUrl(saveImgFile);
                                        entity.setMsgContentType(1);
                                        entity.setImgCacheUrl(imgCache);
                                        // The extension is taken after processResultFromGallery
                                        // ran, so a gif keeps ".gif" here.
                                        entity.setImgExtension(saveImgFile.substring(saveImgFile.lastIndexOf('.')));
                                        entity.setLocalImgFile(saveImgFile);
                                        entity.imageIndex = imageIndex;
                                        imageIndex++;
                                        // Each queued image takes the next gallery index and its
                                        // URI is appended, keeping imageIndex equal to the size of
                                        // lstImgUrls.
                                        lstImgUrls.add(ImageUtil.getImageUrlToUri(saveImgFile).toString()); // 将图片加入到展示图片列表中
                                        lstMutliChoosePic.add(entity);
                                    }
                                }
                                // Recounted from the queue so files that failed to process are not
                                // waited for.
                                mutliChoosePicCount = lstMutliChoosePic.size();
                                if (mutliChoosePicCount > 0) {
                                    sendMutliChoosePic();
                                }
                            }
                            // Cleared once the chooser returns with files; an empty result leaves
                            // them as set above.
                            ChatMsgEntity.ifRelease = true;
                            ChatMsgEntity.ChatTakePictureParentActivity = null;
                        }
                    }
                });
            }
        });

        ImageButton btnSmallVideo = page1.findViewById(R.id.btn_smallVideo); // 小视频功能
        btnSmallVideo.setOnTouchListener(ToolHelper.TouchDark);
        btnSmallVideo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // 判断小视频功能是否可用
                if (ConfigHelper.SMALL_VIDEO_ENABLE) {
                    try {
                        // 请求相机和录音权限
                        PermissionsUtil.requestPermission(ChatMainActivity.this, new PermissionListener() {
                            @Override
                            public void permissionGranted(@NonNull String[] permissions) {
                                // 所有权限获得成功才打开相机
                                openCamera();
                            }

                            @Override
                            public void permissionDenied(@NonNull String[] permissions) {
                                // 相机或录音或存储权限获取失败，均不开启相机
                            }
                        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
                    } catch (Exception ex) {
                        Toast.makeText(ChatMainActivity.this, "相机不可用！", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ChatMainActivity.this, "敬请期待此新功能~", Toast.LENGTH_LONG).show();
                }
            }
        });

        // The video-call entry is hidden unless VIDEO_TALK_ENABLE is set.
        if (ConfigHelper.VIDEO_TALK_ENABLE) {
            TextView tvVideoTalk = page1.findViewById(R.id.tv_videoTalk);
            tvVideoTalk.setVisibility(View.VISIBLE);

            ImageButton btnVideoTalk = page1.findViewById(R.id.btn_videoTalk);
            btnVideoTalk.setVisibility(View.VISIBLE);
            btnVideoTalk.setOnTouchListener(ToolHelper.TouchDark);
            btnVideoTalk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 单人直接跳转，群组先选择通话人
                    if (Integer.parseInt(CurrentChatToUser.getUserId()) < Integer.parseInt(getString(R.string.app_public_message_id))) {
                        Intent intent = new Intent(ChatMainActivity.this, ChooseMode.class);
                        intent.putExtra("callNumber", CurrentChatToUser.getUserId());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(ChatMainActivity.this, ColleagueInfoList.class);
                        intent.putExtra("isSingleChoose", true);
                        intent.putExtra("singleContainCommon", false);
                        intent.putExtra("showTitle", "请选择通话人");
                        startActivityForResult(intent, 1006);
                    }
                }
            });
        }

        ImageButton btnLocation = page1.findViewById(R.id.btn_location); // 位置功能
        btnLocation.setOnTouchListener(ToolHelper.TouchDark);
        btnLocation.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(ChatMainActivity.this, "敬请期待此新功能~", Toast.LENGTH_LONG).show();
            }
        });

        // For personal chats, when QuariTix is enabled, the announce slot is reused for its
        // message popup anchored on the list.
        if (ConfigHelper.isQuaritixEnable() && CurrentChatToUser.getUserId() != null && Integer.parseInt(CurrentChatToUser.getUserId()) < Integer.parseInt(getString(R.string.app_public_message_id))) {
            TextView tvAnnounce = page1.findViewById(R.id.tv_announce);
            tvAnnounce.setVisibility(View.VISIBLE);
            tvAnnounce.setText("北斗消息");

            ImageButton btnAnnounce = page1.findViewById(R.id.btn_announce);
            btnAnnounce.setVisibility(View.VISIBLE);
            btnAnnounce.setBackgroundResource(R.drawable.chat_more_func_quaritix);
            btnAnnounce.setOnTouchListener(ToolHelper.TouchDark);
            btnAnnounce.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    QuariTixUtil.showSafetyPopuWindow(ChatMainActivity.this, mListView, 12);
                }
            });
        }

        // For custom groups both announcement buttons are shown but currently only show a toast.
        if (CurrentChatToUser.getUserId() != null && Integer.parseInt(CurrentChatToUser.getUserId()) >= Integer.parseInt(getString(R.string.app_team_message_start_id))) {

            TextView tvAnnounce = page1.findViewById(R.id.tv_announce);
            tvAnnounce.setVisibility(View.VISIBLE);

            ImageButton btnAnnounce = page1.findViewById(R.id.btn_announce);
            btnAnnounce.setVisibility(View.VISIBLE);
            btnAnnounce.setOnTouchListener(ToolHelper.TouchDark);
            btnAnnounce.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(ChatMainActivity.this, "敬请期待", Toast.LENGTH_SHORT).show();
                }
            });

            TextView tvAnnounceList = page1.findViewById(R.id.tv_announceList);
            tvAnnounceList.setVisibility(View.VISIBLE);

            ImageButton btnAnnounceList = page1.findViewById(R.id.btn_announceList);
            btnAnnounceList.setVisibility(View.VISIBLE);
            btnAnnounceList.setOnTouchListener(ToolHelper.TouchDark);
            btnAnnounceList.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(ChatMainActivity.this, "敬请期待", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    // Precomputes the video path and its thumbnail path with one shared MsgId; SmallVideoActivity
    // records to VideoPath, and request 1005 later sends saveVideoFile with saveImgFile as the
    // thumbnail.
    private void openCamera() {
        Intent intent = new Intent(ChatMainActivity.this, SmallVideoActivity.class);
        MsgId = UUID.randomUUID().toString();
        saveVideoFile = videoCache + "send_" + MsgId + ".mp4";
        saveImgFile = imgCache + "send_" + MsgId + ".jpg";
        intent.putExtra("VideoPath", saveVideoFile);
        startActivityForResult(intent, 1005);
    }

    // The camera app writes to imgCache/.Pic.jpg; onActivityResult 1002 scales and rotates it into
    // saveImgFile. The file name is fixed, so each photo overwrites the previous temporary file.
    private void takePhoto() {
        ChatMsgEntity.ChatTakePictureParentActivity = ChatMainActivity.this;
        ChatMsgEntity.ifRelease = false;

        MsgId = UUID.randomUUID().toString();
        saveImgFile = imgCache + "send_" + MsgId + ".jpg";
        tmpFile = imgCache + ".Pic.jpg";

        // 保存Cache图片
        Intent sendPicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(imgCache, ".Pic.jpg");
        // Up to API 23 a plain file URI is passed; newer versions reject file URIs shared with
        // other apps, so a FileProvider content URI is used instead.
        if (Build.VERSION.SDK_INT <= 23) {
            sendPicIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        } else {
            sendPicIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), ConfigHelper.FILEPROVIDER_AUTHORITIES, file));
        }

        startActivityForResult(sendPicIntent, 1002);
    }

    //证明多选成功过
    private int mutliChoosePicCount = 0;
    private int sendedMutliChoosePicIndex = 0; //已经发送的多选图片的列表中的索引
    private ArrayList<ChatMsgEntity> lstMutliChoosePic = new ArrayList<>();

    // Uploads the queued image at the current index; the upload handler calls
    // sendNextMutliChoosePic when that upload succeeds or fails.
    private void sendMutliChoosePic() {
        uploadResource(lstMutliChoosePic.get(sendedMutliChoosePicIndex));
    }

    // Advances the multi-image queue only for entities that belong to it, so ordinary sends do not
    // move it. With three images the count goes 3 to 2 (index 1), 2 to 1 (index 2), then 1 to 0,
    // which clears the queue and resets the index.
    private void sendNextMutliChoosePic(ChatMsgEntity entity) {
        if (mutliChoosePicCount > 0 && lstMutliChoosePic.contains(entity)) {
            mutliChoosePicCount--;
            if (mutliChoosePicCount > 0) {
                sendedMutliChoosePicIndex++;
                sendMutliChoosePic();
            } else {
                lstMutliChoosePic.clear();
                sendedMutliChoosePicIndex = 0;
            }
        }
    }

    // Builds the emotion pager: one fragment per emotion set with a tab strip bound to the pager.
    private void initMoreFuncPage2(View page2) {
        //Fragment适配器
        EmotionPageIndicatorAdapter emotionAdapter = new EmotionPageIndicatorAdapter(getSupportFragmentManager());
        //绑定适配器
        ViewPager emotionPager = page2.findViewById(R.id.emotionPager);
        emotionPager.setAdapter(emotionAdapter);
        //关联ViewPager和PageIndicator
        TabPageIndicator emotionIndicator = page2.findViewById(R.id.emotionIndicator);
        emotionIndicator.setViewPager(emotionPager);
    }

    // Highlights the dot for the selected function page and remembers the page index.
    public void onPageSelected(int arg0) {
        switch (arg0) {
            case 0:
                mPage0.setImageDrawable(getResources().getDrawable(R.drawable.page_now_s));
                mPage1.setImageDrawable(getResources().getDrawable(R.drawable.page_s));
                break;
            case 1:
                mPage0.setImageDrawable(getResources().getDrawable(R.drawable.page_s));
                mPage1.setImageDrawable(getResources().getDrawable(R.drawable.page_now_s));
                break;
        }

        currIndex = arg0;
    }

    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    public void onPageScrollStateChanged(int arg0) {
    }

    // Builds per-chat, per-month cache folders. The year is the first four characters of the
    // current date and the month the two characters after "year-", so a date starting "YYYY-MM"
    // gives imgCache ending "/MicroMsg/ImageCache/<chatId>/YYYY/MM/".
    private void initFolder(String currentChatToUserId) {
        String appRootFolderPath = ToolHelper.getAppCacheDirectoryPath(this);

        String currentDate = ToolHelper.getCurrentDate();
        String currentYear = currentDate.substring(0, 4);
        String currentMonth = currentDate.replace(currentYear + "-", "").substring(0, 2);

        userHeadPicCache = appRootFolderPath + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME;
        imgCache = appRootFolderPath + "/" + "MicroMsg/ImageCache/" + currentChatToUserId + "/" + currentYear + "/" + currentMonth + "/";
        voiceCache = appRootFolderPath + "/" + "MicroMsg/VoiceCache/" + currentChatToUserId + "/" + currentYear + "/" + currentMonth + "/";
        videoCache = appRootFolderPath + "/" + "MicroMsg/VideoCache/" + currentChatToUserId + "/" + currentYear + "/" + currentMonth + "/";

        // The folders themselves are created by ToolHelper.initCacheFolder; this method only
        // computes the paths.
        ToolHelper.initCacheFolder(this, currentChatToUserId);
    }

    // Loads the whole stored history of the current chat on a pool thread; with an empty chat id
    // it returns without loading or posting anything.
    private void initData() {
        if (CurrentChatToUser.getUserId().equals("")) {
            return;
        }

        ArrayList<ChatHistoryInfo> chatHistoryList = DBManager.getInstance(this).queryAllChatListOnSpecifyUser(CurrentChatToUser.getUserId());

        unReadList = new ArrayList<>();

        if (chatHistoryList.size() > 0) {
            // Oldest first, so the first record becomes currentEarliestDate and items are
            // converted in display order, which the time-header logic in getChatMsgEntity depends
            // on.
            Collections.sort(chatHistoryList, new SortByDate());

            ChatHistoryInfo firstItem = chatHistoryList.get(0);

            currentEarliestDate = firstItem.sendDate + " " + firstItem.sendTime;

            for (ChatHistoryInfo item : chatHistoryList) {
                mDataArrays.add(getChatMsgEntity(item));
            }
        }

        // Message 1 is queued before message 2 on the same main looper, so the adapter exists
        // before unread items are replayed into it.
        Message msg1 = initialDataHandler.obtainMessage();
        msg1.what = 1;
        msg1.sendToTarget();

        if (unReadList.size() > 0) {
            Message msg2 = initialDataHandler.obtainMessage();
            msg2.what = 2;
            msg2.sendToTarget();
        }
    }

    // Converts one stored record into a list entity and decides whether it shows a time header.
    // The send time is "date HH:mm:ss": characters 0-12 are date plus hour and 14-15 the minutes.
    // A new date or hour always shows a header; equal minutes never do; otherwise the minute gap
    // must exceed chat_display_time_phaset.
    private ChatMsgEntity getChatMsgEntity(ChatHistoryInfo item) {
        boolean setDate = false;

        String curItemTime = item.sendDate + " " + item.sendTime;

        if (displayTimePhase == null) {
            displayTimePhase = curItemTime;

            setDate = true;
        } else {
            String curItemDate = curItemTime.substring(0, 13); // yyyy-MM-dd HH 的长度是13
            String curItemPhase = curItemTime.substring(14, 16);
            String lastPhaseDate = displayTimePhase.substring(0, 13); // yyyy-MM-dd HH
            String lastPhase = displayTimePhase.substring(14, 16);

            if (!curItemDate.equals(lastPhaseDate)) { // 只要日期不同，就必显示时间
                displayTimePhase = curItemTime;

                setDate = true;
            } else { // 日期若相同则判断时间
                if (curItemPhase.equals(lastPhase)) { // 若两个时间段相同，则不显示时间
                    setDate = false;
                } else {
                    // Turns the two-digit minute into a number, for example "07" to 7.
                    int curPhase = curItemPhase.startsWith("0") ? Integer.parseInt(curItemPhase.substring(1)) : Integer.parseInt(curItemPhase);
                    int lstPhase = lastPhase.startsWith("0") ? Integer.parseInt(lastPhase.substring(1)) : Integer.parseInt(lastPhase);

                    // The gap is measured from the last shown header, not the previous item: with
                    // a threshold of 5, items at 10:02, 10:05 and 10:08 show headers at 10:02 and
                    // 10:08, since 10:05 is 3 minutes after 10:02 and 10:08 is 6.
                    if (curPhase - lstPhase > Integer.parseInt(getString(R.string.chat_display_time_phaset))) { // 时间分钟差大于设定值时会显示时间
                        displayTimePhase = curItemTime;

                        setDate = true;
                    }
                }
            }
        }

        ChatMsgEntity entity = new ChatMsgEntity();
        entity.setMsgId(item.msgId);

        String sendDate = "";

        try {
            // The stored time is parsed with a fixed pattern and reformatted with dateFormater; if
            // parsing fails the send date stays empty.
            Date tmpDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(curItemTime);
            sendDate = ToolHelper.dateFormater.get().format(tmpDate);
        } catch (ParseException e) {
            // Do Nothing
        }

        // Only header items get a visible date, but every item keeps its send date for later
        // comparisons in setMsgEntitySendDate.
        if (setDate)
            entity.setDate(sendDate);
        else
            entity.setDate("");
        entity.setSendDate(sendDate);

        entity.setName(item.userName);
        entity.setUserId(String.valueOf(item.userId));
        entity.setSendToUserId(String.valueOf(item.sendToUserId));

        // msgType is stored as the string "true" for received messages.
        if (Boolean.parseBoolean(item.msgType)) {
            // For read received items, the download state reflects whether the local file still
            // exists: 1 when present, 2 when missing, and a missing file also marks the item as
            // already notified.
            if (item.readStatus == 1) {
                switch (item.msgContentType) {
                    case 0:
                    default:
                        entity.setResourceDownloadState(1);

                        break;
                    case 1:
                        // A null timeDuration means an ordinary image; a non-null one marks an
                        // emotion, which is always present when its path is inside the emotion
                        // assets.
                        if (item.timeDuration == null) {
                            File imgFile = new File(item.localImgFile);

                            if (!imgFile.exists()) {
                                entity.setIsNotifiedItem(true);
                                entity.setResourceDownloadState(2);
                            } else {
                                entity.setResourceDownloadState(1);
                            }
                        } else {
                            if (item.localImgFile.contains("emotion/")) {
                                entity.setResourceDownloadState(1);
                            } else {
                                File imgFile = new File(item.localImgFile);

                                if (!imgFile.exists()) {
                                    entity.setIsNotifiedItem(true);
                                    entity.setResourceDownloadState(2);
                                } else {
                                    entity.setResourceDownloadState(1);
                                }
                            }
                        }

                        break;
                    case 2:
                        File audioFile = new File(item.localAudioFile);

                        if (!audioFile.exists()) {
                            entity.setIsNotifiedItem(true);
                            entity.setResourceDownloadState(2);
                        } else {
                            entity.setResourceDownloadState(1);
                            entity.setIsVoicePlayed(true);
                        }

                        break;
                    // Video items are marked downloaded here; downloadResource then only refreshes
                    // the row for them.
                    case 3:
                        entity.setIsNotifiedItem(true);
                        entity.setResourceDownloadState(1);

                        break;
                    case 6:
                    case 7:
                        entity.setResourceDownloadState(1);

                        break;
                }
            }

            entity.setMsgType(true); // 表示接收到
        } else {
            // Sent records are saved only after a successful upload, so every stored outgoing item
            // is shown as uploaded.
            entity.setMsgType(false);
            entity.setResourceUploadState(1);
        }

        entity.setHeadCacheUrl(userHeadPicCache);
        entity.setHeadUrl(item.headUrl);
        // The head picture file is the head cache folder plus the user id plus the configured
        // extension, the same name checkHeadPicAndDownload looks for.
        entity.setLocalHeadFile(entity.getHeadCacheUrl() + entity.getUserId() + getResources().getString(R.string.user_head_extension));
        entity.setChatMode(item.chatMode);

        entity.setMsgContentType(item.msgContentType);

        switch (item.msgContentType) {
            case 0:
            default:
                entity.setText(item.msgContent);

                break;
            case 1:
                entity.setImgUrl(item.imgUrl);
                entity.setImgCacheUrl(imgCache);
                entity.setImgExtension(item.imgUrl.substring(item.imgUrl.lastIndexOf('.')));
                entity.setLocalImgFile(item.localImgFile);

                // Emotions carry "Emotions" in the time field, which other code uses to skip
                // gallery indexing and uploading.
                if (item.timeDuration != null && item.localImgFile.contains("emotion/")) {
                    entity.setTime("Emotions");
                } else {
                    if (!item.localImgFile.contains("emotion/") && Boolean.parseBoolean(item.msgType)) {
                        entity.setLocalImgFile(item.localImgFile);
                    }
                }

                // Only ordinary, non-gif images join the gallery list, each taking the next index.
                if (entity.getTime() == null && !entity.getImgExtension().equals(".gif")) {
                    entity.imageIndex = imageIndex;
                    imageIndex++;
                    lstImgUrls.add(ImageUtil.getImageUrlToUri(item.localImgFile).toString());
                }

                break;
            case 2:
                entity.setTime(item.timeDuration);

                entity.setAudioUrl(item.audioUrl);
                entity.setAudioCacheUrl(voiceCache);
                entity.setLocalAudioFile(item.localAudioFile);
                break;
            case 3:
                entity.setTime(item.timeDuration);

                entity.setVideoUrl(item.videoUrl);
                entity.setVideoCacheUrl(videoCache);
                entity.setLocalVideoFile(item.localVideoFile);
                // The thumbnail URL is derived from the video URL: drop the extension, replace
                // "VideoCache" with "ImgCache" and add ".jpg", so ".../VideoCache/abc.mp4" becomes
                // ".../ImgCache/abc.jpg".
                entity.setImgUrl(item.videoUrl.substring(0, item.videoUrl.lastIndexOf('.')).replace("VideoCache", "ImgCache") + ".jpg");
                entity.setImgCacheUrl(imgCache);

                // Without a stored thumbnail path, the local one is imgCache + "receive_" + msgId
                // + the extension of that derived URL.
                if (item.localImgFile == null) {
                    entity.setLocalImgFile(imgCache + "receive_" + item.msgId + (entity.getImgUrl().substring(entity.getImgUrl().lastIndexOf('.'))));
                } else {
                    entity.setLocalImgFile(item.localImgFile);
                }

                break;
            case 6:
                entity.setText(item.msgContent);
                entity.setTime(item.timeDuration);

                break;
            case 7:
                entity.setText(item.msgContent);

                break;
        }

        entity.readStatus = item.readStatus;

        // Unread media and article items are flagged as notified and queued for replay, which
        // starts their downloads; unread text and info items are simply marked read in the
        // database and in the entity.
        if (item.readStatus == 0) {
            if (item.msgContentType != 0 && item.msgContentType != 7) {
                entity.setIsNotifiedItem(true);
                unReadList.add(entity);
            } else { // 标记文字消息和提示消息为已读状态。
                DBManager.getInstance(this).updateChatHistoryReadStatusById(item.msgId);

                entity.readStatus = 1;
            }
        }

        entity.extra = item.extra;

        return entity;
    }

    // The action name is the receive-message constant plus the current chat id, so only messages
    // for this conversation are delivered; the receiver is unregistered in cleanAndExit or
    // onDestroy.
    private void registerBroadcastReceiver() {
        mReceiver = new ReceiveChatMessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ChatMsgEntity.RECEIVE_MESSAGE_ACTION + CurrentChatToUser.getUserId());
        registerReceiver(mReceiver, filter);
    }

    // Broadcasts to the main frame to recount unread messages and updates the home page number
    // through OfflineMsgHelper.
    public void setAppMainMessageReadNum() {
        Intent msgIntent = new Intent(ChatMsgEntity.UPDATE_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION);
        sendBroadcast(msgIntent);

        OfflineMsgHelper.updateHomePageNum(this, 5, 3);
    }

    // Starts the speaking animation on the visible text row whose item equals
    // TtsUtils.speakingEntity and clears it on the others; child views are indexed from the first
    // visible position. It posts to the UI thread so it can be called from the TTS side, and any
    // exception is only logged.
    public void setAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ChatMsgEntity speakingEntity = TtsUtils.speakingEntity;

                    int visiblePosition_first = mActualListView.getFirstVisiblePosition();
                    int visiblePosition_last = mActualListView.getLastVisiblePosition();

                    TextView tv;
                    Object obj;
                    for (int position = visiblePosition_first; position <= visiblePosition_last; position++) {
                        tv = (TextView) mActualListView.getChildAt(position - visiblePosition_first).findViewById(R.id.tv_chatcontent);

                        if (tv != null) {
                            obj = mActualListView.getItemAtPosition(position);

                            if (speakingEntity != null && obj != null && obj instanceof ChatMsgEntity && speakingEntity.equals(obj)) {
                                tv.startAnimation(TtsUtils.getAnimation());
                            } else {
                                tv.clearAnimation();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnChooseMore:// 更多按钮
            case R.id.btnChooseMoreForRecord:// 更多按钮
                // Both more buttons toggle the panel. Closing it restores the single layout and
                // reopens the keyboard; opening it hides the keyboard, moves the input row above
                // the panel and leaves voice mode if it was on.
                if (rlFunctions.getVisibility() == View.VISIBLE) {
                    rlFunctions.setVisibility(View.GONE);
                    rlBottom.setLayoutParams(rlBottomSingleParams);
                    mEditTextContent.requestFocus();
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    mEditTextContent.setCursorVisible(true);
                    moreFuncViewPager.setCurrentItem(0);
                } else {
                    rlFunctions.setVisibility(View.VISIBLE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);// 隐藏软件盘
                    rlBottom.setLayoutParams(rlBottomMutilParams);
                    mEditTextContent.setCursorVisible(false);// 隐藏光标

                    if (btn_vocie) {
                        mBtnRcd.setVisibility(View.GONE);
                        mChooseMoreForRecord.setVisibility(View.GONE);
                        mAutoPlay.setVisibility(View.GONE);
                        mBottom.setVisibility(View.VISIBLE);
                        btn_vocie = false;
                        chatting_mode_btn.setBackgroundResource(R.drawable.voiccbtn1);
                    }
                }

                break;
            case R.id.btnUserDetails:// 用户资料
                // Marks that a child screen is in front, as for picture taking.
                ChatMsgEntity.ChatTakePictureParentActivity = this;
                ChatMsgEntity.ifRelease = false;

                // Start a new activity ...
                if (CurrentChatToUser.getNotifyId() < Integer.parseInt(getString(R.string.app_public_message_id))) {
                    Intent i = new Intent(this, UserDetails.class);
                    startActivity(i);
                } else {
                    Intent i = new Intent(this, GroupDetails.class);
                    startActivity(i);
                }

                break;
            case R.id.btn_back:// 返回按钮
                cleanAndExit();

                break;
            case R.id.btn_send:// 发送消息
                // A fresh entity per send, so every text message gets its own id.
                sendText(new ChatMsgEntity());

                break;
            case R.id.btnSpeech:
                // Toggles reading aloud: stops when speaking, otherwise asks for storage
                // permission and reads the whole list.
                if (isSpeeching) {
                    TtsUtils.stopSpeaking(this, onStop);
                } else {
                    // 申请存储权限后方可播放语音
                    PermissionsUtil.requestPermission(ChatMainActivity.this, new PermissionListener() {
                        @Override
                        public void permissionGranted(@NonNull String[] permissions) {
                            TtsUtils.speakingList(ChatMainActivity.this, mDataArrays, onStart, onStop);
                        }

                        @Override
                        public void permissionDenied(@NonNull String[] permissions) {
                            // 存储权限获取失败，不播放语音
                        }
                    }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                break;
            case R.id.btnTrans:
                TransUtils.selectLanguages(this);

                break;
        }
    }

    // Sends the trimmed input box text; empty input only shows a toast. The box is cleared before
    // the upload starts, so the text lives only in the entity afterwards.
    public void sendText(ChatMsgEntity entity) {
        String contString = mEditTextContent.getText().toString().trim();

        if (contString.length() > 0) {
            int currentChatUserId = Integer.parseInt(CurrentChatToUser.getUserId());
            int msgOnNotifyId;
            int chatMode = ToolHelper.getChatModeBySendToUserId(this, currentChatUserId);
            msgOnNotifyId = chatMode == 0 ? Integer.parseInt(CurrentUser.getUserId()) : Integer.parseInt(CurrentChatToUser.getUserId());
            entity.setMsgId(UUID.randomUUID().toString()); // 每次都产生新ID
            entity.setUserId(CurrentUser.getUserId());
            entity.setNotifyId(msgOnNotifyId);
            entity.setSendToUserId(CurrentChatToUser.getUserId());

            String currentDateTime = ToolHelper.getCurrentDateTime();
            entity.setSendDate(currentDateTime);
            entity.setDate(currentDateTime);

            entity.setName(CurrentUser.getUserRealName());
            entity.setHeadCacheUrl(userHeadPicCache);
            entity.setLocalHeadFile(entity.getHeadCacheUrl() + entity.getUserId() + getResources().getString(R.string.user_head_extension));
            entity.setHeadUrl(CurrentUser.getUserHeadPicUrl());
            entity.setChatMode(chatMode);

            entity.setMsgType(false);

            // When app_use_signalr is true, every '#' in the text is replaced with '*' before
            // sending.
            if (Boolean.parseBoolean(getString(R.string.app_use_signalr))) {
                entity.setText(contString.replace("#", "*"));
            } else {
                entity.setText(contString);
            }

            entity.setMsgContentType(0);

            mEditTextContent.setText("");

            checkHeadPicAndDownload(entity);
            uploadResource(entity);
        } else {
            Toast.makeText(ChatMainActivity.this, "请输入要发送的内容", Toast.LENGTH_SHORT).show();
        }
    }

    // Sends the recording at voiceName with the given whole-second duration. The message id is
    // voiceFileName without "send_", that is the recording's UUID; audio URL and local file both
    // point at the local recording until the upload returns the server address.
    public void sendAudio(long seconds, ChatMsgEntity entity) {
        int currentChatUserId = Integer.parseInt(CurrentChatToUser.getUserId());
        int msgOnNotifyId;
        int chatMode = ToolHelper.getChatModeBySendToUserId(this, currentChatUserId);
        msgOnNotifyId = chatMode == 0 ? Integer.parseInt(CurrentUser.getUserId()) : Integer.parseInt(CurrentChatToUser.getUserId());
        entity.setMsgId(voiceFileName.replace("send_", "").replace(".ogg", ""));
        entity.setAudioIsAutoPlay(mAutoPlay.isChecked());
        entity.setUserId(CurrentUser.getUserId());
        entity.setNotifyId(msgOnNotifyId);
        entity.setSendToUserId(CurrentChatToUser.getUserId());

        String currentDateTime = ToolHelper.getCurrentDateTime();
        entity.setSendDate(currentDateTime);
        entity.setDate(currentDateTime);

        entity.setName(CurrentUser.getUserRealName());
        entity.setHeadCacheUrl(userHeadPicCache);
        entity.setLocalHeadFile(entity.getHeadCacheUrl() + entity.getUserId() + getResources().getString(R.string.user_head_extension));
        entity.setHeadUrl(CurrentUser.getUserHeadPicUrl());
        entity.setMsgType(false);
        entity.setChatMode(chatMode);

        // The duration is shown as seconds followed by a double quote, for example 12 becomes 12".
        entity.setTime(seconds + "\"");
        entity.setAudioUrl(voiceName);
        entity.setMsgContentType(2);
        entity.setAudioCacheUrl(voiceCache);
        entity.setLocalAudioFile(voiceName);

        // Hides the recording popup once the message is handed over.
        rcChat_popup.setVisibility(View.GONE);

        checkHeadPicAndDownload(entity);
        uploadResource(entity);
    }

    // Sends a prepared image file. Emotions get "Emotions" as their time and no gallery index;
    // other images take the next index and are appended to lstImgUrls.
    public void sendImg(String fileName, String msgId, ChatMsgEntity entity, boolean isEmotion) {
        int currentChatUserId = Integer.parseInt(CurrentChatToUser.getUserId());
        int msgOnNotifyId;
        int chatMode = ToolHelper.getChatModeBySendToUserId(this, currentChatUserId);
        msgOnNotifyId = chatMode == 0 ? Integer.parseInt(CurrentUser.getUserId()) : Integer.parseInt(CurrentChatToUser.getUserId());
        entity.setMsgId(msgId);
        entity.setUserId(CurrentUser.getUserId());
        entity.setNotifyId(msgOnNotifyId);
        entity.setSendToUserId(CurrentChatToUser.getUserId());

        String currentDateTime = ToolHelper.getCurrentDateTime();
        entity.setSendDate(currentDateTime);
        entity.setDate(currentDateTime);

        entity.setName(CurrentUser.getUserRealName());
        entity.setHeadCacheUrl(userHeadPicCache);
        entity.setLocalHeadFile(entity.getHeadCacheUrl() + entity.getUserId() + getResources().getString(R.string.user_head_extension));
        entity.setHeadUrl(CurrentUser.getUserHeadPicUrl());
        entity.setMsgType(false);
        entity.setChatMode(chatMode);

        entity.setImgUrl(fileName);
        entity.setMsgContentType(1);
        entity.setImgCacheUrl(imgCache);
        entity.setImgExtension(fileName.substring(fileName.lastIndexOf('.')));
        entity.setLocalImgFile(fileName);

        if (isEmotion) {
            entity.setTime("Emotions");
        } else {
            entity.imageIndex = imageIndex;
            imageIndex++;
            lstImgUrls.add(ImageUtil.getImageUrlToUri(fileName).toString()); // 将图片加入到展示图片列表中
        }

        checkHeadPicAndDownload(entity);
        uploadResource(entity);
    }

    // Sends the article held in articleJson; the announcement id parsed from it goes into the time
    // field, and the item starts as read.
    public void sendArticle(ChatMsgEntity entity) {
        int currentChatUserId = Integer.parseInt(CurrentChatToUser.getUserId());
        int msgOnNotifyId;
        int chatMode = ToolHelper.getChatModeBySendToUserId(this, currentChatUserId);
        msgOnNotifyId = chatMode == 0 ? Integer.parseInt(CurrentUser.getUserId()) : Integer.parseInt(CurrentChatToUser.getUserId());
        entity.setMsgId(UUID.randomUUID().toString()); // 每次都产生新ID
        entity.setUserId(CurrentUser.getUserId());
        entity.setNotifyId(msgOnNotifyId);
        entity.setSendToUserId(CurrentChatToUser.getUserId());

        String currentDateTime = ToolHelper.getCurrentDateTime();
        entity.setSendDate(currentDateTime);
        entity.setDate(currentDateTime);

        entity.setName(CurrentUser.getUserRealName());
        entity.setHeadCacheUrl(userHeadPicCache);
        entity.setLocalHeadFile(entity.getHeadCacheUrl() + entity.getUserId() + getResources().getString(R.string.user_head_extension));
        entity.setHeadUrl(CurrentUser.getUserHeadPicUrl());
        entity.setChatMode(chatMode);

        entity.setMsgType(false);
        entity.setText(articleJson);
        entity.setReadStatus(1);
        ChatMsgArticle chatMsgArticle = new ChatMsgArticle(articleJson);
        entity.setTime(chatMsgArticle.getAnnounceId());

        entity.setMsgContentType(6);

        checkHeadPicAndDownload(entity);
        uploadResource(entity);
    }

    // Short form that uses the saveImgFile field as the thumbnail path, matching the paths
    // prepared by openCamera.
    public void sendVideo(String fileName, String msgId, ChatMsgEntity entity) {
        sendVideo(fileName, saveImgFile, msgId, entity);
    }

    // Writes the thumbnail first so its file exists, then sends the video. The time field holds
    // the value from FileSizeUtil.getFileSize for the video. Two uploads start on the same entity:
    // the first sends the video and drives the list row, the second sends the thumbnail without
    // progress updates.
    public void sendVideo(String fileName, String saveImg, String msgId, ChatMsgEntity entity) {
        // 保存截图bitmap
        saveVideoBitmap(fileName, saveImg);

        int currentChatUserId = Integer.parseInt(CurrentChatToUser.getUserId());
        int msgOnNotifyId;
        int chatMode = ToolHelper.getChatModeBySendToUserId(this, currentChatUserId);
        msgOnNotifyId = chatMode == 0 ? Integer.parseInt(CurrentUser.getUserId()) : Integer.parseInt(CurrentChatToUser.getUserId());
        entity.setMsgId(msgId);
        entity.setUserId(CurrentUser.getUserId());
        entity.setNotifyId(msgOnNotifyId);
        entity.setSendToUserId(CurrentChatToUser.getUserId());

        String currentDateTime = ToolHelper.getCurrentDateTime();
        entity.setSendDate(currentDateTime);
        entity.setDate(currentDateTime);

        entity.setName(CurrentUser.getUserRealName());
        entity.setHeadCacheUrl(userHeadPicCache);
        entity.setLocalHeadFile(entity.getHeadCacheUrl() + entity.getUserId() + getResources().getString(R.string.user_head_extension));
        entity.setHeadUrl(CurrentUser.getUserHeadPicUrl());
        entity.setMsgType(false);
        entity.setChatMode(chatMode);
        entity.setVideoUrl(fileName);
        entity.setImgUrl(saveImg);
        entity.setMsgContentType(3);
        entity.setVideoCacheUrl(videoCache);

        entity.setTime(String.valueOf(FileSizeUtil.getFileSize(new File(fileName))));
        entity.setLocalVideoFile(fileName);
        entity.setLocalImgFile(saveImg);
        entity.setImgExtension(saveImg.substring(saveImg.lastIndexOf('.')));

        checkHeadPicAndDownload(entity);
        uploadResource(entity);
        uploadResource(entity, false);
    }

    // Replaces the thumbnail file with a full-quality JPEG of a frame taken by
    // MyCamPara.getVideoThumbnail; I/O errors are only logged.
    public void saveVideoBitmap(String vidioPath, String saveImgFile) {
        File thumbFile = new File(saveImgFile);

        if (thumbFile.exists()) {
            thumbFile.delete();
        }

        try {
            thumbFile.createNewFile();

            FileOutputStream outputStream = new FileOutputStream(thumbFile);
            MyCamPara.getVideoThumbnail(vidioPath).compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

            outputStream.flush();
            outputStream.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    // Shows an incoming text: vibrates only the first time the entity is seen, hides its time
    // header if it is close to the last item, appends, scrolls to the end and optionally reads it
    // aloud after a storage permission check.
    public void receiveText(final ChatMsgEntity entity) {
        mActualListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        if (!entity.getIsNotifiedItem()) {
            receiveMsgVibrate();

            entity.setIsNotifiedItem(true);
        }

        setMsgEntitySendDate(entity, 1);
        mDataArrays.add(entity);
        mAdapter.notifyDataSetChanged();
        mActualListView.setSelection(mListView.getBottom());

        checkHeadPicAndDownload(entity);

        if (TtsUtils.getTtsAutoSpeakEnabled(this)) {
            PermissionsUtil.requestPermission(ChatMainActivity.this, new PermissionListener() {
                @Override
                public void permissionGranted(@NonNull String[] permissions) {
                    TtsUtils.speaking(ChatMainActivity.this, entity, onStart, onStop);
                }

                @Override
                public void permissionDenied(@NonNull String[] permissions) {
                    // 存储权限获取失败，不朗读消息
                }
            }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    // Shows an incoming article. Items replayed from history are already flagged as notified and
    // already in the list, so only new ones are appended and marked unread.
    public void receiveArticle(final ChatMsgEntity entity) {
        mActualListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        setMsgEntitySendDate(entity, 1);
        ChatMsgArticle chatMsgArticle = new ChatMsgArticle(entity.getText());
        entity.setTime(chatMsgArticle.getAnnounceId());

        if (!entity.getIsNotifiedItem()) {
            receiveMsgVibrate();

            entity.setIsNotifiedItem(true);
            entity.setReadStatus(0);
            mDataArrays.add(entity);
        }

        mAdapter.notifyDataSetChanged();
        mActualListView.setSelection(mListView.getBottom());

        checkHeadPicAndDownload(entity);
    }

    // Shows an incoming image. An ordinary image takes a gallery index first; if its file is
    // missing it is downloaded and the download handler appends it, otherwise it is appended here
    // only when it carries an uploaded URL. Emotions use their asset path directly.
    public void receiveImg(final ChatMsgEntity entity) {
        entity.setImgCacheUrl(imgCache);
        setMsgEntitySendDate(entity, 1);

        if (entity.getTime() == null) {
            if (entity.getLocalImgFile() == null) {
                // The local name starts "send_" when the entity already has an uploaded URL and
                // "receive_" otherwise, followed by msgId and the image extension.
                entity.setLocalImgFile(imgCache + (entity.getUploadedResourceUrl() == null ? "receive_" : "send_") + entity.getMsgId() + entity.getImgExtension());
            }

            entity.imageIndex = imageIndex;
            imageIndex++;
            lstImgUrls.add(ImageUtil.getImageUrlToUri(entity.getLocalImgFile()).toString());

            File imgFile = new File(entity.getLocalImgFile());

            if (!imgFile.exists()) {
                entity.setResourceDownloadState(0);
                downloadResource(entity, false);
            } else {
                entity.setIsNotifiedItem(true);
                entity.setResourceDownloadState(1);

                if (entity.getUploadedResourceUrl() != null) {
                    mDataArrays.add(entity);
                    mAdapter.notifyDataSetChanged();
                }
            }
        } else {
            entity.setLocalImgFile(entity.getImgUrl());
            entity.setResourceDownloadState(1);

            if (!entity.getIsNotifiedItem()) {
                receiveMsgVibrate();

                entity.setIsNotifiedItem(true);
                mDataArrays.add(entity);
            }

            mAdapter.notifyDataSetChanged();
        }

        checkHeadPicAndDownload(entity);
    }

    // Shows an incoming voice message stored as voiceCache + "receive_" + msgId + the audio URL's
    // extension. A missing file is downloaded and appended when done; an existing one is appended
    // here only when auto-play is set.
    public void receiveAudio(final ChatMsgEntity entity) {
        entity.setAudioCacheUrl(voiceCache);
        entity.setLocalAudioFile(voiceCache + "receive_" + entity.getMsgId() + (entity.getAudioUrl().substring(entity.getAudioUrl().lastIndexOf('.'))));
        setMsgEntitySendDate(entity, 1);

        File audioFile = new File(entity.getLocalAudioFile());

        if (!audioFile.exists()) {
            entity.setResourceDownloadState(0);
            downloadResource(entity, false);
        } else {
            entity.setIsNotifiedItem(true);
            entity.setResourceDownloadState(1);

            if (entity.getAudioIsAutoPlay()) {
                mDataArrays.add(entity);
                mAdapter.notifyDataSetChanged();
            }
        }

        checkHeadPicAndDownload(entity);
    }

    // Shows an incoming video. Missing paths and the thumbnail URL are filled in as in
    // getChatMsgEntity, and the existence check is on the thumbnail file: missing means download
    // it, present means mark it downloaded, and downloadResource then only refreshes the row.
    public void receiveVideo(final ChatMsgEntity entity) {
        entity.setVideoCacheUrl(videoCache);

        if (entity.getLocalVideoFile() == null) {
            entity.setLocalVideoFile(videoCache + (entity.getUploadedResourceUrl() == null ? "receive_" : "send_") + entity.getMsgId() + (entity.getVideoUrl().substring(entity.getVideoUrl().lastIndexOf('.'))));
        }

        if (entity.getImgUrl() == null) {
            entity.setImgUrl(entity.getVideoUrl().substring(0, entity.getVideoUrl().lastIndexOf('.')).replace("VideoCache", "ImgCache") + ".jpg");
        }

        entity.setImgCacheUrl(imgCache);

        if (entity.getLocalImgFile() == null) {
            entity.setLocalImgFile(imgCache + (entity.getUploadedResourceUrl() != null ? "send_" : "receive_") + entity.getMsgId() + (entity.getImgUrl().substring(entity.getImgUrl().lastIndexOf('.'))));
        }

        setMsgEntitySendDate(entity, 1);
        File videoFile = new File(entity.getLocalImgFile());

        if (!videoFile.exists()) {
            entity.setResourceDownloadState(0);
            downloadResource(entity, false);
        } else {
            entity.setIsNotifiedItem(true);
            entity.setResourceDownloadState(1);

            if (entity.getUploadedResourceUrl() != null) {
                mDataArrays.add(entity);
                mAdapter.notifyDataSetChanged();
            }

            downloadResource(entity, false);
        }

        checkHeadPicAndDownload(entity);
    }

    // Shows an info item; the notified flag keeps a replayed item from being appended twice.
    public void receiveInfo(final ChatMsgEntity entity) {
        mActualListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        setMsgEntitySendDate(entity, 1);

        if (!entity.getIsNotifiedItem()) {
            entity.setIsNotifiedItem(true);
            mDataArrays.add(entity);
        }

        mAdapter.notifyDataSetChanged();
        mActualListView.setSelection(mListView.getBottom());

        checkHeadPicAndDownload(entity);
    }

    // Clears the entity's time header when it is close to an earlier list item, counted last_index
    // from the end: 1 for incoming items not yet appended, 2 after an upload whose entity is
    // already last. It returns early when the list is shorter than last_index.
    private void setMsgEntitySendDate(ChatMsgEntity entity, int last_index) {
        if (mDataArrays.size() == 0 || mDataArrays.size() < last_index) {
            return;
        }

        String curDateTime = entity.getSendDate();
        String lastDateTime = mDataArrays.get(mDataArrays.size() - last_index).getSendDate();

        // Characters 0-13 of the send date are compared as a whole and characters 15-16 as a
        // two-digit number; if the first part differs the header is kept.
        String curDateRaw = curDateTime.substring(0, 14);
        String curPhase = curDateTime.substring(15, 17);
        String lastDateRaw = lastDateTime.substring(0, 14);
        String lastPhase = lastDateTime.substring(15, 17);

        if (!curDateRaw.equals(lastDateRaw)) { // 只要日期不同，就必显示时间
            return;
        }

        if (curPhase.equals(lastPhase)) {
            entity.setDate("");
        } else {
            int curPhaseInt = curPhase.startsWith("0") ? Integer.parseInt(curPhase.substring(1)) : Integer.parseInt(curPhase);
            int lstPhaseInt = lastPhase.startsWith("0") ? Integer.parseInt(lastPhase.substring(1)) : Integer.parseInt(lastPhase);

            // With a threshold of 5, minutes 05 and 09 differ by 4, so the header is cleared; 05
            // and 12 differ by 7, so it stays.
            if (curPhaseInt - lstPhaseInt <= Integer.parseInt(getString(R.string.chat_display_time_phaset))) {
                entity.setDate("");
            }
        }
    }

    // Appends one of the user's own messages and scrolls to it, without time-header processing or
    // notifications.
    public void refreshOnReveiveMySelfMsg(ChatMsgEntity entity) {
        mActualListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mDataArrays.add(entity);
        mAdapter.notifyDataSetChanged();
        mActualListView.setSelection(mListView.getBottom());
    }

    // Starts a head-picture download when the file for this user id is missing and a head URL is
    // known; an empty URL skips it.
    private void checkHeadPicAndDownload(ChatMsgEntity entity) {
        File headPicFile = new File(entity.getHeadCacheUrl(), entity.getUserId() + getResources().getString(R.string.user_head_extension));

        if (!headPicFile.exists() && !entity.getHeadUrl().equals("")) {
            entity.setHeadDownloadState(0);
            downloadResource(entity, true);
        }
    }

    // Creates one handler per download, bound to the entity it reports on. It uses the calling
    // thread's looper, so callers must be on the main thread. what 0-2 cover the attachment, 3-5
    // the head picture, and 6 an already present resource.
    private Handler getResourceDownloadHandler(final ChatMsgEntity entity) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!Thread.currentThread().isInterrupted()) {
                    switch (msg.what) {
                        case 0: // 正在下载
                            Log.v("ChatMainActivity", "资源下载中...");

                            break;
                        case 1: // 下载完成
                            Log.v("ChatMainActivity", "资源下载完成");

                            entity.setResourceDownloadState(1);

                            // Success and failure both append an entity that is not yet in the
                            // list, so a failed download still appears, with state 2.
                            if (!entity.getIsNotifiedItem()) {
                                receiveMsgVibrate();

                                entity.setIsNotifiedItem(true);
                                mDataArrays.add(entity);
                            }

                            mAdapter.notifyDataSetChanged();

                            break;
                        case 2: // 下载失败
                            Log.v("ChatMainActivity", "资源下载失败");

                            entity.setResourceDownloadState(2);

                            if (!entity.getIsNotifiedItem()) {
                                receiveMsgVibrate();

                                entity.setIsNotifiedItem(true);
                                mDataArrays.add(entity);
                            }

                            mAdapter.notifyDataSetChanged();

                            break;
                        case 3: // 正在下载头像
                            Log.v("ChatMainActivity", "正在下载头像");

                            entity.setHeadDownloadState(0);

                            break;
                        case 4: // 头像下载失败
                            Log.v("ChatMainActivity", "头像下载失败");

                            // A file named <userId>_waitToDelete plus the head extension, if
                            // present, is renamed back to the head file so the previous picture is
                            // kept.
                            File oldHead = new File(entity.getHeadCacheUrl(), entity.getUserId() + "_waitToDelete" + getResources().getString(R.string.user_head_extension));

                            if (oldHead.exists()) {
                                oldHead.renameTo(new File(entity.getHeadCacheUrl(), entity.getUserId() + getResources().getString(R.string.user_head_extension)));

                                entity.setHeadDownloadState(1);
                            } else {
                                entity.setHeadDownloadState(2);

                                mAdapter.notifyDataSetChanged();
                            }

                            break;
                        case 5: // 头像下载成功
                            Log.v("ChatMainActivity", "头像下载成功");

                            // After a successful head download, the _waitToDelete file is removed.
                            oldHead = new File(entity.getHeadCacheUrl(), entity.getUserId() + "_waitToDelete" + getResources().getString(R.string.user_head_extension));

                            if (oldHead.exists()) {
                                Log.v("ChatMainActivity", "删除了原来头像");

                                oldHead.delete();
                            }

                            entity.setHeadDownloadState(1);

                            mAdapter.notifyDataSetChanged();

                            break;
                        case 6: // 资源已下载
                            mAdapter.notifyDataSetChanged();

                            break;
                    }
                }

                super.handleMessage(msg);
            }
        };

        return handler;
    }

    // One upload handler shared by all uploads; each message carries its entity in obj, so
    // concurrent uploads are told apart by the entity rather than by the handler.
    private Handler uploadHandler;
    // Last entity passed to uploadResource; sendSmsToUser reads it on a pool thread, so the
    // success path sets it to the handler's entity before starting the SMS.
    private ChatMsgEntity uploadEntity;

    // Creates the handler lazily on the first call, on the calling thread's looper; the send
    // methods call it from the main thread, so its messages are handled there.
    private Handler getResourceUploadHandler() {
        if (uploadHandler != null) {
            return uploadHandler;
        }

        // Prepare for Uploading
        uploadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!Thread.currentThread().isInterrupted()) {
                    final ChatMsgEntity uploadEntity = (ChatMsgEntity) msg.obj;
                    switch (msg.what) {
                        case 0: // 正在上传
                            // The outgoing entity is appended when its first upload message
                            // arrives; the notified flag stops a second append, and the cleared
                            // date hides the header until the server time is set.
                            if (!uploadEntity.getIsNotifiedItem()) {
                                mActualListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                                uploadEntity.setIsNotifiedItem(true);
                                uploadEntity.setResourceUploadState(0);
                                uploadEntity.setDate("");

                                mDataArrays.add(uploadEntity);
                                mAdapter.notifyDataSetChanged();
                                mActualListView.setSelection(mListView.getBottom());
                            }

                            break;
                        case 1: // 上传完成
                            Log.v("ChatMainActivity", "上传完成");

                            // Plays the sent sound and releases the player when it finishes.
                            final MediaPlayer sendPlay = MediaPlayer.create(ChatMainActivity.this, R.raw.after_upload_voice);
                            sendPlay.start();
                            sendPlay.setOnCompletionListener(new OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    sendPlay.release();
                                }
                            });

                            // 主动请求位置信息
                            OfflineMsgHelper.requestMyCurrentLocation(ChatMainActivity.this);

                            // Sent messages reach the database only here, after the server
                            // accepted them.
                            saveSendChatHistory(uploadEntity);

                            uploadEntity.setResourceUploadState(1);

                            mAdapter.notifyDataSetChanged();

                            // The same entity is broadcast twice, once with the send action and
                            // once with the main-frame send action.
                            Intent msgIntent = new Intent(ChatMsgEntity.SEND_MESSAGE_ACTION);
                            Bundle sendMessageBundle = new Bundle();
                            sendMessageBundle.putSerializable("sendMessageEntity", uploadEntity);
                            msgIntent.putExtras(sendMessageBundle);
                            sendBroadcast(msgIntent);

                            msgIntent = new Intent(ChatMsgEntity.SEND_MESSAGE_ONMAINFRAME_ACTION);
                            msgIntent.putExtras(sendMessageBundle);

                            sendBroadcast(msgIntent);

                            //多图集体发送部分
                            sendNextMutliChoosePic(uploadEntity);

                            // Without satellite SMS, a successful text upload with the checkbox
                            // ticked also forwards the text by SMS on a pool thread; the satellite
                            // case is handled before uploading in uploadResource.
                            if (!ConfigHelper.SATELITE_SMS_ENABLE && uploadEntity.getMsgContentType() == 0 && chkSms.isChecked()) {
                                chkSms.setChecked(false);
                                ChatMainActivity.this.uploadEntity = uploadEntity;

                                MainActivity.cachedThreadPool.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            sendSmsToUser();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(ChatMainActivity.this, "短信转发失败", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                });
                            }

                            Log.v("ChatMainActivity", "发送了广播");

                            break;
                        case 2: // 上传失败
                            Log.v("ChatMainActivity", "上传失败");

                            mActualListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

                            // Failure marks the row and still advances the multi-image queue, so
                            // one failed image does not stop the rest.
                            uploadEntity.setResourceUploadState(2);

                            mAdapter.notifyDataSetChanged();
                            mActualListView.setSelection(mListView.getBottom());

                            sendNextMutliChoosePic(uploadEntity);

                            break;
                        case 3: // 更新进度
                            uploadEntity.setResourceUploadState(0);

                            String progressString = msg.getData().getString("uploadedSize");

                            // The 3-second waiting runnable posts progress without data, so a
                            // missing value shows as "0%".
                            if (progressString == null) {
                                progressString = "0%";
                            }

                            uploadEntity.setUploadedImgPercent(progressString);
                            mAdapter.notifyDataSetChanged();

                            break;
                    }
                }

                super.handleMessage(msg);
            }
        };

        return uploadHandler;
    }

    // Collects phone numbers for the recipient of uploadEntity and texts them. A personal chat
    // uses the colleague's number; the public channel uses every colleague except the sender; a
    // department or custom group uses its members. Only 11-character numbers are used, and nothing
    // is sent when none qualify.
    private void sendSmsToUser() {
        int sendToId = Integer.parseInt(uploadEntity.getSendToUserId());
        int publicId = Integer.parseInt(getString(R.string.app_public_message_id));

        ArrayList<String> cellPhones = new ArrayList<>();

        if (sendToId < publicId) { // 单独发送
            ColleagueInfo colleague = DBManager.getInstance(this).queryColleagueByUserId(sendToId);

            if (colleague == null) {
                return;
            }

            if (colleague.cellPhone.equals("") || colleague.cellPhone.length() != 11) {
                return;
            }

            cellPhones.add(colleague.cellPhone);
        } else {
            if (sendToId == publicId) { // 公共消息
                ArrayList<ColleagueInfo> colleagues = DBManager.getInstance(this).queryAllColleague();

                for (ColleagueInfo colleague : colleagues) {
                    if (String.valueOf(colleague.userId).equals(CurrentUser.getUserId())) {
                        continue;
                    }

                    if (!colleague.cellPhone.equals("") && colleague.cellPhone.length() == 11) {
                        cellPhones.add(colleague.cellPhone);
                    }
                }
            } else {
                if (sendToId < Integer.parseInt(getString(R.string.app_team_message_start_id))) { // 公共组
                    DepartmentInfo department = DBManager.getInstance(this).queryDepartmentByNotifyId(sendToId);

                    if (department != null) {
                        ArrayList<ColleagueInfo> colleaguesOnGroup = DBManager.getInstance(this).queryColleagueByGroupId(department.groupId);

                        for (ColleagueInfo colleague : colleaguesOnGroup) {
                            if (!colleague.cellPhone.equals("") && colleague.cellPhone.length() == 11) {
                                cellPhones.add(colleague.cellPhone);
                            }
                        }
                    }
                } else { // 团队组
                    CustomGroupInfo teamGroup = DBManager.getInstance(this).queryCustomGroupByNotifyId(sendToId);

                    if (teamGroup != null) {
                        ArrayList<ColleagueInfo> colleaguesOnGroup = DBManager.getInstance(this).queryColleagueByCustomGroupId(teamGroup.groupId);

                        for (ColleagueInfo colleague : colleaguesOnGroup) {
                            if (!colleague.cellPhone.equals("") && colleague.cellPhone.length() == 11) {
                                cellPhones.add(colleague.cellPhone);
                            }
                        }
                    }
                }
            }
        }

        if (cellPhones.size() == 0) {
            return;
        }

        SmsManager smsManager = SmsManager.getDefault();

        String smsBody = "系统转发：" + uploadEntity.getText();

        // Bodies over 70 characters, the single-message limit for UCS-2 text, are split with
        // divideMessage and each part is sent to each number.
        if (smsBody.length() > 70) {
            List<String> parts = smsManager.divideMessage(smsBody);

            for (String cellph : cellPhones) {
                for (String item : parts) {
                    smsManager.sendTextMessage(cellph, null, item, null, null);
                }
            }
        } else {
            for (String cellph : cellPhones) {
                smsManager.sendTextMessage(cellph, null, smsBody, null, null);
            }
        }
    }

    // Saves a sent message as read history. The send date is split by position: characters 0-3,
    // 5-6 and 8-9 become the date joined with dashes and everything from index 12 becomes the
    // time, so the send date must have that layout.
    private void saveSendChatHistory(ChatMsgEntity uploadEntity) {
        ChatHistoryInfo chatHistory = new ChatHistoryInfo();
        chatHistory.msgId = uploadEntity.getMsgId();
        chatHistory.userId = Integer.parseInt(uploadEntity.getUserId());
        chatHistory.userName = uploadEntity.getName();
        chatHistory.sendToUserId = Integer.parseInt(uploadEntity.getSendToUserId());
        chatHistory.sendToUserName = CurrentChatToUser.getUserRealName();
        chatHistory.headUrl = uploadEntity.getHeadUrl();

        switch (uploadEntity.getMsgContentType()) {
            case 0:
            default:
                chatHistory.msgContent = uploadEntity.getText();

                break;
            case 1:
                chatHistory.localImgFile = uploadEntity.getLocalImgFile();
                chatHistory.imgUrl = uploadEntity.getImgUrl();

                // A non-null time on an image marks an emotion, stored as "Emotions" so
                // getChatMsgEntity treats it the same way on reload.
                if (uploadEntity.getTime() != null) {
                    chatHistory.timeDuration = "Emotions";
                }

                break;
            case 2:
                chatHistory.localAudioFile = uploadEntity.getLocalAudioFile();
                chatHistory.audioUrl = uploadEntity.getAudioUrl();
                chatHistory.timeDuration = uploadEntity.getTime();
                break;
            case 3:
                chatHistory.localVideoFile = uploadEntity.getLocalVideoFile();
                chatHistory.videoUrl = uploadEntity.getVideoUrl();
                chatHistory.localImgFile = uploadEntity.getLocalImgFile();
                chatHistory.timeDuration = uploadEntity.getTime();

                break;
            case 6:
                chatHistory.msgContent = uploadEntity.getText();

                ChatMsgArticle chatMsgArticle = new ChatMsgArticle(uploadEntity.getText());
                chatHistory.timeDuration = chatMsgArticle.getAnnounceId();

                break;
            case 7:
                chatHistory.msgContent = uploadEntity.getText();

                break;
        }

        chatHistory.sendDate = uploadEntity.getSendDate().substring(0, 4) + "-" + uploadEntity.getSendDate().substring(5, 7) + "-" + uploadEntity.getSendDate().substring(8, 10);
        chatHistory.sendTime = uploadEntity.getSendDate().substring(12);
        chatHistory.chatMode = uploadEntity.getChatMode();
        chatHistory.msgType = String.valueOf(uploadEntity.getMsgType());
        chatHistory.msgContentType = uploadEntity.getMsgContentType();
        chatHistory.readStatus = 1; // 已读状态。

        chatHistory.extra = uploadEntity.extra;

        DBManager.getInstance(this).addChatHistory(chatHistory);
    }

    // Downloads on a pool thread: images fetch the image, audio the audio, videos the thumbnail
    // unless already marked downloaded (then only a refresh is posted), and head downloads fetch
    // the head URL. Other content types do nothing.
    public void downloadResource(final ChatMsgEntity entity, final boolean isDownloadHead) {
        final Handler handler = getResourceDownloadHandler(entity);

        MainActivity.cachedThreadPool.execute(new Runnable() {
            public void run() {
                if (!isDownloadHead) { // Chat Resources
                    switch (entity.getMsgContentType()) {
                        case 1:
                            downloadHttpResource(entity.getImgUrl(), entity.getLocalImgFile(), handler, isDownloadHead);

                            break;
                        case 2:
                            downloadHttpResource(entity.getAudioUrl(), entity.getLocalAudioFile(), handler, isDownloadHead);

                            break;
                        case 3:
                            if (entity.getResourceDownloadState() == 1) {
                                handler.sendEmptyMessage(6);
                            } else {
                                downloadHttpResource(entity.getImgUrl(), entity.getLocalImgFile(), handler, isDownloadHead);
                            }

                            break;
                    }
                } else { // Users Head Picture
                    downloadHttpResource(entity.getHeadUrl(), entity.getLocaHeadFile(), handler, isDownloadHead);
                }
            }
        });
    }

    // Streams the URL to the file in 1 KB chunks, posting a progress message per chunk. An
    // existing file is not downloaded again and counts as success. On failure the file is deleted
    // and 2 or 4 is posted; on success 1 or 5.
    private boolean downloadHttpResource(String resourceUrl, String saveFileName, Handler handler, boolean isDownloadHead) {
        boolean ret = false;

        FileOutputStream fos = null;
        InputStream in = null;

        try {
            if (!isDownloadHead) {
                handler.sendEmptyMessage(0);
            } else {
                handler.sendEmptyMessage(3);
            }

            File resourceFile = new File(saveFileName);

            byte[] b;

            if (!resourceFile.exists()) {
                in = new URL(resourceUrl).openStream();
                fos = new FileOutputStream(resourceFile);
                b = new byte[1024];
                int len;

                while ((len = in.read(b)) != -1) {
                    fos.write(b, 0, len);

                    if (!isDownloadHead) {
                        handler.sendEmptyMessage(0);
                    } else {
                        handler.sendEmptyMessage(3);
                    }
                }

                in.close();
                fos.close();
            }

            ret = true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DownloadHelper.safeClose(in);
            DownloadHelper.safeClose(fos);
        }

        if (!ret) {
            new File(saveFileName).delete();
            if (!isDownloadHead) {
                handler.sendEmptyMessage(2);
            } else {
                handler.sendEmptyMessage(4);
            }
        } else {
            if (!isDownloadHead) {
                handler.sendEmptyMessage(1);
            } else {
                handler.sendEmptyMessage(5);
            }
        }

        return ret;
    }

    // Multipart boundary and separators for uploads; each body ends with "\r\n--+++++--\r\n".
    public static final String BOUNDARY = "+++++";
    public static final String LINE_START = "--";
    public static final String LINE_END = "\r\n";
    public static final int MAX_BUFFER_SIZE = 16384;

    // Normal upload that also drives the list row and progress.
    public void uploadResource(ChatMsgEntity entity) {
        uploadResource(entity, true);
    }

    // Entry point for all uploads. uploadEntity is set first because the SMS forward reads it. The
    // upload handler is fetched on the calling thread, then a pool thread checks the message
    // service status, network presence and network type before uploading.
    public void uploadResource(final ChatMsgEntity entity, final boolean update) {
        uploadEntity = entity;

        // With satellite SMS, a text with the checkbox ticked is forwarded before the upload
        // starts.
        if (ConfigHelper.SATELITE_SMS_ENABLE && uploadEntity.getMsgContentType() == 0 && chkSms.isChecked()) {
            chkSms.setChecked(false);

            MainActivity.cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendSmsToUser();
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ChatMainActivity.this, "短信转发失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        }

        final Handler handler = getResourceUploadHandler();

        MainActivity.cachedThreadPool.execute(new Runnable() {
            public void run() {
                // When the service is down and app_use_signalr is true, the upload is failed after
                // one second with a toast; otherwise a broadcast asks for a restart and the upload
                // continues.
                if (!ConfigHelper.getSignalRStatus(ChatMainActivity.this)) {
                    if (Boolean.parseBoolean(getString(R.string.app_use_signalr))) {
                        // The entity is shown as pending first so the failure posted a second
                        // later has a row to mark.
                        if (update) {
                            handler.obtainMessage(0, entity).sendToTarget();
                        }

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handler.obtainMessage(2, entity).sendToTarget();

                                Toast.makeText(ChatMainActivity.this, "即时通讯服务异常，请稍后再试", Toast.LENGTH_SHORT).show();
                            }
                        }, 1000);

                        return;
                    } else {
                        Intent intent = new Intent(ChatMsgEntity.SEND_MESSAGE_LEAVE_TEAM_ACTION);
                        intent.putExtra("quitCustomGroupId", "及时通讯服务异常，尝试重启");
                        sendBroadcast(intent);
                    }
                }

                NetworkInfo info = sockMan.getActiveNetworkInfo();

                if (info == null) {
                    if (update) {
                        handler.obtainMessage(0, entity).sendToTarget();
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.obtainMessage(2, entity).sendToTarget();

                            Toast.makeText(ChatMainActivity.this, "没有网络连接，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                    }, 1000);

                    return;
                }

                String netType = info.getTypeName();
                boolean netStatus = info.isConnected();

                // Only a connected Wi-Fi, mobile or cellular network is used; any other type fails
                // after one second.
                if (netStatus && (netType.toLowerCase().equals("wifi") || netType.toLowerCase().equals("mobile") || netType.toLowerCase().equals("cellular"))) {
                    uploadHttpResource(entity, handler, update);
                } else {
                    if (update) {
                        handler.obtainMessage(0, entity).sendToTarget();
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.obtainMessage(2, entity).sendToTarget();

                            Toast.makeText(ChatMainActivity.this, "网络连接失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                    }, 1000);
                }
            }
        });
    }

    // Runs on a pool thread and posts one multipart request. Text, article and info messages send
    // their text as the "chatMessageContent" field; files are streamed as "file" with a fixed or
    // chunked length. The reply is split on '#': element 0 says success, 1 is the resource URL and
    // 2 the server send time.
    private void uploadHttpResource(final ChatMsgEntity entity, final Handler handler, final boolean update) {
        boolean ret = false;

        try {
            if (update) {
                handler.obtainMessage(0, entity).sendToTarget();
            }

            HttpURLConnection conn;
            OutputStream output;
            FileInputStream fileInputStream;

            byte[] header;
            byte[] footer;
            String response;

            String urlStr = ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_upload_file_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId() + "&stuid=" + entity.getSendToUserId()
                    + "&sms=" + chkSms.isChecked() + "&orgid=" + ConfigHelper.getCloudOAOrgId(this);
            URL url = new URL(urlStr);

            Uri uri = null;
            String fileName = "";
            String mimeType = "text/plain";

            // Picks the local file, upload name and MIME type by content type; for a video, update
            // true sends the .mp4 and false sends its thumbnail.
            switch (entity.getMsgContentType()) {
                case 0:
                default:
                    uri = Uri.parse("");

                    break;
                case 1:
                    uri = Uri.parse(entity.getLocalImgFile());
                    fileName = entity.getMsgId() + entity.getImgExtension();
                    mimeType = entity.getImgExtension().equals(".gif") ? "image/gif" : "image/jpeg";

                    break;
                case 2:
                    uri = Uri.parse(entity.getLocalAudioFile());
                    fileName = entity.getMsgId() + ".ogg";
                    mimeType = "application/ogg";

                    break;
                case 3:
                    if (update) {
                        uri = Uri.parse(entity.getLocalVideoFile());
                        fileName = entity.getMsgId() + ".mp4";
                        mimeType = "video/mp4";
                    } else {
                        uri = Uri.parse(entity.getLocalImgFile());
                        fileName = entity.getMsgId() + entity.getImgExtension();
                        mimeType = entity.getImgExtension().equals(".gif") ? "image/gif" : "image/jpeg";
                    }

                    break;
                case 6:
                case 7:
                    uri = Uri.parse("");

                    break;
            }

            // HTTPS is chosen by configuration; when server_real_https is false, ToolHelper's host
            // handling is applied to the connection.
            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }

                conn = (HttpsURLConnection) url.openConnection();

                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ((HttpsURLConnection) conn).setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            // Timeouts are stored in seconds in resources and multiplied into milliseconds.
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            StringBuilder headerSB = new StringBuilder();
            headerSB.append(LINE_START).append(BOUNDARY).append(LINE_END);

            if (entity.getMsgContentType() == 0 || entity.getMsgContentType() == 6 || entity.getMsgContentType() == 7) {
                headerSB.append("Content-Disposition: form-data; name=\"").append("chatMessageContent").append("\";").append(LINE_END).append(LINE_END).append(entity.getText());
                header = headerSB.toString().getBytes("UTF-8");
                footer = (LINE_END + LINE_START + BOUNDARY + LINE_START + LINE_END).getBytes("UTF-8");

                // If the connection is still not open after 3 seconds and the upload has not
                // failed, a progress message is posted so the row shows a pending state.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!entity.getUploadConnected() && entity.getResourceUploadState() != 2) {
                            handler.obtainMessage(3, entity).sendToTarget();
                        }
                    }
                }, 3000);

                conn.connect();

                entity.setUploadConnected(true);

                output = null;

                try {
                    output = conn.getOutputStream();

                    output.write(header);
                    output.write(footer);

                    output.flush();
                } finally {
                    DownloadHelper.safeClose(output);
                }
            } else {
                // Emotions are never uploaded: their image URL is reported as the resource URL and
                // success is posted at once.
                if (entity.getMsgContentType() == 1 && entity.getTime() != null) { // 表情图片无需上传文件
                    entity.setUploadedResourceUrl(entity.getImgUrl());

                    handler.obtainMessage(1, entity).sendToTarget();

                    return;
                } else {
                    headerSB.append("Content-Disposition: form-data; name=\"").append("file").append("\";").append(" filename=\"").append(fileName).append("\"").append(LINE_END).append("Content-Type: ").append(mimeType).append(LINE_END).append(LINE_END);
                    header = headerSB.toString().getBytes("UTF-8");
                    footer = (LINE_END + LINE_START + BOUNDARY + LINE_START + LINE_END).getBytes("UTF-8");
                    fileInputStream = new FileInputStream(uri.getPath());

                    OpenForReadResult r = new OpenForReadResult(uri, fileInputStream, ToolHelper.getMimeTypeFromPath(uri.getPath()), fileInputStream.getChannel().size());

                    int contentLength = -1;

                    // The declared length is file size plus header plus footer; with header 200,
                    // file 100000 and footer 12 bytes it is 100212.
                    if (r.length >= 0) {
                        contentLength = (int) r.length + header.length + footer.length;
                    }

                    Log.v("ChatMainActivity", "需上传文件大小: " + contentLength);

                    // Chunked mode is used when the length is unknown or on versions before Froyo;
                    // otherwise a fixed length lets the stream be sent without buffering.
                    boolean useChunked = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO || contentLength == -1;

                    if (useChunked) {
                        conn.setChunkedStreamingMode(MAX_BUFFER_SIZE);
                        conn.setRequestProperty("Transfer-Encoding", "chunked");
                    } else {
                        conn.setFixedLengthStreamingMode(contentLength);
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!entity.getUploadConnected() && entity.getResourceUploadState() != 2) {
                                handler.obtainMessage(3, entity).sendToTarget();
                            }
                        }
                    }, 3000);

                    try {
                        conn.connect();
                    } catch (IOException e) {
                        DownloadHelper.safeClose(fileInputStream);
                        throw e;
                    }

                    entity.setUploadConnected(true);

                    output = null;

                    int progressBytes;

                    try {
                        output = conn.getOutputStream();

                        output.write(header);

                        progressBytes = header.length + 0;
                        // Each read takes at most 16384 bytes, limited to what the stream reports
                        // as available.
                        int bufferSize = Math.min(r.inputStream.available(), MAX_BUFFER_SIZE);
                        byte[] buffer = new byte[bufferSize];
                        bufferSize = r.inputStream.read(buffer, 0, bufferSize);
                        long prevBytes = 0;

                        while (bufferSize > 0) {
                            output.write(buffer, 0, bufferSize);
                            progressBytes += bufferSize;

                            if (progressBytes > prevBytes + 102400) {
                                prevBytes = progressBytes;
                                Log.d("ChatMainActivity", "已上传 " + progressBytes + " of " + contentLength + " bytes");
                            }

                            bufferSize = Math.min(r.inputStream.available(), MAX_BUFFER_SIZE);
                            bufferSize = r.inputStream.read(buffer, 0, bufferSize);

                            if (update) {
                                Message msg = handler.obtainMessage(3, entity);
                                msg.what = 3;
                                Bundle data = new Bundle();

                                // The long cast keeps progressBytes * 100 from overflowing int on
                                // large files. With 200 header bytes and one 16384-byte chunk of
                                // the 100212 above, 16584 * 100 / 100212 gives 16, shown as "16%".
                                data.putString("uploadedSize", (long) progressBytes * 100 / contentLength + "%");

                                msg.setData(data);

                                msg.sendToTarget();

                                Log.d("ChatMainActivity", "当前进度 " + progressBytes * 100 / contentLength + "%");
                            }
                        }

                        output.write(footer);
                        progressBytes += footer.length;

                        output.flush();

                        if (update) {
                            Message msg = handler.obtainMessage(3, entity);
                            msg.what = 3;
                            Bundle data = new Bundle();

                            data.putString("uploadedSize", (long) progressBytes * 100 / contentLength + "%");

                            msg.setData(data);

                            msg.sendToTarget();

                            Log.d("ChatMainActivity", "当前进度 " + progressBytes * 100 / contentLength + "%");
                        }
                    } finally {
                        DownloadHelper.safeClose(r.inputStream);
                        DownloadHelper.safeClose(output);
                    }

                    Log.d("ChatMainActivity", "已上传 " + progressBytes + " of " + contentLength);
                }
            }

            InputStream is = null;
            response = null;
            int rc;

            try {
                rc = conn.getResponseCode();
                Log.d("ChatMainActivity", "response code: " + rc);
                Log.d("ChatMainActivity", "response headers: " + conn.getHeaderFields());

                is = conn.getInputStream();
                // Starts the response buffer at the declared length or 1024 bytes, whichever is
                // larger, since getContentLength returns -1 when it is unknown.
                ByteArrayOutputStream result = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                byte[] buffer = new byte[1024];
                int n;

                while ((n = is.read(buffer)) > 0) {
                    result.write(buffer, 0, n);
                }

                response = result.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }

            Log.d("ChatMainActivity", "got response from server");
            Log.d("ChatMainActivity", response.substring(0, Math.min(256, response.length())));

            String[] responseArg = response.split("#");
            String isSuccess = responseArg[0];

            // Success needs HTTP 200 and "true" as the first element.
            if (rc == 200 && Boolean.parseBoolean(isSuccess)) {
                ret = true;

                // 文件类消息记录服务器返回的资源地址
                if (entity.getMsgContentType() != 7 && (entity.getMsgContentType() != 0 && entity.getMsgContentType() != 6)) {
                    entity.setUploadedResourceUrl(responseArg[1]);
                }

                // The server's send time replaces the local one, and the header check is redone
                // against the item before this entity, which is already in the list.
                entity.setDate(responseArg[2]);
                entity.setSendDate(responseArg[2]);
                setMsgEntitySendDate(entity, 2);

                if (1 == entity.getMsgContentType()) {
                    entity.setImgUrl(entity.getUploadedResourceUrl());
                }

                // The video upload stores the video URL and the thumbnail upload the image URL on
                // the shared entity.
                if (3 == entity.getMsgContentType()) {
                    if (update) {
                        entity.setVideoUrl(entity.getUploadedResourceUrl());
                    } else {
                        entity.setImgUrl(entity.getUploadedResourceUrl());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Failure is posted even for the thumbnail upload, while success without update posts
        // nothing, so only the video upload reports completion.
        if (!ret) {
            handler.obtainMessage(2, entity).sendToTarget();
        } else {
            if (update) {
                handler.obtainMessage(1, entity).sendToTarget();
            }
        }
    }

    // Vibrates when enabled in settings: no delay, 300 ms on, 200 ms off, 300 ms on, and -1 means
    // no repeat.
    private void receiveMsgVibrate() {
        if (ConfigHelper.getMessageVibrateNotify(this)) {
            long[] pattern = {0, 300, 200, 300};
            myVibrator.vibrate(pattern, -1);
        }
    }

    // Opens the item menu; the chosen action returns as request 1001 with "menuIndex" and the
    // entity.
    public void showChatItemPopMenu(ChatMsgEntity entity) {
        Intent itemPopMenuIntent = new Intent(this, ChatItemPopMenu.class);
        Bundle itemPopMenuObject = new Bundle();
        itemPopMenuObject.putSerializable("popMenuEntity", entity);
        itemPopMenuIntent.putExtras(itemPopMenuObject);
        startActivityForResult(itemPopMenuIntent, 1001);
    }

    // Dispatches child results by request code: 1001 item menu, 1002 camera photo, 1004 forward
    // targets, 1005 small video, 1006 call target, 1007 and 1008 article results, 1009 a read
    // position.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        int menuIndex;
        ChatMsgEntity extra;
        String imagePath;

        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                // A missing index falls back to 1, the copy action.
                menuIndex = data.getIntExtra("menuIndex", 1);
                extra = (ChatMsgEntity) data.getSerializableExtra("popMenuEntity");

                switch (menuIndex) {
                    case 1: // 复制消息
                        ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        cmb.setPrimaryClip(ClipData.newPlainText(null, extra.getText()));

                        Toast.makeText(ChatMainActivity.this, "已复制", Toast.LENGTH_SHORT).show();

                        break;
                    case 2: // 转发消息
                        Intent forwardToIntent = new Intent(ChatMainActivity.this, ColleagueInfoList.class);
                        forwardToIntent.putExtra("multiContainCommon", true);
                        forwardToIntent.putExtra("action", "Forward");

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("resendEntity", extra);
                        forwardToIntent.putExtras(bundle);

                        startActivityForResult(forwardToIntent, 1004);

                        break;
                    case 3: // 删除消息
                        // The entity is kept in a field because the remote delete runs later and
                        // handler message 18 calls deleteUserChat afterwards; without the
                        // getIsDxOA setting it is deleted locally at once.
                        delEntity = extra;

                        if (ConfigHelper.getIsDxOA(this)) {
                            MainActivity.cachedThreadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    ToolHelper.deleteUserChatHistory(ChatMainActivity.this, CurrentChatToUser.getUserId(), "false", delEntity.getMsgId(), initialDataHandler);
                                }
                            });
                        } else {
                            deleteUserChat();
                        }

                        break;
                    // Copies an image or video to a folder on external storage and broadcasts a
                    // media-scan request so it shows in the gallery; any exception is shown as a
                    // toast.
                    case 4: // 保存图片
                        try {
                            imagePath = null;

                            if (extra.getMsgContentType() == 1) {
                                imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/KmebOAImages/";
                                File fileImagePath = new File(imagePath);

                                if (!fileImagePath.exists()) {
                                    fileImagePath.mkdir();
                                }

                                ToolHelper.copyFile(extra.getLocalImgFile(), imagePath + extra.getMsgId() + extra.getImgExtension());

                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                Uri uri = Uri.parse("file://" + imagePath + extra.getMsgId() + extra.getImgExtension());
                                intent.setData(uri);
                                sendBroadcast(intent);
                            } else {
                                if (extra.getMsgContentType() == 3) {
                                    imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/KmebOAVideos/";
                                    File fileImagePath = new File(imagePath);

                                    if (!fileImagePath.exists()) {
                                        fileImagePath.mkdir();
                                    }

                                    ToolHelper.copyFile(extra.getLocalVideoFile(), imagePath + extra.getMsgId() + ".mp4");

                                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    Uri uri = Uri.parse("file://" + imagePath + extra.getMsgId() + ".mp4");
                                    intent.setData(uri);
                                    sendBroadcast(intent);
                                }
                            }

                            Toast.makeText(this, "文件已成功保存到" + imagePath + "目录下", Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }

                        break;
                }
            }
        } else if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                try {
                    // 保存当前Cache图片并替换位置
                    processResultFromCamera();

                    imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/KmebOAImages/";
                    File fileImagePath = new File(imagePath);

                    if (!fileImagePath.exists()) {
                        fileImagePath.mkdir();
                    }

                    ToolHelper.copyFile(saveImgFile, imagePath + "send_" + MsgId + ".jpg");

                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.parse("file://" + imagePath + "send_" + MsgId + ".jpg");
                    intent.setData(uri);
                    sendBroadcast(intent);

                    sendImg(saveImgFile, MsgId, new ChatMsgEntity(), false);
                } catch (IOException e) {
                    Toast.makeText(this, "发送图片失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            // The picture-taking flags are reset whether or not the photo was taken.
            ChatMsgEntity.ifRelease = true;
            ChatMsgEntity.ChatTakePictureParentActivity = null;
        } else if (requestCode == 1004) {
            if (resultCode == RESULT_OK) {
                ChatMsgEntity resendEntity = (ChatMsgEntity) data.getSerializableExtra("resendEntity");
                // The forward picker returns the message and an array of ColleagueListItem
                // targets; an empty array ends here without a dialog.
                final Object[] chooseList = (Object[]) data.getSerializableExtra("chooseList");

                if (chooseList.length <= 0) {
                    return;
                }

                final ChatMsgEntity entity = resendEntity;

                AlertDialog.Builder messageTipDialog = new AlertDialog.Builder(this);

                if (chooseList.length == 1) {
                    final ColleagueListItem person = (ColleagueListItem) chooseList[0];
                    switch (person.getDisplayMode()) {
                        // Display mode 0 is a group whose icon is chosen by id range, public
                        // channel, department or custom group; mode 2 is a person shown with the
                        // local head file or a default.
                        case 0: // 区分组图标
                            if (Integer.parseInt(person.getUserId()) == Integer.parseInt(getString(R.string.app_public_message_id))) {
                                messageTipDialog.setIcon(R.drawable.icon);
                            } else if (Integer.parseInt(person.getUserId()) < Integer.parseInt(getString(R.string.app_team_message_start_id))) {
                                messageTipDialog.setIcon(R.drawable.bind_mcontact_reco_friends);
                            } else {
                                messageTipDialog.setIcon(R.drawable.find_more_friend_near_icon);
                            }

                            break;
                        case 2: // 个人画像
                            if (!new File(person.getLocaHeadFile()).exists()) {
                                messageTipDialog.setIcon(R.drawable.defaulthead);
                            } else {
                                messageTipDialog.setIcon(Drawable.createFromPath(person.getLocaHeadFile()));
                            }

                            break;
                    }

                    messageTipDialog.setTitle("转发给【" + person.getName() + "】");
                } else {
                    messageTipDialog.setIcon(R.drawable.bind_mcontact_reco_friends);

                    StringBuilder tmpItem = new StringBuilder();

                    for (Object obj : chooseList) {
                        tmpItem.append(((ColleagueListItem) obj).getName()).append("、");
                    }

                    // Removes the trailing separator, so names A and B give "A、B".
                    tmpItem.delete(tmpItem.length() - 1, tmpItem.length());

                    messageTipDialog.setTitle("转发给【" + tmpItem + "】");
                }

                String tipsTitle;

                if (resendEntity.getMsgContentType() == 0) {
                    tipsTitle = "【选中的文字】？";
                } else {
                    if (resendEntity.getMsgContentType() == 1) {
                        tipsTitle = "【选中的图片】？";
                    } else {
                        tipsTitle = "【选中的视频】？";
                    }
                }

                LayoutInflater adbLayoutInflater = getLayoutInflater();
                final View layout = adbLayoutInflater.inflate(R.layout.app_message_tips, null);
                ((TextView) layout.findViewById(R.id.textView)).setText("是否确定转发" + tipsTitle);

                // The checkbox is shown only for text, and its state is passed to batchSend.
                if (resendEntity.getMsgContentType() == 0) {
                    layout.findViewById(R.id.checkBox).setVisibility(View.VISIBLE);
                } else {
                    layout.findViewById(R.id.checkBox).setVisibility(View.GONE);
                }

                messageTipDialog.setView(layout);

                messageTipDialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ChatMsgDispose.batchSend(ChatMainActivity.this, chooseList, entity, ((CheckBox) layout.findViewById(R.id.checkBox)).isChecked());
                    }
                });

                messageTipDialog.setNegativeButton("否", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                messageTipDialog.show();
            }
        } else if (requestCode == 1005) { // 处理视频信息
            if (resultCode == RESULT_OK) {
                // Sends the video recorded at the path prepared in openCamera.
                sendVideo(saveVideoFile, MsgId, new ChatMsgEntity());
            }
        } else if (requestCode == 1006) {
            if (resultCode == RESULT_OK) {
                ColleagueListItem userInfo = (ColleagueListItem) data.getSerializableExtra("chooseEntity");
                Intent callIntent = new Intent(this, ChooseMode.class);
                callIntent.putExtra("callNumber", userInfo.getUserId());

                startActivity(callIntent);
            }
        } else if (requestCode == 1007) {
            if (resultCode == RESULT_OK) {
                articleJson = data.getStringExtra("GroupAnnounceJson");

                sendArticle(new ChatMsgEntity());
            }
        } else if (requestCode == 1008) {
            // The announcement screen can return an article to send and read-state changes:
            // SetAllRead marks every received article read in memory; otherwise UpdateReddot
            // reloads each article's read state from the database.
            if (resultCode == RESULT_OK && data != null) {
                if (data.hasExtra("GroupAnnounceJson")) {
                    articleJson = data.getStringExtra("GroupAnnounceJson");

                    sendArticle(new ChatMsgEntity());
                }

                if (data.hasExtra("SetAllRead") && data.getBooleanExtra("SetAllRead", false)) {
                    updateFloatLayout();

                    for (ChatMsgEntity msgEntity : mDataArrays) {
                        if (msgEntity.getMsgContentType() == 6 && msgEntity.getMsgType()) {
                            msgEntity.readStatus = 1;
                        }
                    }

                    mAdapter.notifyDataSetChanged();
                } else {
                    if (data.hasExtra("UpdateReddot") && data.getBooleanExtra("UpdateReddot", false)) {
                        updateFloatLayout();

                        for (ChatMsgEntity msgEntity : mDataArrays) {
                            if (msgEntity.getMsgContentType() == 6 && msgEntity.getMsgType()) {
                                ChatMsgArticle chatMsgArticle = new ChatMsgArticle(msgEntity.getText());
                                msgEntity.setReadStatus(DBManager.getInstance(this).queryArticleMsgReadState(chatMsgArticle.getAnnounceId()) ? 1 : 0);
                            }
                        }

                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (requestCode == 1009) {
            if (resultCode == RESULT_OK) {
                updateFloatLayout();

                // The position is an index into mDataArrays; the default of -1 leaves everything
                // unchanged.
                if (data.hasExtra("position")) {
                    int position = data.getIntExtra("position", -1);

                    if (position >= 0) {
                        mDataArrays.get(position).setReadStatus(1);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private ChatMsgEntity delEntity;

    // Deletes delEntity from the database and from the list by its stored list position, refreshes
    // badges when an unplayed voice message is removed, and deletes its local image, video or
    // audio files. When no messages remain between the two parties, the main frame drops the
    // conversation entry.
    private void deleteUserChat() {
        DBManager.getInstance(this).delChatByMsgId(delEntity);
        mDataArrays.remove(delEntity.getListViewPosition());

        if (delEntity.getMsgContentType() == 2 && !delEntity.getIsVoicePlayed()) {
            setAppMainMessageReadNum();
        }

        if (delEntity.getMsgContentType() == 1) {
            File iFile = new File(delEntity.getLocalImgFile());

            if (iFile.exists()) {
                iFile.delete();
            }
        }

        if (delEntity.getMsgContentType() == 3) {
            File iFile = new File(delEntity.getLocalImgFile());
            File vFile = new File(delEntity.getLocalVideoFile());

            if (iFile.exists()) {
                iFile.delete();
            }

            if (vFile.exists()) {
                vFile.delete();
            }
        }

        if (delEntity.getMsgContentType() == 2) {
            File aFile = new File(delEntity.getLocalAudioFile());

            if (aFile.exists()) {
                aFile.delete();
            }
        }

        // 消息集合中当前用户及没有消息时才会显示相应用户
        if (DBManager.getInstance(this).queryMyMsgCountOnSpecifyUser(delEntity.getUserId(), Integer.parseInt(delEntity.getSendToUserId())) == 0) {
            AppMainFrame.instance.removeChatListOnSpecifyUser(delEntity.getUserId(), Integer.parseInt(delEntity.getSendToUserId()));
        }

        mAdapter.notifyDataSetChanged();
    }

    // Resends a forwarded message: text goes through the input box so sendText can read it; images
    // and videos are copied to new send_ files under a new id first; articles are built from the
    // articleJson field. Any failure only shows a toast.
    private void resendMsg(ChatMsgEntity tmpMsg) {
        try {
            if (tmpMsg.getMsgContentType() == 0) { // 文本信息
                mEditTextContent.setText(tmpMsg.getText());

                sendText(new ChatMsgEntity());
            } else {
                if (tmpMsg.getMsgContentType() == 1) { // 发送图片
                    MsgId = UUID.randomUUID().toString();
                    String fileName = imgCache + "send_" + MsgId + tmpMsg.getImgExtension();

                    ToolHelper.copyFile(tmpMsg.getLocalImgFile(), fileName);
                    sendImg(fileName, MsgId, new ChatMsgEntity(), false);
                } else {
                    if (tmpMsg.getMsgContentType() == 6) { // 发送文章
                        sendArticle(new ChatMsgEntity());
                    } else {
                        if (tmpMsg.getMsgContentType() == 3) { // 发送视频
                            MsgId = UUID.randomUUID().toString();
                            String fileName = videoCache + "send_" + MsgId + ".mp4";
                            // The thumbnail keeps the original thumbnail's extension under the new
                            // id.
                            String fileImageName = imgCache + "send_" + MsgId + tmpMsg.getLocalImgFile().substring(tmpMsg.getLocalImgFile().lastIndexOf('.'));

                            ToolHelper.copyFile(tmpMsg.getLocalVideoFile(), fileName);
                            sendVideo(fileName, fileImageName, MsgId, new ChatMsgEntity());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "转发失败", Toast.LENGTH_SHORT).show();
        }
    }

    // Reads the EXIF orientation of the temporary photo, scales it to the configured maximum size,
    // rotates it when needed, writes it to saveImgFile as a full-quality JPEG and copies the EXIF
    // data over. The temporary file is deleted in both the success and the null-bitmap path.
    private void processResultFromCamera() throws IOException {
        int rotate = 0;
        ExifHelper exif = new ExifHelper();

        try {
            exif.createInFile(tmpFile);
            exif.readExifData();

            rotate = exif.getOrientation();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Uri uri = Uri.fromFile(new File(saveImgFile));
        Bitmap bitmap = ToolHelper.getScaledBitmap(tmpFile, Integer.parseInt(getString(R.string.chat_take_pic_maxwidth)), Integer.parseInt(getString(R.string.chat_take_pic_maxheight)), this);

        if (bitmap == null) {
            Toast.makeText(ChatMainActivity.this, "拍照失败，请重试", Toast.LENGTH_SHORT).show();

            cleanup(tmpFile, bitmap);

            return;
        }

        if (rotate != 0) {
            bitmap = ToolHelper.getRotatedBitmap(rotate, bitmap, exif);
        }

        OutputStream os = getContentResolver().openOutputStream(uri);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        os.close();

        exif.createOutFile(uri.getPath());
        exif.writeExifData();

        cleanup(tmpFile, bitmap);
    }

    // Prepares a gallery file for sending into saveImgFile and reports success. A gif is copied
    // byte for byte after changing the target extension to .gif, which keeps the animation; other
    // images are scaled, rotated by their orientation and saved as JPEG. Callers read saveImgFile
    // afterwards because this method may rename it.
    private boolean processResultFromGallery(String filePath) {
        String contentType = ToolHelper.getMimeType(filePath, this);

        if (contentType.equalsIgnoreCase("image/gif")) {
            try {
                saveImgFile = saveImgFile.replace(".jpg", ".gif");

                InputStream in = ToolHelper.getInputStreamFromUriString(filePath, this);
                FileOutputStream f = new FileOutputStream(saveImgFile);
                byte[] buffer = new byte[1024];
                int len1;

                while ((len1 = in.read(buffer)) != -1) {
                    f.write(buffer, 0, len1);
                }

                in.close();
                f.close();

                return true;
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(ChatMainActivity.this, "选取图片失败，请重试", Toast.LENGTH_SHORT).show();

                return false;
            }
        }

        Bitmap bitmap = null;

        try {
            bitmap = ToolHelper.getScaledBitmap(filePath, Integer.parseInt(getString(R.string.chat_take_pic_maxwidth)), Integer.parseInt(getString(R.string.chat_take_pic_maxheight)), this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (bitmap == null) {
            Toast.makeText(ChatMainActivity.this, "选取图片失败，请重试", Toast.LENGTH_SHORT).show();

            return false;
        }

        int orientation = ToolHelper.getImageOrientation(this, Uri.parse(filePath));

        if (orientation != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(orientation);

            try {
                // If rotation runs out of memory, the unrotated bitmap is sent instead.
                Bitmap bitmap0 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                bitmap = bitmap0;
            } catch (OutOfMemoryError ex) {
                // Do Nothing
            }
        }

        OutputStream os = null;

        Uri uri = Uri.fromFile(new File(saveImgFile));

        try {
            os = getContentResolver().openOutputStream(uri);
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

        bitmap.recycle();

        System.gc();

        return true;
    }

    // Recycles the bitmap when present and deletes the temporary file.
    private void cleanup(String tmpFile, Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }

        File file = new File(tmpFile);

        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }

        System.gc();
    }

    // Handles the hold-to-talk gesture while voice mode is on. A press below the record button's
    // top and right of its left edge starts a recording; sliding more than 20 pixels above the
    // button shows the cancel hint; on release the hint decides whether the recording is deleted
    // or sent.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!btn_vocie) {
            return super.onTouchEvent(event);
        }

        Log.v("ChatMainActivity", "1.正在触摸按钮");

        int location[] = new int[2];
        mBtnRcd.getLocationInWindow(location);
        int btn_rc_Y = location[1];
        int btn_rc_X = location[0];

        if (event.getAction() == MotionEvent.ACTION_DOWN && flag == 1) {
            Log.v("ChatMainActivity", "2.按下了按钮");

            if (event.getY() > btn_rc_Y && event.getX() > btn_rc_X) { // 判断手势按下位置是否在录音按钮之间
                Log.v("ChatMainActivity", "3.位置在录音范围内，开始录音 event.getY:" + event.getY() + "  btn_rc_Y:" + btn_rc_Y + " event.getX:" + event.getX() + "  btn_rc_X:" + btn_rc_X);

                rcChat_popup.setVisibility(View.VISIBLE);
                voice_rcd_hint_rcding.setVisibility(View.GONE);
                voice_rcd_hint_loading.setVisibility(View.VISIBLE);
                voice_rcd_hint_tooshort.setVisibility(View.GONE);
                mBtnRcd.setBackgroundResource(R.drawable.voice_rcd_btn_pressed1);
                mBtnRcd.setText("松开 结束");
                MediaPlayer start = MediaPlayer.create(ChatMainActivity.this, R.raw.talkroom_begin);
                start.start();
                start.setOnCompletionListener(new OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });

                // After 300 ms the loading hint becomes the recording hint with a short vibration,
                // unless the recording was already rejected as too short.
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

                // Each recording gets a new UUID-based name, which later becomes the message id.
                voiceFileName = "send_" + UUID.randomUUID().toString();
                voiceName = voiceCache + voiceFileName + ".ogg";
                startRecord(voiceName);

                flag = 2;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP && flag == 2) {
            Log.v("ChatMainActivity", "4.松开了手指");

            mBtnRcd.setBackgroundResource(R.drawable.voice_rcd_btn_normal);
            mBtnRcd.setText(mAutoPlay.isChecked() ? "按住 对讲" : "按住 说话");

            if (voice_rcd_hint_cancel.getVisibility() == View.VISIBLE) {
                Log.v("ChatMainActivity", "7.手指在按钮之外松开，删除录音，取消发送");

                rcChat_popup.setVisibility(View.GONE);
                stopRecord();

                flag = 1;

                File file = new File(voiceName);

                if (file.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            } else {
                voice_rcd_hint_rcding.setVisibility(View.GONE);

                stopRecord();
                endVoiceT = Calendar.getInstance().getTimeInMillis();
                flag = 1;

                // Duration in whole seconds: 3.8 seconds gives 3.
                long time = (endVoiceT - startVoiceT) / 1000;

                // Recordings under 1.5 seconds show the too-short hint for 500 ms and are deleted
                // instead of sent.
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
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }

                    return false;
                }

                Log.v("ChatMainActivity", "6.手指在按钮上松开，保存录音，发送信息");

                sendAudio(time, new ChatMsgEntity());
            }
        }

        if (event.getY() + 20 < btn_rc_Y) { // 判断手势是否移出录音按钮范围
            Log.v("ChatMainActivity", "5.正在录音中，位置不在录音范围内 event.getY:" + event.getY() + " btn_rc_Y:" + btn_rc_Y);

            mBtnRcd.setText(flag == 2 ? "松开手指，取消发送" : (mAutoPlay.isChecked() ? "按住 对讲" : "按住 说话"));

            if (voice_rcd_hint_cancel.getVisibility() != View.VISIBLE) {
                voice_rcd_hint_cancel.setVisibility(View.VISIBLE);
            }

            if (voice_rcd_hint_rcding.getVisibility() != View.GONE) {
                voice_rcd_hint_rcding.setVisibility(View.GONE);
            }
        } else {
            Log.v("ChatMainActivity", "8.正在录音中，且在录音手势范围");

            if (!mBtnRcd.getText().equals("松开 结束")) {
                mBtnRcd.setText(flag == 2 ? "松开 结束" : (mAutoPlay.isChecked() ? "按住 对讲" : "按住 说话"));
            }

            if (voice_rcd_hint_cancel.getVisibility() != View.GONE) {
                voice_rcd_hint_cancel.setVisibility(View.GONE);
            }

            if (voice_rcd_hint_rcding.getVisibility() != View.VISIBLE) {
                voice_rcd_hint_rcding.setVisibility(View.VISIBLE);
            }
        }

        return super.onTouchEvent(event);
    }

    // Starts the sound meter on the file and schedules the first volume poll.
    private void startRecord(String filePath) {
        mSensor.start(filePath);

        mHandler.postDelayed(mPollTask, POLL_INTERVAL);
    }

    // Removes pending poll callbacks before stopping the meter and resets the volume image to its
    // lowest level.
    private void stopRecord() {
        mHandler.removeCallbacks(mSleepTask);
        mHandler.removeCallbacks(mPollTask);

        mSensor.stop();
        volume.setImageResource(R.drawable.amp1);
    }

    // Maps the amplitude to one of seven images, two whole values per step and 12 or more for the
    // top one; 5.7 truncates to 5 and shows amp3.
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

    private Runnable mSleepTask = new Runnable() {
        public void run() {
            stopRecord();
        }
    };

    // Polls the amplitude every 100 ms while recording. The next poll is posted before the limit
    // check so that stopRecord removes it again when the limit is reached.
    private Runnable mPollTask = new Runnable() {
        public void run() {
            double amp = mSensor.getAmplitude();

            updateDisplay(amp);

            mHandler.postDelayed(mPollTask, 100);

            long recordTime = (Calendar.getInstance().getTimeInMillis() - startVoiceT) / 1000;

            // recordTime is whole seconds, so subtracting 0.6 means the recording stops once one
            // second past the limit has elapsed; if the limit were 60, it stops at 61 seconds and
            // sends 60. Setting flag to 1 makes the later release do nothing.
            if ((double) recordTime - 0.60 >= Integer.parseInt(getResources().getString(R.string.chat_max_voice_time))) {
                mBtnRcd.setBackgroundResource(R.drawable.voice_rcd_btn_normal);
                mBtnRcd.setText(mAutoPlay.isChecked() ? "按住 对讲" : "按住 说话");
                voice_rcd_hint_rcding.setVisibility(View.GONE);

                stopRecord();
                flag = 1;
                sendAudio(Long.parseLong(getResources().getString(R.string.chat_max_voice_time)), new ChatMsgEntity());
            }

            // During the last ten seconds a countdown replaces the release hint; with a limit of
            // 60, at 52 seconds it shows 8 seconds left.
            if (recordTime >= Integer.parseInt(getResources().getString(R.string.chat_max_voice_time)) - 10) {
                mBtnTimeout.setVisibility(View.VISIBLE);
                mBtnLoseHandText.setVisibility(View.GONE);
                mBtnTimeout.setText("录音还剩余:" + (Integer.parseInt(getResources().getString(R.string.chat_max_voice_time)) - recordTime) + "秒");
            }
        }
    };

    // Updates the static pause state: a window replaced by a newer chat only resets
    // isSecondWindow, any other stop marks the chat as paused.
    @Override
    protected void onStop() {
        if (isSecondWindow) {
            if (ToolHelper.isAppDebugable(this)) {
                Toast.makeText(ChatMainActivity.this, "在当前聊天窗口打开另一个聊天窗口", Toast.LENGTH_SHORT).show();
            }

            isPaused = false;
            isSecondWindow = false;
        } else {
            if (ToolHelper.isAppDebugable(this)) {
                Toast.makeText(ChatMainActivity.this, "当前聊天窗口被Stop了", Toast.LENGTH_SHORT).show();
            }

            isPaused = true;
        }

        if (!ChatMsgEntity.ifRelease) {
            super.onStop();
            return;
        } else {
            super.onStop();
        }
    }

    // Clears the static pause flag whenever the chat returns to the foreground.
    @Override
    protected void onResume() {
        isPaused = false;

        super.onResume();
    }

    // Stops speech, dismisses the loading dialog and unregisters the receiver if cleanAndExit has
    // not already done so.
    @Override
    protected void onDestroy() {
        if (ToolHelper.isAppDebugable(this)) {
            Toast.makeText(ChatMainActivity.this, "ChatMainActivity被销毁了", Toast.LENGTH_SHORT).show();
        }

        System.gc();

        TtsUtils.onDestroy(this);
        mainPd.dismiss();

        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        super.onDestroy();
    }

    // Back first closes the function panel; only a second back leaves the chat.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (rlFunctions.getVisibility() == View.VISIBLE) {
                rlFunctions.setVisibility(View.GONE);
                rlBottom.setLayoutParams(rlBottomSingleParams);
                mEditTextContent.setCursorVisible(false);
            } else {
                cleanAndExit();
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // Leaves the chat. The receiver check makes the cleanup run once: it unregisters the receiver,
    // clears the static chat target so other code sees no open chat, and stops any voice playback.
    // finish is called either way.
    public void cleanAndExit() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
            if (ToolHelper.isAppDebugable(this)) {
                Toast.makeText(ChatMainActivity.this, "ChatMainActivityDestory, 取消用户" + CurrentChatToUser.getUserRealName() + "的广播监听", Toast.LENGTH_SHORT).show();
            }

            CurrentChatToUser.setUserId("");
            CurrentChatToUser.setUserRealName("");
            CurrentChatToUser.setUserHeadPicUrl("");
            CurrentChatToUser.setLocalHeadFile("");
            CurrentChatToUser.setNotifyId(0);

            MediaPlayer mp = mAdapter.getCurrentPlayMediaPlayer();

            if (mp != null) {
                mp.stop(); // 停止Activity时停止播放
                mp.release();
            }
        }

        finish();
    }

    // Offers to call back from a call-info message: "InfoType" "VoiceCall" means a voice call,
    // anything else a video call needing the camera as well. On consent and granted permissions it
    // opens RtcActivity and stops listening for "receiveCall" on the socket client; bad JSON only
    // logs.
    public void reCallUser(ChatMsgEntity chatMsgEntity) {
        try {
            JSONObject jsonObject = new JSONObject(chatMsgEntity.getText());

            String callType = jsonObject.getString("InfoType").equals("VoiceCall") ? "语音" : "视频";

            final boolean isVoiceCall = jsonObject.getString("InfoType").equals("VoiceCall");

            AlertDialog.Builder adb1 = new AlertDialog.Builder(this);
            adb1.setIcon(R.drawable.question);
            adb1.setTitle("问题");
            adb1.setMessage("是否确定拨打" + callType + "电话给 " + CurrentChatToUser.getUserRealName() + "？");
            adb1.setPositiveButton("是", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};

                    if (!isVoiceCall) {
                        permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
                    }

                    // 请求录音和相机权限
                    PermissionsUtil.requestPermission(ChatMainActivity.this, new PermissionListener() {
                        @Override
                        public void permissionGranted(@NonNull String[] permissions) {
                            // 所有权限获得成功才打开视频通话界面
                            Intent intent = new Intent(ChatMainActivity.this, RtcActivity.class);
                            intent.putExtra("id", CurrentUser.getUserId());
                            intent.putExtra("name", CurrentUser.getUserRealName());
                            intent.putExtra("number", CurrentChatToUser.getUserId());
                            intent.putExtra("isVoiceCall", isVoiceCall);

                            startActivity(intent);

                            // 关闭监听
                            ToolHelper.getSocketClient(ChatMainActivity.this).off("receiveCall");
                        }

                        @Override
                        public void permissionDenied(@NonNull String[] permissions) {
                        }
                    }, permissions);
                }
            });

            adb1.setNegativeButton("否", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            adb1.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Compares sendDateTime as strings, so the order is chronological only when all values share
    // one zero-padded layout.
    class SortByDate implements Comparator<ChatHistoryInfo> {

        @Override
        public int compare(ChatHistoryInfo ca, ChatHistoryInfo cb) {
            return ca.sendDateTime.compareTo(cb.sendDateTime);
        }
    }

    // Bundles an opened upload stream with its URI, MIME type and byte length; the length comes
    // from the file channel size.
    public static final class OpenForReadResult {
        public final Uri uri;
        public final InputStream inputStream;
        public final String mimeType;
        public final long length;

        OpenForReadResult(Uri uri, InputStream inputStream, String type, long len) {
            this.uri = uri;
            this.inputStream = inputStream;
            this.mimeType = type;
            length = len;
        }
    }

    /**
     * 表情ViewPager使用的适配器
     */
    class EmotionPageIndicatorAdapter extends FragmentPagerAdapter {
        public EmotionPageIndicatorAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Creates a fresh EmotionFragment for the emotion set at this position, passing its asset
         * folder as "arg".
         */
        @Override
        public Fragment getItem(int position) {
            //返回对应的Fragment
            System.gc();
            Fragment emotionFragment = new EmotionFragment();
            //绑定参数
            Bundle bundle = new Bundle();
            bundle.putString("arg", EMOTIONPATH[position]);//传参
            emotionFragment.setArguments(bundle);
            return emotionFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the title lookup within the name array.
            return EMOTIONNAME[position % EMOTIONNAME.length];
        }

        @Override
        public int getCount() {
            // One tab per emotion asset folder.
            return EMOTIONPATH.length;
        }
    }

    // Computes the banner counts for a custom group: unread and total announcements. A result such
    // as "(3/10)" splits on '(', '/', '#' and ')' into "", "3", "10", giving 3 unread of 10; an
    // empty result or a parse failure falls back to the counts stored in the database.
    class AnnounceTask extends AsyncTask<CustomGroupInfo, Void, Integer[]> {
        @Override
        protected Integer[] doInBackground(CustomGroupInfo... params) {
            String totalCount = AnnounceMain.getAnnounceNum(ChatMainActivity.this, params[0].groupId);

            int currentCount, totalUnReadCount;

            if (totalCount == null || totalCount.isEmpty()) {
                totalUnReadCount = DBManager.getInstance(ChatMainActivity.this).queryMyUnReadArticleMsgCountOnSpecifyUser(String.valueOf(params[0].notifyId), params[0].notifyId);
                currentCount = DBManager.getInstance(ChatMainActivity.this).queryArticleMsgCountOnSpecifyUser(String.valueOf(params[0].notifyId), params[0].notifyId);
            } else {
                try {
                    String[] tmp = totalCount.split("[\\(/#\\)]");
                    totalUnReadCount = Integer.parseInt(tmp[1]);
                    currentCount = Integer.parseInt(tmp[2]);
                } catch (Exception ignored) {
                    totalUnReadCount = DBManager.getInstance(ChatMainActivity.this).queryMyUnReadArticleMsgCountOnSpecifyUser(String.valueOf(params[0].notifyId), params[0].notifyId);
                    currentCount = DBManager.getInstance(ChatMainActivity.this).queryArticleMsgCountOnSpecifyUser(String.valueOf(params[0].notifyId), params[0].notifyId);
                }
            }

            return new Integer[]{totalUnReadCount, currentCount};
        }

        @Override
        protected void onPostExecute(Integer[] announceCount) {
            // Shows the counts as unread/total in red within the banner text.
            tipsText.setText(Html.fromHtml(String.format(Locale.CHINA, "您有[<font color='red'>%d/%d</font>]条群通知，点击查看。", announceCount[0], announceCount[1])));
            tipsText.requestFocus();
        }
    }

}
