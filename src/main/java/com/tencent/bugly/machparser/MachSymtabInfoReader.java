/*
 * Reads the header and load commands of one Mach-O architecture (a thin file, or one slice of a
 * fat file): the cpu and file type, the raw load commands, the __TEXT segment, every section, and
 * the LC_SYMTAB command. File offsets are made absolute by adding the slice's offset, so that
 * readers which open the file from its start can use them directly.
 */
package com.tencent.bugly.machparser;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class MachSymtabInfoReader {

    private static final int MH_MAGIC = 0xFEEDFACE, MH_MAGIC_64 = 0xFEEDFACF;
    private static final int MH_CIGAM = 0xCEFAEDFE, MH_CIGAM_64 = 0xCFFAEDFE;
    private static final int LC_SEGMENT = 0x1, LC_SYMTAB = 0x2, LC_SEGMENT_64 = 0x19;
    private static final int CPU_TYPE_X86 = 7, CPU_TYPE_ARM = 12, CPU_ARCH_ABI64 = 0x01000000;

    public String arch = null;          // 架构名, 如 armv7, arm64
    public boolean is32 = true;
    public boolean isLittleEndian = true;
    public int fileType = 0;            // MH_EXECUTE, MH_DSYM ...
    public byte[] loadCommands = null;  // 所有 load command 的原始数据

    public TextInfoCommand textInfoCommand = null;                  // __TEXT 段
    public List<Section> sections = new ArrayList<Section>();       // 按 load command 顺序, 第 n 个节的 n_sect 为 n+1

    // LC_SYMTAB, 偏移为文件中的绝对偏移
    public long symOffset = 0;
    public int symNumber = 0;
    public long strOffset = 0;
    public int strSize = 0;

    public static class TextInfoCommand {
        public long vmAddr = 0;
    }

    public static class Section {
        public String sectName = null;
        public String segName = null;
        public long addr = 0;
        public long size = 0;
        public long offset = 0;         // 文件中的绝对偏移
        public boolean is32 = true;
        public boolean isLittleEndian = true;
    }

    /**
     * Reads the architecture whose header starts at archOffset. Returns false when no Mach-O magic
     * is there; a file shorter than its header or load commands throws EOFException.
     */
    public boolean read(FileChannel channel, long archOffset) throws IOException {
        ByteBuffer header = readBytes(channel, archOffset, 28, false);
        int magic = header.getInt(0);
        if (magic == MH_MAGIC || magic == MH_MAGIC_64) {
            isLittleEndian = false;
        } else if (magic == MH_CIGAM || magic == MH_CIGAM_64) {
            isLittleEndian = true;
        } else {
            return false;
        }
        is32 = magic == MH_MAGIC || magic == MH_CIGAM;
        header.order(isLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        arch = archName(header.getInt(4), header.getInt(8));
        fileType = header.getInt(12);
        int commandNumber = header.getInt(16);
        int commandSize = header.getInt(20);
        ByteBuffer commands = readBytes(channel, archOffset + (is32 ? 28 : 32), commandSize, isLittleEndian);
        loadCommands = commands.array();

        int pos = 0;
        for (int i = 0; i < commandNumber && pos + 8 <= commandSize; i++) {
            int cmd = commands.getInt(pos);
            int cmdSize = commands.getInt(pos + 4);
            if (cmdSize < 8) {
                break;
            }
            if (cmd == LC_SEGMENT || cmd == LC_SEGMENT_64) {
                readSegment(commands, pos, cmd == LC_SEGMENT, archOffset);
            } else if (cmd == LC_SYMTAB) {
                symOffset = archOffset + (commands.getInt(pos + 8) & 0xFFFFFFFFL);
                symNumber = commands.getInt(pos + 12);
                strOffset = archOffset + (commands.getInt(pos + 16) & 0xFFFFFFFFL);
                strSize = commands.getInt(pos + 20);
            }
            pos += cmdSize;
        }
        return true;
    }

    // segment_command(_64) 及其后的 section(_64)
    private void readSegment(ByteBuffer commands, int pos, boolean segment32, long archOffset) {
        String segName = readName(commands, pos + 8);
        if ("__TEXT".equals(segName)) {
            textInfoCommand = new TextInfoCommand();
            textInfoCommand.vmAddr = segment32 ? commands.getInt(pos + 24) & 0xFFFFFFFFL : commands.getLong(pos + 24);
        }
        int sectionNumber = commands.getInt(pos + (segment32 ? 48 : 64));
        int sectionPos = pos + (segment32 ? 56 : 72);
        for (int i = 0; i < sectionNumber; i++) {
            Section section = new Section();
            section.sectName = readName(commands, sectionPos);
            section.segName = readName(commands, sectionPos + 16);
            if (segment32) {
                section.addr = commands.getInt(sectionPos + 32) & 0xFFFFFFFFL;
                section.size = commands.getInt(sectionPos + 36) & 0xFFFFFFFFL;
                section.offset = archOffset + (commands.getInt(sectionPos + 40) & 0xFFFFFFFFL);
                sectionPos += 68;
            } else {
                section.addr = commands.getLong(sectionPos + 32);
                section.size = commands.getLong(sectionPos + 40);
                section.offset = archOffset + (commands.getInt(sectionPos + 48) & 0xFFFFFFFFL);
                sectionPos += 80;
            }
            section.is32 = is32;
            section.isLittleEndian = isLittleEndian;
            sections.add(section);
        }
    }

    /**
     * Returns the first section with that name, or null.
     */
    public Section getSection(String sectName) {
        for (Section section : sections) {
            if (section.sectName.equals(sectName)) {
                return section;
            }
        }
        return null;
    }

    // 16 字节, 以 0 结尾或占满
    private static String readName(ByteBuffer buffer, int pos) {
        int length = 0;
        while (length < 16 && buffer.get(pos + length) != 0) {
            length++;
        }
        return new String(buffer.array(), pos, length);
    }

    static String archName(int cpuType, int cpuSubtype) {
        cpuSubtype &= 0x00FFFFFF;
        if (cpuType == CPU_TYPE_X86) {
            return "i386";
        } else if (cpuType == (CPU_TYPE_X86 | CPU_ARCH_ABI64)) {
            return "x86_64";
        } else if (cpuType == CPU_TYPE_ARM) {
            return cpuSubtype == 11 ? "armv7s" : cpuSubtype == 9 ? "armv7" : "arm";
        } else if (cpuType == (CPU_TYPE_ARM | CPU_ARCH_ABI64)) {
            return cpuSubtype == 2 ? "arm64e" : "arm64";
        }
        return "cpu" + cpuType + "_" + cpuSubtype;
    }

    /**
     * Reads exactly length bytes at position; fewer bytes in the file throw EOFException.
     */
    static ByteBuffer readBytes(FileChannel channel, long position, int length, boolean isLittleEndian) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, position + buffer.position()) < 0) {
                throw new EOFException();
            }
        }
        buffer.order(isLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        return buffer;
    }
}
