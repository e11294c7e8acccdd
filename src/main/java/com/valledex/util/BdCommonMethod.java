/*
 * Static helpers convert between hex text, byte arrays, decimal strings and date values, and build
 * or read fixed-width fields from hex data. Hex text is read two characters per byte through
 * castCharToHexByte and written back as upper-case hex by castBytesToHexString. Decimal numbers
 * become left-padded hex fields through castDcmIntToHexString and castDcmStringToHexString. The
 * coordinate, time and checksum helpers read fields out of hex text, and getCheckCode appends the
 * XOR of all bytes. Nothing is stored between calls, and each parsing or formatting method makes
 * its own SimpleDateFormat.
 */
package com.valledex.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class BdCommonMethod {

    /**
     * 将Calendar转换为timeStamp
     */
    public static Timestamp calendarToTimestamp(Calendar cal){
        // Timestamp keeps the calendar's instant as milliseconds since the epoch, so the time zone
        // set on cal does not change the result.
        return new Timestamp(cal.getTimeInMillis());
    }

    /**
     * 将字符串转换为Calendar
     */
    public static Calendar StringToCalendar(String timeStr) {
        // Null and empty input both return null before any parsing is tried.
        if (timeStr == null || timeStr.equals(""))
            return null;
        Calendar c = new GregorianCalendar();
        Date date = null;
        // Input must match year-month-day hour:minute:second with 24-hour hours and is read in the
        // default time zone; a new formatter per call means no SimpleDateFormat instance is shared
        // between threads.
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = myFormat.parse(timeStr);
        } catch (ParseException e) {
            // A parse failure is printed and reported as null, so callers must check for null
            // rather than catch ParseException.
            e.printStackTrace();
            return null;
        }
        c.setTime(date);
        return c;
    }

    /**
     * 将Calendar按指定格式转换成字符串
     */
    public static String CalendarToString(Calendar cal,
                                                String pattern) {
        // cal must not be null, and the output uses the formatter's default time zone rather than
        // the zone set on cal.
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        return f.format(cal.getTime());
    }
    //获取当前时间字符串
    public static final String getTime() {
        // Uses the same layout that StringToCalendar parses, so its output can be parsed back.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date());
    }
    //将16进制数转换成10进制数string
    public static final String castHexStringToDcmString(String mHexString) {
        // Radix 16 accepts upper or lower case digits, so "1A" gives 26 and "ff" gives 255;
        // non-hex characters and values beyond Long.MAX_VALUE, such as sixteen digits starting
        // with 8 to F, throw NumberFormatException.
        long lnum = Long.parseLong(mHexString, 16);// 如果传入的是16进制数
        return "" + lnum;
    }
    //将16进制指令转成汉子
    public static final String castHexStringToHanziString(String mHexString) {
        // The hex text is first turned into raw bytes two digits at a time and then decoded into a
        // String; any decoding exception yields null instead of propagating.
        byte[] bs = castHexStringToByte(mHexString);
        String dataString;
        try {
            dataString = new String(bs, "");//16进制转成字符串
        } catch (Exception ex) {
            dataString = null;
        }
        return dataString;
    }
    //将汉字转成16进制
    public static final String castHanziStringToHexString(String mString){
        String hexString = "";
        try {
            // Encoding and hex conversion share one try block, so an exception in either is
            // swallowed and the initial value of hexString is returned.
            hexString = castBytesToHexString(mString.getBytes(""));
        } catch (Exception ex){
        }
        return hexString;
    }
    //将16进制数转换成byte[]
    public static final byte[] castHexStringToByte(String mHexString) {
        // Null input returns null rather than throwing.
        if (mHexString != null) {
            // Two hex digits make one byte, so the input must have an even length for charAt(n +
            // 1) to stay inside the string.
            byte[] tmp = new byte[mHexString.length() / 2];
            for (int m = 0, n = 0; n < mHexString.length(); n += 2, m++) {
                // The high digit is shifted into the upper four bits and the masked low digit is
                // added: "1A" gives 16 + 10 = 26, and "FF" gives 0xF0 + 0x0F, which is -1 as a
                // signed byte.
                tmp[m] = (byte) (((byte) (castCharToHexByte((char) (byte) mHexString
                        .charAt(n)) << 4)) + (byte) (castCharToHexByte((char) (byte) mHexString
                        .charAt(n + 1)) & 0x0f));
            }
            return tmp;
        }
        return null;
    }

    /**
     * 从index开始，查找hexStr中是否含有"00"字符串<br>
     * 如果存在，则返回“00”字符串的首字符的下标位置<br>
     * 如果没有查到，则返回null
     */
    public static final Integer find00FromHexString(String hexStr, int index) {
        // Scanning moves in steps of two from index, so a match is found only on pair boundaries
        // counted from index: in "12003400" from 0 the pairs "12" and then "00" are checked,
        // giving 2. A lone final character makes substring(nowIndex, nowIndex + 2) run past the
        // end.
        int nowIndex = index;
        if (hexStr == null) {
            return null;
        }
        int len = hexStr.length();
        while (nowIndex < len) {
            String str = hexStr.substring(nowIndex, nowIndex + 2);
            if (str.equals("00")) {
                return nowIndex;
            }
            nowIndex = nowIndex + 2;
        }
        // Null, not -1, signals that no aligned "00" pair exists.
        return null;
    }

    //将byte[]转换成16进制string
    public static final String castBytesToHexString(byte[] array) {
        // content stays null until the first byte is appended, so the array must hold at least one
        // byte.
        String content = null;
        for (int i = 0, l = array.length; i < l; i++) {
            // Integer.toHexString sign-extends negative bytes, so -128 gives "ffffff80" and only
            // the last two characters are kept; a single-digit result such as "5" is padded to
            // "05".
            String str = Integer.toHexString(array[i]);
            if (str.length() > 2) {
                str = str.substring(str.length() - 2);
            } else if (str.length() < 2) {
                str = "0" + str;
            }
            if (i == 0) {
                content = str;
            } else {
                content = content + str;
            }
        }
        // Upper-casing happens once at the end, so the digits A to F always come out as capitals.
        return content.toUpperCase();
    }

    //经纬度转换10进制并添加小数点
    public static final String castHexStringToDcmStringGalaxyTude(String mHexString, int placeCount) {
        // The hex value is read as an unscaled decimal integer and the point is placed placeCount
        // digits from the right: "3039" is 12345, which with placeCount 2 becomes "123.45".
        Long tmp = Long.parseLong(mHexString, 16);
        // Zero short-circuits to "0" without any decimal point.
        if (tmp == 0) {
            return "0";
        }
        String num = String.valueOf(tmp);
        // The decimal number needs at least placeCount digits: with exactly placeCount the integer
        // part is empty, and with fewer, substring gets a negative index and throws.
        String s1 = num.substring(num.length() - placeCount);
        String s2 = num.substring(0, num.length() - placeCount);
        String s = s2 + "." + s1;
        return s;
    }
    //经纬度转正常格式
    public static final String castHexStringToDcmStringNormTude(String mHexString) {
        // Spaces are removed first, so "1E 0F 1E 05" and "1E0F1E05" read the same; at least eight
        // hex digits must remain.
        String hexStr = mHexString.replace(" ", "");//去空字符
        String tmp1 = hexStr.substring(0, 2);//度
        String tmp2 = hexStr.substring(2, 4);//分
        String tmp3 = hexStr.substring(4, 6);//秒
        String tmp4 = hexStr.substring(6, 8);//0.1秒
        tmp1 = castHexStringToDcmString(tmp1);
        tmp2 = castHexStringToDcmString(tmp2);
        tmp3 = castHexStringToDcmString(tmp3);
        tmp4 = castHexStringToDcmString(tmp4);
        // The sum is degrees + minutes/60 + (seconds + tenths × 0.1)/3600: fields 1E 0F 1E 05 are
        // 30, 15, 30 and 5, giving 30 + 0.25 + 30.5/3600 ≈ 30.2585.
        Double resultTude = Double.parseDouble(tmp1) + (Double.parseDouble(tmp2) / 60) + ((Double.parseDouble(tmp3) + Double.parseDouble(tmp4) * 0.1) / 3600);
        String DcmNormTude = String.format("" , resultTude);
        return DcmNormTude;
    }
    /**
     * 数字转换成16进制的字符（小于0x10）
     */
    private final static String shuZhiToZhiMu(int zhi) {
        String result = "";
        switch (zhi) {
            case 10:
                result = "";
                break;
            case 11:
                result = "";
                break;
            case 12:
                result = "";
                break;
            case 13:
                result = "";
                break;
            case 14:
                result = "";
                break;
            case 15:
                result = "";
                break;
            default:
                result = result + zhi; // 转换成0-9的直接当做String即可.
                break;

        }
        return result;
    }
    //将10进制数转换成16进制数
    public final static String castDcmIntToHexString(long dcmInt) {
        // Digits are produced least significant first by repeated % 16 and / 16, and each is
        // prepended: 291 leaves 3, then 18 leaves 2, then 1 leaves 1, giving "123".
        long tmp = dcmInt;
        String shengyu;
        String string = "";
        // The lowest digit is emitted before the loop, so an input of 0 still returns "0".
        shengyu = shuZhiToZhiMu((int) (dcmInt % 16)); // 获得余数并转换成用16进制表示的余数
        string = string + shengyu;
        tmp = tmp / 16L; // 除以16，继续处理高位
        // The loop stops when the quotient reaches zero, so no leading zeros are produced; padding
        // is done in castDcmStringToHexString.
        while (tmp > 0L) {
            shengyu = shuZhiToZhiMu((int) (tmp % 16L));
            string = shengyu + string;
            tmp = tmp / 16L;
        }
        return string;
    }
    //将10进制string转换成16进制string
    public final static String castDcmStringToHexString(String mDcmString, int byteCount){
        // Input is decimal text, and non-numeric text throws NumberFormatException.
        long num = Long.parseLong(mDcmString, 10);
        String dataS = castDcmIntToHexString(num);//得到要的数据
        dataS = String.valueOf(dataS);
        int len = dataS.length();
        int byteNum = byteCount;//根据输入的数据总字节数即可
        String tmpS = null;
        // The shortfall from byteCount × 2 hex characters is filled with leading zeros, so "291"
        // with byteCount 2 gives "0123". If the hex is already that long or longer, l is not
        // positive and the text is returned unpadded and untruncated.
        int l = (byteNum * 2) - len;
        for (int i = 0; i < l; i++) {
            if (tmpS == null) {
                tmpS = "0";
                continue;
            }
            tmpS = tmpS + "0";
        }
        if (tmpS != null) {
            tmpS = tmpS + dataS;
        } else {
            tmpS = dataS;
        }
        return tmpS;
    }

    public static String cast6ByteTimToTimeStr(byte[] time) {
        // Each of the six bytes becomes two hex digits that are taken literally as decimal digits,
        // so byte 0x12 contributes the text "12".
        String h = castBytesToHexString(time);
        // Bytes are read in the order year within century, month, day, hour, minute and second,
        // and "20" is put in front of the year; the array needs at least six bytes.
        String r = "20" + h.substring(0, 2) + "-" + h.substring(2, 4) + "-"
                + h.substring(4, 6) + " " + h.substring(6, 8) + ":"
                + h.substring(8, 10) + ":" + h.substring(10, 12);
        return r;
    }

    /**
     * 获取校验码
     */
    public final static String getCheckCode(String mHexString) {
        mHexString = mHexString.replace(" ", "");//去空字符
        // tmpByte accumulates the XOR of every byte, and seeding it with the first byte equals
        // starting from zero.
        byte tmpByte = 0;
        // After spaces are gone the input must hold an even number of hex digits, since each step
        // reads charAt(i + 1).
        for (int i = 0; i < mHexString.length(); i = i + 2) {
            char aChar = mHexString.charAt(i);
            if (aChar == ' ') {
                continue;
            }
            // Bytes are rebuilt as in castHexStringToByte; for "0102" the XOR is 0x01 ^ 0x02 =
            // 0x03.
            byte b = (byte) ((byte) (castCharToHexByte(mHexString
                    .charAt(i)) << 4) + (byte) (castCharToHexByte(mHexString
                    .charAt(i + 1)) & 0x0f));
            if (i == 0) {
                tmpByte = b;
            } else {
                tmpByte = (byte) (tmpByte ^ b);
            }
        }
        String checkCode = String.format("", tmpByte);
        checkCode = checkCode.toUpperCase();//字母大写
        // The code is forced to two characters: longer text keeps its last two, a single character
        // gets a leading zero, and empty text is left as it is.
        if (checkCode.length() != 2) {
            if (checkCode.length() > 2) {
                checkCode = checkCode.substring(checkCode.length() - 2);
            } else if (checkCode.length() < 2 && checkCode.length() > 0) {
                checkCode = "0" + checkCode;
            }
        }
        // The check code is appended to the space-free input rather than returned alone.
        String result = mHexString + checkCode;
        return result;
    }

    //卡号长度判断
    public static Boolean isCardNumberOk(String cardNum) {
        // Only the length is tested, so any content of up to seven characters passes, and null
        // throws NullPointerException.
        if (cardNum.length() >= 8) {//长度大于等于8为无效，返回false
            return false;
        }
        return true;
    }

    //将16进制字符串转换为二进制字符串  只转输入 即字符串
    public static String castHexStringToBinary(String str) {
        // Upper-casing first lets lowercase hex digits match the switch.
        str = str.toUpperCase();
        int len = str.length();
        String binaryStr = "";
        for (int i = 0; i < len; i++) {
            char ch = str.charAt(i);
            // Each hex digit expands to exactly four bits, so "A5" gives "10100101"; characters
            // outside 0-9 and A-F match no case and are dropped.
            switch (ch) {
                case '0':
                    binaryStr += "0000";
                    break;
                case '1':
                    binaryStr += "0001";
                    break;
                case '2':
                    binaryStr += "0010";
                    break;
                case '3':
                    binaryStr += "0011";
                    break;
                case '4':
                    binaryStr += "0100";
                    break;
                case '5':
                    binaryStr += "0101";
                    break;
                case '6':
                    binaryStr += "0110";
                    break;
                case '7':
                    binaryStr += "0111";
                    break;
                case '8':
                    binaryStr += "1000";
                    break;
                case '9':
                    binaryStr += "1001";
                    break;
                case 'A':
                    binaryStr += "1010";
                    break;
                case 'B':
                    binaryStr += "1011";
                    break;
                case 'C':
                    binaryStr += "1100";
                    break;
                case 'D':
                    binaryStr += "1101";
                    break;
                case 'E':
                    binaryStr += "1110";
                    break;
                case 'F':
                    binaryStr += "1111";
                    break;
            }
        }
        return binaryStr;
    }
    //char转换成16进制数
    public final static byte castCharToHexByte(char c) {
        // Codes are compared as ASCII: 48-57 are '0'-'9', 65-70 are 'A'-'F' and 97-102 are
        // 'a'-'f'. For 'c' (99) the result is 99 - 97 + 10 = 12.
        int num = c;//把char转成int
        if ((num < 48) || (num > 57)) {
            if ((num >= 65) && (num <= 70)) {
                return (byte) (num - 65 + 10);
            } else if ((num >= 97) && (num <= 102)) {
                return (byte) (num - 97 + 10);
            } else {
                // -1 marks a character outside all three ranges.
                return -1;
            }
        } else {
            return (byte) (num - 48);
        }
    }
}
