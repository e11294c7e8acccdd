/*
 * Base for the app's screens. The final onCreate sets the layout from getLayoutId, gets the input
 * method manager, then calls initViews and then initDatas. onStart calls showContent each time the
 * screen becomes visible. Between onResume and onPause the screen sits in BeidouHandler's shared
 * agentListeners list, so it gets device callbacks only while in the foreground. The callbacks
 * here are empty defaults for subclasses, except that a connect success clears the app-wide
 * reconnecting flag.
 */
package com.quaritix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.quaritix.MainApp;
import com.quaritix.entity.UserMessage;
import com.quaritix.service.AgentListener;
import com.quaritix.service.BeidouHandler;
import com.valledex.dto.CardFkxxDto;
import com.valledex.dto.CardInfoDto;
import com.valledex.dto.CardZdxxDto;

public abstract class BaseActivity extends FragmentActivity implements AgentListener {
	public InputMethodManager mInputMethodManager;
	/**
	 * A Handler created with no Looper argument binds to the thread that constructs the activity.
	 */
	protected Handler delayHandler = new Handler();

	public void back(View view) {
		finish();
	}

	/**
	 * Opens the home screen as a new task without finishing this activity.
	 */
	protected void performHomePress() {
		Intent intent = new Intent(Intent.ACTION_MAIN); //系统提供的隐式Intent action
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME); // 系统提供的隐式Intent category
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Added here and removed in onPause, so the shared listener list holds only the screen in
		// the foreground.
		BeidouHandler.agentListeners.add(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		showContent();
		showContents(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BeidouHandler.agentListeners.remove(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void finish() {
		// The keyboard is hidden before finishing, while a focused view can still supply a window
		// token.
		hideKeyboard();
        super.finish();
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		initDatas();
	}

	protected abstract void initViews();

	protected abstract int getLayoutId();

	protected abstract void initDatas();

	protected void showContents(boolean force) {
		
	}

	protected abstract void showContent();

	public void hideKeyboard() {
		// Does nothing when the window's soft input mode is already STATE_HIDDEN, or when no view
		// has focus, because the window token comes from the focused view.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null) {
				mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
	
	protected void showMsg(final String msg) {
		// Safe to call from background threads, since the toast is always posted to the UI thread.
		runOnUiThread(new Runnable() {
            public void run() {
            	Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
		});
	}

	@Override
	public void onReceiveBeidouCardInfo(CardInfoDto cardInfoDto) {
		
	}

	@Override
	public void onReceiveBeidouFkxx(CardFkxxDto cardFkxxDto) {
		
	}

	@Override
	public void onReceiveBeidouZdxx(CardZdxxDto cardZdxxDto) {
		
	}
	
	@Override
	public void onReceiveUserMessage(UserMessage userMessage) {
	}

	@Override
	public void onReceiveBeidouUserId(String userId) {
		
	}

	@Override
	public void onBeidouDisconnectSuccess() {
		if (MainApp.getInstance().isRepeatConnecting) {
			
		}
	}

	@Override
	public void onBeidouConnectSuccess() {
		// A successful connection resets the app-wide reconnecting flag held in MainApp.
		MainApp.getInstance().isRepeatConnecting = false;
	}

	@Override
	public void onBeidouLocationReceived(String latitude, String longitude) {
		
	}

	@Override
	public void onAppUpdate() {
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Switches on the event's own key code; the Home case does nothing, and every key still
		// goes to the default handling.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HOME:
			
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void creatExitDialog(){
		new AlertDialog.Builder(getActivity()).setMessage("确定退出?")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming ends the whole process with exit code 0; cancelling only dismisses
				// the dialog.
				System.exit(0);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		}).show();
	}
	
	/**
	 * Returns this, so anonymous inner classes can reach the activity instead of themselves.
	 */
	public Activity getActivity(){
		return this;
	}
}
