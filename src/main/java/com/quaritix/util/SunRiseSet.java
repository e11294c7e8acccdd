package com.quaritix.util;

import android.location.Location;

import java.util.Calendar;
import java.util.Locale;

/**
 * 按位置和日期计算日出、日落时间(本地时间 HH:mm),太阳全天不升起或不落下时为 "--:--"。
 */
public class SunRiseSet {

	public static String getSunrise(Location location, Calendar day) {
		return calculate(location, day, true);
	}

	public static String getSunset(Location location, Calendar day) {
		return calculate(location, day, false);
	}

	/** The sunrise equation of the Nautical Almanac, zenith 90°50' (refraction and the sun's radius). */
	private static String calculate(Location location, Calendar day, boolean rise) {
		double lngHour = location.getLongitude() / 15;
		double t = day.get(Calendar.DAY_OF_YEAR) + ((rise ? 6 : 18) - lngHour) / 24;
		double m = 0.9856 * t - 3.289;
		double l = normalize(m + 1.916 * sin(m) + 0.020 * sin(2 * m) + 282.634, 360);
		double ra = normalize(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(l)))), 360);
		ra = (ra + (Math.floor(l / 90) - Math.floor(ra / 90)) * 90) / 15;
		double sinDec = 0.39782 * sin(l);
		double cosDec = Math.cos(Math.asin(sinDec));
		double lat = location.getLatitude();
		double cosH = (Math.cos(Math.toRadians(90.833)) - sinDec * sin(lat)) / (cosDec * Math.cos(Math.toRadians(lat)));
		if (cosH > 1 || cosH < -1) {
			return "--:--";
		}
		double h = Math.toDegrees(Math.acos(cosH));
		h = (rise ? 360 - h : h) / 15;
		double ut = h + ra - 0.06571 * t - 6.622 - lngHour;
		double offset = day.getTimeZone().getOffset(day.getTimeInMillis()) / 3600000.0;
		long minutes = Math.round(normalize(ut + offset, 24) * 60) % (24 * 60);
		return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
	}

	private static double sin(double degrees) {
		return Math.sin(Math.toRadians(degrees));
	}

	private static double normalize(double value, double range) {
		return ((value % range) + range) % range;
	}
}
