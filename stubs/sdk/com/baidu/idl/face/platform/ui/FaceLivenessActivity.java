// Stand-in for the Baidu face-liveness SDK's detection screen (camera and native liveness engine, not rebuilt): it cannot recognise faces; once shown it reports the check complete with the one frame it has, a blank one.
package com.baidu.idl.face.platform.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.baidu.idl.face.platform.FaceStatusEnum;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class FaceLivenessActivity extends Activity {

	protected boolean mIsCompletion;

	@Override
	protected void onResume() {
		super.onResume();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mIsCompletion || isFinishing())
					return;
				Bitmap frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
				frame.eraseColor(Color.GRAY);
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				frame.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
				HashMap<String, String> images = new HashMap<String, String>();
				images.put("bestImage0", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
				onLivenessCompletion(FaceStatusEnum.OK, "", images);
			}
		});
	}

	public void onLivenessCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageMap) {
		mIsCompletion = status == FaceStatusEnum.OK;
	}
}
