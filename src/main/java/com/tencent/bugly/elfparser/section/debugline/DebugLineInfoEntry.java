/*
 * Holds the shared state and helpers for decoding one .debug_line unit: the header fields, the
 * include-directory and file-name tables, the line-number state-machine registers, and the
 * resulting table of address and line rows. Subclasses supply parseFile and the print methods for
 * the 32-bit and 64-bit layouts. The read*FromFile helpers consume bytes and decrement restLength,
 * which initRestLength sets from the header. dirTable and fileNameTable must be filled before any
 * LineInfoEntry is built, because its constructor resolves the file and the directory through both
 * tables. Each emitted row goes through addToLineInfoTable, which merges rows that share an
 * address, and printLineInfoTable prints the rows grouped by file.
 */
package com.tencent.bugly.elfparser.section.debugline;

import com.tencent.bugly.elfparser.Util;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

/**
 * @brief  .debug_line 行号信息的公共解析逻辑，32位/64位格式由子类实现
 */
public abstract class DebugLineInfoEntry {

    protected final String PREFIX = "\n───────────────── Debug Line Info ──────────────────";
    /**
     * Each of these equals the all-ones value of 7, 8, 16 and 32 bits respectively, that is 2^n -
     * 1.
     */
    protected final static long FIX_LEB128 = 127L;
    protected final static long FIX_UBYTE = 255L;
    protected final static long FIX_USHORT = 65535L;
    protected final static long FIX_UINT = 4294967295L;
    /**
     * In DWARF, a 32-bit unit_length of 0xffffffff marks the 64-bit format, and read as a signed
     * int that value is -1.
     */
    public static final int IDENTIFICATION_OF_64BIT = -1;

    /* 扩展操作码，以 0 字节引导 */
    protected class ExtendedOpcode {
        /**
         * Sub-opcode values that follow the 0 lead byte and its ULEB128 length. lo_user and
         * hi_user bound the vendor range, and as Java bytes both are negative.
         */
        public static final byte DW_LNE_end_sequence = 1;
        public static final byte DW_LNE_set_address = 2; // std_operands: "relocatable address"
        public static final byte DW_LNE_define_file = 3; // std_operands: "string", ULEB128, ULEB128, ULEB128
        public static final byte DW_LNE_set_discriminator = 4; // std_operands: ULEB128
        public static final byte DW_LNE_lo_user = (byte)0x80;
        public static final byte DW_LNE_hi_user = (byte)0xFF;
    };

    /* 标准操作码 */
    protected class StandardOpcode {
        /**
         * Standard opcodes occupy 1 to opcodeBase-1. getOpcodeType treats any byte at or above
         * opcodeBase as a special opcode.
         */
        public static final byte DW_LNS_copy = 1;  // std_operands: none (no program counter advance)
        public static final byte DW_LNS_advance_pc = 2;  // std_operands: ULEB128
        public static final byte DW_LNS_advance_line = 3; // std_operands: SLEB128
        public static final byte DW_LNS_set_file = 4;  // std_operands: ULEB128
        public static final byte DW_LNS_set_column = 5; // std_operands: ULEB128
        public static final byte DW_LNS_negate_stmt = 6; // std_operands: none
        public static final byte DW_LNS_set_basic_block = 7; //  std_operands: none
        public static final byte DW_LNS_const_add_pc = 8; // std_operands: none
        public static final byte DW_LNS_fixed_advance_pc = 9;//  std_operands: uhalf
        public static final byte DW_LNS_set_prologue_end = 10; // std_operands:  none
        public static final byte DW_LNS_set_epilogue_begin = 11; // std_operands: none
        public static final byte DW_LNS_set_isa = 12; // std_operands: ULEB128
    };

    /**
     * @brief 读取 short/int/long 字段用的缓冲区
     */
    protected byte[] shortByteArray = new byte[2];
    /**
     * Each fixed-width read overwrites the matching shared buffer, so its contents are valid only
     * until the next read of the same width.
     */
    protected byte[] intByteArray = new byte[4];
    protected byte[] longByteArray = new byte[8];
    /**
     * Bytes of the unit still to be consumed. Every read*FromFile call decrements it, including
     * the reads made inside ULEB128, SLEB128 and FileNameEntry.
     */
    protected long restLength = 0L;

    /**
     * @brief 是否为32位格式（否则为64位格式）
     */
    public boolean is32Bit = true;

    /**
     * @brief unit_length 字段所占的字节数
     */
    public int unitLengthByteNumber = 0;

    /**
     * 解析得到的行号信息表
     */
    public Vector<LineInfoEntry> lineInfoTable = new Vector<LineInfoEntry>();

