/*
 * Parses one DWARF version 3 line number program from an ELF file at a given byte offset, then
 * prints its header, directory table and file name table. parseFile reads the unit header, fills
 * the inherited directory and file tables, and then parseOpcode runs the opcode loop. That loop
 * sends each opcode to the special, standard or extended handler. Those handlers update the shared
 * state registers (address, line, column, fileIndex, isStmt and the block flags) and emit rows
 * through addToLineInfoTable. The print methods read only what parseFile stored, so they are meant
 * to be called after it.
 */
package com.tencent.bugly.elfparser.section.debugline;

import com.tencent.bugly.elfparser.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Version 3 parser. The header fields, tables and state registers it writes all live in
 * ElfDebugLineInfoEntry.
 */
public class ElfDebugLineInfoEntry3 extends ElfDebugLineInfoEntry {

    /**
     * parseFile and printHeader accept only this header version.
     */
    public static final short VERSION = 3;

    @Override
    public boolean parseFile(String fileName,long offset)
    {

        // A null path fails at once, before any stream is opened.
        if(fileName == null)
        {
            return false;
        }

        // If the file cannot be opened, the method returns false without reading anything, and the
        // finally block below is never reached.
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(
                    new FileInputStream(new File(fileName)));
        } catch (IOException e) {
            System.out.println("文件错误，请检查！");
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            System.out.println("行号头部信息解析错误，请检查！");
            e.printStackTrace();
            return false;
        }

        boolean ret = true;

