// Stand-in for the Baidu map SDK (a vendor download with native libraries and a key, not rebuilt): a change of the map's view (nothing is drawn).
package com.baidu.mapapi.map;

public class MapStatusUpdate {
}
