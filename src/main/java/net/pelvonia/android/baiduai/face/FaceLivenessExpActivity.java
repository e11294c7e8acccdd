/*
 * Extends the liveness-capture screen. When capture completes with status OK, it saves the best
 * frame as a JPEG temp file. It then either passes that file's path to face login or returns the
 * path to the caller as a result. On any of three timeout statuses it shows a dialog whose confirm
 * button returns a cancelled result.
 */
package net.pelvonia.android.baiduai.face;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.baidu.idl.face.platform.FaceStatusEnum;
import com.baidu.idl.face.platform.ui.FaceLivenessActivity;
import com.baidu.idl.face.platform.utils.Base64Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import net.pelvonia.android.baiduai.face.utils.FaceUtils;

/**
 *
 * 活体检测采集界面
 *
 */

public class FaceLivenessExpActivity extends FaceLivenessActivity {
    /**
     * Absolute path of the saved JPEG; it stays null if saving fails and is sent back with either
     * result.
     */
    private String bestImagePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onLivenessCompletion(FaceStatusEnum status, String message,
                                     HashMap<String, String> base64ImageMap) {
        super.onLivenessCompletion(status, message, base64ImageMap);
        // The FaceLogin extra, false by default, chooses between handing the image to face login
        // and returning it to the caller.
        boolean isDoLogin = getIntent().getBooleanExtra("FaceLogin", false);
        // mIsCompletion comes from FaceLivenessActivity; statuses other than OK and the three
        // timeouts get no handling here.
        if (status == FaceStatusEnum.OK && mIsCompletion) {
            saveImage(base64ImageMap);
            if (isDoLogin) {
                // This branch does not finish the activity itself.
                FaceUtils.doFaceLogin(FaceLivenessExpActivity.this, bestImagePath);
            } else {
                Intent intent = new Intent();
                intent.putExtra("file_path", bestImagePath);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

        } else if (status == FaceStatusEnum.Error_DetectTimeout
                || status == FaceStatusEnum.Error_LivenessTimeout
                || status == FaceStatusEnum.Error_Timeout) {
            showMessageDialog("活体检测", "采集超时");
        }
    }

    private void saveImage(HashMap<String, String> base64ImageMap) {
        // Only the bestImage0 entry of the map is saved. It is decoded to a Bitmap and written as
        // a JPEG at quality 80 into a temp file named by a random UUID in the default temporary
        // directory.
        String bestBase64String = base64ImageMap.get("bestImage0");
        Bitmap bitmap = base64ToBitmap(bestBase64String);
        File file = null;
        try {
            file = File.createTempFile(UUID.randomUUID().toString(), ".jpg");
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
            fileOutputStream.close();
            bestImagePath = file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static Bitmap base64ToBitmap(String base64Data) {
        // flag 2: no line wrapping
        byte[] bytes = Base64Utils.decode(base64Data, 2);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private void showMessageDialog(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                FaceLivenessExpActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(title)
                .setMessage(message)
                .setNegativeButton("确认",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.putExtra("file_path", bestImagePath);
                                // Confirming the timeout dialog reports RESULT_CANCELED; file_path
                                // may be null when no image was saved.
                                setResult(Activity.RESULT_CANCELED, intent);
                                FaceLivenessExpActivity.this.finish();
                            }
                        }).show();
    }

    @Override
    public void finish() {
        // Delegates unchanged to the base implementation.
        super.finish();
    }

}
