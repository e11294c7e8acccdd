// Stand-in for the Baidu location SDK (a vendor download with native libraries and a key, not rebuilt): only the type, as the app's signatures name it.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
