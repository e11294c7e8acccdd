/*
 * Parses one DWARF version 4 line-number program from a file, starting at a given byte offset.
 * parseFile reads the unit header (32- or 64-bit form, version check, instruction and opcode
 * parameters, directory and file tables) into fields inherited from DebugLineInfoEntry, then calls
 * parseOpcode to run the opcode stream. Each opcode is routed by its type to the special, standard
 * or extended handler. These handlers update the shared registers (address, opIndex, line, file,
 * column and flags) and append rows through addToLineInfoTable. A handler failure stops the loop
 * and makes parseFile return false, and the print methods only report what parseFile has already
 * filled in.
 */
package com.tencent.bugly.elfparser.section.debugline;

import com.tencent.bugly.elfparser.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 用于解析(行号调试信息格式为DWARF V4版本)Linux或安卓可执行可链接文件中的行号调试信息
 */
public class DebugLineInfoEntry4 extends DebugLineInfoEntry
{
    /**
     * This is the only version that parseFile and printHeader accept.
     */
    public final static short VERSION = 4;

    /**
     * 解析行号调试信息
     *
     * @param filePath 待解析的文件路径
     * @param offset 行号调试信息在文件中的偏移
     * @return 返回状态，true：解析成功，false：解析失败。(注意返回结果为解析完成本节中行号信息则判断为解析成功)
     */
    @Override
    public boolean parseFile(String filePath,long offset)
    {
        // Stays false unless the opcode stream is parsed; each caught error leaves it false.
        boolean isParseSuccess = false;
        BufferedInputStream bufferedInputStream = null;
        try
        {
            if(null == filePath)
            {
                // The finally block still runs here, but there is no stream to close yet.
                return false;
            }
            //打开文件并读取单元长度
            File file = new File(filePath);
            FileInputStream fileInputStream = new FileInputStream(file);
            bufferedInputStream = new BufferedInputStream(fileInputStream);
            Util.skipBufferedInputStream(bufferedInputStream, offset);
            bufferedInputStream.read(intByteArray);
            // Masking keeps the 4-byte length unsigned in the long, so 0xffffffff becomes
            // 4294967295 rather than -1 and can be matched against the 64-bit escape value below.
            unitLength = 0x00ffffffffL & Util.byteArrayToInt(intByteArray);
            // Counts the bytes taken by the length field; the 64-bit form adds 8 more, giving 12.
            unitLengthByteNumber = 4;

            //区分文件格式：32位或64位
            if(0xffffffffL == unitLength)//64bit
            {
                is32Bit = false;
                bufferedInputStream.read(longByteArray);
                unitLength = Util.byteArrayToLong(longByteArray);
                unitLengthByteNumber += 8;
            }

            // The version is a 2-byte field that comes right after the length in both forms.
            bufferedInputStream.read(shortByteArray);
            version = Util.byteArrayToShort(shortByteArray);
            // Any other version throws, the generic catch reports it, and parseFile returns false.
            if(4 != version)
            {
                throw new Exception("行号调试信息的DWARF版本错误，请检查！");
            }

            //读取行号调试信息头部信息
            if(!is32Bit)//64位系统
            {
                bufferedInputStream.read(longByteArray);
                headerLength = Util.byteArrayToLong(longByteArray);
            }
            else
            {
                bufferedInputStream.read(intByteArray);
                headerLength = 0x00ffffffffL & Util.byteArrayToInt(intByteArray);
            }

            // read() returns 0 to 255 for a byte, so these single-byte fields stay non-negative.
            minInstructionLength= (int)(0x000000000000000ffL & bufferedInputStream.read());
            maxInstructionLength = (int)(0x000000000000000ffL & bufferedInputStream.read());
            defaultIsStmt = (int)(0x000000000000000ffL & bufferedInputStream.read());
            // lineBase is cast to byte so it stays signed, for example 0xfb reads as -5.
            lineBase = (byte) (bufferedInputStream.read());
            lineRange = (int)(0x000000000000000ffL & bufferedInputStream.read());
            opcodeBase = (int)(0x000000000000000ffL & bufferedInputStream.read());
            // Standard opcodes are numbered 1 to opcodeBase-1, so the array holds one operand
            // count per standard opcode; an opcodeBase of 13 gives 12 entries.
            standardOpcodeLengths = new byte[opcodeBase-1];
            bufferedInputStream.read(standardOpcodeLengths);
            // The directory table is read before the file name table because that is their order
            // in the stream after the opcode lengths.
            fillDirTable(bufferedInputStream);
            fillFileNameTable(bufferedInputStream);

            //初始化剩余长度
            initRestLength();

            //解析行号调试信息操作码
            isParseSuccess = parseOpcode(bufferedInputStream);

        }
        catch (IOException exIO)
        {
            System.out.println("文件错误，请检查！");
            exIO.printStackTrace();
        }
        catch (Exception e)
        {
            System.out.println("行号头部信息解析错误，请检查！");
            e.printStackTrace();
        }
        finally
        {
            if(null != bufferedInputStream)
            {
                try
                {
                    // Closing the buffered stream also closes the FileInputStream it wraps.
                    bufferedInputStream.close();
                }
                catch(IOException exIO)
                {
                    System.out.println("文件关闭失败，请检查！");
                    exIO.printStackTrace();
                }
            }
        }
        return isParseSuccess;
    }


