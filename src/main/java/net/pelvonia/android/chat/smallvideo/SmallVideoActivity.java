package net.pelvonia.android.chat.smallvideo;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import net.pelvonia.oa.R;

/**
 * 录制小视频：点一下开始录制，再点一下（或满10秒）结束，视频保存到VideoPath
 */
public class SmallVideoActivity extends Activity {
	private static final int RECORD_MAX_TIME = 10 * 1000;

	private SurfaceView mSurfaceView;
	private Camera mCamera;
	private MediaRecorder mRecorder;
	private String mVideoPath;
	private final Handler mHandler = new Handler();

	private final Runnable mStopTask = new Runnable() {
		public void run() {
			stopRecord();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_small_video);

		mVideoPath = getIntent().getStringExtra("VideoPath");
		mSurfaceView = findViewById(R.id.movieRecorderView);

		ImageButton btnRecord = findViewById(R.id.iv_recordbutton);
		btnRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRecorder == null) {
					startRecord();
				} else {
					stopRecord();
				}
			}
		});
	}

	private void startRecord() {
		try {
			mCamera = Camera.open();
			mCamera.unlock();
			mRecorder = new MediaRecorder();
			mRecorder.setCamera(mCamera);
			mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mRecorder.setVideoSize(640, 480);
			mRecorder.setOutputFile(mVideoPath);
			mRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());
			mRecorder.prepare();
			mRecorder.start();
			mHandler.postDelayed(mStopTask, RECORD_MAX_TIME);
		} catch (Exception e) {
			e.printStackTrace();
			release();
			Toast.makeText(this, "相机不可用！", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void stopRecord() {
		mHandler.removeCallbacks(mStopTask);
		try {
			mRecorder.stop();
			setResult(RESULT_OK);
		} catch (RuntimeException e) {
			e.printStackTrace();
			setResult(RESULT_CANCELED);
		}
		release();
		finish();
	}

	private void release() {
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		if (mCamera != null) {
			mCamera.lock();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mStopTask);
		release();
		super.onDestroy();
	}
}
