package com.tencent.bugly.symtabtool.mach;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Test data: little-endian Mach-O files built from bytes. Each architecture is a dSYM holding
 * __TEXT,__text at 0x1000..0x1040 with _main at 0x1000 and _helper at 0x1020, a DWARF 2
 * __DWARF,__debug_line whose rows put a.c lines 1, 5 and 9 at 0x1000, 0x1010 and 0x1020, an
 * LC_SYMTAB and an LC_UUID of 16 equal bytes.
 */
final class MachOFiles {
    static final int CPU_X86 = 7, CPU_ARM = 12, CPU_ARM64 = 0x0100000C;
    static final int SUB_ARMV7 = 9, SUB_ARMV7S = 11;
    static final int MH_EXECUTE = 2, MH_DSYM = 10;

    private static final int DATA = 0x200;

    static byte[] slice(boolean is64, int cpuType, int cpuSubtype, int fileType, int uuidByte) {
        int addressSize = is64 ? 8 : 4;
        ByteBuffer lines = le(128);
        lines.putInt(0).putShort((short) 2).putInt(26);
        lines.put(new byte[] { 1, 1, -5, 14, 13, 0, 1, 1, 1, 1, 0, 0, 0, 1, 0, 0, 1, 0, 'a', '.', 'c', 0, 0, 0, 0, 0 });
        lines.put((byte) 0).put((byte) (1 + addressSize)).put((byte) 2);
        if (is64) lines.putLong(0x1000); else lines.putInt(0x1000);
        lines.put(new byte[] { 1, 2, 0x10, 3, 4, 1, 2, 0x10, 3, 4, 1, 2, 0x20, 0, 1, 1 });
        int lineSize = lines.position();
        lines.putInt(0, lineSize - 4);
        int symOff = DATA + lineSize, nlist = is64 ? 16 : 12, strOff = symOff + 2 * nlist;
        byte[] strings = "\0_main\0_helper\0".getBytes();

        ByteBuffer b = le(strOff + strings.length);
        int segment = is64 ? 152 : 124;
        b.putInt(is64 ? 0xFEEDFACF : 0xFEEDFACE).putInt(cpuType).putInt(cpuSubtype).putInt(fileType)
                .putInt(4).putInt(2 * segment + 48).putInt(0);
        if (is64) b.putInt(0);
        segment(b, is64, "__TEXT", "__text", 0x1000, 0x40, 0);
        segment(b, is64, "__DWARF", "__debug_line", 0x3000, lineSize, DATA);
        b.putInt(2).putInt(24).putInt(symOff).putInt(2).putInt(strOff).putInt(strings.length);
        b.putInt(0x1b).putInt(24);
        for (int i = 0; i < 16; i++) b.put((byte) uuidByte);
        b.position(DATA);
        b.put(lines.array(), 0, lineSize);
        symbol(b, is64, 1, 0x1000);
        symbol(b, is64, 7, 0x1020);
        b.put(strings);
        return b.array();
    }

    private static void segment(ByteBuffer b, boolean is64, String seg, String sect, long addr, long size, int offset) {
        b.putInt(is64 ? 0x19 : 0x1).putInt(is64 ? 152 : 124).put(name(seg));
        if (is64) b.putLong(addr).putLong(0x1000).putLong(0).putLong(0); else b.putInt((int) addr).putInt(0x1000).putInt(0).putInt(0);
        b.putInt(5).putInt(5).putInt(1).putInt(0);
        b.put(name(sect)).put(name(seg));
        if (is64) b.putLong(addr).putLong(size); else b.putInt((int) addr).putInt((int) size);
        b.putInt(offset).put(new byte[is64 ? 28 : 24]);
    }

    private static void symbol(ByteBuffer b, boolean is64, int nameOffset, long value) {
        b.putInt(nameOffset).put((byte) 0x0f).put((byte) 1).putShort((short) 0);
        if (is64) b.putLong(value); else b.putInt((int) value);
    }

    /** A fat file (big-endian header) with the slices at 0x1000, 0x2000, ... */
    static byte[] fat(byte[]... slices) {
        ByteBuffer b = ByteBuffer.allocate(0x1000 * (slices.length + 1));
        b.putInt(0xCAFEBABE).putInt(slices.length);
        for (int i = 0; i < slices.length; i++) {
            ByteBuffer slice = le(8).put(slices[i], 4, 8);
            b.putInt(slice.getInt(0)).putInt(slice.getInt(4)).putInt(0x1000 * (i + 1)).putInt(slices[i].length).putInt(12);
            System.arraycopy(slices[i], 0, b.array(), 0x1000 * (i + 1), slices[i].length);
        }
        return b.array();
    }

    static String uuid(int uuidByte) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) sb.append(String.format("%02x", uuidByte));
        return sb.toString();
    }

    static File write(File file, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        return file;
    }

    private static byte[] name(String s) {
        byte[] name = new byte[16];
        System.arraycopy(s.getBytes(), 0, name, 0, s.length());
        return name;
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
