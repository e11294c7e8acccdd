/*
 * Parses one version-4 DWARF line-number unit from a file at a given byte offset and runs its
 * line-number program, filling the row table inherited from MachDebugLineInfoEntry. parseFile
 * reads the header fields in file order, then the directory and file-name tables, sets the
 * remaining length and hands the same stream to parseOpcode. parseOpcode reads one opcode at a
 * time and sends it to the special, standard or extended handler, all of which update the shared
 * state-machine registers (address, opIndex, line, file, column and flags). The print methods only
 * report header fields and tables gathered by a prior parseFile call.
 */
package com.tencent.bugly.machparser.debugline;

import com.tencent.bugly.machparser.Util;

import static com.tencent.bugly.machparser.debugline.MachDebugLineInfoEntry.ExtendedOpcode.*;
import static com.tencent.bugly.machparser.debugline.MachDebugLineInfoEntry.StandardOpcode.*;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 文件布局和内容：
 * 行号信息头部：见父类
 * 目录表：见父类
 * 文件名表：见父类
 * 行号信息：见父类
 */

public class MachDebugLineInfoEntry4 extends MachDebugLineInfoEntry {
    /**
     * The only version parseFile accepts; printHeader checks against it too, so both refuse units
     * of any other version.
     */
    public static final short VERSION = 0x04;

