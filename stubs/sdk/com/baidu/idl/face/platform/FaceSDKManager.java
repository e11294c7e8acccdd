// Stand-in for the Baidu face-liveness SDK (a vendor download with native libraries and a licence, not rebuilt): no face engine is loaded.
package com.baidu.idl.face.platform;

import android.content.Context;

public class FaceSDKManager {

	private static final FaceSDKManager instance = new FaceSDKManager();

	public static FaceSDKManager getInstance() {
		return instance;
	}

	public void initialize(Context context, String licenseId, String licenseFileName) {
	}
}
