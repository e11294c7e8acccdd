/*
 * Full-screen incoming-call screen that can appear over the lock screen. onCreate reads the caller
 * and user ids from the extras and picks the video or voice layout. It shows the caller's cached
 * head image, starts the dot animation, a looping ringtone and vibration, and listens for
 * "removecall". Accepting, once permissions are granted, opens RtcActivity and emits "acceptcall".
 * Rejecting or pressing Back emits "ejectcall". A matching "removecall" means the caller hung up.
 * Every path ends in releaseResource and finish, and the hang-up paths go through backAndExit.
 */
package net.pelvonia.android.video;

import android.Manifest;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;

import java.io.File;
import java.util.concurrent.TimeUnit;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.AppMainFrame;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.utilities.permission.PermissionListener;
import net.pelvonia.android.utilities.permission.PermissionsUtil;
import net.pelvonia.oa.R;

import org.json.JSONException;
import org.json.JSONObject;

public class IncomingCallActivity extends BaseActivity{
	private Socket client;
	private String callerId;
	private String userId;
	private TextView tvResponceText;
	private TextView tvResponceTextVoice;
	private Vibrator vib;
	private MediaPlayer mMediaPlayer;
	private boolean isVoiceCall;
	private boolean isFromComputer;
	/**
	 * Cycles from 0 to 3. It is written by the scheduled pool task and read by showTimeHandler on
	 * the main thread.
	 */
	private int currentDot = 0;

