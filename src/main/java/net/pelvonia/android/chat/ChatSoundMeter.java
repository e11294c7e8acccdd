package net.pelvonia.android.chat;

import android.media.MediaRecorder;
import android.os.Build;

import java.io.IOException;

/**
 * 录制语音消息并给出当前音量
 */
public class ChatSoundMeter {
	// 音量平滑系数
	private static final double EMA_FILTER = 0.6;
	private MediaRecorder mRecorder = null;
	private double mEMA = 0.0;

	public void start(String filePath) {
		if (mRecorder != null) {
			return;
		}
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		if (Build.VERSION.SDK_INT >= 29) {
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.OGG);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS);
		} else {
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		}
		mRecorder.setOutputFile(filePath);
		try {
			mRecorder.prepare();
			mRecorder.start();
			mEMA = 0.0;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			mRecorder.release();
			mRecorder = null;
		}
	}

	public void stop() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * 平滑后的音量档位，约0~12，对应音量图片amp1~amp7
	 */
	public double getAmplitude() {
		double amp = mRecorder != null ? mRecorder.getMaxAmplitude() / 2700.0 : 0;
		mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
		return mEMA;
	}
}
