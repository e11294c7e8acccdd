// Stand-in for the Baidu face-liveness SDK (a vendor download with native libraries and a licence, not rebuilt): only the type, as the app's signatures name it so far.
package com.baidu.idl.face.platform.utils;

public class Base64Utils {
}
