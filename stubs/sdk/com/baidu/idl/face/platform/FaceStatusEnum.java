// Stand-in for the Baidu face-liveness SDK (a vendor download with native libraries and a licence, not rebuilt): the states the app reads.
package com.baidu.idl.face.platform;

public enum FaceStatusEnum {
	OK,
	Error_DetectTimeout,
	Error_LivenessTimeout,
	Error_Timeout
}
