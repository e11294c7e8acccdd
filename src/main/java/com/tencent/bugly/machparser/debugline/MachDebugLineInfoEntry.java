/*
 * Reads the header tables of a DWARF .debug_line section and collects address-to-source-line rows,
 * leaving parseFile and the print methods to subclasses that call the helpers here. The read
 * helpers pull bytes from a BufferedInputStream, decode multi-byte values using isLittleEndian,
 * and subtract each read's size from restLength, which initRestLength seeds from unitLength and
 * headerLength. fillDirTable and fillFileNameTable build the directory and file tables, each with
 * a "." placeholder at index 0. The state-machine registers reset by initRegisters feed
 * addToLineInfoTable, whose rows look up fileNameTable by fileIndex, so the file table must be
 * filled before any row is added.
 */
package com.tencent.bugly.machparser.debugline;

import com.tencent.bugly.machparser.Util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

public abstract class MachDebugLineInfoEntry {
    protected final String PREFIX = "\n───────────────── Debug Line Info ──────────────────";
    protected static final long FIX_LEB128 = 127;
    protected static final long FIX_UBYTE = 255;
    protected static final long FIX_USHORT = 65535;
    protected static final long FIX_UINT = 4294967295L;
    /**
     * Scratch buffers shared by the fixed-width readers; each call overwrites them, so a value is
     * fully decoded before the next read.
     */
    protected byte shortByteArray[] = new byte[2];
    protected byte intByteArray[] = new byte[4];
    protected byte longByteArray[] = new byte[8];
    /**
     * Bytes of the line-number program still unread; every readXFromFile call and every LEB128
     * byte decrements it, but readCharFromStream does not.
     */
    protected long restLength = 0;
    protected static final int IDENTIFICATION_OF_64BIT = 0xFFFFFFFF; // 64位长度标志
    /**
     * Chooses whether initRestLength subtracts a 4-byte or an 8-byte header_length field.
     */
    protected boolean is32Bit = true;
    protected boolean is32 = true; // 是否是32位程序
    protected boolean isLittleEndian = true; // 是否是小端对齐
    // 第1部分 DWARF头部信息
    protected int unitLengthByteNumber = 0; // 长度占用字节数（32位程序为4，64位为8）
    /**
     * Decoded rows in insertion order; consecutive rows with the same start address are merged by
     * addToLineInfoTable.
     */
    public Vector<MachLineInfoEntry> lineInfoTable = new Vector<MachLineInfoEntry>();
    protected long unitLength = 0;           // 长度（注：长度总是由DWARF决定的，不是采用系统的字长）
    public short version = 2;               // 版本（DWARF版本总是两个字节）
    protected long headerLength = 0;         // 头部信息长度
    protected int minInstructionLength = 0; // 最小机器指令长度（对x86总是为1）
    protected int maxInstructionLength = 0; // 最大机器指令长度（对x86总是为1）
    protected int defaultIsStmt = 0;
    protected byte lineBase = 0;
    protected int lineRange = 0;
    protected int opcodeBase = 0;
    protected byte standardOpcodeLengths[] = null; // operandNumber为 opcodeBase -1
    // 第1.5部分 目录和文件名
    protected Vector<String> dirTable = new Vector<String>();
    protected Vector<FileNameEntry> fileNameTable = new Vector<FileNameEntry>();
    // 第2部分 行号程序的寄存器模型
    protected long address = 0;
    /**
     * fileIndex and line start at 1, as the DWARF line state machine requires; fileIndex indexes
     * fileNameTable directly because slot 0 is a placeholder.
     */
    protected long fileIndex = 1;
    protected long line = 1;
    protected long column = 0;
    protected long opIndex = 0;
    protected boolean isStmt = false;
    protected boolean basicBlock = false;
    protected boolean endEquence = false;
    protected boolean prologueEnd = false;
    protected boolean epilogue_begin = false;
    protected long isa = 0;
    protected long discriminator = 0;

    // 初始化
    public MachDebugLineInfoEntry() {
    }

