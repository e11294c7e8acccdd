package net.pelvonia.cordova.dingtalk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 钉钉授权完成后由钉钉打开（action com.android.dingtalk.openauth.AUTH_RESULT），把结果交给 DingTalkAuth
 */
public class DingTalkAuthCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        DingTalkAuth.onAuthResult(intent.getStringExtra("authCode"), intent.getStringExtra("state"),
                intent.getStringExtra("errorMessage"), intent.getStringExtra("type"));
        finish();
    }
}
