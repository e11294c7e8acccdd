/*
 * Reads the DWARF line-number data of an ELF file and turns it into rows that map code addresses
 * to source files and lines. The abstract base holds the unit header fields, the directory and
 * file-name tables, and the line-state-machine registers. It also has endian-aware readers that
 * lower restLength by each byte they consume, plus LEB128 decoders built on those readers.
 * Subclasses implement parseFile and the header and table printers. The directory and file tables
 * must be filled before any row is added, because ElfLineInfoEntry resolves its file and path
 * names from them when it is constructed.
 */
package com.tencent.bugly.elfparser.section.debugline;

import com.tencent.bugly.elfparser.Util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class ElfDebugLineInfoEntry
{
    /**
     * Banner text for printed output; it is an instance field, so each entry object carries its
     * own copy.
     */
    protected final String PREFIX = "\n───────────────── Debug Line Info ──────────────────";
    /**
     * Masks for widening the signed values the readers return to unsigned ones, e.g. (short)-1 &
     * FIX_USHORT gives 65535.
     */
    protected static final long FIX_UBYTE = (1 << 8) - 1; // 2^8-1
    protected static final long FIX_USHORT = (1 << 16) - 1; // 2^16-1
    protected static final long FIX_UINT = (1L << 32) - 1; // 2^32-1
    /**
     * Keeps the low 7 payload bits of a LEB128 byte and drops the continuation bit.
     */
    protected static final long FIX_LEB128 = (1 << 7) - 1; // 2^7-1

    /**
     * Scratch buffers shared by every read call and overwritten each time, so two reads must not
     * run on one object at once.
     */
    protected byte[] shortByteArray = new byte[2];
    protected byte[] intByteArray = new byte[4];
    protected byte[] longByteArray = new byte[8];

    /**
     * Bytes of the line program still unread; every read helper lowers it before reading, so it
     * tracks consumption even when a read fails.
     */
    protected long restLength = 0;
    /**
     * Picks the size of the header_length field that initRestLength subtracts: 4 bytes when true,
     * 8 when false.
     */
    protected boolean is32Bit = true;

    protected boolean is32 = true;
    protected boolean isLittleEndian = true;

    /**
     * unitLength字节数
     */
    protected int unitLengthByteNumber = 0;

    /**
     * As an int this literal equals -1, the same value readIntFromFile returns for the four bytes
     * ff ff ff ff.
     */
    protected static final int IDENTIFICATION_OF_64BIT = 0xffffffff; // 64位标识

    /**
     * Decoded address-to-line rows in the order addToLineInfoTable produced them; rows at one
     * address are merged into one.
     */
    public Vector<ElfLineInfoEntry> lineInfoTable   = new Vector<ElfLineInfoEntry>();



    /********************************************** 行号表头部 **********************************************/
    //读入的文件放在相应的行号表头部，便于查看行号表头部信息
    protected long unitLength = 0;
    /**
     * Version
     */
    protected short version = 2;
    /**
     * Byte count of the header after its own field, used by initRestLength to find where the
     * opcodes begin.
     */
    protected long headerLength = 0;
    /**
     * 指令最小长度
     */
    protected int minInstructionLength = 0;
    /**
     * 操作指令最大数值
     */
    protected int maxInstructionLength = 0;
    /**
     * Default IsStmt
     */
    protected int  defaultIsStmt = 0;
    /**
     * Line Base <br>
     * (signed)
     */
    protected byte lineBase = 0;
    /**
     * 用以生成指令 <br>
     * ubyte; valid range is 1..255
     */
    protected int  lineRange = 0;
    /**
     * Opcode Base
     */
    protected int  opcodeBase = 0;
    /**
     * 标准指令操作数数量(长度)
     */
    protected byte[] standardOpcodeLengths = null;
    /**
     * Index 0 is always "." and the names read from the file follow, so a directory index from a
     * file entry can index this vector directly.
     */
    protected Vector<StringBuffer> dirTable = new Vector<StringBuffer>();
    /**
     * Index 0 is a "." placeholder, so the 1-based file indices used by the line program index
     * this vector directly.
     */
    protected Vector<FileNameEntry> fileNameTable = new Vector<FileNameEntry>();



    /********************************************** 寄存器定义 **********************************************/
    /**
     * 程序地址计数器 <br>
     * unsigned address
     */
    protected long address = 0;
    /**
     * Starts at 1 because slot 0 of fileNameTable is the placeholder.
     */
    protected long fileIndex = 1;
    protected long line   = 1;
    protected long column = 0;
    protected long opIndex = 0;
    protected boolean isStmt        = false;
    protected boolean basicBlock    = false;
    protected boolean endEquence    = false;
    protected boolean prologueEnd   = false;
    protected boolean epilogue_begin = false;
    protected long isa  = 0;
    protected long discriminator = 0;

    /**
     * Result of getOpcodeType, which decides how the next opcode byte is decoded.
     */
    protected enum OpcodeType
    {
        SPECIAL_OPCODE,
        STANDARD_OPCODE,
        EXTENDED_OPCODE
    }

    /**
     * 初始化寄存器
     */
    protected void initRegisters()
    {
        // Brings the state machine back to its start values; address, column and the flags go to
        // zero and file and line go to 1.
        this.address    = 0;
        this.fileIndex  = 1;
        this.line       = 1;
        this.column     = 0;
        this.opIndex    = 0;
        this.isStmt     = false;
        this.basicBlock = false;
        this.endEquence = false;
        this.prologueEnd = false;
        this.epilogue_begin = false;
        this.isa        = 0;
        this.discriminator = 0;
    }

    /**
     * 初始化行号表数据区字节数
     */
    protected void initRestLength()
    {
        // unit_length counts the bytes after itself, so this removes the header body, the 2-byte
        // version and the header_length field. Example: unitLength 100, headerLength 30, 32-bit
        // gives 100 - 30 - 2 - 4 = 64 opcode bytes.
        restLength = unitLength - headerLength;
        restLength -= 2;
        if(is32Bit)
        {
            restLength -= 4;
        }
        else
        {
            restLength -= 8;
        }
    }

    protected OpcodeType getOpcodeType(byte opcode)
    {
        // Opcode bytes are signed, so any value from 0x80 up is negative and counts as special.
        // With opcodeBase 13, 0x0A is standard, 0x0D is special and 0x90 (as -112) is special.
        if(opcode == 0) return OpcodeType.EXTENDED_OPCODE;
        else if(opcode > 0 && opcode < opcodeBase) return OpcodeType.STANDARD_OPCODE;
        else return OpcodeType.SPECIAL_OPCODE;
    }

    /**
     * 扩展指令子操作码
     */
    protected class ExtendedOpcode
    {
        /**
         *  <br>
         * extended_op = 1 <br>
         * 0 operands
         */
        public static final byte DW_LNE_end_sequence        = (byte)1;
        /**
         *  <br>
         * extended_op = 2 <br>
         * 1 operand, special - takes an address
         */
        public static final byte DW_LNE_set_address         = (byte)2;
        /**
         * extended_op = 3 <br>
         * uleb128
         */
        public static final byte DW_LNE_define_file         = (byte)3;
        /**
         * The byte casts make these negative (-128 and -1), matching the signed bytes the readers
         * return.
         */
        public static final byte DW_LNE_lo_user             = (byte)0x80;
        public static final byte DW_LNE_hi_user             = (byte)0xff;
        /**
         * Numbered 4, so it falls after define_file among the extended sub-opcodes.
         */
        public static final byte DW_LNE_set_discriminator   = (byte)0x04;
    }

    /**
     * 标准指令操作码
     */
    protected class StandardOpcode
    {
        /**
         *  <br>
         * standard_opcode = 1 <br>
         * 0 operands
         */
        public static final byte DW_LNS_copy                = (byte)0x01;
        /**
         *  <br>
         * standard_opcode = 2 <br>
         * 1 operand, uleb128(unsigned)
         */
        public static final byte DW_LNS_advance_pc          = (byte)0x02;
        /**
         *  <br>
         * standard_opcode = 3 <br>
         * 1 operand, sleb128(signed)
         */
        public static final byte DW_LNS_advance_line        = (byte)0x03;
        /**
         *  <br>
         * standard_opcode = 4 <br>
         * 1 operand, uleb128(unsigned)
         */
        public static final byte DW_LNS_set_file            = (byte)0x04;
        /**
         *  <br>
         * standard_opcode = 5 <br>
         * 1 operand, uleb128(unsigned)
         */
        public static final byte DW_LNS_set_column          = (byte)0x05;
        /**
         *  <br>
         * standard_opcode = 6 <br>
         * 0 operands
         */
        public static final byte DW_LNS_negate_stmt         = (byte)0x06;
        /**
         *  <br>
         * standard_opcode = 7 <br>
         * 0 operands
         */
        public static final byte DW_LNS_set_basic_block     = (byte)0x07;
        /**
         *  <br>
         * standard_opcode = 8 <br>
         * 0 operands
         */
        public static final byte DW_LNS_const_add_pc        = (byte)0x08;
        /**
         *  <br>
         * standard_opcode = 9 <br>
         * 1 operand, uhalf
         */
        public static final byte DW_LNS_fixed_advance_pc    = (byte)0x09;
        /**
         * Opcodes 10 to 12 count as standard only when opcodeBase is above 12; otherwise
         * getOpcodeType treats them as special.
         */
        public static final byte DW_LNS_set_prologue_end    = (byte)0x0A;
        public static final byte DW_LNS_set_epilogue_begin  = (byte)0x0B;
        public static final byte DW_LNS_set_isa             = (byte)0x0C;
    }

    /**
     * <p>
     * 读取ubyte1 <br>
     * 将读取的条目长度减去1 <br>
     * length (8 bits, unsigned byte)
     * </p>
     *
     * @param dataInputStream 数据输入流
     * @return 读取的数
     */
    protected byte readByteFromFile(BufferedInputStream dataInputStream)
    {
        // Stays 0 if the read throws. At end of stream read() returns -1, and the cast turns that
        // into the byte 0xff.
        byte ubyte = 0;
        // Counted before the read, so restLength drops even when no byte arrives.
        --restLength;
        try
        {
            // The int from read() is cut to a signed byte; callers mask with FIX_UBYTE when they
            // need 0..255.
            ubyte = (byte)dataInputStream.read();
        }
        catch (IOException e)
        {
            System.out.println("文件读取失败，请检查！");
            e.printStackTrace();
        }
        return ubyte;
    }

    /**
     * <p>
     * 读取ushort <br>
     * 将读取的条目长度减去2 <br>
     * value (16 bits, unsigned short)
     * </p>
     *
     * @param dataInputStream 数据输入流
     * @return 读取的数
     */
    protected short readShortFromFile(BufferedInputStream dataInputStream)
    {
        // Returns 0 on an IOException; byte order comes from isLittleEndian, so that flag must be
        // set before the first multi-byte read.
        short ushort = 0;
        restLength -= 2;
        try
        {
            dataInputStream.read(shortByteArray);
            ushort = Util.byteArrayToShort(shortByteArray, isLittleEndian);
        }
        catch (IOException e)
        {
            System.out.println("文件读取失败，请检查！");
            e.printStackTrace();
        }
        return ushort;
    }

    /**
     * <p>
     * 读取uint <br>
     * 将读取的条目长度减去4 <br>
     * initial_length (32 bits, unsigned int)
     * </p>
     *
     * @param dataInputStream 数据输入流
     * @return 读取的数
     */
    protected int readIntFromFile(BufferedInputStream dataInputStream)
    {
        // Same pattern as the short reader, with four bytes and restLength reduced by 4.
        int uint = 0;
        restLength -= 4;
        try
        {
            dataInputStream.read(intByteArray);
            uint = Util.byteArrayToInt(intByteArray, isLittleEndian);
        }
        catch (IOException e)
        {
            System.out.println("文件读取失败，请检查！");
            e.printStackTrace();
        }
        return uint;
    }

    /**
     * <p>
     * 读取ulong <br>
     * 将读取的条目长度减去8 <br>
     * initial_length (64 bits, unsigned long)
     * </p>
     *
     * @param dataInputStream 数据输入流
     * @return 读取的数
     */
    protected long readLongFromFile(BufferedInputStream dataInputStream)
    {
        // Same pattern again, with eight bytes and restLength reduced by 8.
        long ulong = 0;
        restLength -= 8;
        try
        {
            dataInputStream.read(longByteArray);
            ulong = Util.byteArrayToLong(longByteArray, isLittleEndian);
        }
        catch (IOException e)
        {
            System.out.println("文件读取失败，请检查！");
            e.printStackTrace();
        }
        return ulong;
    }

    /**
     * <p>
     * 读取ULEB128
     * </P>
     * Ubyte <br>
     *  |1|  7bits  |<br>
     */
    protected class ULEB128
    {
        /**
         * Decoded value, built from 7-bit groups, lowest group first.
         */
        public long result = 0;
        /**
         * Starts at 1 and grows by one per byte read, so after a 3-byte value it holds 4.
         */
        public int byteNumber = 1;

        public ULEB128(BufferedInputStream dataInputStream)
        {
            // Decodes at once, so a new ULEB128 consumes its bytes from the stream as soon as it
            // is built.
            parseFile(dataInputStream);
        }

        public boolean parseFile(BufferedInputStream dataInputStream)
        {
            boolean ret = false;
            if(dataInputStream == null) return ret;
            long shift = 0;
            byte ubyte;
            do
            {
                try
                {
                    // Reads the stream directly and lowers restLength itself, so each LEB128 byte
                    // is counted.
                    --restLength;
                    int read = dataInputStream.read();
                    if(read == -1) return false;
                    ubyte = (byte)read;
                    byteNumber++;
                    long tempDeletLeftmostBit1 = ((ubyte & FIX_LEB128));
                    // Each group moves 7 bits further left. Example: e5 8e 26 gives 0x65 + (0x0e
                    // << 7) + (0x26 << 14) = 101 + 1792 + 622592 = 624485.
                    result += (tempDeletLeftmostBit1 << shift);
                    ret = true;
                }
                catch (Exception e)
                {
                    System.out.println("ULEB128解析错误，请检查！");
                    e.printStackTrace();
                    return false;
                }
                shift += 7;
            }
            while((ubyte & 0x80) != 0);
            return ret;
        }
    }

    /**
     * <p>
     * 读取SLEB128
     * </P>
     * Ubyte <br>
     *  |1|  7bits  |<br>
     */
    protected class SLEB128
    {
        /**
         * Decoded signed value; it is assembled like ULEB128 and then sign-extended.
         */
        public long result = 0;
        public int byteNumber = 1;

        public SLEB128(BufferedInputStream dataInputStream)
        {
            parseFile(dataInputStream);
        }

        public boolean parseFile(BufferedInputStream dataInputStream)
        {
            boolean ret = false;
            if(dataInputStream == null) return ret;
            long shift = 0;
            byte ubyte;
            do
            {
                try
                {
                    --restLength;
                    int read = dataInputStream.read();
                    if(read == -1) return false;
                    ubyte = (byte)read;
                    byteNumber++;
                    long tempDeletLeftmostBit1 = ((ubyte & FIX_LEB128));
                    result += (tempDeletLeftmostBit1 << shift);
                    ret = true;
                    shift += 7;
                }
                catch (Exception e)
                {
                    System.out.println("SLEB128解析错误，请检查！");
                    e.printStackTrace();
                    return false;
                }
            }
            while((ubyte & 0x80) != 0);
            // 符号位，该数为负数
            if ((ubyte & 0x40) != 0)
                result += (-(1L << shift));

            return ret;
        }
    }

    /**
     * One file-name table record: a NUL-terminated name followed by three ULEB128 values for the
     * directory index, modification time and length.
     */
    protected class FileNameEntry
    {
        public StringBuffer fileName = new StringBuffer();
        public long indexOfDirTable = 0;
        public long lastModTime = 0;
        public long fileLength = 0;

        public FileNameEntry() {}

        public FileNameEntry(BufferedInputStream dataInputStream)
        {
            parseFile(dataInputStream);
        }

        /**
         * Stores the given buffer itself as the name; used for the "." placeholder entry.
         */
        public FileNameEntry(StringBuffer fileName)
        {
            this.fileName = fileName;
        }

        public boolean parseFile(BufferedInputStream dataInputStream)
        {
            boolean ret = false;
            try
            {
                byte c = readByteFromFile(dataInputStream);
                while(c != 0)
                {
                    // Each byte is added as one char with no charset decoding.
                    this.fileName.append((char)(c & FIX_UBYTE));
                    c = readByteFromFile(dataInputStream);
                }
                // Read in the record's order; the directory index later selects the path prefix
                // from dirTable.
                this.indexOfDirTable = (new ULEB128(dataInputStream)).result;
                this.lastModTime = (new ULEB128(dataInputStream)).result;
                this.fileLength = (new ULEB128(dataInputStream)).result;
                ret = true;
            }
            catch (Exception e)
            {
                System.out.println("文件名信息解析错误，请检查！");
                e.printStackTrace();
            }

            return ret;
        }
    }

    /**
     * <p>
     * 填充[目录表]
     * </P>
     *
     * @param dataInputStream
     *            数据输入流
     * @return 成功与否
     */
    protected boolean fillDirTable(BufferedInputStream dataInputStream)
    {
        if(dataInputStream == null) return false;
        boolean ret = false;
        try
        {
            // Placeholder for directory index 0, so a file with index 0 gets the path prefix ".".
            dirTable.add(new StringBuffer("."));
            // Reads straight from the stream instead of through readByteFromFile, so restLength
            // does not change while this table is read.
            char c = (char)dataInputStream.read();
            // An empty name (a NUL right after the previous NUL) ends the table; each inner loop
            // collects one NUL-terminated directory name.
            while(c != 0 && c != (char)-1)
            {
                StringBuffer temp = new StringBuffer();
                while(c != 0 && c != (char)-1)
                {
                    temp.append(c);
                    c = (char)dataInputStream.read();
                }
                dirTable.add(temp);
                c = (char)dataInputStream.read();
            }
            ret = true;
        }
        catch (Exception e)
        {
            System.out.println("目录信息解析错误，请检查！");
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * <p>
     * 填充[文件名表]
     * </P>
     *
     * @param dataInputStream
     *            数据输入流
     * @return 成功与否
     */
    protected boolean fillFileNameTable(BufferedInputStream dataInputStream)
    {
        if(dataInputStream == null) return false;
        boolean ret = false;
        try
        {
            // Placeholder at index 0 so that file numbers starting at 1 line up with vector
            // positions.
            fileNameTable.add(new FileNameEntry(new StringBuffer(".")));
            char c = (char)dataInputStream.read();
            while(c != 0 && c != (char)-1)
            {
                // A record is read only after its first byte shows the table is not empty.
                FileNameEntry fileNameEntry = new FileNameEntry(dataInputStream);
                if(c != 0)
                {
                    // The byte read to test for the end of the table is the first character of
                    // this entry's name, so it is put back at the front here.
                    fileNameEntry.fileName.insert(0, c);
                }
                fileNameTable.add(fileNameEntry);
                // A 0 here ends the table; any other byte starts the next entry's name and is
                // carried into the next pass. This byte also bypasses restLength.
                c = (char)dataInputStream.read();
            }
            ret = true;
        }
        catch (Exception e)
        {
            System.out.println("文件名信息解析错误，请检查！");
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Adds a row for the current registers, stored at address + 1.
     */
    protected void addToLineInfoTable()
    {
        if(!lineInfoTable.isEmpty())
        {
            // 前一连续代码
            if((address + 1) == lineInfoTable.lastElement().startAddress)
            {
                lineInfoTable.lastElement().endLineNumber = line;
                return;
            }
        }
        ElfLineInfoEntry lineInfoEntry = new ElfLineInfoEntry(fileIndex, line, address + 1);
        lineInfoTable.add(lineInfoEntry);
    }

    /**
     * One output row; its file and path names are copied out of the tables when it is built.
     */
    public class ElfLineInfoEntry
    {
        public String pathName = "";
        public String fileName = "";
        public long indexOfFileNameTable = 0;
        public long lineNumber = 0;
        public long endLineNumber = 0;
        public long startAddress = 0;

        public ElfLineInfoEntry(long indexOfFileNameTable, long lineNumber, long startAddress)
        {
            this.indexOfFileNameTable = indexOfFileNameTable;
            // Both tables must already hold the index; Vector lookups throw
            // ArrayIndexOutOfBoundsException for an index out of range.
            this.fileName = fileNameTable.elementAt((int)this.indexOfFileNameTable).fileName.toString();
            // The path is the directory name, a slash and the file name, e.g. "." + "/" + "a.c"
            // gives "./a.c".
            this.pathName = dirTable.get((int)fileNameTable.elementAt((int)this.indexOfFileNameTable).indexOfDirTable) + "/" + this.fileName;

            this.lineNumber = lineNumber;
            this.startAddress = startAddress;
        }

        /**
         * 格式：<br>
         * startAddress	fileName.suffix:startLineNumber-endLineNumber<br>
         * or<br>
         * startAddress	fileName.suffix:lineNumber<br>
         */
        public String getString()
        {
            StringBuilder tempStringBuilder = new StringBuilder();
            tempStringBuilder.append(Long.toHexString(startAddress));
            tempStringBuilder.append("\t");
            tempStringBuilder.append(fileName);
            tempStringBuilder.append(":");
            if(0 == endLineNumber)
                tempStringBuilder.append(lineNumber);
            else if(endLineNumber == lineNumber)
                tempStringBuilder.append(lineNumber);
            else if(endLineNumber > lineNumber)
            {
                tempStringBuilder.append(lineNumber);
                tempStringBuilder.append("-");
                tempStringBuilder.append(endLineNumber);
            }
            else
            {
                tempStringBuilder.append(endLineNumber);
                tempStringBuilder.append("-");
                tempStringBuilder.append(lineNumber);
            }
            tempStringBuilder.append("\n");
            return tempStringBuilder.toString();
        }

        public void printLineInfo()
        {
            // File name padded to 50 columns, line number to 15, then the start address as eight
            // hex digits.
            System.out.printf("%-50s%-15d0x%08x\n", fileName, lineNumber, startAddress);
        }

        public void printPathName()
        {
            System.out.println("");
            System.out.println(pathName);
            System.out.printf("%-46s%-17s%8s\n", "File Name", "Line Number", "Start Address");
        }
    }

    public void printLineInfoTable()
    {
        // Starts at -1, which no file index matches, so the first row always prints a path header.
        long index = -1;
        for(int i = 0; i < lineInfoTable.size(); ++i)
        {
            // Prints a new header whenever the file changes from the previous row. Rows are not
            // grouped first, so one file can get several headers.
            if(lineInfoTable.elementAt(i).indexOfFileNameTable != index)
            {
                lineInfoTable.elementAt(i).printPathName();
                index = lineInfoTable.elementAt(i).indexOfFileNameTable;
            }
            lineInfoTable.elementAt(i).printLineInfo();
        }
    }

    public abstract void printHeader();
    public abstract void printDirTable();
    public abstract void printFileNameTable();

    /**
     * The shown helpers need isLittleEndian, the header fields and both tables to be set before
     * they read values or add rows.
     */
    public abstract boolean parseFile(String filepath, long debuglineSectionOffset);
}