    /**
     * 解析操作码
     */
    private boolean parseOpcode(BufferedInputStream bufferedInputStream)
    {
        boolean parseSuccess = false;
        if(null == bufferedInputStream)
        {
            return false;
        }
        // An empty program counts as a success.
        if(0x0000000000000000 == restLength)
        {
            return true;
        }
        try
        {
            byte opcode = 0x00;
            // The loop runs while restLength, set up by initRestLength, stays positive. It stops
            // at the first failed opcode, whose error is caught below so that false is returned.
            while (0 < restLength)
            {
                opcode = readByteFromFile(bufferedInputStream);

                OpcodeType opcodeType = getOpcodeType(opcode);

                switch(opcodeType)
                {
                    case SPECIAL_OPCODE:
                        parseSuccess = parseSpecialOpcode(opcode);
                        break;
                    case STANDARD_OPCODE:
                        parseSuccess = parseStandardOpcode(opcode,bufferedInputStream);
                        break;
                    case EXTENDED_OPCODE:
                        parseSuccess = parseExtendedOpcode(bufferedInputStream);
                        break;
                    default:
                        break;
                }
                if(!parseSuccess)
                {
                    throw new Exception("行号信息操作码解析错误:" + opcode);
                }
            }
        }
        catch(Exception e)
        {
            System.out.println("行号信息操作码解析错误，请检查！");
            e.printStackTrace();
        }
        return parseSuccess;
    }

    /**
     * 解析特殊操作码
     */
    private boolean parseSpecialOpcode(byte opcode)
    {
        // Java bytes are signed, so the mask turns an opcode byte of -16 into 240 before it is
        // compared with opcodeBase.
        long adjustedOpcode = 0x00000000000000ffL & opcode;
        if((0x00000000000000ffL & adjustedOpcode) < (0x00000000000000ffL & opcodeBase))
        {
            return false;
        }
        adjustedOpcode -= opcodeBase;
        // For example, take opcodeBase 13, lineBase -5, lineRange 14 and opcode 75. The adjusted
        // value is 62, the line advances by -5 + 62 % 14 = 1, and operationAdvance is 62 / 14 = 4.
        // With maxInstructionLength 1 and minInstructionLength 2, the address grows by 8 and
        // opIndex stays 0. A zero lineRange or maxInstructionLength throws ArithmeticException,
        // which parseOpcode catches.
        line += (lineBase+adjustedOpcode%lineRange);
        long operationAdvance=adjustedOpcode / lineRange;
        address += minInstructionLength * ((opIndex + operationAdvance) / maxInstructionLength);
        opIndex = (opIndex + operationAdvance) % maxInstructionLength;
        basicBlock = false;
        prologueEnd = false;
        epilogue_begin = false;
        discriminator = 0x00L;

        //添加到行号信息表
        addToLineInfoTable();

        return true;
    }

