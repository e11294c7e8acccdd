// Stand-in for the Baidu face-liveness SDK (a vendor download with native libraries and a licence, not rebuilt): no face engine is loaded.
package com.baidu.idl.face.platform;

import android.content.Context;

public class FaceSDKManager {

	private static final FaceSDKManager instance = new FaceSDKManager();

	private final FaceConfig faceConfig = new FaceConfig();
	private final FaceTracker faceTracker = new FaceTracker();

	public static FaceSDKManager getInstance() {
		return instance;
	}

	public void initialize(Context context, String licenseId, String licenseFileName) {
	}

	public FaceConfig getFaceConfig() {
		return faceConfig;
	}

	public FaceTracker getFaceTracker() {
		return faceTracker;
	}
}
