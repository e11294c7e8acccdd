/*
 * Android-side helpers encode a location as fixed-width hex bytes or tagged text, parse, format
 * and compare dates, and identify the device. Others vibrate, copy to the clipboard, scroll a view
 * to its bottom, round numbers and convert decimal coordinates to degrees, minutes and seconds.
 * Byte encoding builds each field with BdCommonMethod.castDcmStringToHexString and joins them
 * before castHexStringToByte turns the text into bytes. The string-based CompareTime parses
 * through this class's StringToCalendar. The only shared state is lastClickTime, read and written
 * by isFastDoubleClick.
 */
package com.valledex.util;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonMethod {
    /**
     * 将经纬度信息等转成指定格式
     * @param longitude
     * @param latitude
     * @param altitude
     * @param speed
     * @param direction
     */
    public static byte[] castLocationToByte(Double longitude, Double latitude,
                                            Double altitude, Float speed, Float direction) {
        // Coordinates are scaled by 10^7 and rounded, so latitude 30.5 becomes 305000000; speed is
        // scaled by 100, and altitude is only rounded to an integer.
        Long latiLong = Math.round(latitude * 10000000);
        Long longiLong = Math.round(longitude * 10000000);
        Long altiLong = Math.round(altitude);
        Long speedLong = (long) Math.round(speed * 100);
        Long latiLongBase = 1800000000L;
        //1800000000L = 0x6b49d200;
        Long longiLongBase = -694967296L;
        //-694967296L = 0xd693a400;

        if (latiLong < 0L) {
            // Negative latitude and longitude are shifted by these bases before hex conversion.
            latiLong = latiLongBase + latiLong;
        }
        if (longiLong < 0L) {
            longiLong = longiLongBase + longiLong;
        }
        //负的高度用0xF000加上其绝对值表示
        if (altiLong < 0L) {
            altiLong = 61440L - altiLong;
            //0xF000 = 61440
        }
        // Widths are fixed at four bytes each for longitude and latitude and two for altitude and
        // speed, with zeros padded on the left.
        String latiStr = BdCommonMethod.castDcmStringToHexString(String.valueOf(latiLong), 4);
        String longiStr = BdCommonMethod.castDcmStringToHexString(String.valueOf(longiLong), 4);
        String altiStr = BdCommonMethod.castDcmStringToHexString(String.valueOf(altiLong), 2);
        String speedStr = BdCommonMethod.castDcmStringToHexString(String.valueOf(speedLong), 2);
        String dirStr = "FFFF";
        // Fields go in the order longitude, latitude, altitude, speed, then the fixed direction
        // field FFFF; when each field fits its width that is 28 hex digits, or 14 bytes.
        String locationStr = longiStr + latiStr + altiStr + speedStr + dirStr;
        byte[] locationByte = BdCommonMethod.castHexStringToByte(locationStr);
        return locationByte;
    }

    /**
     * 将经纬度信息等转成5个字符串数字，返回返回后台一条字符串合一起
     * @param longitude
     * @param latitude
     * @param altitude
     * @param speed
     * @param direction
     */
    public static String castLocationToString(Double longitude, Double latitude,
                                              Double altitude, Float speed, Float direction){
        String locationStr = "";
        //纬度
        String latiStr = String.format("" , latitude.doubleValue());
        //经度
        String longiStr = String.format("" , longitude.doubleValue());
        //高度
        String altiStr = String.format("" , altitude.doubleValue());
        //时速
        String speedStr = String.format("" , speed.floatValue());
        // Values are wrapped in tags in the order longitude, latitude, altitude, direction, speed,
        // and direction is always the literal 0.
        locationStr = "<longitude>" + longiStr + "</longitude>" +
                "<latitude>" + latiStr + "</latitude>" +
                "<altitude>" + altiStr + "</altitude>" +
                "<direction>0</direction>" +
                "<speed>" + speedStr + "</speed>";
        return locationStr;
    }
    /**
     * 产生指定位数随机字符串，只有数字和字母
     * @param length
     */
    public static String getRandomString(int length){
        //length表示生成字符串的长度
        if (length < 1) {
            // A length below one returns null instead of an empty string.
            return null;
        }

        Random random = new Random();
        // The alphabet lists the ten digits twice among 72 characters, so each digit has a 2/72
        // chance per position and each letter 1/72.
        char[] chars = "0123456789abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        int range = chars.length;
        char[] gen = new char[length];

        for (int i = 0; i < gen.length; i++) {
            gen[i] = chars[random.nextInt(range)];
        }
        return new String(gen);
    }

    /**
     * 获取出生日得年龄.
     *
     * @param cal
     *            the birth day
     * @return the age
     * @throws Exception
     *             the exception
     */
    public static String getAge(Calendar cal) throws Exception {
        // Only the calendar's instant is used, and both dates' year, month and day are read in the
        // default time zone of Calendar.getInstance.
        Date birthDay = cal.getTime();
        Calendar cal2 = Calendar.getInstance();

        if (cal2.before(birthDay)) {
            throw new IllegalArgumentException(
                    "The birthDay is before Now.It's unbelievable!");
        }

        int yearNow = cal2.get(Calendar.YEAR);
        int monthNow = cal2.get(Calendar.MONTH)+1;
        int dayOfMonthNow = cal2.get(Calendar.DAY_OF_MONTH);

        cal2.setTime(birthDay);
        int yearBirth = cal2.get(Calendar.YEAR);
        int monthBirth = cal2.get(Calendar.MONTH)+1;
        int dayOfMonthBirth = cal2.get(Calendar.DAY_OF_MONTH);

        // Starts from the year difference and subtracts one if this year's birthday has not come
        // yet. For someone born in month 6 on day 20, day 10 of month 6 thirty years later gives
        // 30 - 1 = 29, and day 20 gives 30.
        int age = yearNow - yearBirth;

        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {
                if (dayOfMonthNow < dayOfMonthBirth) {
                    age--;
                }
            } else {
                age--;
            }
        }
        return age + "";
    }

    /**
     * 此方法用于防止按钮多次点击<br>
     * //判断条件 (当前时间 - 上一次被赋值的时间) > 最小时间间隔
     */
    private static long lastClickTime;
    /**
     * Returns true when called less than 800 ms after the last accepted click. lastClickTime moves
     * only on accepted calls: after a click accepted at 1000 ms, one at 1500 ms is rejected, and
     * one at 1900 ms is accepted and becomes the new reference. The first call is always accepted
     * because lastClickTime starts at 0.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // A difference of zero or less, from a repeat in the same millisecond or a clock set back,
        // counts as a new click.
        if (0 < timeD && timeD < 800) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * 将字符串转换为Calendar
     * @param timeStr
     */
    public static Calendar StringToCalendar(String timeStr) {
        // Same rules as BdCommonMethod.StringToCalendar: null or empty input returns null, and
        // text that does not parse prints a trace and returns null.
        if (timeStr == null || timeStr.equals(""))
            return null;
        Calendar c = new GregorianCalendar();
        Date date = null;
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = myFormat.parse(timeStr);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        c.setTime(date);
        return c;
    }

    /**
     * 将Calendar转换成特定的时间格式
     *
     * @param cal
     * @param pattern
     */
    public static String CalendarToString(Calendar cal,
                                                String pattern) {
        // A null calendar means now, and a null pattern means the year-month-day
        // hour:minute:second layout.
        if (null == cal) {
            cal = Calendar.getInstance();
        }
        if (null == pattern) {
            pattern = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        return f.format(cal.getTime());
    }

    /**
     * 将Calendar转换成特定的时间格式  +时差
     *
     * @param cal
     * @param pattern
     * @param sub 单位：秒
     */
    public static String CalendarToString(Calendar cal,
                                                String pattern, long sub) {
        if (null == cal) {
            cal = Calendar.getInstance();
        }
        if (null == pattern) {
            pattern = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        // setTimeInMillis moves the caller's Calendar itself back by sub seconds, so it stays
        // shifted after the call; sub 3600 formats a time one hour earlier and leaves cal there.
        cal.setTimeInMillis(cal.getTimeInMillis() - sub * 1000);
        return f.format(cal.getTime());
    }

    /**
     * 比较两个时间的差距
     *
     * @param oneTime
     *            需要比较的第一个时间
     * @param otherTime
     *            需要比较的第二个时间
     */
    public static int CompareTime(String oneTime, String otherTime) {
        // Both strings must parse, since StringToCalendar returns null for empty or malformed text
        // and getTimeInMillis on null throws.
        Calendar oneCal = StringToCalendar(oneTime);
        Calendar otherCal = StringToCalendar(otherTime);

        long oneL = oneCal.getTimeInMillis();
        long otherL = otherCal.getTimeInMillis();

        // The result is positive when otherTime is later. Milliseconds divided by 1000 truncate
        // toward zero, so a 1999 ms gap is 1 and -1999 ms is -1, and the int cast limits the range
        // to about 68 years.
        int d = (int) ((otherL - oneL) / 1000);

        return d;
    }

    /**
     * 比较两个时间的差距（单位：秒）
     *
     * @param oneCal
     *            需要比较的第一个日历
     * @param otherCal
     *            需要比较的第二个日历
     */
    public static int CompareTime(Calendar oneCal, Calendar otherCal) {
        if (oneCal == null || otherCal == null) {
            // Either argument being null returns -1.
            return -1;
        }
        long oneL = oneCal.getTimeInMillis();
        long otherL = otherCal.getTimeInMillis();

        int d = (int) ((otherL - oneL) / 1000);

        return d;
    }

    /**
     * 比较两个时间的差距 返回毫秒
     * @param oneCal
     * @param otherCal
     */
    public static long CompareTimeToMillions(Calendar oneCal,Calendar otherCal) {
        if (oneCal == null || otherCal == null) {
            return -1;
        }
        long oneL = oneCal.getTimeInMillis();
        long otherL = otherCal.getTimeInMillis();

        // The result is positive when otherCal is later, and it is not truncated to seconds as in
        // CompareTime.
        long d = otherL - oneL;

        return d;
    }

    /**
     * 获取星期几的日期
     */
    public static String getWeekDay(Calendar c) {
        // A null calendar returns at once; otherwise DAY_OF_WEEK is compared against each weekday
        // constant in turn.
        if(null ==c){
            return "";
        }
        if (Calendar.MONDAY == c.get(Calendar.DAY_OF_WEEK)) {
            return "";
        }
        if (Calendar.TUESDAY == c.get(Calendar.DAY_OF_WEEK)) {
            return "";
        }
        if (Calendar.WEDNESDAY == c.get(Calendar.DAY_OF_WEEK)) {
            return "";
        }
        if (Calendar.THURSDAY == c.get(Calendar.DAY_OF_WEEK)) {
            return "";
        }
        if (Calendar.FRIDAY == c.get(Calendar.DAY_OF_WEEK)) {
            return "";
        }
        if (Calendar.SATURDAY == c.get(Calendar.DAY_OF_WEEK)) {
            return "";
        }
        if (Calendar.SUNDAY == c.get(Calendar.DAY_OF_WEEK)) {
            return "";
        }
        return "";
    }
    /**
     * 比较两个时间是否为同一天
     * @param oneCal
     * @param otherCal
     * @return boolean
     */
    public static Boolean isSameDay(Calendar oneCal,Calendar otherCal) {
        // Only month and day of month are compared, not the year, so the same month and day in
        // different years count as the same day.
        int month = oneCal.get(Calendar.MONTH);
        int day = oneCal.get(Calendar.DATE);
        int month1 = otherCal.get(Calendar.MONTH);
        int day1 = otherCal.get(Calendar.DATE);
        if (month == month1 && day == day1) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * 输入字符串，从字符串中获取一个start与end中间的字符串
     *
     * @param str
     * @param start
     * @param end
     */
    public static String findString(int offset, String str, String start,
                                    String end) {
        String result = null;
        int fd_start = 0;
        int fd_end = 0;
        int index_end = 0;
        String tmp = null;

        // Both markers are searched from the start of the whole str, so end must occur after
        // start: in "a<b>c</b>", "<b>" is at 1 and "</b>" at 5, giving substring(4, 5) = "c".
        fd_start = str.indexOf(start);
        fd_end = str.indexOf(end);
        // Null when either marker is missing.
        if (fd_start == -1 || fd_end == -1)
            return null;
        index_end = offset;
        // The positions come from str but are applied to the text after offset, so they line up
        // with the markers only when offset is 0.
        tmp = str.substring(index_end);
        tmp = tmp.substring((fd_start + start.length()), fd_end);
        result = tmp;
        return result;
    }

    /**
     * 获取异常信息
     *
     * @param t
     */
    public static String getTrace(Throwable t) {
        // The full stack trace, causes included, is written into an in-memory buffer and returned
        // as text.
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        t.printStackTrace(writer);
        StringBuffer buffer = stringWriter.getBuffer();
        return buffer.toString();
    }

    /**
     * 获取当前Calendar的年，月，日，小时，分钟，秒等
     *
     * 通过调用Calendar.YEAR Calendar.MONTH 等
     *
     * @param calendar
     */
    public static String getYearOrMonthOrDayOrHourOrMinuteOrSecond(
            Calendar calendar, int YearOrMonthOrDayOrHourOrMinuteOrSecond) {
        // The int argument is a Calendar field constant such as Calendar.YEAR; MONTH is
        // zero-based, so January yields "0".
        return String.valueOf(calendar
                .get(YearOrMonthOrDayOrHourOrMinuteOrSecond));
    }

    /**
     * 获取设备的信息（唯一标识 以及 mac）
     *
     * @param context
     *            上下文信息
     * @return 信息的字符串（json格式）
     */
    public static String getDeviceInfo(Context context) {
        try {
            org.json.JSONObject json = new org.json.JSONObject();
            // Reading the device id needs the phone-state permission; a SecurityException or any
            // other failure is caught and null is returned.
            android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String device_id = tm.getDeviceId();
            android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            json.put("mac", mac);
            // device_id falls back from the telephony id to the Wi-Fi MAC and then to
            // Settings.Secure.ANDROID_ID, each step running only if the previous value is null or
            // empty.
            if (TextUtils.isEmpty(device_id)) {
                device_id = mac;
            }
            if (TextUtils.isEmpty(device_id)) {
                device_id = android.provider.Settings.Secure.getString(
                        context.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);
            }
            json.put("device_id", device_id);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 震动一次
     *
     * @param activity
     * @param milliseconds
     */
    public static void Vibrate(Activity activity, long milliseconds) {
        // Vibrates once for the given milliseconds and needs the VIBRATE permission.
        Vibrator vib = (Vibrator) activity
                .getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(milliseconds);
    }

    /**
     * 循环震动
     *
     * @param activity
     *            上下文信息
     * @param pattern
     *            这是一个int数组， 长度是偶数， 奇数位为在前，偶数位为在后
     * @param isRepeat
     *            是否循环
     */
    public static void Vibrate(Activity activity, long[] pattern,
                               boolean isRepeat) {
        Vibrator vib = (Vibrator) activity
                .getSystemService(Context.VIBRATOR_SERVICE);
        // The repeat argument is an index into pattern: 1 restarts from the second element after
        // each pass, and -1 plays the pattern once.
        vib.vibrate(pattern, isRepeat ? 1 : -1);
    }

    /**
     * 判断手机号是否正确
     *
     * @param mobiles
     */
    public static boolean isMobile(String mobiles) {
        Pattern p = Pattern
                .compile("");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    /**
     * 判断北斗号是否正确
     *
     * @param number
     */
    public static boolean isBeidou(String number) {
        Pattern p = Pattern
                .compile("");
        Matcher m = p.matcher(number);
        return m.matches();
    }

    /**
     * 将非手机号电话转换成手机号码
     *
     * @param phone
     *            待转换文本
     */
    private static String castToMob(String phone) {
        // 去掉特殊字符
        phone = phone.replace(" ", "");
        // Spaces and hyphens are removed before the prefix checks, so formatted numbers still
        // match.
        phone = phone.replace("-", "");

        // 开头是否有86 或者 +86
        if (phone.startsWith("86")) {
            // Prefixes are stripped in this order, each at most once: 86, then +86, then 17951.
            // "8617951123" loses 86 and then 17951, leaving "123".
            phone = phone.substring(2);
        }

        if (phone.startsWith("+86")) {
            phone = phone.substring(3);
        }

        // 开头是否有17951
        if (phone.startsWith("17951")) {
            phone = phone.substring(5);
        }
        return phone;
    }

    /**
     * 格式化数据大小
     */
    public static String formatDataSize(int size) {
        DecimalFormat df = null;
        String retSize = null;

        // Below 1 MiB the result is whole KiB by integer division, so 1500 gives "1", anything
        // under 1024 gives "0", and no unit text is added.
        if (size < (1024 * 1024)) {
            int kb = size / 1024;
            retSize = kb + "";
        } else {
            // At 1 MiB and above the size is given in MiB with exactly two decimals, so 1572864
            // gives "1.50".
            df = new DecimalFormat("#.00");
            retSize = df.format(size / (1024.0 * 1024.0)) + "";
        }
        return retSize;
    }

    /**
     * 拷贝值到剪贴板
     *
     * @param text
     * @param context
     */
    public static void copy(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The text is trimmed before copying, and null text throws.
        clipboard.setText(text.trim());
    }

    /**
     * 滑动到底部
     *
     * @param scroll
     * @param inner
     */
    public static void scroll2Bottom(final ScrollView scroll,final View inner) {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        Handler handler = new Handler();
        // Posting defers the scroll until the current message on that thread has finished instead
        // of scrolling immediately.
        handler.post(new Runnable() {
            public void run() {
                if (scroll == null || inner == null) {
                    return;
                }
                // The scroll distance is content height minus viewport height, as in 1200 - 800 =
                // 400; content shorter than the viewport is clamped to 0.
                int offset = inner.getMeasuredHeight() - scroll.getMeasuredHeight();
                if (offset < 0) {
                    System.out.println("");
                    offset = 0;
                }
                scroll.scrollTo(0, offset);
            }
        });
    }

    /**
     * double 四舍五入
     *
     * @param val
     *            要四舍五入的数字
     * @param n
     *            保留的小数位
     */
    public static double myRound(double val, int n){
        // Scales by 10^n, adds 0.5 and truncates to long: 1.236 with n 2 gives 123.6 + 0.5 =
        // 124.1, then 124, then 1.24. Truncation is toward zero, so -1.236 gives -123.1, then
        // -123, then -1.23.
        double r = ((long) (val*Math.pow(10,n) + 0.5))/Math.pow(10,n);
        return r;
    }

    // 取数值的小数部分
    private static double getdPoint(double lonOrLat) {
        double dPoint;
        // The int part is subtracted in BigDecimal built from the decimal text, so 30.75 - 30
        // gives exactly 0.75, but the result then passes through float and keeps only float
        // precision; (int) truncates toward zero, so a negative input keeps its sign.
        String strLonOrLat = Double.toString(lonOrLat);
        BigDecimal bigDecimalLonOrLat = new BigDecimal(strLonOrLat);
        String strInteger = Integer.toString((int) lonOrLat);
        BigDecimal bigDecimalInteger = new BigDecimal(strInteger);
        BigDecimal bigDecimaldPoint = bigDecimalLonOrLat
                .subtract(bigDecimalInteger);
        float f = bigDecimaldPoint.floatValue();
        dPoint = (double) f;
        return dPoint;
    }

    /**
     * 经纬度转化为六十进制表示（度、分、秒）
     */
    public static String convertToSexagesimal(double latOrLon) {
        String result;
        boolean isNegativeDegressDouble;
        if (latOrLon < 0) {
            isNegativeDegressDouble = true;
        } else {
            isNegativeDegressDouble = false;
        }
        // Degrees, minutes and seconds come from the absolute value, and the sign is put back
        // once. 30.625 gives 30 degrees; 0.625 × 60 = 37.5 gives 37 minutes; and 0.5 × 60 = 30.0
        // seconds after rounding to two places.
        int degressInt = (int) Math.floor(Math.abs(latOrLon));
        double dPoint = getdPoint(Math.abs(latOrLon)) * 60;
        int minutesInt = (int) Math.floor(dPoint);
        double dPointSec = getdPoint(dPoint);

        double secondeDouble =  myRound(dPointSec*60,2);

        if (isNegativeDegressDouble) {
            result = "-"+degressInt + "" + minutesInt + "" + secondeDouble + "";
        } else {
            result = degressInt + "" + minutesInt + "" + secondeDouble + "";
        }
        return result;
    }
}
