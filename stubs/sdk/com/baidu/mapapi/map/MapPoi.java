// Stand-in for the Baidu map SDK (a vendor download with native libraries and a key, not rebuilt): only the type, as the app's signatures name it.
package com.baidu.mapapi.map;

public class MapPoi {
}
