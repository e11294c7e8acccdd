/*
 * Scans a QR code that configures which server the app talks to. It returns the outcome to the
 * calling activity as a JSON string in the returnValue extra. handleDecode rejects non-QR formats
 * and text that is not in the expected three-part shape, then reopens the camera preview after a
 * dialog. A valid code is stored through ConfigHelper before the activity finishes. Pressing back
 * also finishes with RESULT_OK, so callers must read the Result flag inside the JSON.
 */
package net.pelvonia.android.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;

import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.oa.R;

public class ScanKmebCloudOAQrCode extends CaptureActivity {
    private final String TAG = ScanKmebCloudOAQrCode.class.getSimpleName();

    private final String ErrorMsg1 = "仅支持二维码扫描，请重新扫描！";
    private final String ErrorMsg2 = "二维码不符合规范，请重新扫描！";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.tv_tips).setVisibility(View.VISIBLE);
    }

    @Override
    public void handleDecode(final Result rawResult, Bitmap barcode, float scaleFactor) {
        // The beep plays before validation, so rejected scans beep too.
        playBeepSound();

        if (rawResult.getBarcodeFormat() != BarcodeFormat.QR_CODE) {
            new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("提示").setMessage(ErrorMsg1).
                    setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Resumes scanning one second after the dialog closes, so the user can
                            // try again without leaving the screen.
                            restartPreviewAfterDelay(1000L);
                        }
                    }).show();
            return;
        }

        String strBody=rawResult.getText();
        // split drops trailing empty strings, so text ending in # followed by nothing yields two
        // parts and is rejected.
        String[] array = strBody.split("#");

        // Expected format: server web root#36-character org id#unit name
        if (array.length != 3 || !array[0].toLowerCase().matches("https?://.*") || array[1].length() != 36) {
            new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("提示").setMessage(ErrorMsg2).
                    setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            restartPreviewAfterDelay(1000L);
                        }
                    }).show();
            return;
        }

        Intent intent = new Intent();
        String jsonBody = "{\"Result\": true, \"UnitName\": \"" + array[2] + "\", \"ServerWebRoot\":\"" + array[0] + "\", \"OrgId\":\"" +
                array[1] + "\"}";
        intent.putExtra("returnValue", jsonBody);

        ConfigHelper.setServerWebRoot(this, array[0]);
        ConfigHelper.setUseHttps(this, ConfigHelper.getServerWebRoot(this).toLowerCase().startsWith("https://"));
        ConfigHelper.setCloudOAOrgId(this, array[1]);

        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * 退出
     */
    private void back() {
        Intent intent = new Intent();

        String jsonBody = "{\"Result\": false}";
        intent.putExtra("returnValue", jsonBody);
        // Cancelling still uses RESULT_OK and differs from a successful scan only by Result being
        // false in the JSON.
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    /**
     * 按键
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Checking the repeat count makes a held back key call back only once.
                if (event.getRepeatCount() == 0)
                    back();
                break;
            default:
                break;
        }
        // Every key, back included, is reported as not handled.
        return false;
    }


}
