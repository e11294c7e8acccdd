// Stand-in for the zxing Android client's scanner screen (camera preview and decode thread, not rebuilt): a camera frame handed to decodeFrame is decoded with zxing core and a code found goes to handleDecode, which shows its text as zxing's scanner does.
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import net.pelvonia.oa.R;

public class CaptureActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
	}

	/** One frame of the camera. */
	public void decodeFrame(Bitmap frame) {
		int width = frame.getWidth();
		int height = frame.getHeight();
		int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		try {
			Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
			handleDecode(result, frame, 1f);
		} catch (NotFoundException e) {
			// no code in this frame: wait for the next one
		}
	}

	/** As zxing's scanner does, the decoded text is shown. */
	public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
		TextView contents = (TextView) findViewById(R.id.contents_text_view);
		contents.setText(rawResult.getText());
		contents.setVisibility(View.VISIBLE);
	}

	public void restartPreviewAfterDelay(long delayMS) {
	}

	public void playBeepSound() {
	}
}
