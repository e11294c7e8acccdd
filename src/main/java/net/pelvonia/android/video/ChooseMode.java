/*
 * Lets the user choose a video or voice call to the number passed in the "callNumber" extra. It
 * then requests microphone permission (and camera permission for video) and opens RtcActivity. A
 * touch that no child view handles closes the screen without calling. Once permission is granted,
 * the socket's "receiveCall" listeners are removed; IncomingCallActivity's exit path registers
 * AppMainFrame's handler again.
 */
package net.pelvonia.android.video;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.AppMainFrame;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.utilities.permission.PermissionListener;
import net.pelvonia.android.utilities.permission.PermissionsUtil;
import net.pelvonia.oa.R;

public class ChooseMode extends BaseActivity {
	private String callNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_choose_mode);
		
		callNumber = getIntent().getStringExtra("callNumber");
		
		Button videoButton = (Button) findViewById(R.id.btnVideoCall);
		videoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The activity finishes before the permission request. The granted callback still
				// uses this instance as the Context for the intent and the socket client.
				finish();
				call(false);
			}
		});
		
		Button voiceButton = (Button) findViewById(R.id.btnVoiceCall);
		voiceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				call(true);
			}
		});
	}
	
	private void call(final boolean isVoiceCall){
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
				// Without a live AppMainFrame instance no call starts; the toast asks the user to
				// log in again and retry.
				if(AppMainFrame.instance != null)
				{
					Intent callIntent = new Intent(ChooseMode.this, RtcActivity.class);
					callIntent.putExtra("id", CurrentUser.getUserId());
					callIntent.putExtra("name", CurrentUser.getUserRealName());
					callIntent.putExtra("number", callNumber);
					callIntent.putExtra("isVoiceCall", isVoiceCall);
					startActivity(callIntent);
					// Removes every "receiveCall" listener on the returned client, so
					// incoming-call events go unhandled until one is registered again.
					ToolHelper.getSocketClient(ChooseMode.this).off("receiveCall");
				}
				else
				{
					Toast.makeText(ChooseMode.this, "视频组件异常，请重新登录后重试~", Toast.LENGTH_LONG).show();
				}
			}

			// Denial does nothing; the screen has already finished.
			@Override
			public void permissionDenied(@NonNull String[] permissions) {
			}
        }, permissions);
	}
	
	public boolean onTouchEvent(MotionEvent event){
		finish();
		return true;
	}
}