    // 初始化行号状态机寄存器
    protected void initRegisters() {
        // Must run before each new sequence so that values from the previous sequence do not leak
        // into the next rows.
        this.address = 0;
        this.fileIndex = 1;
        this.line = 1;
        this.column = 0;
        this.opIndex = 0;
        this.isStmt = false;
        this.basicBlock = false;
        this.endEquence = false;
        this.prologueEnd = false;
        this.epilogue_begin = false;
        this.isa = 0;
        this.discriminator = 0;
    }

    // 初始化剩余未读字节长度
    protected void initRestLength() {
        // Subtracts everything between the unit_length field and the program from unitLength.
        // Example: unitLength 100, headerLength 30, 32-bit gives 100 - 30 - 2 - 4 = 64 program
        // bytes.
        restLength = unitLength - headerLength;
        restLength -= 2; // 版本字段
        if (is32Bit) {
            restLength -= 4; // 头部长度字段
        } else {
            restLength -= 8; // 头部长度字段
        }
    }

    // 操作码类型分类
    protected OpcodeType getOpcodeType(byte opcode) {
        OpcodeType opcodeType;
        // The byte is signed, so opcodes 0x80 to 0xFF arrive negative and fall to SPECIAL. With
        // opcodeBase 13: 0 is extended, 1 to 12 are standard, and 13 to 127 and all negative
        // values are special.
        if (opcode == 0) {
            opcodeType = OpcodeType.EXTENDED_OPCODE;
        } else if (opcode > 0 && opcode < opcodeBase) {
            opcodeType = OpcodeType.STANDARD_OPCODE;
        } else {
            opcodeType = OpcodeType.SPECIAL_OPCODE;
        }
        return opcodeType;
    }

    // 从文件中读取一个byte
    protected byte readByteFromFile(BufferedInputStream bis) {
        byte arg = 0;
        // Decremented before the read, so the count drops even when the stream is exhausted; at
        // end of stream 0 is returned.
        restLength -= 1;
        try {
            int value = bis.read();
            if (value != -1) {
                arg = (byte) value;
            }
        } catch (IOException e) {
            System.out.println("文件读取失败，请检查！");
            e.printStackTrace();
        }
        return arg;
    }

    // 从文件中读取一个uhalf
    protected short readShortFromFile(BufferedInputStream bis) {
        short arg = 0;
        restLength -= 2;
        try {
            // readFully throws EOFException on a short stream, which is caught here; arg then
            // stays 0. Wrapping bis in a new DataInputStream adds no buffering of its own, so the
            // shared stream position stays consistent.
            new DataInputStream(bis).readFully(shortByteArray);
            arg = Util.byteArrayToShort(shortByteArray, isLittleEndian);
        } catch (IOException e) {
            System.out.println("文件读取失败，请检查！");
            e.printStackTrace();
        }
        return arg;
    }

    // 从文件中读取一个uword
    protected int readIntFromFile(BufferedInputStream bis) {
        int arg = 0;
        restLength -= 4;
        try {
            new DataInputStream(bis).readFully(intByteArray);
            arg = Util.byteArrayToInt(intByteArray, isLittleEndian);
        } catch (IOException e) {
            System.out.println("文件读取失败，请检查！");
            e.printStackTrace();
        }
        return arg;
    }

    // 从文件中读取一个addr
    protected long readLongFromFile(BufferedInputStream bis) {
        long arg = 0;
        restLength -= 8;
        try {
            new DataInputStream(bis).readFully(longByteArray);
            arg = Util.byteArrayToLong(longByteArray, isLittleEndian);
        } catch (IOException e) {
            System.out.println("文件读取失败，请检查！");
            e.printStackTrace();
        }
        return arg;
    }

    /**
     * Unlike readByteFromFile, this signals end of stream with EOFException and leaves restLength
     * untouched; fillDirTable and fillFileNameTable rely on the exception to abort with false.
     */
    private char readCharFromStream(BufferedInputStream bis) throws IOException {
        int value = bis.read();
        if (value == -1) {
            throw new EOFException();
        }
        return (char) value;
    }

    // 解析文件 控制位
    public abstract boolean parseFile(String file, long debugLinePos);

