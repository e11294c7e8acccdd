// Stand-in for the Baidu map SDK (a vendor download with native libraries and a key, not rebuilt): what is added to the map.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
