// Stand-in for the DingTalk open-auth SDK (sign-in through the DingTalk app, not rebuilt): the user is taken to agree at once, and the answer (a fresh auth code with the request's state) goes back as an Intent com.android.dingtalk.openauth.AUTH_RESULT to the app's own screen for it.
package com.android.dingtalk.openauth;

import android.app.Activity;
import android.content.Intent;

import java.util.UUID;

public class DDAuthApiFactory {

	public static IDDAuthApi createDDAuthApi(final Activity activity, final AuthLoginParam param) {
		return new IDDAuthApi() {
			@Override
			public void authLogin() {
				Intent intent = new Intent("com.android.dingtalk.openauth.AUTH_RESULT").setPackage(activity.getPackageName());
				intent.putExtra("authCode", UUID.randomUUID().toString().replace("-", ""));
				intent.putExtra("state", param.state);
				intent.putExtra("type", param.responseType);
				activity.startActivity(intent);
			}
		};
	}
}