    /**
     * 解析标准操作码
     */
    private boolean parseStandardOpcode(byte opcode,BufferedInputStream bufferedInputStream)
    {
        boolean parseSuccess = true;
        // Opcodes at or above opcodeBase are special opcodes, so they are rejected here.
        if((0x00000000000000ffL & opcode) >= (0x00000000000000ffL & opcodeBase))
        {
            return false;
        }
        if(null == bufferedInputStream)
        {
            return false;
        }
        try
        {
            switch(opcode)
            {
                // The row is appended with the current flags first, and only then are the flags
                // and discriminator cleared for the next row.
                case 1://DW_LNS_copy
                    addToLineInfoTable();
                    basicBlock = false;
                    prologueEnd = false;
                    epilogue_begin = false;
                    discriminator = 0x00L;
                    break;
                case 2://DW_LNS_advance_pc
                    ULEB128 uleb128Address = new ULEB128(bufferedInputStream);
                    long operationAdvance = uleb128Address.result;
                    // Uses the same address arithmetic as a special opcode, but the operation
                    // advance comes from an unsigned LEB128 operand.
                    address += (minInstructionLength * ((opIndex + operationAdvance) / maxInstructionLength));
                    opIndex = (opIndex + operationAdvance) % maxInstructionLength;
                    break;
                case 3://DW_LNS_advance_line
                    SLEB128 sleb128 = new SLEB128(bufferedInputStream);
                    long advanceLine = sleb128.result;
                    // The operand is a signed LEB128 value, which lets the line number move
                    // backwards.
                    line += advanceLine;
                    break;
                case 4://DW_LNS_set_file
                    fileIndex = (new ULEB128(bufferedInputStream)).result;
                    break;
                case 5://DW_LNS_set_column
                    column = (new ULEB128(bufferedInputStream)).result;
                    break;
                case 6://DW_LNS_negate_stmt
                    isStmt = !isStmt;
                    break;
                case 7://DW_LNS_set_basic_block
                    basicBlock = true;
                    break;
                case 8://DW_LNS_const_add_pc
                    // Advances the address as special opcode 255 would, without changing the line
                    // or adding a row. With opcodeBase 13 and lineRange 14, that is 242 / 14 = 17
                    // operations.
                    operationAdvance = (255 - opcodeBase)/lineRange;
                    address += (minInstructionLength * ((opIndex + operationAdvance) / maxInstructionLength));
                    opIndex = (opIndex + operationAdvance) % maxInstructionLength;
                    break;
                case 9://DW_LNS_fixed_advance_pc
                    // The 2-byte operand is masked to unsigned and added directly, without scaling
                    // by minInstructionLength, and opIndex is reset to 0.
                    int operand = 0x0000ffff & readShortFromFile(bufferedInputStream);
                    address += operand;
                    opIndex = 0;
                    break;
                case 10://DW_LNS_set_prologue_end
                    prologueEnd = true;
                    break;
                case 11://DW_LNS_set_epilogue_begin
                    epilogue_begin = true;
                    break;
                case 12://DW_LNS_set_isa
                    isa = (new ULEB128(bufferedInputStream)).result;
                    break;
                default:
                    // Opcodes from 13 up to opcodeBase-1 land here and fail the parse.
                    throw new Exception("存在未实现的规则:"+opcode);
            }
        }
        catch(Exception e)
        {
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
            parseSuccess = false;
        }
        return parseSuccess;
    }