    // 打印头部信息
    public abstract void printHeader();

    // 打印目录信息
    public abstract void printDirTable();

    // 打印文件名信息
    public abstract void printFileNameTable();

    // 填充目录信息
    protected boolean fillDirTable(BufferedInputStream bis) {
        if (bis == null) return false;
        try {
            String dirName;
            // Index 0 stands for the compilation directory, so DWARF directory indices starting at
            // 1 map straight onto the vector.
            dirTable.add(".");// 第0位

            // Each entry is a zero-terminated string, and a lone zero byte (an empty name) ends
            // the table. Example: bytes "a\0b\0\0" yield [".", "a", "b"].
            char temp = readCharFromStream(bis);
            while (temp != 0) {
                StringBuffer dirNameBuffer = new StringBuffer();
                while (temp != 0) {
                    dirNameBuffer.append(temp);
                    temp = readCharFromStream(bis);
                }
                dirName = dirNameBuffer.toString();
                dirTable.add(dirName);

                temp = readCharFromStream(bis);
            }
            return true;
        } catch (Exception e) {
            System.out.println("目录信息解析错误，请检查！");
            e.printStackTrace();
        }
        return false;
    }

    // 填充文件名信息
    protected boolean fillFileNameTable(BufferedInputStream bis) {
        if (bis == null) return false;
        try {
            // Placeholder at index 0, so a file index of 1 from the line program selects the first
            // real entry.
            FileNameEntry tempFileNameEntry = new FileNameEntry();
            fileNameTable.add(tempFileNameEntry);

            StringBuffer temp = new StringBuffer();
            char ch = 0;
            do {
                tempFileNameEntry = new FileNameEntry(bis);
                if (ch != 0) {
                    // 将ch与fileName连接
                    tempFileNameEntry.insert(0, ch);
                }
                fileNameTable.add(tempFileNameEntry);
                // This byte is either the zero that ends the table or the first character of the
                // next name, which has already been consumed. When it is nonzero, it is prepended
                // to the next entry's name.
                ch = readCharFromStream(bis);
            } while (ch != 0);
            return true;
        } catch (Exception e) {
            System.out.println("文件名信息解析错误，请检查！");
            e.printStackTrace();
        }
        return false;
    }

    // 往行信息表中插入一条记录
    protected void addToLineInfoTable() {
        // Rows are keyed by address + 1. Example: address 0x1000 is stored as start 0x1001. When
        // the next row maps to the same key, only the last row's endLineNumber is updated instead
        // of adding a row.
        long endAddress = address + 1;
        if (!lineInfoTable.isEmpty() && endAddress == lineInfoTable.lastElement().startAddress) {
            lineInfoTable.lastElement().endLineNumber = line;
            return;
        }
        MachLineInfoEntry entry = new MachLineInfoEntry(fileIndex, line, endAddress);
        // fileIndex must be below fileNameTable.size(); otherwise Vector.elementAt throws
        // ArrayIndexOutOfBoundsException.
        entry.setFileName(fileNameTable.elementAt((int) entry.indexOfFileNameTable).fileName);
        lineInfoTable.add(entry);
    }

    // 每一条行信息
    public class MachLineInfoEntry {
        public String pathName = "";   // 路径
        public String fileName = "";   // 文件名
        public long indexOfFileNameTable = 0;   // 文件对应所在文件名表中的索引
        public long lineNumber = 0;     // 对应源代码行号
        public long endLineNumber = 0;     // 对应源代码结束行号
        public long startAddress = 0;   // 对应方法的起始地址


        /**
         * fileName is still "" here, so pathName starts empty until setFileName assigns both
         * fields.
         */
        public MachLineInfoEntry(long fileIndex, long line, long address) {
            indexOfFileNameTable = fileIndex;
            pathName = fileName;
            lineNumber = line;
            startAddress = address;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
            this.pathName = fileName;
        }

