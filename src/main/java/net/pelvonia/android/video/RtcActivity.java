/*
 * Runs one call screen for both video and voice calls over a WebRtcClient. onCreate reads the call
 * setup from the intent extras and fills in the peer's name and head image; for an outgoing call
 * (number not null) it also starts a waiting-dots animation and a not-online reminder. Once
 * VideoRendererGui calls back, init builds the client, and the client reports back through the
 * RtcListener callbacks, which start the camera, attach renderers and switch the layout to the
 * connected state. Toggle fields such as currentCamera, currentPosition, currentVoiceMode,
 * isVideoStopped and isMuteMicrophone are read and flipped by both the button handlers and the
 * remote callbacks. onDestroy frees media, renderers and notifications, resets audio routing, and
 * stores a call-record message for outgoing calls.
 */
package net.pelvonia.android.video;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.pchab.webrtcclient.PeerConnectionParameters;
import fr.pchab.webrtcclient.WebRtcClient;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import net.pelvonia.android.chat.ChatMsgDispose;
import net.pelvonia.android.chat.ChatMsgInfo;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.AppMainFrame;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseListActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

/**
 * 视频/语音共用一个呼叫图界面
 */
public class RtcActivity extends BaseListActivity implements WebRtcClient.RtcListener
{

	/**
	 * Codec names handed to PeerConnectionParameters in init.
	 */
	private static final String AUDIO_CODEC_OPUS = "opus";
	private static final String VIDEO_CODEC_VP9 = "VP9";
	/**
	 * Renderer rectangles are percentages of the GL view, as VideoRendererGui takes them. While
	 * connecting, the local preview fills the view at (0,0,100,100). Once connected, the preview
	 * shrinks to a 25x25 box at x 74, y 1, so it spans 74..99 across the top-right corner, and the
	 * remote picture takes the full 100x100.
	 */
	private final static int LOCAL_X_CONNECTING = 0;
	private final static int LOCAL_Y_CONNECTING = 0;
	private final static int LOCAL_WIDTH_CONNECTING = 100;
	private final static int LOCAL_HEIGHT_CONNECTING = 100;
	private final static int LOCAL_X_CONNECTED = 74;
	private final static int LOCAL_Y_CONNECTED = 1;
	private final static int LOCAL_WIDTH_CONNECTED = 25;
	private final static int LOCAL_HEIGHT_CONNECTED = 25;
	private final static int REMOTE_X = 0;
	private final static int REMOTE_Y = 0;
	private final static int REMOTE_WIDTH = 100;
	private final static int REMOTE_HEIGHT = 100;
	/**
	 * View groups whose visibility is switched between the waiting, connected, video and voice
	 * states by stopvideo, onStopVideo and onStatusChanged.
	 */
	private LinearLayout btnMuteVoice, btnVoiceMode, btnStopVideo,
			btnChangeCamera, llChatBox, btnOptionArea, btnArea, llCallername,
			llVoiceCall;
	private ImageButton ivMuteVoice, ivVoiceMode;
	private EditText mChatEditText;
	private Vibrator vib;//震动
	private MediaPlayer mMediaPlayer;
	private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
	/**
	 * A non-null number marks an outgoing call and is the peer id. For an incoming call number is
	 * null and callerIdChat is the peer id. The empty defaults are replaced whenever the intent
	 * has extras, and getString may then leave null.
	 */
	private String myId, username, number = "", callerIdChat = "";
	private TextView tvResponceText, tvSwitchMode, tvResponceTextVoice;
	private Chronometer timer;
	/**
	 * True while this side shows the voice layout after a switch, whether made locally in
	 * stopvideo or by the peer in onStopVideo.
	 */
	private boolean isVideoStopped = false;
	private boolean playVoice = false;// 是否需要播放语音
	private boolean isVoiceCall = false;// 是否是语音通话
	/**
	 * Cycles 0..3 on a pool thread every 500 ms and is read on the main thread by showTimeHandler
	 * to pick the dots.
	 */
	private int currentDot = 0;
	/**
	 * Set at the end of the first onCallReady. Later calls then skip the ringtone and, for
	 * incoming calls, skip starting the camera again.
	 */
	private boolean isCallReady = false;
	/**
	 * Created on the main thread, so notOnline and its reposts run there.
	 */
	private Handler handler = new Handler();

	/**
	 * Four render callbacks exist. In the original layout remoteRender is big and localRender is
	 * small. In the swapped layout localRenderCallBackBig and remoteRenderCallBackSmall are shown
	 * and the first pair is sized to zero. Every stream track feeds both renderers of its side, so
	 * a swap only resizes rectangles.
	 */
	private GLSurfaceView vsv;
	private VideoRenderer.Callbacks localRender;
	private VideoRenderer.Callbacks remoteRender;
	private VideoRenderer.Callbacks localRenderCallBackBig;// 本地大窗口
	private VideoRenderer.Callbacks remoteRenderCallBackSmall;// 远程小窗口
	private VideoRenderer localVideoRender;
	private VideoRenderer remoteVideoRender;
	private VideoRenderer localVideoRenderBig;// 本地大窗口
	private VideoRenderer remoteVideoRenderSmall;// 远程小窗口

