// Stand-in for the Baidu face-liveness SDK (a vendor download with native libraries and a licence, not rebuilt): Base64 through Android's own codec.
package com.baidu.idl.face.platform.utils;

import android.util.Base64;

public class Base64Utils {

	public static byte[] decode(String str, int flags) {
		return Base64.decode(str, flags);
	}
}
