// Stand-in for the Baidu face-liveness SDK (a vendor download with native libraries and a licence, not rebuilt): the liveness actions the app names.
package com.baidu.idl.face.platform;

public enum LivenessTypeEnum {
	Eye,
	Mouth,
	HeadUp,
	HeadDown,
	HeadLeft,
	HeadRight,
	HeadLeftOrRight
}