    /**
     * @brief 本单元的总长度，不包含该字段自身
     */
    public long unitLength = 0L;

    /**
     * 版本号，2个字节
     */
    public short version = 2;

    /**
     * 头部长度，4/8个字节
     */
    public long headerLength = 0L;

    /**
     * @brief 长度为1个字节，表示最小指令长度
     */
    public int minInstructionLength = 0;

    /**
     * @brief 长度为1个字节（version 4中），表示每条指令的最大操作数
     */
    public int maxInstructionLength = 0;

    /**
     * @brief 长度为1个字节, 表示初始化is_stmt寄存器状态为true或false
     */
    public int defaultIsStmt = 0;

    /**
     * @brief 1个字节
     */
    public byte lineBase = 0;

    /**
     * @brief 1个字节
     */
    public int lineRange = 0;

    /**
     * @brief 1个字节
     */
    public int opcodeBase = 0;

    /**
     * @brief opcode_base-1 个字节
     */
    public byte[] standardOpcodeLengths = null;

    /**
     * @brief  表示( "include _ directories")这个字符串，各个目录以'\0'分隔，
     *                与fileNameTable组成行编码矩阵中"file"字段
     */
    public Vector<StringBuffer> dirTable = new Vector<StringBuffer>();

    /**
     * @brief 是("file_names")的每个entry，各个entry之间以'\0'分隔.
     */
    public Vector<FileNameEntry> fileNameTable = new Vector<FileNameEntry>();

    /*===========寄存器==============*/

    /** 当前指令地址 ***/
    protected long address = 0L;

    /** 文件索引，初始为1 ***/
    protected long fileIndex = 1L;

    /** 行号，初始为1 ***/
    protected long line = 1L;

    /** 列号，初始为0 ***/
    protected long column = 0L;

    /*****for version 4*/
    protected long opIndex = 0L;

    protected boolean isStmt = false;

    protected boolean basicBlock = false;

    protected boolean endEquence = false;

    protected boolean prologueEnd = false;

    protected boolean epilogue_begin = false;

    /** 指令集参数 */
    protected long isa = 0L;


    /** 可选值，多个代码对应一个源码文件同一行，标志这些代码好用于唯一标识line 或line range  */
    protected long discriminator = 0L;

    /**
     * @brief LineInfoEntry 保存DebugLineInfo解析后的结果
     */
    public class LineInfoEntry{

        public String pathName = "";
        public String fileName = "";
        public long indexOfFileNameTable = 0L;
        public long lineNumber = 0L;
        /**
         * Stays 0 until a later row at the same address merges into this one. getString treats 0
         * as no line range.
         */
        public long endLineNumber = 0L;
        public long startAddress = 0L;

        public LineInfoEntry(long indexOfFileNameTable, long lineNumber, long startAddress) {
            this.indexOfFileNameTable = indexOfFileNameTable;
            // The file index is used directly as a list position. This matches DWARF's 1-based
            // file numbers because fillFileNameTable puts a placeholder at position 0.
            fileName = fileNameTable.elementAt((int)this.indexOfFileNameTable).fileName.toString();
            // The path joins the file's directory entry to its name with '/'. For example,
            // directory index 0 gives "./foo.c", because fillDirTable stores "." at position 0.
            pathName = dirTable.get((int)fileNameTable.elementAt((int)this.indexOfFileNameTable).indexOfDirTable) + "/" + fileName;
            this.lineNumber = lineNumber;
            this.startAddress = startAddress;
        }

        /**
         * Builds one text row: the hex start address, a tab, the file name, ':', the line or line
         * range, and a newline. For example: "401a\tfoo.c:12\n".
         */
        public String getString() {
            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append(Long.toHexString(startAddress));
            stringBuilder.append("\t");
            stringBuilder.append(fileName);
            stringBuilder.append(":");

            if (0 == endLineNumber) {
                stringBuilder.append(lineNumber);
            } else if (endLineNumber == lineNumber) {
                stringBuilder.append(lineNumber);
            } else if (endLineNumber > lineNumber) {
                stringBuilder.append(lineNumber);
                stringBuilder.append("-");
                stringBuilder.append(endLineNumber);
            } else {
                stringBuilder.append(endLineNumber);
                stringBuilder.append("-");
                stringBuilder.append(lineNumber);
            }

            stringBuilder.append("\n");

            return stringBuilder.toString();
        }

