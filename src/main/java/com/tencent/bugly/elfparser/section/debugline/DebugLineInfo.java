/*
 * Finds the .debug_line section by name in the ELF section header table, then walks the section
 * once to count its line-number units and read the DWARF version from the first unit. A second
 * pass builds a version-specific DebugLineInfoEntry parser for each unit. Each parser starts at
 * the section's file offset and moves forward by the previous unit's full length, and its rows are
 * appended to lineInfoTable. The merged table is then sorted by start address.
 * findDebugLineSection must run first, because the header walk uses the tableOffset and tableSize
 * that parseFile copies from the found header.
 */
package com.tencent.bugly.elfparser.section.debugline;

import com.tencent.bugly.elfparser.Util;
import com.tencent.bugly.elfparser.section.header.ElfSectionHeader;
import com.tencent.bugly.elfparser.section.header.ElfSectionHeaderTable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class DebugLineInfo {

    /**
     * These scratch buffers are shared by every read, so concurrent parseFile calls on one
     * instance would overwrite each other's bytes.
     */
    private byte[] shortByteArray = new byte[2];
    private byte[] intByteArray = new byte[4];
    private byte[] longByteArray = new byte[8];

    /**
     * Becomes false once any unit's length field holds the 64-bit escape value, and is never set
     * back to true.
     */
    public boolean is32Bit = true;

    public int index = -1; // .debug_line在section header table中的位置
    public ElfSectionHeader sectionHeader = null; // .debug_line section header
    public long tableOffset = 0; // .debug_line section在目标文件中所占的偏移量
    public long tableSize = 0; // .debug_line section在目标文件中所占的大小

    private final static String DEBUG_LINE_NAME = ".debug_line"; // 行号调试节区的名称

    private final static short VERSION_2 = 2;
    private final static short VERSION_3 = 3;
    private final static short VERSION_4 = 4;

    public int debugLineInfoEntryNumber = 0; // 行号信息块的个数
    /**
     * Adds up the rows each unit parser returns; like lineInfoTable and debugLineInfoEntryNumber,
     * it keeps growing if parseFile is called again on the same instance.
     */
    public int symtabEntryNumber = 0; // lineInfoTable项的个数
    public Vector<DebugLineInfoEntry.LineInfoEntry> lineInfoTable = new Vector<DebugLineInfoEntry.LineInfoEntry>();
    public short version = 0;

    protected static final long FIX_UBYTE = 0xFF;
    /**
     * Masks a value to its low 32 bits read as unsigned, so a read of -1 becomes 0xFFFFFFFF
     * instead of a negative long.
     */
    protected static final long FIX_UINT = 0xFFFFFFFFL;
    protected static final long FIX_USHORT = 0xFFFF;
    protected static final long FIX_LEB128 = 0x7F;

    /**
     * Parses at once and drops the boolean result, so callers check sectionHeader or lineInfoTable
     * to see what was found.
     */
    public DebugLineInfo(ElfSectionHeaderTable headerTable, String filePath) {
        parseFile(headerTable, filePath);
    }

    /**
     * Leaves every field at its default so that parseFile can be called later.
     */
    public DebugLineInfo() {
    }

    // 解析行号信息节区的逻辑主要分成两部分:
    // 1.找到并遍历行号信息节区中的所有行号信息块的头部(checkDebugLineInfoHeader);
    // 2.调用DebugLineInfoEntry.xx整理出地址到代码行的映射表lineInfoTable
    public boolean parseFile(ElfSectionHeaderTable headerTable, String elfPath) {
        if (headerTable == null || elfPath == null) {
            return false;
        }
        boolean isSuccess = false;
        try {
            isSuccess = findDebugLineSection(headerTable);
            if (!isSuccess) {
                return false;
            }
            // 遍历该节区的行号信息表，把相关信息保存成结构体
            tableOffset = sectionHeader.sectionOffset;
            tableSize = sectionHeader.sectionSize;

            // 1.遍历分解行号信息节区中的所有行号信息块, 得到debugLineInfoEntryNumber
            isSuccess = checkDebugLineInfoHeader(sectionHeader, elfPath);
            if (!isSuccess) {
                return isSuccess;
            }

            // 行号信息包含多个块,公用行号信息节区的一组节区头部（包括行号信息节区起始地址、节区长度等)
            DebugLineInfoEntry debugLineInfoEntry = null;
            // Each unit is parsed from its own file offset, starting at the beginning of the
            // section.
            long fileOffset = tableOffset;
            for (int i = 0; i < debugLineInfoEntryNumber; i++) {
                // 2.遍历分解行号信息, 得到每个pc索引对应的行号和文件名
                switch (version) {
                case VERSION_2:
                    debugLineInfoEntry = new DebugLineInfoEntry2();
                    break;
                case VERSION_3:
                    debugLineInfoEntry = new DebugLineInfoEntry3();
                    break;
                case VERSION_4:
                    debugLineInfoEntry = new DebugLineInfoEntry4();
                    break;
                default:
                    return false;
                }
                debugLineInfoEntry.parseFile(elfPath, fileOffset);
                lineInfoTable.addAll(debugLineInfoEntry.lineInfoTable);
                // unitLength does not count its own length field, so that field's size is added; a
                // unit at 0x1000 with unitLength 0x7C and a 4-byte field puts the next unit at
                // 0x1080.
                fileOffset += debugLineInfoEntry.unitLength + debugLineInfoEntry.unitLengthByteNumber;
                if (!isSuccess) {
                    break;
                }
                symtabEntryNumber += debugLineInfoEntry.lineInfoTable.size();
            }

            // 按startAddress字段对lineInfoTable进行升序排序
            Collections.sort(lineInfoTable, new Comparator<DebugLineInfoEntry.LineInfoEntry>() {
                @Override
                public int compare(DebugLineInfoEntry.LineInfoEntry e, DebugLineInfoEntry.LineInfoEntry e2) {
                    return e.startAddress < e2.startAddress ? -1 : (e.startAddress == e2.startAddress ? 0 : 1);
                }
            });
        } catch (Exception e) {
            System.out.println("行号调试信息节区解析错误，请检查！");
            e.printStackTrace();
        }

        return isSuccess;
    }

    // 找到并遍历行号信息节区中的所有行号信息块的头部
    private boolean checkDebugLineInfoHeader(ElfSectionHeader tmpSectionHeader, String elfFilePath) {
        if (tmpSectionHeader == null || elfFilePath == null) {
            return false;
        }
        boolean isSuccess = false;
        BufferedInputStream bis = null;
        try {
            File debugFile = new File(elfFilePath);
            bis = new BufferedInputStream(new FileInputStream(debugFile));
            // 定位到debug_line节区的起始位置
            Util.skipBufferedInputStream(bis, tableOffset);

            // Only the low 32 bits of the section size limit the walk.
            long bufTotalSize = tableSize & FIX_UINT;
            while (bufTotalSize > 0) // 遍历debug_line中所有的块
            {
                long unitLength = 0;
                bis.read(intByteArray);
                // unit_length is read as unsigned, so values at or above 0x80000000 stay positive.
                unitLength = Util.byteArrayToInt(intByteArray) & FIX_UINT;
                bufTotalSize -= 4;
                long headerOffset = 0;
                // 如果unit_length字段的值为0xffffffff，就表明产生这个Line Number Program的实体采用的是64位DWARF格式；否则，它采用的是32位DWARF格式。
                if (0xFFFFFFFFL == unitLength) {
                    is32Bit = false;
                    bis.read(longByteArray);
                    unitLength = Util.byteArrayToLong(longByteArray);
                    bufTotalSize -= 8;
                }
                // Only the first unit's version is read; headerOffset records those 2 consumed
                // bytes so the skip below lands exactly on the next unit. For example, with 0x100
                // remaining and a first unit of length 0x7C, the walk skips 0x7A bytes and leaves
                // 0x80.
                if (0 == version) {
                    // 获取行号调试信息节区的版本
                    bis.read(shortByteArray);
                    version = Util.byteArrayToShort(shortByteArray);
                    headerOffset += 2;
                }
                debugLineInfoEntryNumber++;
                // The loop stops once the remaining size reaches zero or goes below it, which also
                // happens when a length exceeds what is left; a zero length still removes the
                // 4-byte field, so the loop always advances.
                bufTotalSize -= unitLength;
                Util.skipBufferedInputStream(bis, unitLength - headerOffset);
            }

            // This is reached only when the walk threw nothing; the stream is closed in finally in
            // every case.
            isSuccess = true;
        } catch (IOException e) {
            System.out.println("文件错误，请检查！");
            e.printStackTrace();
        } catch (Exception e) {
            System.out.println("行号头部信息解析错误，请检查！");
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    System.out.println("文件关闭失败，请检查！");
                    e.printStackTrace();
                }
            }
        }
        return isSuccess;
    }

    private boolean findDebugLineSection(ElfSectionHeaderTable headerTable) {
        boolean isSuccess = false;

        if (headerTable == null) {
            return isSuccess;
        }

        // The first header whose name matches wins; if none matches, index stays -1 and
        // sectionHeader stays null.
        for (int i = 0; i < headerTable.entryNumber; i++) {
            if (headerTable.sectionHeaderTable[i].sectionName.equals(DEBUG_LINE_NAME)) {
                isSuccess = true;
                sectionHeader = headerTable.sectionHeaderTable[i];
                index = i;
                break;
            }
        }

        return isSuccess;
    }

    /**
     * Without a found .debug_line header, only a notice is printed.
     */
    public void printSection() {
        if (null == sectionHeader) {
            System.out.println("该ELF文件中不包含行号信息！");
            return;
        }

        printHeader();
        printLineInfoTable();
    }

    public void printHeader() {
        System.out.println("行号调试节区 .debug_line 相关信息如下：");
        System.out.println("行号调试节区的大小为：" + tableSize + "字节");
        System.out.printf("行号调试节区起始地址为：0x%08x\n", tableOffset);
        // Start and end here are the section's file offsets, taken from the section header.
        System.out.printf("行号调试节区结束地址为：0x%08x\n", tableOffset + tableSize);
        System.out.printf("行号调试节区一共有：%d个行号信息块\n", debugLineInfoEntryNumber);
    }

    public void printLineInfoTable() {
        System.out.println("行号调试节区 .debug_line 的行号信息如下：");
        for (int i = 0; i < lineInfoTable.size(); i++) {
            // Each row prints its path first, then its line data.
            lineInfoTable.get(i).printPathName();
            lineInfoTable.get(i).printLineInfo();
        }
    }
}
