/*
 * Reads a DWARF line-number section from a Mach-O file into one list of line records sorted by
 * start address. A first pass over the section counts the line-number units and takes the version
 * from the first unit header. A second pass then creates one version-specific entry parser per
 * unit, starts each at the running file offset, and merges their rows. Endianness and word size
 * come from the section and are copied onto every entry parser before it reads. The print methods
 * only report the state that parseFile leaves behind.
 */
package com.tencent.bugly.machparser.debugline;

import com.tencent.bugly.machparser.MachSymtabInfoReader;
import com.tencent.bugly.machparser.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class MachDebugLineInfo {

    /**
     * Masks that turn sign-extended reads into unsigned values; 0x7F keeps the seven payload bits
     * of a LEB128 byte.
     */
    protected static final long FIX_UINT = 0xFFFFFFFFL;
    protected static final long FIX_USHORT = 0xFFFF;
    protected static final long FIX_UBYTE = 0xFF;
    protected static final long FIX_LEB128 = 0x7F;

    /**
     * Scratch buffers for 2-, 4- and 8-byte reads; each read overwrites them.
     */
    private byte[] shortByteArray = new byte[2];
    private byte[] intByteArray = new byte[4];
    private byte[] longByteArray = new byte[8];

    /**
     * Defaults that hold until parseFile copies the section's byte order and word size.
     */
    private boolean isLittleEndian = true;
    private boolean is32 = true;

    /**
     * Versions that have their own entry parser; any other value is parsed as version 2.
     */
    private static final short VERSION_2 = 2, VERSION_3 = 3, VERSION_4 = 4;

    //在文件中为第几个表
    public int index = 0xFFFFFFFF;

    //在文件中的偏移地址
    public long tableOffset = 0;

    //调试行号信息表大小
    public long tableSize = 0;

    //调试行号信息表中有多少项
    public int debugLineInfoEntryNumber = 0;

    //符号表中有多少项
    public int symtabEntryNumber = 0;

    //调试行号信息表,由数据块组成，每个数据块就是该节中的表项
    public Vector<MachDebugLineInfoEntry.MachLineInfoEntry> lineInfoTable = new Vector<MachDebugLineInfoEntry.MachLineInfoEntry>();

    //版本号
    public short version = 0;

    public MachDebugLineInfo() {
    }

    /**
     * Parses at once and ignores the boolean result, so callers of this constructor must check
     * lineInfoTable to see whether parsing worked.
     */
    public MachDebugLineInfo(MachSymtabInfoReader.Section section, String filePath) {
        this.parseFile(section, filePath);
    }
    
    /*
     * 解析行号调试信息节区
     */
    public boolean parseFile(MachSymtabInfoReader.Section section, String filePath) {
        boolean result = false;
        long curOffset = 0;

        if (section == null || filePath == null) {
            return false;
        }

        try {
            isLittleEndian = section.isLittleEndian;
            is32 = section.is32;

            this.tableOffset = section.offset;
            this.tableSize = section.size;

            //先寻找行号调试信息头部，如果找到了，再继续执行
            result = this.checkDebugLineInfoHeader(section, filePath);

            // A failed header scan returns before any unit is parsed, which leaves lineInfoTable
            // empty.
            if (!result) {
                return result;
            } else {
                curOffset = this.tableOffset;
            }

            MachDebugLineInfoEntry tempEntry = null;

            // The unit count from the header scan bounds this loop, and the version is the one
            // read from the first unit, so every unit gets the same parser type.
            for (int index = 0; index < this.debugLineInfoEntryNumber; ++index) {
                switch(this.version) {
                    case VERSION_2:
                        tempEntry = new MachDebugLineInfoEntry2();
                        break;
                    case VERSION_3:
                        tempEntry = new MachDebugLineInfoEntry3();
                        break;
                    case VERSION_4:
                        tempEntry = new MachDebugLineInfoEntry4();
                        break;
                    default:
                        break;
                }

                // tempEntry is declared outside the loop, so it is null only on the first pass
                // with an unknown version, which then falls back to the version 2 parser.
                if (tempEntry == null) {
                    tempEntry = new MachDebugLineInfoEntry2();
                }

                // Must be set before parseFile, because the entry decodes its fields in this byte
                // order and word size.
                tempEntry.isLittleEndian = this.isLittleEndian;
                tempEntry.is32 = this.is32;

                tempEntry.parseFile(filePath, curOffset);

                // Rows are appended in unit order. curOffset then moves past the whole unit, so a
                // unit_length of 0x40 with a 4-byte length field advances 0x44 bytes to the next
                // unit header.
                this.lineInfoTable.addAll(tempEntry.lineInfoTable);

                //逐项移动偏移地址
                curOffset += tempEntry.unitLength + tempEntry.unitLengthByteNumber;

                if (!result) {
                    break;
                } else {
                    // Running total of rows merged across all units.
                    this.symtabEntryNumber += tempEntry.lineInfoTable.size();
                }

            }

            //排序
            Collections.sort(lineInfoTable, new Comparator<MachDebugLineInfoEntry.MachLineInfoEntry>() {
                // Ascending by start address; Collections.sort is stable, so rows with equal
                // addresses keep their parse order.
                public int compare(MachDebugLineInfoEntry.MachLineInfoEntry o1, MachDebugLineInfoEntry.MachLineInfoEntry o2) {
                    return o1.startAddress < o2.startAddress ? -1 : (o1.startAddress == o2.startAddress ? 0 : 1);
                }
            });

        } catch (Exception e) {
            System.out.println("行号调试信息节区解析错误，请检查！");
            e.printStackTrace();
            // Any failure drops rows already merged, but the unit and row counters keep whatever
            // they had reached.
            this.lineInfoTable.clear();
            result = false;
        }

        return result;
    }

    /*
     * 统计行号调试信息表的个数，并读取版本号
     */
    private boolean checkDebugLineInfoHeader(MachSymtabInfoReader.Section section, String filePath) {
        if (section == null || filePath == null) {
            return false;
        }

        //文件句柄
        BufferedInputStream in = null;

        //读取数据
        int entryLength = 0;   //每条数据的长度

        long tempLength = 0;

        try {
            File file = new File(filePath);
            in = new BufferedInputStream(new FileInputStream(file));

            //移动到行号调试信息节区的开始位置
            Util.skipBufferedInputStream(in, this.tableOffset);

            // The section size is treated as an unsigned 32-bit value.
            long leftLength = this.tableSize & FIX_UINT;

            // Each pass reads one unit header and skips the rest of that unit.
            while (leftLength > 0) {
                entryLength = 0;
                int lengthFieldBytes = 4;

                //unit length
                in.read(this.intByteArray);
                tempLength = Util.byteArrayToInt(this.intByteArray, this.isLittleEndian);
                tempLength = tempLength & FIX_UINT;
                leftLength -= 4;
                entryLength += 4;

                // A 32-bit length of 0xFFFFFFFF marks the 64-bit format: the real length follows
                // in 8 bytes, and the length field spans 12 bytes in total.
                if (FIX_UINT == tempLength) {
                    //64位格式：长度字段再占8字节，tempLength保存长度的数值
                    in.read(this.longByteArray);
                    tempLength = Util.byteArrayToLong(this.longByteArray, this.isLittleEndian);
                    leftLength -= 8;
                    entryLength += 8;
                    lengthFieldBytes = 12;
                }

                //Version
                if (this.version == 0) {
                    in.read(this.shortByteArray);
                    this.version = Util.byteArrayToShort(this.shortByteArray, this.isLittleEndian);
                    entryLength += 2;
                }

                ++this.debugLineInfoEntryNumber;

                // The length field was already subtracted above, and tempLength covers everything
                // after it, version included.
                leftLength -= tempLength;

                // Skips the unit body minus the bytes already read after the length field. For a
                // first 32-bit unit of length 0x40, entryLength is 6 and lengthFieldBytes is 4, so
                // 62 bytes are skipped.
                Util.skipBufferedInputStream(in, tempLength - (entryLength - lengthFieldBytes));

            }

        } catch (IOException e) {
            System.out.println("文件错误，请检查！");
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            System.out.println("行号头部信息解析错误，请检查！");
            e.printStackTrace();
            return false;
        } finally {
            // Closed on every path, including the early returns from the catch blocks.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    System.out.println("文件关闭失败，请检查！");
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    public void printSection() {

        // With no rows, whether none were found or parsing failed, neither the header nor the
        // table is printed.
        if (this.lineInfoTable.size() == 0) {
            System.out.println("该ELF文件中不包含行号信息！");
            return;
        }

        printHeader();
        printLineInfoTable();
    }

    public void printHeader() {
        System.out.println("行号调试节区 .debug_line 相关信息如下：");
        System.out.println("行号调试节区的大小为：" + this.tableSize + "字节");
        System.out.printf("行号调试节区起始地址为：0x%08x\n", this.tableOffset);
        // The end is the offset plus the size, which is one byte past the last byte of the
        // section.
        System.out.printf("行号调试节区结束地址为：0x%08x\n", this.tableOffset + this.tableSize);
        System.out.printf("行号调试节区一共有：%d个行号信息块\n", this.debugLineInfoEntryNumber);
    }

    public void printLineInfoTable() {
        System.out.println("行号调试节区 .debug_line 的行号信息如下：");

        // Prints each record's path and then its line data, in start-address order after a
        // successful parse.
        for (int i = 0; i < this.lineInfoTable.size(); ++i) {

            this.lineInfoTable.get(i).printPathName();
            this.lineInfoTable.get(i).printLineInfo();
        }
    }
}