        public void printLineInfo(){
            // Prints the name left-aligned in 50 columns, the line in 15 columns, and the address
            // as 8 zero-padded hex digits.
            System.out.printf("%-50s%-15d0x%08x\n", fileName, lineNumber, startAddress);
        }

        public void printPathName(){
            System.out.println("");
            System.out.println(pathName);
            // Prints the column headings under the path. Their widths roughly line up with the
            // printLineInfo rows printed below them.
            System.out.printf("%-46s%-17s%8s\n", "File Name", "Line Number", "Start Address");
        }
    }
    /**
     * @brief 有符号 LEB128 的解析
     */
    protected class SLEB128{
        public long result = 0L;
        public int byteNumber = 1;

        /**
         * The constructor parses at once, and callers read the decoded value from result. A
         * failure is only logged and leaves a partial result.
         */
        public SLEB128(BufferedInputStream stream) {
            parseFile(stream);
        }

        public boolean parseFile(BufferedInputStream stream){
            boolean bRet = false;
            if(stream == null){
                return bRet;
            }

            long shift = 0;

            try
            {
                byte tmpInfo = 0;
                boolean bShiftOneFlag = false;

                do
                {
                    --restLength;
                    int read = stream.read();
                    if (read == -1) {
                        return bRet;
                    }
                    tmpInfo = (byte)read;
                    byteNumber += 1;
                    // Each byte adds its low 7 bits at the next 7-bit position. The loop stops
                    // after the first byte whose bit 7 is clear.
                    result += ((tmpInfo & 0x7fL) << shift);
                    shift += 7;

                    // The flag is overwritten on every round, so only the last byte's bit 6
                    // counts, and that bit is the sign of the whole value.
                    bShiftOneFlag = (tmpInfo & 0x40) != 0;
                }
                while ((tmpInfo & 0x80) != 0);

                // 符号位为1时做符号扩展
                if (bShiftOneFlag)
                {
                    // Subtracting 2^shift sign-extends the value. For example, the single byte
                    // 0x7F gives result 127 and shift 7; bit 6 is set, so the result becomes 127 -
                    // 128 = -1.
                    result += -(1L << shift);
                }

                bRet = true;
            }
            catch (Exception e)
            {
                System.out.println("SLEB128解析错误，请检查！");
                e.printStackTrace();
            }

            return bRet;
        }
    }

    /**
     * @brief 无符号 LEB128 的解析
     */
    protected class ULEB128{
        public long result = 0L;
        public int byteNumber = 1;

        public ULEB128(BufferedInputStream stream) {
            parseFile(stream);
        }

        public boolean parseFile(BufferedInputStream stream) {
            boolean bRet = false;
            if (stream == null) {
                return bRet;
            }

            long shift = 0;

            try
            {
                byte tmpInfo = 0;
                do
                {
                    --restLength;
                    int read = stream.read();
                    if (read == -1) {
                        return bRet;
                    }
                    tmpInfo = (byte)read;
                    byteNumber += 1;

                    // Fills value from low to high
                    result += ((tmpInfo & (long) 0x7f) << shift);
                    shift += 7;
                }
                while ((tmpInfo & 0x80) != 0);

                bRet = true;
            }
            catch (Exception e)
            {
                System.out.println("ULEB128解析错误，请检查！");
                e.printStackTrace();
            }

            return bRet;
        }
    }

    /**
     * @brief 文件名表中的一项：以'\0'结尾的文件名，后接三个ULEB128
     */
    protected class FileNameEntry{
        public StringBuffer fileName = new StringBuffer();
        public long indexOfDirTable = 0L;
        public long lastModTime = 0L;
        public long fileLength = 0L;


        public FileNameEntry(){}

        public FileNameEntry(BufferedInputStream stream){
            parseFile(stream);
        }

        public FileNameEntry(StringBuffer stringBuffer){
            fileName = stringBuffer;
        }

        public boolean parseFile(BufferedInputStream stream) {
            boolean bRet = false;
            try {
                // Reads the name one byte at a time through readByteFromFile until a 0 byte, so
                // these bytes count against restLength. The terminator is not stored.
                char tmpInfo = (char)(readByteFromFile(stream) & 0xFF);
                while ('\0' != tmpInfo) {
                    fileName.append(tmpInfo);
                    tmpInfo = (char)(readByteFromFile(stream) & 0xFF);
                }

                // The three ULEB128 values follow the name in a fixed order: directory index,
                // modification time, file length.
                indexOfDirTable = new ULEB128(stream).result;
                lastModTime     = new ULEB128(stream).result;
                fileLength      = new ULEB128(stream).result;
                bRet = true;
            } catch(Exception e) {
                System.out.println("文件名信息解析错误，请检查！");
                e.printStackTrace();
            }

            return bRet;
        }
    }