        @Override
        public String toString() {
            Object args[] = new Object[3];
            args[0] = Long.toHexString(startAddress);
            args[1] = fileName;
            long temp = endLineNumber;

            // Formats the line as a range in ascending order. Example: lineNumber 10 with
            // endLineNumber 12 gives "10-12", with 8 gives "8-10", and with 0 or 10 gives "10".
            args[2] = temp != 0 ? ((lineNumber == temp) ? String.valueOf(lineNumber) : ((temp > lineNumber) ? (lineNumber + "-" + endLineNumber) : (temp + "-" + lineNumber))) : String.valueOf(lineNumber);
            return String.format("0x%s \t %s:%s", args);
        }

        /**
         * Same range rule as toString, but tab-separated without the 0x prefix, and ending in a
         * newline.
         */
        public String getString() {
            StringBuilder sb = new StringBuilder();
            sb.append(Long.toHexString(startAddress));
            sb.append("\t");
            sb.append(fileName);
            sb.append(":");
            long temp = endLineNumber;
            if (0 != temp) {
                if (lineNumber == temp) {
                    sb.append(lineNumber);
                } else if (temp > lineNumber) {
                    sb.append(lineNumber);
                    sb.append("-");
                    sb.append(endLineNumber);
                } else {
                    sb.append(temp);
                    sb.append("-");
                    sb.append(lineNumber);
                }
            } else {
                sb.append(lineNumber);
            }
            sb.append("\n");
            return sb.toString();
        }

        // 行打印行号信息（行号、起始地址、所在文件）
        public void printLineInfo() {
            System.out.printf("%-50s%-15d0x%08x\n", fileName, lineNumber, startAddress);
        }

        // 打印路劲信息
        public void printPathName() {
            System.out.println("");
            System.out.println(pathName);
            System.out.printf("%-46s%-17s%8s\n", "File Name", "Line Number", "Start Address");
        }
    }

    /**
     * Prints a path heading whenever the file index differs from the previous row's index.
     * Starting at -1 means the first row always gets a heading, so rows grouped by file share one
     * heading.
     */
    public void printLineInfoTable() {
        // 打印行号信息
        long preFileIndex = -1;
        for (int i = 0; i < lineInfoTable.size(); ++i) {
            MachLineInfoEntry temp = lineInfoTable.elementAt(i);
            if (temp.indexOfFileNameTable != preFileIndex) {
                lineInfoTable.elementAt(i).printPathName();
                preFileIndex = temp.indexOfFileNameTable;
            }
            lineInfoTable.elementAt(i).printLineInfo();
        }
    }

    // 枚举类型 操作码类型（3种类型：特殊操作码、标准操作码、拓展操作码）
    protected enum OpcodeType {
        /**
         * Chosen by getOpcodeType purely from the opcode value and opcodeBase.
         */
        SPECIAL_OPCODE,      // 特殊操作码
        STANDARD_OPCODE,     // 标准操作码
        EXTENDED_OPCODE,     // 拓展操作码
    }

    // 标准操作码
    protected class StandardOpcode {
        // 第一组
        public final static byte DW_LNS_copy = 1;
        /**
         * Values are the standard DWARF DW_LNS opcode numbers, which a subclass compares against
         * bytes below opcodeBase.
         */
        public final static byte DW_LNS_advance_pc = 2;
        public final static byte DW_LNS_advance_line = 3;
        public final static byte DW_LNS_set_file = 4;

        // 第二组
        public final static byte DW_LNS_set_column = 5;
        public final static byte DW_LNS_negate_stmt = 6;
        public final static byte DW_LNS_set_basic_block = 7;
        public final static byte DW_LNS_const_add_pc = 8;
        public final static byte DW_LNS_fixed_advance_pc = 9;

        public final static byte DW_LNS_set_prologue_end = 10;
        public final static byte DW_LNS_set_epilogue_begin = 11;
        public final static byte DW_LNS_set_isa = 12;
    }

    // 拓展操作码
    protected class ExtendedOpcode {
        /**
         * Sub-opcodes that follow a zero opcode byte and its length, numbered as in DWARF.
         */
        public final static byte DW_LNE_end_sequence = 1;
        public final static byte DW_LNE_set_address = 2;
        public final static byte DW_LNE_define_file = 3;
        public final static byte DW_LNE_set_discriminator = 4;

