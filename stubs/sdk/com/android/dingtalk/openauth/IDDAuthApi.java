// Stand-in for the DingTalk open-auth SDK (sign-in through the DingTalk app, not rebuilt): the call that starts a sign-in.
package com.android.dingtalk.openauth;

public interface IDDAuthApi {

	void authLogin();
}