	/**
	 * 响应信息为“邀请您进行视频通话”的“.”更新任务处理
	 */
	private Handler showTimeHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(!Thread.currentThread().isInterrupted()){
                switch(msg.what){
                    case 0:
                    	String s;
                        // Maps the counter to a suffix: 1 gives "", 2 ".", 3 ".." and 0 "...".
                        // Because the task increments before posting, the text grows from no dots
                        // to three and restarts every 2 seconds.
                        switch (currentDot)
                		{
                		case 1:
                			s = "";
                			break;
                		case 2:
                			s = ".";
                			break;
                		case 3:
                			s = "..";
                			break;
                		default:
                			s = "...";
                			break;
                		}
                        // Only the text view of the visible layout is updated.
                        if(isVoiceCall)
                        {
                        	tvResponceTextVoice.setText("邀请您进行语音通话" + s);
                        }
                        else
                        {
                        	tvResponceText.setText("邀请您进行视频通话" + s);
                        }
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// These flags turn the screen on and show the activity above the keyguard when a call
		// arrives on a locked device.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.video_incoming_call);
		
		/**
		 *获取传来的参数 
		 **/
		Bundle bundle = this.getIntent().getExtras();
    	callerId = bundle.getString("CALLER_ID");
    	userId = bundle.getString("USER_ID");
    	// Both flags default to false, so a missing extra means a video call that is not from a
    	// computer.
    	isVoiceCall = bundle.getBoolean("isVoiceCall", false);
    	isFromComputer = bundle.getBoolean("isFromComputer", false);
    
    	
    	/**
    	 * 根据来电类型进行布局
    	 */
    	LinearLayout callerInfoLayout = (LinearLayout) findViewById(R.id.ll_callerName);
    	ImageView headerImage = (ImageView) findViewById(R.id.iv_head);
    	TextView textCallName = (TextView) findViewById(R.id.callerName);
    	tvResponceText = (TextView) findViewById(R.id.tv_responseText);
    	LinearLayout voiceCallerInfoLayout = (LinearLayout) findViewById(R.id.ll_voiceCall);
    	ImageView voiceHeaderImage = (ImageView) findViewById(R.id.iv_headvoice);
    	TextView voiceTextCallName = (TextView) findViewById(R.id.callerNamevoice);
    	tvResponceTextVoice = (TextView) findViewById(R.id.tv_responseTextvoice);
    	((ImageButton) findViewById(R.id.btnReject)).setOnTouchListener(ToolHelper.TouchDark);
    	((ImageButton) findViewById(R.id.btnAccept)).setOnTouchListener(ToolHelper.TouchDark);
    	
        textCallName.setText(bundle.getString("CALLER_NAME"));
        voiceTextCallName.setText(bundle.getString("CALLER_NAME"));
        
    	/**
    	 * 加载来电头像和名称
    	 **/
        String mHeadFullPath = ToolHelper.getAppCacheDirectoryPath(this) + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME + callerId + getString(R.string.user_head_extension);
    	// The head file is looked up by callerId in the app cache, with defaulthead when it is
    	// absent. The video header is set only for video calls, while the voice header is always
    	// set.
    	if(!new File(mHeadFullPath).exists()) {
    		if(!isVoiceCall)
    		{
    			headerImage.setImageResource(R.drawable.defaulthead);
    		}
    		voiceHeaderImage.setImageResource(R.drawable.defaulthead);
    	} else {
    		if(!isVoiceCall)
    		{
				// The video header is zoomed with 80, 80 and the voice header with 120, 120; both
				// are rounded with 10.
				headerImage.setImageBitmap(ToolHelper.toRoundCorner(ToolHelper.zoomImg(
			    		BitmapFactory.decodeFile(mHeadFullPath), 80, 80), 10));
    		}
    		voiceHeaderImage.setImageBitmap(ToolHelper.toRoundCorner(ToolHelper.zoomImg(
		    		BitmapFactory
							.decodeFile(mHeadFullPath), 120, 120), 10));
    	}
    	
    	if(isVoiceCall)
    	{
    		voiceCallerInfoLayout.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		callerInfoLayout.setVisibility(View.VISIBLE);
    	}
    	
    	//邀请您进行视频通话后面的“...”循环
		MainActivity.getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				if (currentDot == 3) {
					currentDot = 0;
				} else {
					currentDot++;
				}
				showTimeHandler.sendEmptyMessage(0);
			}
		}, 0, 500, TimeUnit.MILLISECONDS);
    	
        mMediaPlayer = MediaPlayer.create(this,R.raw.incomingcall);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC );
        mMediaPlayer.setLooping(true);
        mMediaPlayer.start();
		
    	/**
    	 * 启动震动 
    	 **/
    	vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Pattern 0, 100, 1000 with repeat index 0 means: start at once, vibrate for 100 ms, pause
        // for 1 s, and loop until vib.cancel.
        vib.vibrate(new long[]{0L, 100L,1000L}, 0);
    	
    	/**
    	 * 连接Socket端
    	 **/
    	client = ToolHelper.getSocketClient(this);
		// The listener is in place before connect, so it sees "removecall" events from the start
		// of the connection.
		client.on("removecall", onRemoveCall);
		client.connect();
		
    	try {
    		JSONObject userData = new JSONObject();
    	    userData.put("myId", userId);
    	    userData.put("myName", CurrentUser.getUserRealName());
    	    // "resetId" sends the user id from the extras together with the current user's real
    	    // name.
    	    client.emit("resetId", userData);
    	} catch (JSONException e) {
    	    e.printStackTrace();
    	}
    }
	
	/**
	 * The View parameter is unused. A voice call needs RECORD_AUDIO, and a video call also needs
	 * CAMERA. Only permissionGranted accepts; denial leaves the screen ringing.
	 */
	public void acceptCall(View v) {
		String[] permissions;
		if(isVoiceCall){
			permissions = new String[] { Manifest.permission.RECORD_AUDIO };
		}
		else
		{
			permissions = new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA };
		}
		
		PermissionsUtil.requestPermission(this, new PermissionListener(){
			@Override
			public void permissionGranted(@NonNull String[] permissions) {
				acceptCall();
			}

			@Override
			public void permissionDenied(@NonNull String[] permissions) {
			}
        }, permissions);
	}
	
	private void acceptCall(){
		Intent intent = new Intent(this, RtcActivity.class);
    	intent.putExtra("id", CurrentUser.getUserId());
    	intent.putExtra("name", CurrentUser.getUserRealName());
    	intent.putExtra("callerIdChat", callerId);
    	intent.putExtra("isVoiceCall", isVoiceCall);
    	// Unlike ChooseMode's intent, this one carries callerIdChat instead of "number", plus
    	// playVoice and isFromComputer.
    	intent.putExtra("playVoice", false);
    	intent.putExtra("isFromComputer", isFromComputer);
    	startActivity(intent);
    	
    	try {
    		JSONObject callData = new JSONObject();
    	    // Here myId comes from CurrentUser, while reject and Back send the USER_ID extra.
    	    callData.put("myId", CurrentUser.getUserId());
    	    callData.put("callerId", callerId);
    	    client.emit("acceptcall", callData);
    	} catch (JSONException e) {
    	    e.printStackTrace();
    	}
    	
    	// Accepting bypasses backAndExit, so no hang-up sound plays and AppMainFrame's
    	// "receiveCall" listener is not registered again here.
    	releaseResource();
    	finish();
	}
	
	public void rejectCall(View v) {
    	try {
    		JSONObject callData = new JSONObject();
    	    callData.put("myId", userId);
    	    callData.put("callerId", callerId);
    	    client.emit("ejectcall", callData);
    	} catch (JSONException e) {
    	    e.printStackTrace();
    	}
    	
    	Toast.makeText(IncomingCallActivity.this, "结束", Toast.LENGTH_SHORT).show();
    	backAndExit();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//按返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
        	try {
        		JSONObject callData = new JSONObject();
        	    callData.put("myId", userId);
        	    callData.put("callerId", callerId);
        	    client.emit("ejectcall", callData);
        	} catch (JSONException e) {
        	    e.printStackTrace();
        	}
        	
        	Toast.makeText(IncomingCallActivity.this, "结束", Toast.LENGTH_SHORT).show();
        	backAndExit();
			return true;
		} else {

			return super.onKeyDown(keyCode, event);
		}
	}
	
	private Emitter.Listener onRemoveCall = new Emitter.Listener(){
        @Override
        public void call(Object... args) {
        	JSONObject callData = (JSONObject) args[0];
            try {
				String fromId = callData.getString("from");
				String toId = callData.getString("to");
				// Only a hang-up from this caller to this user closes the screen; other
				// "removecall" events are ignored. A payload missing "from" or "to" only prints
				// the JSONException.
				if(callerId.equals(fromId) && userId.equals(toId))
				{
					// The toast goes through runOnUiThread because the socket client calls
					// listeners on its own event thread, not the main thread.
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							Toast.makeText(IncomingCallActivity.this, "对方挂断了电话...", Toast.LENGTH_SHORT).show();
						}
					});
					
					IncomingCallActivity.this.backAndExit();
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
	    }
    };
	
	private void backAndExit() {
		// The hang-up sound uses its own player, which releases itself on completion, separate
		// from mMediaPlayer.
		final MediaPlayer hangupPlay = MediaPlayer.create(this,R.raw.hangup);
		hangupPlay.start();
		hangupPlay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	        @Override
	        public void onCompletion(MediaPlayer mp) {
	            hangupPlay.release();
	        }
	    });
    	
    	// Re-registers AppMainFrame's onReceiveCall on "receiveCall", the event ChooseMode turns
    	// off. It also clears the voice-call and call-ready flags so the next incoming call starts
    	// from a known state.
    	if(AppMainFrame.instance != null)
    	{
    		client.on("receiveCall", AppMainFrame.instance.onReceiveCall);
    		AppMainFrame.instance.receiveCallIsVoiceCall = false;
    		AppMainFrame.instance.isCallReady = false;
    	}
    	
		try {
			// Blocks whichever thread called backAndExit for one second, before the ringtone and
			// vibration are stopped.
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
    	releaseResource();
    	finish();
	}
	
	private void releaseResource(){
		vib.cancel();
    	// Nulling mMediaPlayer makes a second call skip stop and release.
    	if (mMediaPlayer != null) {
    		mMediaPlayer.stop();
    		mMediaPlayer.release();
    		mMediaPlayer = null;
    	}
    	client.off("removecall");
    	
        // Shutting down the pool from MainActivity.getScheduledThreadPool ends the dot task; the
        // check skips the call once the pool is already shut down.
        if (!MainActivity.getScheduledThreadPool().isShutdown()) {
        	MainActivity.getScheduledThreadPool().shutdown();
		}
	}
}