    /** Debug Line Info 的初始化 */
    public DebugLineInfoEntry() {}

    protected void initRegisters() {
        address = 0L;
        fileIndex = 1L;
        line = 1L;
        column = 0L;
        opIndex = 0L;
        isStmt = false;
        basicBlock = false;
        endEquence = false;
        prologueEnd = false;
        epilogue_begin = false;
        isa = 0L;
        discriminator = 0L;
    }

    protected void initRestLength() {
        // Removes the 2-byte version field and the 4- or 8-byte header_length field from the unit.
        // For example, unitLength 100 and headerLength 30 in 32-bit format give 100 - 30 - 2 - 4 =
        // 64.
        restLength = unitLength - headerLength;
        restLength -= 2;
        if (is32Bit) {
            restLength -= 4;
        } else {
            restLength -= 8;
        }
    }

    protected enum OpcodeType {
        SPECIAL_OPCODE,    // 特殊操作
        STANDARD_OPCODE,   // 标准操作
        EXTENDED_OPCODE   // 拓展操作
    }

    /**
     * @brief 根据opcode判断该操作码类型：standard_opcode、extended_opcode、special_opcode
     * @param opcode
     * @return
     */
    protected OpcodeType getOpcodeType(byte opcode) {
        // A 0 byte introduces an extended opcode; its length and sub-opcode follow in the stream.
        if (0 == (int)opcode) {
            return OpcodeType.EXTENDED_OPCODE;
        }

        // opcode is a signed byte, so values 0x80 to 0xFF are negative and fall through to
        // SPECIAL_OPCODE. For example, with opcodeBase 13, opcode 5 is standard, while 13 and
        // (byte)0xF0 are special.
        if (( (int)opcode > 0 ) && ( (int)opcode < opcodeBase )) {
            return OpcodeType.STANDARD_OPCODE;
        }

        return OpcodeType.SPECIAL_OPCODE;
    }

    /**
     * @brief 一些byte字段在.debug_line中需要读取，封装该read函数
     */
    protected byte readByteFromFile(BufferedInputStream stream) {
        byte bResult = 0;

        // restLength drops before the read, whether or not the read succeeds. At end of stream,
        // read() returns -1, which becomes the byte 0xFF; after an IOException the method returns
        // 0.
        --restLength;
        try {
            bResult = (byte)stream.read();
        } catch(IOException e) {
            System.out.println("文件读取失败，请检查！");
            e.printStackTrace();
        }

        return bResult;
    }

    /**
     * @brief 一些short字段在.debug_line中需要读取，封装该read函数
     */
    protected short readShortFromFile(BufferedInputStream stream) {
        short sResult = 0;

        // This also decrements before reading and returns 0 on IOException. Util.byteArrayToShort
        // decides the byte order; the same pattern holds for the int and long readers.
        restLength -= 2;
        try {
            stream.read(shortByteArray);
            sResult = Util.byteArrayToShort(shortByteArray);
        } catch(IOException e) {
            System.out.println("文件读取失败，请检查！");
            e.printStackTrace();
        }

        return sResult;
    }

    /**
     * @brief 一些int字段在.debug_line中需要读取，封装该read函数
     */
    protected int readIntFromFile(BufferedInputStream stream) {
        int iResult = 0;

        restLength -= 4;
        try {
            stream.read(intByteArray);
            iResult = Util.byteArrayToInt(intByteArray);
        } catch(IOException e) {
            System.out.println("文件读取失败，请检查！");
            e.printStackTrace();
        }

        return iResult;
    }

    /**
     * @brief 一些long字段在.debug_line中需要读取，封装该read函数
     */
    protected long readLongFromFile(BufferedInputStream stream) {
        long iResult = 0;

        restLength -= 8;
        try {
            stream.read(longByteArray);
            iResult = Util.byteArrayToLong(longByteArray);
        } catch(IOException e) {
            System.out.println("文件读取失败，请检查！");
            e.printStackTrace();
        }

        return iResult;
    }