    /**
     * 解析扩展操作码
     */
    private boolean parseExtendedOpcode(BufferedInputStream bufferedInputStream)
    {
        boolean parseSuccess = false;
        if(null == bufferedInputStream)
        {
            return false;
        }
        try
        {
            //读取扩展操作码的长度
            long extendedLength = (new ULEB128(bufferedInputStream)).result;
            byte extenedOpcode = readByteFromFile(bufferedInputStream);
            switch(extenedOpcode)
            {
                case 1://DW_LNE_end_sequence
                    // Ending a sequence calls initRegisters before the next sequence starts and
                    // does not add a row here.
                    initRegisters();
                    break;
                case 2://DW_LNE_set_address
                    // The operand width follows the opcode length: 4 bytes when the length is 5
                    // and 8 bytes otherwise.
                    if(5 == extendedLength)
                    {
                        address =  0x00ffffffffL & readIntFromFile(bufferedInputStream);
                    }
                    else
                    {
                        address = readLongFromFile(bufferedInputStream);
                    }
                    break;
                case 3://DW_LNE_define_file
                    FileNameEntry fileNameEntry = new FileNameEntry(bufferedInputStream);
                    // Appending the entry lets later DW_LNS_set_file operands refer to it by its
                    // position after the header entries.
                    fileNameTable.add(fileNameEntry);
                    break;
                case 4://DW_LNE_set_discriminator
                    discriminator =  (new ULEB128(bufferedInputStream)).result;
                    break;
                default:
                    throw new Exception("存在未实现的规则:"+ extenedOpcode);
            }
            // Reached only when the switch did not throw, so unknown extended opcodes return
            // false.
            parseSuccess = true;
        }
        catch(Exception e)
        {
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
        }
        return parseSuccess;
    }

    @Override
    public void printHeader()
    {
        System.out.println("\n───────────────── Debug Line Info ──────────────────");
        // A header that failed the version check is not printed beyond this notice.
        if (VERSION != version)
        {
            System.out.println("行号调试信息的DWARF版本错误，请检查！");
            return;
        }
        System.out.printf("版本：%d.0\n", version);
        String format = is32Bit ? "32位" : "64位";
        System.out.println("文件格式为：" + format);
        System.out.printf("行号信息长度： %d字节\n", unitLength);
        System.out.printf("行号信息头部长度： %d字节\n", headerLength);
        System.out.printf("最短指令长度： %d字节\n", minInstructionLength);
        System.out.printf("最长指令长度： %d字节\n", maxInstructionLength);
        System.out.printf("is_smst的默认值： %d\n", defaultIsStmt);
        System.out.printf("lineBase： %d\n",lineBase);
        System.out.printf("lineRange： %d\n", lineRange);
        System.out.printf("opcodeBase： %d\n", opcodeBase);
        // The directory and file tables are printed after the scalar header fields, in the order
        // they were read.
        printDirTable();
        printFileNameTable();
    }

    @Override
    public void printDirTable()
    {
        System.out.printf("┌──────────┐\n",opcodeBase);
        System.out.printf("│  目录列表     │\n",opcodeBase);
        System.out.printf("└──────────┘\n",opcodeBase);
        for(int index = 0; index < dirTable.size(); index++)
        {
            // Entries are numbered from 1 in the listing.
            System.out.println(" " + (index + 1) + ". " + dirTable.elementAt(index));
        }
    }

    @Override
    public void printFileNameTable()
    {
        System.out.printf("┌──────────┐\n",opcodeBase);
        System.out.printf("│ 文件名列表    │\n",opcodeBase);
        System.out.printf("└──────────┘\n",opcodeBase);
        for(int index = 0; index < fileNameTable.size(); index++)
        {
            // Only the fileName of each entry is shown, including entries added by
            // DW_LNE_define_file during opcode parsing.
            System.out.println(" " + (index+1)+ ". " + fileNameTable.elementAt(index).fileName);
        }
    }

}
