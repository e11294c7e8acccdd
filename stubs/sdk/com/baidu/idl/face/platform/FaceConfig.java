// Stand-in for the Baidu face-liveness SDK (a vendor download with native libraries and a licence, not rebuilt): no liveness engine runs, so its settings are taken and not used.
package com.baidu.idl.face.platform;

import java.util.List;

public class FaceConfig {

	public void setLivenessRandomCount(int count) {
	}

	public void setLivenessTypeList(List<LivenessTypeEnum> list) {
	}
}
