// Stand-in for the Baidu map SDK (a vendor download with native libraries and a key, not rebuilt): the own position shown on the map (nothing is drawn).
package com.baidu.mapapi.map;

public class MyLocationData {

	public static class Builder {

		public Builder direction(float direction) {
			return this;
		}

		public Builder latitude(double latitude) {
			return this;
		}

		public Builder longitude(double longitude) {
			return this;
		}

		public MyLocationData build() {
			return new MyLocationData();
		}
	}
}
