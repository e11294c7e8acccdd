// Stand-in for the Baidu face-liveness SDK (a vendor download with native libraries and a licence, not rebuilt): no face tracker runs, so its settings are taken and not used.
package com.baidu.idl.face.platform;

public class FaceTracker {

	public void set_min_face_size(int size) {
	}

	public void set_isCheckQuality(boolean check) {
	}

	public void set_eulur_angle_thr(int yaw, int pitch, int roll) {
	}

	public void set_isVerifyLive(boolean verify) {
	}
}