        /**
         * Casts are needed because 0x80 and 0xFF exceed the byte range, so these constants are
         * negative bytes.
         */
        public final static byte DW_LNE_lo_user = (byte) 0x80;
        public final static byte DW_LNE_hi_user = (byte) 0xFF;
    }

    // ULEB128类型转换
    protected class ULEB128 {
        /**
         * Accumulates 7-bit groups, least significant first.
         */
        public long result = 0;
        public int byteNumber = 1;

        public ULEB128(BufferedInputStream bis) {
            parseFile(bis);
        }

        public boolean parseFile(BufferedInputStream bis) {
            if (bis == null) return false;
            byte curByte;
            int offset = 0;
            try {
                do {
                    // Example: bytes 0xE5 0x8E 0x26 give 0x65 + (0x0E << 7) + (0x26 << 14) =
                    // 624485. The loop stops at the first byte whose high bit is clear.
                    curByte = readByteFromFile(bis);
                    byteNumber += 1;
                    result += (long) (curByte & 0x7f) << offset;
                    offset += 7;
                } while ((curByte & 0x80) != 0);
            } catch (Exception e) {
                System.out.println("ULEB128解析错误，请检查！");
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    // SLEB128类型转换
    protected class SLEB128 {
        public long result = 0;
        public int byteNumber = 1;

        public SLEB128(BufferedInputStream bis) {
            parseFile(bis);
        }

        /**
         * Uses the same group decoding as ULEB128; only bit 0x40 of the final byte decides the
         * sign.
         */
        public boolean parseFile(BufferedInputStream bis) {
            if (bis == null) return false;
            byte curByte;
            int offset = 0;
            boolean isNeedSign = false;
            try {
                do {
                    curByte = readByteFromFile(bis);
                    byteNumber += 1;
                    result += (long) (curByte & 0x7f) << offset;
                    offset += 7;
                    // Overwritten on every pass, so only the final byte's sign bit survives the
                    // loop.
                    isNeedSign = ((curByte & 0x40) != 0);
                } while ((curByte & 0x80) != 0);

                // 如果是负数，需要进行符号扩展
                if (isNeedSign)
                    result += -(1L << offset);

            } catch (Exception e) {
                System.out.println("SLEB128解析错误，请检查！");
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    // 文件名信息
    protected class FileNameEntry {
        public long indexOfDirTable = 0;   // 文件对应所在目录信息的索引
        public long lastModTime = 0;      // 文件最后一次修改时间
        public long fileLength = 0;       // 文件的字节长度
        public String fileName = "";     // 文件名字


        /**
         * Fills slot 0 of fileNameTable, which no real entry occupies.
         */
        public FileNameEntry() {
            fileName = ".";
        }

        public FileNameEntry(BufferedInputStream bis) {
            parseFile(bis);
        }

        /**
         * Only prepends the character; the offset argument does not affect the result.
         */
        public void insert(int offset, char ch) {
            if (fileName != null) {
                fileName = ch + fileName;
            }
        }

        public void clean() {
        }

        /**
         * Reads the DWARF file_names entry layout: a zero-terminated name, then ULEB128 directory
         * index, modification time and length, in that order. Each byte goes through
         * readByteFromFile, so restLength drops by the entry's full size.
         */
        public boolean parseFile(BufferedInputStream bis) {
            try {
                char ch = (char) readByteFromFile(bis);
                StringBuffer stringBuffer = new StringBuffer();

                while (ch != 0) {
                    stringBuffer.append(ch);
                    ch = (char) readByteFromFile(bis);
                }
                String str = stringBuffer.toString();
                // Appends to the current name rather than replacing it, so a new entry's ""
                // becomes the name just read.
                fileName += str;
                indexOfDirTable = (new ULEB128(bis)).result;
                lastModTime = (new ULEB128(bis)).result;
                fileLength = (new ULEB128(bis)).result;
            } catch (Exception e) {
                System.out.println("文件名信息解析错误，请检查！");
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }
}
