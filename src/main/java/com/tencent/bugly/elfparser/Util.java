/*
 * Byte-array and stream helpers shared by the ELF and Mach-O parsers. The one-argument
 * converters read little-endian, the byte order of the ELF files these parsers are written for.
 */
package com.tencent.bugly.elfparser;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;

public class Util {

    public static boolean byteArrayCompare(byte[] a, byte[] b) {
        return java.util.Arrays.equals(a, b);
    }

    /**
     * Reads the first length bytes of b as an unsigned value in the given byte order.
     */
    private static long byteArrayToValue(byte[] b, int length, boolean isLittleEndian) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            int index = isLittleEndian ? length - 1 - i : i;
            value = (value << 8) | (b[index] & 0xFF);
        }
        return value;
    }

    public static short byteArrayToShort(byte[] b) {
        return byteArrayToShort(b, true);
    }

    public static short byteArrayToShort(byte[] b, boolean isLittleEndian) {
        return (short) byteArrayToValue(b, 2, isLittleEndian);
    }

    public static int byteArrayToInt(byte[] b) {
        return byteArrayToInt(b, true);
    }

    public static int byteArrayToInt(byte[] b, boolean isLittleEndian) {
        return (int) byteArrayToValue(b, 4, isLittleEndian);
    }

    public static long byteArrayToLong(byte[] b) {
        return byteArrayToLong(b, true);
    }

    public static long byteArrayToLong(byte[] b, boolean isLittleEndian) {
        return byteArrayToValue(b, 8, isLittleEndian);
    }

    /**
     * Skips exactly n bytes; the end of the stream before that throws EOFException.
     */
    public static void skipBufferedInputStream(BufferedInputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                if (in.read() == -1) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }

    public static void printHexString(String title, byte[] b) {
        StringBuilder sb = new StringBuilder(title);
        for (byte value : b) {
            sb.append(String.format(" %02X", value & 0xFF));
        }
        System.out.println(sb);
    }

    public static void printHexString(String title, byte b) {
        printHexString(title, new byte[] { b });
    }

    /**
     * Prints each NUL-terminated string of a string table on its own line.
     */
    public static void printString(byte[] b) {
        if (b == null) {
            return;
        }
        int start = 0;
        for (int i = 0; i <= b.length; i++) {
            if (i == b.length || b[i] == 0) {
                if (i > start) {
                    System.out.println(new String(b, start, i - start));
                }
                start = i + 1;
            }
        }
    }
}