        //跳到行号调试信息处
        try {
            // The stream is positioned at offset, which must point at the unit_length field of the
            // line program.
            Util.skipBufferedInputStream(in,offset);

            in.read(intByteArray);
            unitLength = Util.byteArrayToInt(intByteArray,isLittleEndian);

            // The mask makes the 32-bit length unsigned. For example, bytes ff ff ff ff read as
            // int -1 and become 4294967295, which is what the 64-bit marker test below compares
            // against.
            unitLength = unitLength & 0xffffffffL;
            // This counts the bytes taken by the length field itself: 4 in the 32-bit format and 4
            // + 8 = 12 in the 64-bit format.
            unitLengthByteNumber = 4;

            // 0xffffffff marks the 64-bit DWARF format, followed by an 8-byte length
            if(0xFFFFFFFFL == unitLength)
            {
                is32Bit = false;

                in.read(longByteArray);
                unitLength = Util.byteArrayToLong(longByteArray,isLittleEndian);

                unitLengthByteNumber += 8;
            }

            in.read(shortByteArray);
            version = Util.byteArrayToShort(shortByteArray,isLittleEndian);

            // Every field read after this point follows the version 3 header layout, so any other
            // version is rejected. The catch below then turns the rejection into a false return.
            if(ElfDebugLineInfoEntry3.VERSION != version)
            {
                throw new Exception("行号调试信息的DWARF版本错误，请检查！");
            }

            // The header_length field has the same width as the offset size chosen by the
            // unit-length marker: 8 bytes in 64-bit DWARF, 4 bytes otherwise.
            if(!is32Bit)
            {
                in.read(longByteArray);
                headerLength = Util.byteArrayToLong(longByteArray, isLittleEndian);
            }
            else
            {
                in.read(intByteArray);
                headerLength = Util.byteArrayToInt(intByteArray, isLittleEndian);
                headerLength = headerLength & 0xffffffffL;
            }

            // These single-byte fields are masked to unsigned values. The exception is lineBase,
            // which the byte cast keeps signed so it can be negative.
            minInstructionLength = (int) (in.read() & 0xffL);
            defaultIsStmt = (int) (in.read() & 0xffL);
            lineBase = (byte)in.read();
            lineRange = (int) (in.read() & 0xffL);
            opcodeBase = (int) (in.read() & 0xffL);

            // Opcodes 1 through opcodeBase-1 are standard, so there is one length byte for each;
            // with opcodeBase 13 that is 12 bytes. An opcodeBase of 0 gives a negative array size,
            // and the exception makes parseFile return false.
            standardOpcodeLengths = new byte[opcodeBase-1];
            in.read(standardOpcodeLengths);

            // The directory table comes before the file name table in the header, so these two
            // calls must stay in this order.
            fillDirTable(in);
            fillFileNameTable(in);

            // restLength is set here, after the header tables and before the opcode loop, because
            // the loop reads it.
            initRestLength();

            ret = parseOpcode(in);

        } catch (IOException e) {
            System.out.println("文件错误，请检查！");
            e.printStackTrace();
            ret = false;
        } catch (Exception e) {
            System.out.println("行号头部信息解析错误，请检查！");
            e.printStackTrace();
            ret = false;
        }
        finally
        {

            // The stream is closed on success and on every parse failure alike.
            if(in != null)
            {
                try {
                    in.close();
                } catch (IOException e) {
                    System.out.println("文件关闭失败，请检查！");
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Runs the line number program until the remaining length is used up or an opcode fails.
     */
    private boolean parseOpcode(BufferedInputStream in)
    {
        if(in == null)
        {
            return false;
        }

        // A program with no opcode bytes left counts as success.
        if(0 == restLength)
        {
            return true;
        }

        boolean ret = false;

        byte opcode = 0;

        try {
            // Each pass reads one opcode and runs its handler. A handler that returns false causes
            // the exception below, so the method returns false as soon as any opcode fails.
            while(restLength > 0) {
                opcode = readByteFromFile(in);

                OpcodeType opcodeType = getOpcodeType(opcode);

                switch (opcodeType) {
                    case SPECIAL_OPCODE:
                        ret = parseSpecialOpcode(opcode);
                        break;
                    case STANDARD_OPCODE:
                        ret = parseStandardOpcode(opcode, in);
                        break;
                    case EXTENDED_OPCODE:
                        ret = parseExtendedOpcode(in);
                        break;
                }

                if(ret)
                {
                    continue;
                }

                throw new Exception("行号信息操作码解析错误:" + opcode);
             }

        } catch (Exception e) {
            System.out.println("行号信息操作码解析错误，请检查！");
            e.printStackTrace();

        }
        return ret;
    }

    /**
     * Special opcode: advances line and address together and appends a row.
     */
    private boolean parseSpecialOpcode(byte opcode)
    {
        boolean ret = true;
        long opcodeLong = opcode & 0xffL;
        // Values below opcodeBase are standard or extended opcodes, never special ones.
        if(opcodeLong < (opcodeBase&0xffL))
        {
            return false;
        }

        opcodeLong = opcodeLong - (opcodeBase&0xffL);

        // With opcodeBase 13, lineBase -5, lineRange 14 and minInstructionLength 1, opcode 75
        // gives 62. The line moves by -5 + 62 % 14 = 1, and the address moves by 62 / 14 * 1 = 4.
        long lineDelta = lineBase + (opcodeLong % lineRange);
        long addressDelta = (opcodeLong / lineRange) * minInstructionLength;

        line += lineDelta;
        address += addressDelta;

        addToLineInfoTable();

        basicBlock = false;
        prologueEnd = false;
        epilogue_begin = false;

        return ret;
    }

    /**
     * Standard opcode (1 to opcodeBase - 1).
     */
    private boolean parseStandardOpcode(byte opcode,BufferedInputStream in)
    {
        boolean ret = true;

        // An opcode at or above opcodeBase is special, so it is rejected here. Opcode 0 falls to
        // the default case below and fails there.
        if((opcode & 0xffL)>=(opcodeBase & 0xffL))
        {
            return false;
        }
        if(in == null)
        {
            return false;
        }

        try {
            switch(opcode)
            {
                case 1: // DW_LNS_copy
                {
                    addToLineInfoTable();
                    basicBlock = false;
                    prologueEnd = false;
                    epilogue_begin = false;
                }
                break;

                case 2: // DW_LNS_advance_pc
                {
                    ULEB128 uleb128 = new ULEB128(in);
                    // The operand is scaled by minInstructionLength. For example, an operand of 3
                    // with a minimum length of 4 adds 12 to the address.
                    long operandValue = uleb128.result * minInstructionLength;

                    address += operandValue;
                }
                break;

                case 3: // DW_LNS_advance_line
                {
                    // The operand is signed, so the line can move backwards.
                    SLEB128 sleb128 = new SLEB128(in);
                    long operandValue = sleb128.result;

                    line += operandValue;
                }
                break;

                case 4: // DW_LNS_set_file
                {
                    ULEB128 uleb128 = new ULEB128(in);
                    fileIndex = uleb128.result;
                }
                break;

                case 5: // DW_LNS_set_column
                {
                    ULEB128 uleb128 = new ULEB128(in);
                    column = uleb128.result;
                }
                break;

                case 6: // DW_LNS_negate_stmt
                {
                    isStmt = !isStmt;
                }
                break;

                case 7: // DW_LNS_set_basic_block
                {
                    basicBlock = true;
                }
                break;

                case 8: // DW_LNS_const_add_pc
                {
                    // This is the address advance of special opcode 255 without emitting a row.
                    // With opcodeBase 13, lineRange 14 and minInstructionLength 1, it adds (255 -
                    // 13) / 14 = 17.
                    long maxOperationAdvance = (255 - opcodeBase)/lineRange;
                    long addressAdvance = maxOperationAdvance*minInstructionLength;

                    address += addressAdvance;
                }
                break;

                case 9: // DW_LNS_fixed_advance_pc
                {
                    long operandValue = readShortFromFile(in) & 0xffffL;
                    address += operandValue;
                }
                break;

                case 10: // DW_LNS_set_prologue_end
                {
                    prologueEnd = true;
                }
                break;

                case 11: // DW_LNS_set_epilogue_begin
                {
                    epilogue_begin = true;
                }
                break;

                case 12: // DW_LNS_set_isa
                {
                    ULEB128 uleb128 = new ULEB128(in);
                    isa = uleb128.result;
                }
                break;

                default:
                {
                    throw new Exception("存在未实现的规则:" + opcode);
                }
            }
        } catch (Exception e)
        {
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * 扩展操作码
     */
    private boolean parseExtendedOpcode(BufferedInputStream in) {

        boolean ret = true;
        if(in == null)
        {
            return false;
        }

        try {
            // The length prefix is read only to consume its bytes; the sub-opcode decides how many
            // operand bytes follow.
            ULEB128 uleb128 = new ULEB128(in);//在这里不用ULEB128的值，因为已经不用做计数了

            byte subOpcode = readByteFromFile(in);

            switch(subOpcode)
            {
                case 1: // DW_LNE_end_sequence
                {
                    // End of sequence resets the state registers, so the next sequence starts from
                    // the initial values.
                    initRegisters();
                }
                break;

                case 2: // DW_LNE_set_address
                {
                    // A 4-byte address is masked so that it is zero-extended; otherwise an 8-byte
                    // address is read.
                    if(is32)
                    {
                        int value = readIntFromFile(in);
                        address = value & 0xffffffffL;
                    }
                    else
                    {
                        address = readLongFromFile(in);
                    }
                }
                break;

                case 3: // DW_LNE_define_file
                {
                    // Entries added here are appended after the ones read from the header, so
                    // later set_file indices can refer to them.
                    FileNameEntry fileNameEntry = new FileNameEntry(in);
                    fileNameTable.add(fileNameEntry);
                }
                break;

                case 4: // DW_LNE_set_discriminator
                {
                    ULEB128 discriminatorULEB128 = new ULEB128(in);
                    discriminator = discriminatorULEB128.result;
                }
                break;

                default:
                {
                    throw new Exception("存在未实现的规则:" + subOpcode);
                }
            }
        } catch (Exception e1) {
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e1.printStackTrace();
            ret = false;
        }



        return ret;
    }

    @Override
    public void printHeader()
    {
        System.out.println("\n\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500 Debug Line Info \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");

        // If the header was not parsed as version 3, only the banner and this error line are
        // printed.
        if(ElfDebugLineInfoEntry3.VERSION != version)
        {
            System.out.println("行号调试信息的DWARF版本错误，请检查！");
            return;
        }

        System.out.printf("版本：%d.0\n",version);

        // is32Bit is cleared only when parseFile found the 0xffffffff length marker.
        String fileType = "32位";
        if(!is32Bit)
        {
            fileType = "64位";
        }

        System.out.println("文件格式为：" + fileType);

        System.out.printf("行号信息长度： %d字节\n",unitLength);
        System.out.printf("行号信息头部长度： %d字节\n",headerLength);
        System.out.printf("最短指令长度： %d字节\n",minInstructionLength);
        System.out.printf("is_smst的默认值： %d\n",defaultIsStmt);
        System.out.printf("lineBase： %d\n",lineBase);
        System.out.printf("lineRange： %d\n",lineRange);
        System.out.printf("opcodeBase： %d\n",opcodeBase);

        printDirTable();
        printFileNameTable();
    }

    @Override
    public void printDirTable()
    {
        // The opcodeBase argument is never used, because the format string has no specifier for
        // it.
        System.out.printf("\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510\n",opcodeBase);
        System.out.printf("│  目录列表     │\n",opcodeBase);
        System.out.printf("\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518\n",opcodeBase);

        for(int i=0;i<dirTable.size();i++)
        {
            // The list is numbered from 1, even though the Vector elements are indexed from 0.
            System.out.println(" " + (i+1) + ". " + dirTable.elementAt(i));
        }

    }

    @Override
    public void printFileNameTable()
    {
        System.out.printf("\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510\n",opcodeBase);
        System.out.printf("│ 文件名列表    │\n",opcodeBase);
        System.out.printf("\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518\n",opcodeBase);

        for(int i=0;i<fileNameTable.size();i++)
        {
            // The list shows every file name entry, including any added by define_file while the
            // opcodes were parsed.
            System.out.println(" " + (i+1) + ". " + fileNameTable.elementAt(i).fileName);
        }
    }
}