	private WebRtcClient client;
	/**
	 * Only 1 selects the front-camera calls on client. Any other value selects stopVideo and
	 * onResume.
	 */
	private int currentCamera = 1;// 当前摄像头 1 前置 0 后置
	private int currentPosition = 1;// 当前画面位置 1 本地在小图上 0 本地在大图上
	private int currentVoiceMode = 1;// 当前语音模式（听筒/扬声器） 0 扬声器 1 听筒
	private boolean isMuteMicrophone = false;// 是否已经关闭麦克风
	private boolean isFromComputer = false; // 是否由电脑摄像头发起
	private ChatAdapter mChatAdapter;
	/**
	 * Starts at -1. backAndExit sets 2 and onReject sets 3. onDestroy stores it as the record type
	 * only when the call never connected; a connected call is stored as type 0.
	 */
	private int messageType = -1; // 通话记录消息类型

	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);

		// requestWindowFeature has to run before setContentView or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		// 全屏，锁屏时也显示并点亮屏幕
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		// 屏幕常亮
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.video_rtc_call);

		vib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		mChatEditText = (EditText) findViewById(R.id.chat_input);
		ListView listView = getListView();
		mChatEditText = (EditText) findViewById(R.id.chat_input);
		llChatBox = (LinearLayout) findViewById(R.id.call_chat_box);
		btnStopVideo = (LinearLayout) findViewById(R.id.ll_btnStopVideo);
		btnChangeCamera = (LinearLayout) findViewById(R.id.ll_changeCamera);
		btnOptionArea = (LinearLayout) findViewById(R.id.ll_optionArea);
		btnArea = (LinearLayout) findViewById(R.id.ll_btnArea);
		llCallername = (LinearLayout) findViewById(R.id.ll_callerName);
		ImageView rivImg = (ImageView) findViewById(R.id.iv_head);
		TextView cname = (TextView) findViewById(R.id.name);
		tvResponceText = (TextView) findViewById(R.id.tv_responseText);
		tvSwitchMode = (TextView) findViewById(R.id.tv_switchMode);

		//语音模式
		llVoiceCall = (LinearLayout) findViewById(R.id.ll_voiceCall);
		ImageView rivImgVoice = (ImageView) findViewById(R.id.iv_headvoice);
		TextView cnamevoice = (TextView) findViewById(R.id.namevoice);
		tvResponceTextVoice = (TextView) findViewById(R.id.tv_responseTextvoice);

		timer = (Chronometer) findViewById(R.id.chronometer);

		((ImageButton) findViewById(R.id.btnSendMsg))
				.setOnTouchListener(ToolHelper.TouchDark);
		((ImageButton) findViewById(R.id.btnSwitchMode))
				.setOnTouchListener(ToolHelper.TouchDark);
		((ImageButton) findViewById(R.id.btnHangUp))
				.setOnTouchListener(ToolHelper.TouchDark);
		((ImageButton) findViewById(R.id.btnSwitchCamera))
				.setOnTouchListener(ToolHelper.TouchDark);

		ImageButton btnSwitchPosition = (ImageButton) findViewById(R.id.btnRightCorner);

		btnMuteVoice = (LinearLayout) findViewById(R.id.ll_btnMuteVoice);
		ivMuteVoice = (ImageButton) findViewById(R.id.iv_muteVoice);
		ivMuteVoice.setOnTouchListener(ToolHelper.TouchDark);

		btnVoiceMode = (LinearLayout) findViewById(R.id.ll_btnVoiceMode);
		ivVoiceMode = (ImageButton) findViewById(R.id.iv_voiceMode);
		ivVoiceMode.setOnTouchListener(ToolHelper.TouchDark);

		// 按钮切换图片位置
		btnSwitchPosition.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// currentPosition must always name the pair that is visible. Each branch
				// zero-sizes the shown pair before sizing the other pair, so the two pairs are
				// never shown together.
				if (currentPosition == 1)
				{
					// 原来本地在前面，现在使其在后面
					setOrignalGuiHide();
					setGuiRenderSwitched();
					currentPosition = 0;
				}
				else
				{
					// 原来本地在后面，现在使其在前面
					setSwitchedGuiHide();
					setGuiRenderOrignal();
					currentPosition = 1;

				}
			}
		});

		// Touching the chat list brings back the faded button area. Returning false leaves the
		// event to the list, so it still scrolls.
		listView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				onListTouchEvent(event);
				return false;
			}
		});

		LinkedList<ChatMessage> mMessages = new LinkedList<ChatMessage>();
		mChatAdapter = new ChatAdapter(this, mMessages);
		listView.setAdapter(mChatAdapter);

		vsv = (GLSurfaceView) findViewById(R.id.glview_call);
		// Asks the GL view to keep its EGL context across onPause, so the rendering context is not
		// rebuilt when the call goes to the background.
		vsv.setPreserveEGLContextOnPause(true);
		vsv.setKeepScreenOn(true);

		// 得到配置
		Bundle extras = getIntent().getExtras();
		// With no extras, every field keeps its default: playVoice false, a video call, number ""
		// taken as an outgoing call.
		if (extras != null)
		{
			myId = extras.getString("id");
			number = extras.getString("number");
			callerIdChat = extras.getString("callerIdChat");
			username = extras
					.getString("name");
			playVoice = extras
					.getBoolean("playVoice", true);
			isVoiceCall = extras
					.getBoolean("isVoiceCall", false);
            // A computer-camera caller starts with currentCamera 0, so the later camera calls use
            // the non-front paths.
            isFromComputer = extras.getBoolean("isFromComputer", false);
            if(isFromComputer){
                currentCamera = 0;//电脑摄像头
            }
		}

        // 设置头像
        String headName = number == null ? callerIdChat : number;
        String path = ToolHelper.getAppCacheDirectoryPath(this)
                + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME
                + headName
                + getString(R.string.user_head_extension);
        File file = new File(path);
        // With no cached file both headers get the default head. Otherwise the same file is
        // decoded twice, scaled to 80x80 for the video header and 120x120 for the voice header.
        if (!file.exists())
        {
            rivImg.setImageResource(R.drawable.defaulthead);
            rivImgVoice.setImageResource(R.drawable.defaulthead);
        }
        else
        {
            rivImg.setImageBitmap(ToolHelper.toRoundCorner(
                    ToolHelper.zoomImg(BitmapFactory.decodeFile(path), 80, 80), 10));
            rivImgVoice.setImageBitmap(ToolHelper.toRoundCorner(
                    ToolHelper.zoomImg(BitmapFactory.decodeFile(path), 120, 120), 10));
        }

		// 设置拨打人和被叫人
		try
		{
			// Integer.parseInt throws on a null or non-numeric id. The catch then leaves both name
			// views unset. A numeric id with no colleague row shows the fixed fallback label
			// instead.
			ColleagueInfo info = DBManager.getInstance(this)
					.queryColleagueByUserId(Integer.parseInt(headName));
			String name = info != null ? info.realName : "指挥中心";
			cname.setText(name);
			cnamevoice.setText(name);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// Voice calls show the voice panel and video calls show the caller-name bar.
		// onStatusChanged hides the bar once connected.
		if(isVoiceCall)
        {
            llVoiceCall.setVisibility(View.VISIBLE);
        }
        else
        {
            llCallername.setVisibility(View.VISIBLE);
        }

        // Outgoing calls only. Every 500 ms a pool task advances currentDot 0→1→2→3→0 and posts
        // message 0 to showTimeHandler, because the task is off the main thread and cannot touch
        // views. The dots read "", ".", "..", "..." from step 1 onward. The task stops when
        // onStatusChanged or onDestroy shuts the pool down. notOnline fires once after 15 s unless
        // onStatusChanged removes it first.
        if(number!=null){
                //正在连接
			MainActivity.getScheduledThreadPool().scheduleAtFixedRate(
					new Runnable()
					{
						public void run()
						{
							if (currentDot == 3)
							{
								currentDot = 0;
							}
							else
							{
								currentDot++;
							}
							showTimeHandler.sendEmptyMessage(0);
						}
					}, 0, 500/* 开始时间，间隔时间 */, TimeUnit.MILLISECONDS);

			// call post delayed 15s后还未连接上，提示用户不在线
			handler.postDelayed(notOnline, 15000);
		}

		// local and remote render
		VideoRendererGui.setView(vsv, new Runnable()
		{
			@Override
			public void run()
			{
				// init runs only when VideoRendererGui calls back after setView, so client stays
				// null until then. backAndExit, stopvideo, onStatusChanged's owner and onDestroy
				// reach client after that point or check it for null.
				init();
			}
		});

		// Remote starts full size and the local preview also starts full size for the waiting
		// screen. The last two renderers start at zero size for the swapped layout. The final flag
		// mirrors only the local renderers.
		remoteRender = VideoRendererGui.create(REMOTE_X, REMOTE_Y,
				REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
		localRender = VideoRendererGui.create(LOCAL_X_CONNECTING,
				LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING,
				LOCAL_HEIGHT_CONNECTING, scalingType, true);
		localRenderCallBackBig = VideoRendererGui.create(0, 0, 0, 0,// 隐藏大窗口
				scalingType, true);
		remoteRenderCallBackSmall = VideoRendererGui.create(0, 0, 0, 0,// 隐藏小窗口
				scalingType, false);

	}

	/**
	 * First runs 15 s after an outgoing call starts. It then reposts itself every 5 s until
	 * onStatusChanged or onDestroy removes it.
	 */
	Runnable notOnline = new Runnable()
	{
		@Override
		public void run()
		{
			Toast.makeText(RtcActivity.this, "对方似乎不在线，请稍后再试...",
					Toast.LENGTH_LONG).show();
			handler.postDelayed(this, 5000);//之后每5秒重复提示一次
		}
	};

	private void onListTouchEvent(MotionEvent ev)
	{
		// If the area is already visible, a fade is already scheduled, so nothing is restarted.
		if (btnArea.getVisibility() == View.VISIBLE)
		{
			return;
		}

		btnArea.setVisibility(View.VISIBLE);
		setFadeOutOpArea();
	}

	// 初始化
	private void init()
	{
		Point displaySize = new Point();
		getWindowManager().getDefaultDisplay().getSize(displaySize);
		// The first argument turns video off for a voice call. The display size in pixels is
		// passed as the video size.
		PeerConnectionParameters params = new PeerConnectionParameters(
				!isVoiceCall, false, displaySize.x, displaySize.y, 15, 1,
				VIDEO_CODEC_VP9, true, 1, AUDIO_CODEC_OPUS, true);
		client = new WebRtcClient(RtcActivity.this, isFromComputer, params, myId, number, callerIdChat);
		if (!isVoiceCall)
		{
			// A caller opens the camera here. A callee opens it later through onCallReady and
			// startCam, or through answer.
			if (number != null)// 若是主动发起
				client.setCamera();
			// 若是接受别人的呼叫就直接在onCallReady里start cam
		}
		else
		{
			// init is reached from the renderer callback rather than a UI event, so the view
			// change is posted to the UI thread. Voice calls never show the GL view.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{

					vsv.setVisibility(View.GONE);

				}
			});
		}
	}

	// 发送消息
	public void sendMessage(View view) {
		String content = mChatEditText.getText().toString();

		// Empty input only shows a toast; nothing is added or sent.
		if (content.equals(""))
		{
			Toast.makeText(this, "说点啥呗~", Toast.LENGTH_SHORT).show();
			return;
		}

		ChatMessage mm = new ChatMessage(myId, username, content, System.currentTimeMillis());

		// The message is added to the local list before the JSON is built. A JSON failure still
		// leaves it shown locally and the input cleared.
		mChatAdapter.addMessage(mm);

		JSONObject OjlineMessage = new JSONObject();
		try
		{
			// Messages go to number, or to callerIdChat when number is null or empty. This is one
			// of the few places where an empty number is treated like null.
			if(number ==null || number.equals("")){
				OjlineMessage.put("to", callerIdChat);
			}
			else
			{
				OjlineMessage.put("to", number);
			}

			OjlineMessage.put("user_id",
					mm.getSenderId());
			OjlineMessage.put("user_name",
					mm.getSender());
			OjlineMessage.put("msg",
					mm.getMessage());
			OjlineMessage.put("time",
					mm.getTimeStamp());
			client.transmitChat(OjlineMessage);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// 隐藏键盘并清空edittext
		if (getCurrentFocus() != null)
		{
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);// 隐藏键盘
			// Hides the keyboard through the token of the clicked view, the send button.
			imm
					.hideSoftInputFromWindow(view.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
		}
		mChatEditText.setText("");
	}

	// 挂断按钮
	public void hangup(View view)
	{
		backAndExit();
	}

	// 按返回键也挂断并退出
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key hangs up like the hang-up button and consumes the event, so super never
		// finishes the activity a second time.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			backAndExit();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 退出
	private void backAndExit()
	{
		Toast.makeText(this, "结束", Toast.LENGTH_SHORT).show();
		// Set before finish so onDestroy can store 2 as the record type if the call never
		// connected.
		messageType = 2;
		playHangupVoice();

		if (client != null)
		{
			try
			{
				// 通知对方移除本次呼叫
				String to = number != null ? number : callerIdChat;
				// Waits one second on the calling thread before telling the peer to remove the
				// call. Any failure is only logged, and finish runs either way.
				Thread.sleep(1000);
				JSONObject OjlineMessage = new JSONObject();
				OjlineMessage.put("to", to);
				OjlineMessage.put("from", myId);
				client.removeCall(OjlineMessage);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		this.finish();
	}

	// 停止视频/切换对讲
	public void stopvideo(View view)
	{
		if (client != null)
		{
			// Each branch first stops or resumes the camera that currentCamera selects, then flips
			// isVideoStopped. Switching to voice routes audio to the earpiece (mode 1) and
			// switching back to video routes it to the speaker (mode 0). Both directions unmute
			// the microphone.
			if (isVideoStopped == false)
			{
				if (currentCamera == 1)
				{
					client.stopFrontVideo();
				}
				else
				{
					client.stopVideo();
				}

				isVideoStopped = true;
				vsv.setVisibility(View.GONE);
				llVoiceCall.setVisibility(View.VISIBLE);
				btnMuteVoice.setVisibility(View.GONE);
				btnVoiceMode.setVisibility(View.VISIBLE);
				ivMuteVoice.setBackgroundResource(R.drawable.mute_off);
				ivVoiceMode.setBackgroundResource(R.drawable.speaker_off);
				// 默认启用听筒
				currentVoiceMode = 1;
				ToolHelper.setDeviceVoiceMode(this, currentVoiceMode);
				// 默认不开启静音
				isMuteMicrophone = false;
				ToolHelper.setDeviceMicrophoneMute(this, isMuteMicrophone);
				// 隐藏切换摄像头按钮并显示切换语音通信按钮
				btnChangeCamera.setVisibility(View.GONE);
				tvSwitchMode.setText("切换为视频");
				Toast.makeText(this, "已切换为语音通话...", Toast.LENGTH_SHORT)
						.show();
			}
			else
			{
				if (currentCamera == 1)
				{
					client.onFrontResume();
				}
				else
				{
					client.onResume();
				}
				isVideoStopped = false;
				vsv.setVisibility(View.VISIBLE);
				llVoiceCall.setVisibility(View.GONE);
				btnMuteVoice.setVisibility(View.GONE);
				btnVoiceMode.setVisibility(View.GONE);
				ivMuteVoice.setBackgroundResource(R.drawable.mute_off);
				ivVoiceMode.setBackgroundResource(R.drawable.speaker_on);

				// 默认启用扬声器
				currentVoiceMode = 0;
				ToolHelper.setDeviceVoiceMode(this, currentVoiceMode);
				// 默认不开启静音
				isMuteMicrophone = false;
				ToolHelper.setDeviceMicrophoneMute(this, isMuteMicrophone);
				// 显示切换摄像头按钮并隐藏切换语音通信按钮
				btnChangeCamera.setVisibility(View.VISIBLE);
				tvSwitchMode.setText("切换为语音");
				Toast.makeText(this, "已切换为视频通话...", Toast.LENGTH_SHORT).show();
			}
			try
			{
				JSONObject OjlineMessage = new JSONObject();
				// Sends the flag after it was flipped, so switching to voice sends isStop true.
				// The peer applies it in its onStopVideo.
				OjlineMessage.put("to", number != null ? number : callerIdChat);
				OjlineMessage.put("isStop", isVideoStopped);
				OjlineMessage.put("from", myId);
				client.stopVideo(OjlineMessage);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	// 切换摄像头
	public void changeCamera(View view)
	{
		// Stops the active camera, starts the other one and flips currentCamera between 1 and 0.
		// The new index is sent, so the peer's onChangeCamera shows 0 as rear and 1 as front.
		// client is used without a null check, so this assumes init has run.
		if (currentCamera == 1)
		{
			// 原来是前置摄像头
			client.stopFrontVideo();
			client.onResume();
			currentCamera = 0;
		}
		else
		{
			client.stopVideo();

			currentCamera = 1;
			client.onFrontResume();

		}
		try
		{
			JSONObject OjlineMessage = new JSONObject();
			OjlineMessage.put("to", number != null ? number : callerIdChat);
			OjlineMessage.put("cameraindex", currentCamera);
			client.changeCamera(OjlineMessage);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

    //切换语音模式，听筒或者扬声器
    public void changeVoiceMode(View view)
    {
        // Flips between 1 (earpiece) and 0 (speaker) and updates the icon before applying the mode
        // to the device.
        if(currentVoiceMode == 1)
        {
            ivVoiceMode.setBackgroundResource(R.drawable.speaker_on);
            currentVoiceMode = 0;
        }
        else
        {
            currentVoiceMode = 1;
            ivVoiceMode.setBackgroundResource(R.drawable.speaker_off);
        }

        ToolHelper.setDeviceVoiceMode(this, currentVoiceMode);

        //弹出提示
        String info = currentVoiceMode == 0 ? "已切换为扬声器" : "已切换为话筒";
        Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
    }

	//设置麦克风静音与否
	public void setMicrophoneMute(View view)
	{
		try
		{
			// The flag is flipped first, so icon, device state and toast all show the new state.
			isMuteMicrophone = !isMuteMicrophone;
			ivMuteVoice.setBackgroundResource(isMuteMicrophone ? R.drawable.mute_on
					: R.drawable.mute_off);
			ToolHelper.setDeviceMicrophoneMute(this, isMuteMicrophone);
			String info = isMuteMicrophone ? "您的话筒已静音，对方将听不到您的声音"
					: "您的话筒已打开，对方可以听到您的声音";
			Toast.makeText(this, info, Toast.LENGTH_LONG).show();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Runs after super.onPause, and only while the app is in the background, shows an
		// ongoing-call notification with id 0. Its intent uses SINGLE_TOP and CLEAR_TOP so tapping
		// it brings back the existing call screen. Repeated pauses replace the same notification,
		// and onDestroy cancels it.
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// 在后台时提示通话仍在进行
				if (ToolHelper.isAppIsInBackground(getBaseContext()))// 必须在后台
				{
					NotificationManager inManager = (NotificationManager) getApplicationContext()
							.getSystemService(NOTIFICATION_SERVICE);

					Intent inTent = new Intent(getApplicationContext(),
							RtcActivity.class);
					inTent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					PendingIntent incallPendingIntent = PendingIntent
							.getActivity(getApplicationContext(), 0, inTent,
									PendingIntent.FLAG_UPDATE_CURRENT);

					// 创建一个下滑显示的Notification
					NotificationCompat.Builder inBuilder = new NotificationCompat.Builder(
							getApplicationContext());
					inBuilder.setWhen(System.currentTimeMillis());// 设置Notification的时间点
					inBuilder.setContentIntent(incallPendingIntent);
					inBuilder.setSmallIcon(R.drawable.videonotify);

					String callingName = number != null ? number
							: callerIdChat;
					String path = ToolHelper.getAppCacheDirectoryPath(getApplicationContext())
							+ ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME
							+ callingName
							+ getString(R.string.user_head_extension);
					File file = new File(path);
					// The large icon falls back to the default head when no cached image exists or
					// scaling throws IOException.
					if (!file.exists())
					{
						inBuilder.setLargeIcon(BitmapFactory.decodeResource(
								getResources(), R.drawable.defaulthead));
					}
					else
					{
						try
						{
							inBuilder
									.setLargeIcon(ToolHelper
											.getScaledBitmap(
													path,
													90,
													90,
													getApplicationContext()));
						}
						catch (IOException e)
						{
							inBuilder.setLargeIcon(BitmapFactory
									.decodeResource(getResources(),
											R.drawable.defaulthead));
							e.printStackTrace();
						}
					}

					inBuilder.setTicker("通话将保持在后台运行...");
					inBuilder.setContentTitle("OA通话中...");
					ColleagueInfo info = null;
					// Only NumberFormatException is caught here. An unparsable id leaves info
					// null, and the text then shows an empty name.
					try
					{
						info = DBManager.getInstance(
								getApplicationContext())
								.queryColleagueByUserId(
										Integer.parseInt(callingName));
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
					String callingContacterName = info == null ? ""
							: info.realName;
					inBuilder.setContentText("正在与" + callingContacterName + "进行通话中...");
					// 设置闪光(跑马灯模式)
					inBuilder.setLights(Color.BLUE, 3000, 3000);

					// 发送该通知，同一ID多次发送只显示最后一条
					Notification notification = inBuilder.build();
					notification.flags = notification.flags
							| Notification.FLAG_SHOW_LIGHTS
							| Notification.FLAG_AUTO_CANCEL// 用户点击后系统自动清除该条通知
							| Notification.FLAG_NO_CLEAR;
					inManager.notify(0, notification);
				}
			}
		});

	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		// Cancels id 0 from onPause and the chat-message id posted by receiveMessage.
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(0);
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(19821201);

		// Releases the looping ringtone player if onCallReady created one.
		if (mMediaPlayer != null)
		{
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		if (client != null)
		{
			client.onDestroy();
		}

		// 释放掉
		VideoRendererGui.dispose();
		// 还原设备麦克风静音
		ToolHelper.setDeviceMicrophoneMute(this, false);
		// 还原为听筒模式
		ToolHelper.setDeviceVoiceMode(this, 1);

		if (localVideoRender != null)
		{
			localVideoRender.dispose();
		}
		if (remoteVideoRender != null)
		{
			remoteVideoRender.dispose();
		}
		if (localVideoRenderBig != null)
		{
			localVideoRenderBig.dispose();
		}
		if (remoteVideoRenderSmall != null)
		{
			remoteVideoRenderSmall.dispose();
		}

		// Shuts down the pool shared through MainActivity if onStatusChanged has not already done
		// so, which stops the dots task on a never-connected call.
		if (!MainActivity.getScheduledThreadPool().isShutdown())
		{
			MainActivity.getScheduledThreadPool().shutdown();
		}

		timer.stop();

		handler.removeCallbacks(notOnline);

		// Only outgoing calls store a record. The timer becomes visible only in onStatusChanged,
		// so if it is still GONE the call never connected: messageType is stored (2 own hang-up, 3
		// rejected, -1 otherwise) with no content. A connected call is stored as type 0 with the
		// chronometer text, such as "01:23", as content.
		if (number != null)// 如果是主动呼叫别人才签发通话记录消息
		{
			if (timer.getVisibility() == View.GONE)// 未接通
				sendMessage(messageType, null, number);
			else
			// 通话结束
			{
				sendMessage(0,
						timer.getText().toString(),
						number);
			}
		}
		super.onDestroy();
	}

	private void playHangupVoice()
	{
		// When the main frame exists, it listens for incoming calls again and has both call flags
		// cleared, so a new call can be received after this one ends.
		if (AppMainFrame.instance != null)
		{
			//重新监听来电，将receiveCallIsVoiceCall和isCallReady这两个标记设为未接状态
                        ToolHelper.getSocketClient(this).on("receiveCall", AppMainFrame.instance.onReceiveCall);     
			AppMainFrame.instance.receiveCallIsVoiceCall = false;
			AppMainFrame.instance.isCallReady = false;
		}
		// Plays the hang-up sound on its own player, which releases itself on completion,
		// independent of mMediaPlayer.
		final MediaPlayer hangupPlay = MediaPlayer.create(this,
				R.raw.hangup);
		hangupPlay.start();
		hangupPlay.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				hangupPlay.release();
			}
		});
	}

	// 呼叫者和被叫者通话准备
	@Override
	public void onCallReady(String callId)
	{
		// The ringtone loops on the music stream until onAcceptCall or onDestroy stops it. It
		// plays only if playVoice was requested and this is the first onCallReady.
		if (playVoice && !isCallReady)// 防止多次调用时重复播放
		{
			mMediaPlayer = MediaPlayer.create(this, R.raw.incomingcall);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setLooping(true);
			mMediaPlayer.start();
		}
		if (number != null)// 主动呼叫
		{
			try
			{
				// A caller sends "init" to the peer on every onCallReady, unlike the callee
				// branch, which starts the camera only once.
				client.startClient(number, "init", null);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			if (!isCallReady)
			{
				// 被人呼叫
				startCam();
			}
		}
		isCallReady = true;
	}

	@Override
	public void onReject()
	{
		// The toast is posted to the UI thread because this callback comes from the client.
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(getApplicationContext(), "对方挂断了电话...",
						Toast.LENGTH_SHORT).show();

			}
		});

        playHangupVoice();
		// Set before finish so the call record stores 3 if the call never connected. The
		// one-second sleep runs on the calling thread before the screen closes.
		messageType = 3;
		try
		{
			Thread.sleep(1000);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		finish();
	}

	@Override
	public void onStopVideo(final boolean isStop)
	{
		// Mirrors stopvideo for a switch made by the peer, with the same audio defaults. It also
		// hides the stop-video and change-camera buttons while the peer stays on voice and shows
		// both again when the peer returns to video.
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (client != null)
				{
					String info = isStop ? "对方切换为语音通话..." : "对方切换为视频通话...";
					if (isStop)
					{
						if (currentCamera == 1)
						{
							client.stopFrontVideo();
						}
						else
						{
							client.stopVideo();
						}

						isVideoStopped = true;
						vsv.setVisibility(View.GONE);

						btnStopVideo.setVisibility(View.GONE);
						btnChangeCamera.setVisibility(View.GONE);

						llVoiceCall.setVisibility(View.VISIBLE);
						btnMuteVoice.setVisibility(View.GONE);
						btnVoiceMode.setVisibility(View.VISIBLE);
						ivMuteVoice.setBackgroundResource(R.drawable.mute_off);
						ivVoiceMode.setBackgroundResource(R.drawable.speaker_off);
						// 默认启用听筒
						currentVoiceMode = 1;
						ToolHelper.setDeviceVoiceMode(RtcActivity.this,
								currentVoiceMode);
						// 默认不开启静音
						isMuteMicrophone = false;
						ToolHelper.setDeviceMicrophoneMute(RtcActivity.this,
								isMuteMicrophone);
					}
					else
					{
						if (currentCamera == 1)
						{
							client.onFrontResume();
						}
						else
						{
							client.onResume();
						}
						isVideoStopped = false;
						vsv.setVisibility(View.VISIBLE);

						btnStopVideo.setVisibility(View.VISIBLE);
						btnChangeCamera.setVisibility(View.VISIBLE);
						llVoiceCall.setVisibility(View.GONE);
						btnMuteVoice.setVisibility(View.GONE);
						btnVoiceMode.setVisibility(View.GONE);
						ivMuteVoice.setBackgroundResource(R.drawable.mute_off);
						ivVoiceMode.setBackgroundResource(R.drawable.speaker_on);
						// 默认启用扬声器
						currentVoiceMode = 0;
						ToolHelper.setDeviceVoiceMode(RtcActivity.this,
								currentVoiceMode);
						// 默认不开启静音
						isMuteMicrophone = false;
						ToolHelper.setDeviceMicrophoneMute(RtcActivity.this,
								isMuteMicrophone);
					}
					Toast.makeText(RtcActivity.this, info, Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
	}

	@Override
	public void onAcceptCall(String remoteId)
	{
		try
		{

			// Stops the ringtone, waits 1.5 s ignoring interruption, then answers. A JSON failure
			// in answer is only logged.
			if (mMediaPlayer != null)
				mMediaPlayer.stop();

			try
			{
				Thread.sleep(1500);
			}
			catch (InterruptedException e)
			{
			}

			answer(remoteId);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void receiveMessage(final String id, final String name,
			final String msg)
	{
		// The message joins the chat list on the UI thread. While the app is in the background a
		// notification is also posted. Its id and request code are fixed, so a newer message
		// replaces the older one, and onDestroy cancels it.
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ChatMessage mm = new ChatMessage(id, name, msg,
						System.currentTimeMillis());
                mChatAdapter.addMessage(mm);
				// 在后台时提示来视频消息
				if (ToolHelper.isAppIsInBackground(getBaseContext()))// 必须在后台
				{
					NotificationManager inManager = (NotificationManager) getApplicationContext()
							.getSystemService(NOTIFICATION_SERVICE);

					Intent inTent = new Intent(getApplicationContext(),
							RtcActivity.class);
					inTent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					PendingIntent incallPendingIntent = PendingIntent
							.getActivity(getApplicationContext(), 19821201,
									inTent, PendingIntent.FLAG_UPDATE_CURRENT);

					// 创建一个下滑显示的Notification
					NotificationCompat.Builder inBuilder = new NotificationCompat.Builder(
							getApplicationContext());
					inBuilder.setWhen(System.currentTimeMillis());// 设置Notification的时间点
					inBuilder.setContentIntent(incallPendingIntent);
					inBuilder.setSmallIcon(R.drawable.videonotify);

					String path = ToolHelper.getAppCacheDirectoryPath(getApplicationContext())
							+ ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME
							+ id
							+ getString(R.string.user_head_extension);
					File file = new File(path);
					if (!file.exists())
					{
						inBuilder.setLargeIcon(BitmapFactory.decodeResource(
								getResources(), R.drawable.defaulthead));
					}
					else
					{
						try
						{
							inBuilder
									.setLargeIcon(ToolHelper
											.getScaledBitmap(
													path,
													90,
													90,
													getApplicationContext()));
						}
						catch (IOException e)
						{
							inBuilder.setLargeIcon(BitmapFactory
									.decodeResource(getResources(),
											R.drawable.defaulthead));
							e.printStackTrace();
						}
					}

					inBuilder.setTicker(name + "：" + msg);
					inBuilder.setContentTitle(name);
					inBuilder.setContentText(msg);

					// 设置闪光(跑马灯模式)
					inBuilder.setLights(Color.BLUE, 3000, 3000);

					// Default sound is set and then an explicit notification-ringtone URI; both
					// name the system notification sound.
					inBuilder.setDefaults(Notification.DEFAULT_SOUND);// 设置默认铃声

					// 设置通知铃声
					Uri alarmSound = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					inBuilder.setSound(alarmSound);

					// 发送该通知，同一ID多次发送只显示最后一条
					Notification notification = inBuilder.build();
					notification.flags = notification.flags
							| Notification.FLAG_SHOW_LIGHTS
							| Notification.FLAG_AUTO_CANCEL;// 用户点击后系统自动清除该条通知
					inManager.notify(19821201, notification);
				}
			}
		});
	}

	@Override
	public void onChangeCamera(final int cameraIndex)
	{
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Index 0 means rear and any other value means front, matching the cameraindex
				// that changeCamera sends.
				String info = cameraIndex == 0 ? "对方视频切换为后置摄像头..."
						: "对方视频切换为前置摄像头...";
				Toast.makeText(RtcActivity.this, info, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	public void answer(String callerId) throws JSONException
	{
		// Sends "init" to the caller before starting the local camera.
		client.sendMessage(callerId, "init", null);
		startCam();
	}

	private void startCam()
	{
		// Starts the local media through the client. The resulting stream comes back in
		// onLocalStream.
		client.start("kmebVideo");
	}

	@Override
	public void onStatusChanged(final String newStatus)
	{
		// Switches to the connected state. Video calls hide the caller name, show stop-video,
		// schedule the fade and route audio to the speaker. Voice calls show the mute and
		// audio-mode buttons.
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isVoiceCall)
				{
					llCallername.setVisibility(View.GONE);
					btnStopVideo.setVisibility(View.VISIBLE);
					// Reads the client's local stream. The change-camera button appears only when
					// it holds exactly two video tracks.
					if (client.localMS.videoTracks.size() == 2)
					{
						// 只有当前摄像头有两个的时候显示切换摄像头按钮
						btnChangeCamera.setVisibility(View.VISIBLE);
					}
					setFadeOutOpArea();
					// 默认启用扬声器
					currentVoiceMode = 0;
					ToolHelper.setDeviceVoiceMode(RtcActivity.this,
							currentVoiceMode);
				}
				else
				{
					btnMuteVoice.setVisibility(View.VISIBLE);
					btnVoiceMode.setVisibility(View.VISIBLE);
				}

				tvResponceTextVoice.setText("正在进行语音通话...");
				// Stops the waiting-dots task, then shows the chat box and anchors the option area
				// above it.
				if (!MainActivity.getScheduledThreadPool().isShutdown())
				{
					MainActivity.getScheduledThreadPool().shutdown();
				}
				llChatBox.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.ABOVE, R.id.call_chat_box);
				btnOptionArea.setLayoutParams(layoutParams);
				timer.setVisibility(View.VISIBLE);
				// The chronometer counts from this moment and its visibility later tells onDestroy
				// the call connected. The reminder is cancelled, and the pattern {0,100} with
				// repeat -1 vibrates once for 100 ms.
				timer.setBase(SystemClock.elapsedRealtime());
				timer.start();
				handler.removeCallbacks(notOnline);
				vib.vibrate(new long[]
				{ 0, 100 }, -1);
				Toast.makeText(getApplicationContext(), newStatus,
						Toast.LENGTH_SHORT).show();
			}
		});

	}

	private void setFadeOutOpArea()
	{

		// After 7 s the area fades to alpha 0 over 1.5 s, so it is gone 8.5 s after being shown.
		// The end action hides it and restores alpha 1 so the next reveal is opaque.
		btnArea.animate().setStartDelay(7000).setDuration(1500).alpha(0L)
				.withEndAction(new Runnable()
				{
					@Override
					public void run()
					{
						btnArea.setVisibility(View.GONE);
						btnArea.setAlpha(1);
					}
				});
	}

	/**
	 * Created with the main looper during construction, so handleMessage can update text views.
	 * Only message 0 is handled, mapping currentDot 0→"...", 1→"", 2→".", 3→"..".
	 */
	private Handler showTimeHandler = new Handler()
	{

		public void handleMessage(Message msg)
		{
			if (!Thread.currentThread().isInterrupted())
			{
				switch (msg.what)
				{
				case 0:

					String dot;
					switch (currentDot)
					{
					default:
					case 0:
						dot = "...";
						break;
					case 1:
						dot = "";
						break;
					case 2:
						dot = ".";
						break;
					case 3:
						dot = "..";
						break;
					}
					if (isVoiceCall)
						tvResponceTextVoice.setText("等待对方应答" + dot);
					else
						tvResponceText.setText("等待对方应答" + dot);
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onLocalStream(MediaStream localStream)
	{
		// Audio-only streams return early, so voice calls attach no renderers.
		if (localStream.videoTracks.size() == 0)
			return;

		// Stops the camera that currentCamera does not select, using the same pairing as
		// changeCamera, where stopFrontVideo stops the front camera and stopVideo the rear.
		if (currentCamera == 1)
		{
			// 原来是前置摄像头
			client.stopVideo();
		}
		else
		{
			client.stopFrontVideo();
		}

		// Each local track feeds the small preview and the hidden big renderer, so currentPosition
		// swaps need no re-attachment. The preview stays full-screen until a remote stream
		// arrives.
		localVideoRender = new VideoRenderer(localRender);
		localVideoRenderBig = new VideoRenderer(localRenderCallBackBig);// 大屏
		for (int i = 0; i < localStream.videoTracks.size(); i++)
		{
			localStream.videoTracks.get(i).addRenderer(localVideoRender);// 小屏
			localStream.videoTracks.get(i).addRenderer(localVideoRenderBig);
		}
		VideoRendererGui.update(localRender, LOCAL_X_CONNECTING,
				LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING,
				LOCAL_HEIGHT_CONNECTING, scalingType, true);

	}

	@Override
	public void onAddRemoteStream(MediaStream remoteStream, int endPoint)
	{
		if (remoteStream.videoTracks.size() == 0)
			return;

		// Each remote track feeds the big renderer and the hidden small one. setGuiRenderOrignal
		// then moves to the connected layout with the local picture in the corner.
		remoteVideoRender = new VideoRenderer(remoteRender);
		remoteVideoRenderSmall = new VideoRenderer(remoteRenderCallBackSmall);// 小屏
		for (int i = 0; i < remoteStream.videoTracks.size(); i++)
		{
			remoteStream.videoTracks.get(i).addRenderer(remoteVideoRender);// 大屏
			remoteStream.videoTracks.get(i).addRenderer(
					remoteVideoRenderSmall);
		}

		setGuiRenderOrignal();

	}

	/**
	 * Original layout: remote fills 100x100 and local sits in the 25x25 corner box.
	 */
	private void setGuiRenderOrignal()
	{
		VideoRendererGui.update(remoteRender, REMOTE_X, REMOTE_Y, REMOTE_WIDTH,
				REMOTE_HEIGHT, scalingType, false);
		VideoRendererGui.update(localRender, LOCAL_X_CONNECTED,
				LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED,
				LOCAL_HEIGHT_CONNECTED, scalingType, true);
	}

	/**
	 * Hides the original pair by giving both renderers zero size.
	 */
	private void setOrignalGuiHide()
	{
		VideoRendererGui.update(remoteRender, 0, 0, 0, 0, scalingType, false);
		VideoRendererGui.update(localRender, 0, 0, 0, 0, scalingType, true);
	}

	/**
	 * Swapped layout: the local copy fills the view and the remote copy takes the 25x25 corner
	 * box.
	 */
	private void setGuiRenderSwitched()
	{
		VideoRendererGui.update(localRenderCallBackBig, 0, 0, REMOTE_WIDTH,
				REMOTE_HEIGHT, scalingType, true);
		VideoRendererGui.update(remoteRenderCallBackSmall, LOCAL_X_CONNECTED,
				LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED,
				LOCAL_HEIGHT_CONNECTED, scalingType, false);
	}

	private void setSwitchedGuiHide()
	{
		VideoRendererGui.update(remoteRenderCallBackSmall, 0, 0, 0, 0,
				scalingType, false);
		VideoRendererGui.update(localRenderCallBackBig, 0, 0, 0, 0,
				scalingType, true);
	}

	@Override
	public void onRemoveRemoteStream(int endPoint)
	{
		// When the remote stream goes, the local preview returns to the full 100x100 view.
		VideoRendererGui.update(localRender, 0, 0, 100, 100, scalingType, true);
	}

	// 消息入库
	private void sendMessage(int msgType, String content, String number)
	{
		// Stores a call record, not a chat line. Both ids are parsed as integers, so a non-numeric
		// user id or peer number throws NumberFormatException. The record is typed VoiceCall or
		// VideoCall from isVoiceCall.
		int msgFrom = Integer.valueOf(CurrentUser.getUserId());
		int msgTo = Integer.valueOf(number);
		ChatMsgInfo msgInstance = new ChatMsgInfo(
				isVoiceCall ? "VoiceCall" : "VideoCall", String.valueOf(msgFrom), msgType, content);
		ChatMsgDispose.disposeInfo(this, msgInstance, msgFrom, msgTo,
				ChatMsgDispose.FLAG_ALL);

	}

}