    /**
     * @brief 对Directory Table的helper方法, directory Table in .debug_line
     * @param stream 该序列前需要对stream进行移位处理
     * @return 结果
     */
    protected boolean fillDirTable(BufferedInputStream stream){
        if (null == stream) {
            return false;
        }

        boolean result = false;

        try
        {
            // 第0项为当前目录
            dirTable.add(new StringBuffer("."));

            // Reads through stream.read rather than readByteFromFile, so restLength does not
            // change for the directory bytes. An empty string, that is a lone 0 byte, ends the
            // list. For example, "a\0b\0\0" gives [".", "a", "b"].
            char tmp_info = readDirChar(stream);
            while ('\0' != tmp_info) {
                StringBuffer stringBuffer = new StringBuffer();
                while ('\0' != tmp_info) {
                    stringBuffer.append(tmp_info);
                    tmp_info = readDirChar(stream);
                }
                dirTable.add(stringBuffer);

                // 下一个entry的第一个字节，如果是0则结束
                tmp_info = readDirChar(stream);
            }

            result = true;
        } catch (Exception e) {
            System.out.println("目录信息解析错误，请检查！");
            e.printStackTrace();
        }

        return result;
    }

    private char readDirChar(BufferedInputStream stream) throws IOException {
        int value = stream.read();
        if (value < 0) {
            throw new EOFException();
        }
        return (char)value;
    }

    /**
     * @brief 对File Name Table的helper方法, 见 FileNameEntry的构造
     * @param stream
     * @return
     */
    protected boolean fillFileNameTable(BufferedInputStream stream) {
        if (stream == null) {
            return false;
        }

        boolean bRet = false;

        try
        {
            FileNameEntry fileNameEntry = null;

            // File Name Table 第0项为占位
            fileNameTable.add(new FileNameEntry(new StringBuffer(".")));

            char tmp_info = (char)stream.read();
            while (tmp_info != '\0' && tmp_info != (char)-1)
            {
                // Every entry is parsed after its first character has already been taken from the
                // stream, above for the first entry and below for the later ones.
                fileNameEntry = new FileNameEntry(stream);

                // 当前文件名的首字符在上一次循环中已经读出，此处补回
                if (tmp_info != '\0') {
                    // Restores the character read ahead. For example, for "bar.c", 'b' was read by
                    // the loop check, and this entry parsed only "ar.c".
                    fileNameEntry.fileName.insert(0, tmp_info);
                }

                fileNameTable.add(fileNameEntry);

                // Reads ahead the first byte of the next name through stream.read, which does not
                // touch restLength. A 0 here is the empty name that ends the table.
                tmp_info = (char)stream.read();
            }

            bRet = true;
        } catch (Exception e) {
            System.out.println("文件名信息解析错误，请检查！");
            e.printStackTrace();
        }

        return bRet;
    }

    /**
     * @brief 增加LineInfoEntry到lineInfoTable，地址相同时只更新结束行号
     */
    protected void addToLineInfoTable() {
        // Rows are keyed by address + 1. For example, address 0x400 is stored as 0x401, and the
        // comparison with the last row uses the same offset.
        long add_temp = address + 1L;

        if (!lineInfoTable.isEmpty()) {
            // Only the most recent row is checked, so a repeated address merges only when it is
            // emitted right after the earlier row. The merge keeps the first line and records the
            // latest line as the end.
            if (add_temp == lineInfoTable.lastElement().startAddress) {
                lineInfoTable.lastElement().endLineNumber = line;
                return;
            }
        }

        // The row takes fileIndex and line as they stand in the registers at this moment, so the
        // file entry for fileIndex must already be present in fileNameTable.
        LineInfoEntry lineInfoEntry = new LineInfoEntry(fileIndex, line, add_temp);
        lineInfoTable.add(lineInfoEntry);
    }

    /** 对外提供的接口 */
    abstract public boolean parseFile(final String filePath, final long startAddress);

    /**
     * @brief 将DebugLineInfoEntry的内容打印在输出窗口
     */
    abstract public void printHeader();

    /**
     * @brief 将DirTable的内容打印在输出窗口
     */
    abstract public void printDirTable();

    /**
     * @brief 将FileNameTable的内容打印在输出窗口
     */
    abstract public void printFileNameTable();

    /**
     * @brief 打印行号信息，表体
     */
    public void printLineInfoTable(){
        // -1 differs from every index a built row can hold, because the constructor would fail on
        // a negative position. So the first row always prints a path header.
        long lastFileIndex = -1L;
        int tableSize = lineInfoTable.size();

        for (int i = 0 ;i < tableSize ;i++){
            // A header is printed each time the file changes between consecutive rows. Rows that
            // alternate between files therefore repeat the same path header.
            if(lineInfoTable.elementAt(i).indexOfFileNameTable != lastFileIndex){
                lineInfoTable.elementAt(i).printPathName(); // 打印文件名
                lastFileIndex = lineInfoTable.elementAt(i).indexOfFileNameTable;
            }
            lineInfoTable.elementAt(i).printLineInfo();
        }
    }
}