    /**
     * 个性化解析方法，该方法应个性化，分析调试信息头部
     *
     * @param filePath 调试信息所在文件
     * @param offset   行号调试信息相对于文件头偏移
     * @return 解析成功返回true,否则false
     */
    @Override
    public boolean parseFile(final String filePath, final long offset) {
        // A null path returns false before any file is opened.
        if (null == filePath) {
            return false;
        }
        boolean result = false;
        BufferedInputStream bufferedInputStream = null;
        try {
            File machFile = new File(filePath);
            bufferedInputStream = new BufferedInputStream(new FileInputStream(machFile));
            // The offset is the unit's byte position in the file; every field after this is read
            // in strict sequence from that point.
            Util.skipBufferedInputStream(bufferedInputStream, offset);//偏移文件指针

            bufferedInputStream.read(intByteArray);//单元长度
            // Masking keeps the 32-bit value unsigned, so four 0xFF bytes become 4294967295 rather
            // than -1, which the next check relies on.
            unitLength = Util.byteArrayToInt(intByteArray, isLittleEndian) & 0xFFFFFFFFL;//LLDB：BYTE order
            unitLengthByteNumber = 4;
            // The all-ones length marks the 64-bit form: the real length follows as 8 bytes, and
            // unitLengthByteNumber becomes 4 + 8 = 12.
            if (0xFFFFFFFFL == unitLength) {
                is32Bit = false;
                bufferedInputStream.read(longByteArray);//64位
                unitLength = Util.byteArrayToLong(longByteArray, isLittleEndian);
                unitLengthByteNumber += 8;
            }

            bufferedInputStream.read(shortByteArray);//版本号
            version = Util.byteArrayToShort(shortByteArray, isLittleEndian);//LLDB：BYTE order
            // A mismatch throws into the generic catch, so the method returns false and no tables
            // are filled.
            if (VERSION != version) {
                throw new Exception("行号调试信息的DWARF版本错误，请检查！");
            }

            // The header length is as wide as the format chosen above: 8 bytes in 64-bit units, 4
            // unsigned bytes in 32-bit ones.
            if (!is32Bit) {//文件头部长度
                bufferedInputStream.read(longByteArray);
                headerLength = Util.byteArrayToLong(longByteArray, isLittleEndian);//LLDB：BYTE order
            } else {
                bufferedInputStream.read(intByteArray);
                headerLength = Util.byteArrayToInt(intByteArray, isLittleEndian) & 0xFFFFFFFFL;//LLDB：BYTE order
            }

            minInstructionLength = bufferedInputStream.read() & 0xFF;//最短指令长度

            maxInstructionLength = bufferedInputStream.read() & 0xFF;//最长指令长度

            defaultIsStmt = bufferedInputStream.read() & 0xFF;//is_smst的默认值

            // Cast to byte so lineBase stays signed, e.g. 0xFB reads as -5, which special opcodes
            // need for negative line steps.
            lineBase = (byte) bufferedInputStream.read();//lineBase

            lineRange = bufferedInputStream.read() & 0xFF;//lineRange

            opcodeBase = bufferedInputStream.read() & 0xFF;//opcodeBase

            // There is one length per standard opcode 1 to opcodeBase-1, e.g. opcodeBase 13 gives
            // 12 bytes; opcodeBase 0 makes a negative size and ends in the generic catch.
            standardOpcodeLengths = new byte[opcodeBase - 1];//创建标准操作码字节数组
            bufferedInputStream.read(standardOpcodeLengths);//读取标准操作码字节数组

            // The directory table must be read before the file-name table because they sit one
            // after the other in the stream.
            fillDirTable(bufferedInputStream);

            fillFileNameTable(bufferedInputStream);

            // The remaining length is set only after the tables are consumed, just before the
            // program is run.
            initRestLength();

            // The result depends only on the opcode program; any earlier exception leaves it
            // false.
            result = parseOpcode(bufferedInputStream);
        } catch (IOException e) {
            System.out.println("文件错误，请检查！");
            e.printStackTrace();
        } catch (Exception e) {
            System.out.println("行号头部信息解析错误，请检查！");
            e.printStackTrace();
        } finally {
            // The stream is closed on every path, including after a failed version check.
            if (null != bufferedInputStream) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    System.out.println("文件关闭失败，请检查！");
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 解析行号信息中的操作码
     *
     * @param bufferedInputStream 输入文件缓冲区
     * @return 解析操作码成功返回true,否则false
     */
    private boolean parseOpcode(final BufferedInputStream bufferedInputStream) {
        if (null == bufferedInputStream) {
            return false;
        }

        // A unit whose header uses up its whole length has no program, which counts as success.
        if (0 == restLength) {
            return true;
        }

        boolean result = false;
        byte opcode;
        try {
            do {
                // The loop stops only when restLength reaches zero or below, returning the last
                // handler's result, or when a handler returns false.
                if (restLength <= 0) return result;

                opcode = readByteFromFile(bufferedInputStream);
                OpcodeType opcodeType = getOpcodeType(opcode);
                switch (opcodeType) {
                    case SPECIAL_OPCODE:
                        result = parseSpecialOpcode(opcode);
                        break;
                    case STANDARD_OPCODE:
                        result = parseStandardOpcode(opcode, bufferedInputStream);
                        break;
                    case EXTENDED_OPCODE:
                        result = parseExtendedOpcode(bufferedInputStream);
                        break;
                }
            } while(result);

            // Reached only after a handler returned false; throwing sends the failing opcode to
            // the catch for logging, and false is returned.
            throw new Exception("行号信息操作码解析错误:" + opcode);

        } catch (Exception e) {
            System.out.println("行号信息操作码解析错误，请检查！");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 解析特殊操作码
     */
    private boolean parseSpecialOpcode(final byte opcode) {
        long opcodeLong = (long) opcode & 0xFF;
        // Opcodes below opcodeBase are not special; returning false ends the parseOpcode loop.
        if (opcodeLong < (0xFF & (long) opcodeBase)) {
            return false;
        }

        opcodeLong -= opcodeBase;

        //获取前进到的op_index和line
        long newOpIndex = opcodeLong / lineRange;
        // Example with opcodeBase 13, lineRange 14, lineBase -5 and opcode 75: 75-13 = 62, giving
        // an operation advance of 62/14 = 4 and a line step of -5 + 62%14 = 1.
        long newLine = lineBase + (opcodeLong % lineRange);
        long operationAdvance = newOpIndex;
        long lineIncrement = newLine;

        //获取address和op_index
        long addressIncrement = minInstructionLength * ((opIndex + operationAdvance) / maxInstructionLength);

        //重置寄存器
        line += lineIncrement;
        address += addressIncrement;
        opIndex = (opIndex + operationAdvance) % maxInstructionLength;

        //添加到行号信息表中
        addToLineInfoTable();

        // After a row is added, the per-row flags and discriminator are cleared so they affect
        // only that row.
        basicBlock = false;
        prologueEnd = false;
        epilogue_begin = false;
        discriminator = 0;

        return true;
    }

    /**
     * 解析标准操作码
     */
    private boolean parseStandardOpcode(final byte opcode, final BufferedInputStream bufferedInputStream) {
        boolean result = true;
        // Standard opcodes must lie below opcodeBase; any other value is rejected as not standard.
        if ((opcode & 0xFF) >= (0xFF & (long) opcodeBase)) {
            return false;
        }

        if (null == bufferedInputStream) {
            return false;
        }

        try {
            switch (opcode) {
                case DW_LNS_copy:
                    //执行添加操作
                    addToLineInfoTable();
                    //重置寄存器扩展
                    basicBlock = false;
                    prologueEnd = false;
                    epilogue_begin = false;
                    discriminator = 0;
                    break;

                case DW_LNS_advance_pc:
                    ULEB128 uLEB128 = new ULEB128(bufferedInputStream);
                    long operationAdvance = uLEB128.result;
                    // Example: operand 3, minInstructionLength 4, maxInstructionLength 1 and
                    // opIndex 0 give an address increase of 4 * 3 = 12.
                    long addressIncrement = minInstructionLength * ((opIndex + operationAdvance) / maxInstructionLength);
                    address += addressIncrement;
                    opIndex = (opIndex + operationAdvance) % maxInstructionLength;
                    break;

                case DW_LNS_advance_line:
                    SLEB128 sLEB128 = new SLEB128(bufferedInputStream);
                    long lineIncrement = sLEB128.result;
                    line += lineIncrement;
                    break;

                case DW_LNS_set_file:
                    uLEB128 = new ULEB128(bufferedInputStream);
                    fileIndex = uLEB128.result;
                    break;

                case DW_LNS_set_column:
                    uLEB128 = new ULEB128(bufferedInputStream);
                    column = uLEB128.result;
                    break;

                case DW_LNS_negate_stmt:
                    // Toggles isStmt rather than setting it, so two negations in a row restore the
                    // previous value.
                    isStmt = !isStmt;
                    break;

                case DW_LNS_set_basic_block:
                    basicBlock = true;
                    break;

                case DW_LNS_const_add_pc:
                    // Uses the advance special opcode 255 would make, without changing the line or
                    // adding a row; e.g. opcodeBase 13 and lineRange 14 give 242/14 = 17.
                    long opcodeLong = (255 - opcodeBase);//255是0xFF
                    operationAdvance = opcodeLong / lineRange;
                    addressIncrement = minInstructionLength * ((opIndex + operationAdvance) / maxInstructionLength);
                    address += addressIncrement;
                    opIndex = (opIndex + operationAdvance) % maxInstructionLength;
                    break;

                case DW_LNS_fixed_advance_pc:
                    // The operand is a fixed 2-byte unsigned value, masked so 0xFFFF means 65535
                    // and not -1; unlike the other advances it also sets opIndex to 0.
                    addressIncrement = readShortFromFile(bufferedInputStream) & 0xFFFF;
                    address += addressIncrement;
                    //重置寄存器
                    opIndex = 0;
                    break;

                case DW_LNS_set_prologue_end:
                    prologueEnd = true;
                    break;

                case DW_LNS_set_epilogue_begin:
                    epilogue_begin = true;
                    break;

                case DW_LNS_set_isa:
                    uLEB128 = new ULEB128(bufferedInputStream);
                    isa = uLEB128.result;
                    break;

                default:
                    // Any standard opcode not handled above turns into a false result through the
                    // catch.
                    throw new Exception("存在未实现的规则:" + opcode);
            }
        } catch (Exception e) {
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * 解析扩展操作码
     */
    private boolean parseExtendedOpcode(final BufferedInputStream bufferedInputStream) {
        if (null == bufferedInputStream) {
            return false;
        }

        boolean result = false;

        try {
            // The extended opcode's length prefix is read only to move past it; unknown opcodes
            // are not skipped but rejected by the default case.
            ULEB128 uLEB128 = new ULEB128(bufferedInputStream);
            byte extendedOpcode = readByteFromFile(bufferedInputStream);
            switch (extendedOpcode) {
                case DW_LNE_end_sequence:
                    //关闭该序列(序列：地址递增)
                    //重置寄存器
                    initRegisters();
                    break;

                case DW_LNE_set_address:
                    // The operand width follows is32: 4 bytes masked to unsigned, or 8 bytes.
                    if (is32) {
                        address = readIntFromFile(bufferedInputStream) & 0xffffffffL;
                    } else {
                        address = readLongFromFile(bufferedInputStream);
                    }
                    break;

                case DW_LNE_define_file:
                    // A file defined inside the program is appended to fileNameTable, so later
                    // set_file operands can refer to it by index.
                    FileNameEntry fileNameEntry = new FileNameEntry(bufferedInputStream);
                    fileNameTable.add(fileNameEntry);
                    break;

                case DW_LNE_set_discriminator:
                    uLEB128 = new ULEB128(bufferedInputStream);
                    discriminator = uLEB128.result;
                    break;

                default:
                    throw new Exception("存在未实现的规则:" + extendedOpcode);
            }
            result = true;
        } catch (Exception e) {
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 个性化打印，该方法应个性化，打印调试信息头部
     */
    @Override
    public void printHeader() {
        System.out.println("\n───────────────── Debug Line Info ──────────────────");

        // If the version is not 4, as after parseFile failed its version check, only the banner
        // and an error are printed.
        if (VERSION != version) {
            System.out.println("行号调试信息的DWARF版本错误，请检查！");
            return;
        }
        System.out.printf("版本：%d.0\n", version);
        // is32Bit is false only after parseFile met the all-ones length escape.
        String format = is32Bit ? "32位" : "64位";
        System.out.println("文件格式为：" + format);
        System.out.printf("行号信息长度： %d字节\n", unitLength);
        System.out.printf("行号信息头部长度： %d字节\n", headerLength);
        System.out.printf("最短指令长度： %d字节\n", minInstructionLength);
        System.out.printf("最长指令长度： %d字节\n", maxInstructionLength);
        System.out.printf("is_smst的默认值： %d\n", defaultIsStmt);
        System.out.printf("lineBase： %d\n", lineBase);
        System.out.printf("lineRange： %d\n", lineRange);
        System.out.printf("opcodeBase： %d\n", opcodeBase);
        printDirTable();
        printFileNameTable();
    }

    /**
     * 个性化打印，该方法应个性化，打印目录列表
     */
    @Override
    public void printDirTable() {
        System.out.printf("┌─────────┐\n", opcodeBase);
        System.out.printf("│  目录列表     │\n", opcodeBase);
        System.out.printf("└─────────┘\n", opcodeBase);
        for (int i = 0; i < dirTable.size(); i++) {
            // Directories are printed numbered from 1, while dirTable itself is indexed from 0.
            System.out.println(" " + (i + 1) + ". " + dirTable.elementAt(i));
        }
    }

    /**
     * 个性化打印，该方法应个性化，打印文件名列表
     */
    @Override
    public void printFileNameTable() {
        System.out.printf("┌─────────┐\n", opcodeBase);
        System.out.printf("│ 文件名列表    │\n", opcodeBase);
        System.out.printf("└─────────┘\n", opcodeBase);
        for (int i = 0; i < fileNameTable.size(); i++) {
        }
    }
}
