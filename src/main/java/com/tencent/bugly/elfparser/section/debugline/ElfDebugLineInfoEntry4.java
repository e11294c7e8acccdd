/*
 * Parses one DWARF version 4 line-number program found at a given byte offset in a file, and runs
 * its opcodes as a state machine that appends rows to the line table. parseFile opens the file and
 * skips to the offset. It reads the header fields, the standard opcode lengths and the directory
 * and file tables, calls initRestLength, and then hands the same stream to parseOpcode.
 * parseOpcode reads one opcode at a time and sends it to the special, standard or extended
 * handler. Each handler updates the register fields inherited from ElfDebugLineInfoEntry. The
 * print methods only report the header fields and tables that a parse has filled, so their output
 * is meaningful only after parseFile.
 */
package com.tencent.bugly.elfparser.section.debugline;

import com.tencent.bugly.elfparser.Util;

import static com.tencent.bugly.elfparser.section.debugline.ElfDebugLineInfoEntry.ExtendedOpcode.*;
import static com.tencent.bugly.elfparser.section.debugline.ElfDebugLineInfoEntry.StandardOpcode.*;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * !!!仅支持DWARF4，不支持其他版本的行号调试信息!!! 用于行号调试信息的解析
 */
public class ElfDebugLineInfoEntry4 extends ElfDebugLineInfoEntry {
    /**
     * 本段解析的行号调试信息格式的DWARF版本
     */
    public static final short VERSION = 4;

    /**
     * 解析文件中位于offset的行号调试信息
     *
     * @param path				文件名
     * @param offset			当前要解析的行号调试信息的偏移量
     * @return True				当前要解析的行号调试信息已成功解析
     */
    @Override
    public boolean parseFile(final String path, final long offset) {
        // A null path returns false before any state is touched.
        if (null == path)
            return false;

        boolean succeed = false;
        BufferedInputStream stream = null;
        try {
            // 源文件
            File file = new File(path);
            // Whatever happens later, the finally block closes this stream.
            stream = new BufferedInputStream(new FileInputStream(file));

            // ★.debug_line★ 行号调试信息格式
            Util.skipBufferedInputStream(stream, offset);     // 当前行号调试信息的偏移量（相对于文件开始处）

            // 行号调试信息长度
            stream.read(intByteArray);
            // The mask keeps the 32-bit length unsigned. Four 0xff bytes read as int -1, and the
            // mask turns that into 0xffffffff, the marker for the 64-bit form checked just below.
            unitLength = Util.byteArrayToInt(intByteArray, isLittleEndian) & 0xffffffffL;
            unitLengthByteNumber = 4;
            // In the 64-bit form the real length follows in 8 more bytes, so unitLengthByteNumber
            // becomes 4 + 8 = 12. Clearing is32Bit also makes the header length below use 8 bytes.
            if (0xffffffffL == unitLength) {
                // 长模式：DWARF的行号调试信息长度为64位整数
                is32Bit = false;
                stream.read(longByteArray);
                unitLength = Util.byteArrayToLong(longByteArray, isLittleEndian);
                unitLengthByteNumber += 8;
            }

            // DWARF版本号（本段实际使用的版本号）
            stream.read(shortByteArray);
            // All multi-byte fields use the byte order given by isLittleEndian.
            version = Util.byteArrayToShort(shortByteArray, isLittleEndian);
            // Any version other than 4 throws here. The generic catch handles it, so parseFile
            // returns false and no opcode is run.
            if (ElfDebugLineInfoEntry4.VERSION != version)
                throw new Exception("行号调试信息的DWARF版本错误，请检查！");
            // 行号调试信息头部的总长度
            if (!is32Bit) {
                // 64位行号调试信息
                stream.read(longByteArray);
                headerLength = Util.byteArrayToLong(longByteArray, isLittleEndian);
            } else {
                // 32位行号调试信息
                stream.read(intByteArray);
                // The 4-byte header length is masked to unsigned in the same way as the unit
                // length.
                headerLength = Util.byteArrayToInt(intByteArray, isLittleEndian) & 0xffffffffL;
            }
            // 最小指令长度
            minInstructionLength = stream.read() & 0xff;
            // 一条指令最大的操作索引
            maxInstructionLength = stream.read() & 0xff;
            // is_stmt寄存器的默认值
            defaultIsStmt = stream.read() & 0xff;
            // line_base
            lineBase = (byte)stream.read();
            // line_range
            lineRange = stream.read() & 0xff;
            // opcode_base
            opcodeBase = stream.read() & 0xff;
            // 标准操作码参数数量列表
            standardOpcodeLengths = new byte[opcodeBase - 1];
            // The array holds one entry for each standard opcode from 1 to opcodeBase - 1, so an
            // opcodeBase of 13 gives 12 bytes. An opcodeBase of 0 makes the size negative, and the
            // exception ends the parse with false.
            stream.read(standardOpcodeLengths);
            // 目录列表
            fillDirTable(stream);
            // 文件名表
            fillFileNameTable(stream);
            // 设置剩余的本段未解析的字节数
            initRestLength();
            // 解析行号信息操作码
            succeed = parseOpcode(stream);
        } catch (IOException e) {
            // An IOException from opening or reading lands here, and succeed stays false.
            System.out.println("文件错误，请检查！");
            e.printStackTrace();
        } catch (Exception e) {
            System.out.println("行号头部信息解析错误，请检查！");
            e.printStackTrace();
        } finally {
            // The stream is null only when opening the file failed, so there is nothing to close.
            if (null != stream) {
                try {
                    stream.close();
                } catch (IOException e) {
                    System.out.println("文件关闭失败，请检查！");
                    e.printStackTrace();
                }
            }
        }

        // This is true only when parseOpcode ran to the end and returned true.
        return succeed;
    }

    /**
     * 解析当前行号调试信息包含的行号信息操作码
     *
     * @param stream 段文件流
     * @return true 已解析完毕
     */
    private boolean parseOpcode(final BufferedInputStream stream) {
        if (null == stream)
            return false;

        // When no bytes are left after the header, there is no program to run, and this counts as
        // success.
        if (0L == this.restLength)
            return true;

        boolean succeed = false;
        byte opcode = 0;
        try {
            // The loop ends only when restLength drops to zero or below, or when a failed handler
            // throws out of it.
            while (0 < this.restLength) {
                // 第一个字节是操作码
                opcode = readByteFromFile(stream);
                // getOpcodeType decides the class of the opcode. Each handler then reads its own
                // operands from the same stream.
                switch (getOpcodeType(opcode)) {
                    case SPECIAL_OPCODE:
                        succeed = parseSpecialOpcode(opcode);
                        break;
                    case STANDARD_OPCODE:
                        succeed = parseStandardOpcode(opcode, stream);
                        break;
                    case EXTENDED_OPCODE:
                        succeed = parseExtendedOpcode(stream);
                        break;
                }
                // A false result from a handler becomes an exception, so parsing stops at the
                // first bad opcode and false is returned.
                if (!succeed)
                    throw new Exception("行号信息操作码解析错误:" + opcode);
            }
        } catch (Exception e) {
            System.out.println("行号信息操作码解析错误，请检查！");
            e.printStackTrace();
        }
        return succeed;
    }

    /**
     * 解析特殊操作码
     *
     * @param opcode 当前的操作码
     * @return true 特殊操作码已经被正确解析
     */
    private boolean parseSpecialOpcode(byte opcode) {
        // The mask reads opcodes above 127 as unsigned, so 0xff becomes 255 and not -1.
        long opcodeInt = opcode & 0xff;
        if (opcodeInt < (opcodeBase&0xff))
            return false;

        // Example with opcodeBase 13, lineBase -5, lineRange 14 and opcode 75: the adjusted value
        // is 62, so operationAdvance = 62 / 14 = 4 and lineIncrement = -5 + 62 % 14 = -5 + 6 = 1.
        long operationAdvance = (opcodeInt - opcodeBase) / lineRange;
        long lineIncrement = lineBase + ((opcodeInt - opcodeBase) % lineRange);
        // With maxInstructionLength 1 and opIndex 0, this reduces to minInstructionLength *
        // operationAdvance, which is 1 * 4 = 4 bytes in the example above.
        long addressIncrement = (long)minInstructionLength * ((opIndex + operationAdvance) / maxInstructionLength);

        // 更新寄存器
        line += lineIncrement;      // 增加行号
        address += addressIncrement;// 增加"地址"（实际是程序计数器PC寄存器）
        opIndex = (opIndex + operationAdvance) % maxInstructionLength; // 更新OP_INDEX
        // A special opcode also clears basicBlock, prologueEnd, epilogue_begin and discriminator.
        // It then appends exactly one row holding the updated line and address.
        basicBlock = false;         // 将"基本块"设置为假
        prologueEnd = false;        // 将"序言终止"设置为假
        epilogue_begin = false;     // 将"结束终止起始"设置为假
        discriminator = 0L;         // 将"区分标识"设置为0

        // 在行号表末尾添加一行
        addToLineInfoTable();
        return true;
    }

    /**
     * 解析标准操作码
     *
     * @param opcode 当前的操作码
     * @param stream 段文件流
     * @return true 标准操作码已经被正确解析
     */
    private boolean parseStandardOpcode(byte opcode, final BufferedInputStream stream) {
        // Opcodes at or above opcodeBase are in the special range, so the standard handler rejects
        // them.
        if ((opcode&0xff) >= (opcodeBase&0xff))
            return false;
        if (null == stream)
            return false;

        boolean succeed = true;
        try {
            switch (opcode) {
                case DW_LNS_copy:
                {
                    // The row is appended first, so it carries the flags set by earlier opcodes.
                    // They are cleared only afterwards, for the next row.
                    addToLineInfoTable();           // 在行号表末尾添加一行
                    basicBlock = false;             // 将"基本块"设置为假
                    prologueEnd = false;            // 将"序言终止"设置为假
                    epilogue_begin = false;         // 将"结束终止起始"设置为假
                    discriminator = 0L;             // 将"区分标识"设置为0
                }
                break;
                case DW_LNS_advance_pc:
                {
                    // 参数是一个"无符号LEB128"编码的常量uleb128
                    ULEB128 leb128Obj = new ULEB128(stream);
                    long opAdvance = leb128Obj.result;
                    // This uses the same advance formula as special opcodes, but the advance comes
                    // from the ULEB128 operand. The line is not changed and no row is added.
                    long addressIncrement = (long)minInstructionLength * ((opIndex + opAdvance) / maxInstructionLength);

                    address += addressIncrement;
                    opIndex = (opIndex + opAdvance) % maxInstructionLength;
                }
                break;
                case DW_LNS_advance_line:
                {
                    // 参数是一个 "有符号LEB128" 编码的常量
                    SLEB128 leb128Obj = new SLEB128(stream);
                    long lineIncrement = leb128Obj.result;

                    // 累加到line寄存器上
                    line += lineIncrement;
                }
                break;
                case DW_LNS_set_file:
                {
                    // 参数是一个"无符号LEB128"数值，即文件索引
                    ULEB128 leb128Obj = new ULEB128(stream);
                    // fileIndex selects an entry of fileNameTable, which is filled by the header
                    // and by DW_LNE_define_file.
                    fileIndex = leb128Obj.result;
                }
                break;
                case DW_LNS_set_column:
                {
                    // 列号，这是一个"无符号LEB128"编码的数值
                    ULEB128 leb128Obj = new ULEB128(stream);
                    column = leb128Obj.result;
                }
                break;
                case DW_LNS_negate_stmt:
                {
                    // 字节码不带操作数，改变 is_stmt 寄存器的值（真变为假或者假变为真）
                    isStmt = !isStmt;
                }
                break;
                case DW_LNS_set_basic_block:
                {
                    // 字节码不带操作数，将 basicBlock 寄存器设置为真
                    basicBlock = true;
                }
                break;
                case DW_LNS_const_add_pc:
                {
                    // 字节码不带操作数，给程序计数器PC加上特殊操作码255对应的地址增量
                    int adjustedOpcode = 255 - opcodeBase;
                    // The advance is the one special opcode 255 would give. With opcodeBase 13 and
                    // lineRange 14 that is 242 / 14 = 17 operations. The line is not changed and
                    // no row is appended.
                    long operationAdvance = (long)adjustedOpcode / lineRange;
                    long addressIncrement = (long)minInstructionLength * ((opIndex + operationAdvance) / maxInstructionLength);

                    // 更新寄存器
                    address += addressIncrement;
                    opIndex = (opIndex + operationAdvance) % maxInstructionLength;
                }
                break;
                case DW_LNS_fixed_advance_pc:
                {
                    // 参数是一个 uhalf 值
                    long addressIncrement = readShortFromFile(stream) & 0xffff;

                    // 更新寄存器
                    address += addressIncrement;    // 增加"地址"（实际是程序计数器PC寄存器）
                    // The operand is an unsigned 16-bit value added straight to address, not
                    // scaled by minInstructionLength. opIndex goes back to 0.
                    opIndex = 0L;                   // 更新OP_INDEX
                }
                break;
                case DW_LNS_set_prologue_end:
                {
                    // 字节码不带操作数，将 prologueEnd 寄存器设置为真
                    prologueEnd = true;
                }
                break;
                case DW_LNS_set_epilogue_begin:
                {
                    // 字节码不带操作数，将 epilogue_begin 寄存器设置为真
                    epilogue_begin = true;
                }
                break;
                case DW_LNS_set_isa:
                {
                    // 参数是一个"无符号LEB128"数值
                    ULEB128 leb128Obj = new ULEB128(stream);
                    isa = leb128Obj.result;
                }
                break;
                // A standard opcode with no case here throws, and the catch turns that into a
                // false result.
                default:
                    throw new Exception("存在未实现的规则:" + opcode);
            }
        } catch (Exception e) {
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
            succeed = false;
        }
        return succeed;
    }

    /**
     * 解析扩展操作码
     *
     * @param stream 段文件流
     * @return true 扩展操作码已经被正确解析
     */
    private boolean parseExtendedOpcode(final BufferedInputStream stream) {
        if (null == stream)
            return false;

        try {
            // 扩展操作码参数长度（读取后不使用）
            new ULEB128(stream);
            // 扩展操作码（参数长度后的第一个字节指出了扩展操作码）
            byte opcodeSub = readByteFromFile(stream);
            switch (opcodeSub) {
                case DW_LNE_end_sequence:
                {
                    // 文本序列终止
                    initRegisters();    // 重置当前寄存器的值为行号表解析初始值
                }
                break;
                case DW_LNE_set_address:
                {
                    // 操作码参数是程序计数器PC的绝对地址
                    if (is32) {
                        // The operand width follows is32. It is 4 bytes masked to unsigned,
                        // otherwise 8 bytes.
                        address = readIntFromFile(stream) & 0xffffffffL;
                    } else {
                        address = readLongFromFile(stream);
                    }
                }
                break;
                case DW_LNE_define_file:
                {
                    FileNameEntry fileNameEntry = new FileNameEntry(stream);
                    // The new entry goes at the end of the table, so its index comes after the
                    // file entries from the header.
                    fileNameTable.add(fileNameEntry);
                }
                break;
                case DW_LNE_set_discriminator:
                {
                    // 区分符，这个标识识别任意位于一行的多个文本序列
                    ULEB128 leb128Obj2 = new ULEB128(stream);
                    discriminator = leb128Obj2.result;
                }
                break;
                default:
                    throw new Exception("存在未实现的规则:" + opcodeSub);
            }
        } catch (Exception e) {
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * 打印行号调试信息的头部信息
     */
    @Override
    public void printHeader() {
        System.out.println("\n───────────────── Debug Line Info ──────────────────");
        // 仅支持版本4
        if (ElfDebugLineInfoEntry4.VERSION != version) {
            // When version is not 4, for example because parseFile rejected the header, only this
            // error line is printed and the tables are skipped.
            System.out.println("行号调试信息的DWARF版本错误，请检查！");
            return;
        }

        System.out.printf("版本：%d.0\n", version);
        String str = is32Bit ? "32位" : "64位";
        System.out.println("文件格式为：" + str);
        System.out.printf("行号信息长度： %d字节\n", unitLength);
        System.out.printf("行号信息头部长度： %d字节\n", headerLength);
        System.out.printf("最短指令长度： %d字节\n", minInstructionLength);
        System.out.printf("最长指令长度： %d字节\n", maxInstructionLength);
        System.out.printf("is_smst的默认值： %d\n", defaultIsStmt);
        System.out.printf("lineBase： %d\n", lineBase);
        System.out.printf("lineRange： %d\n", lineRange);
        System.out.printf("opcodeBase： %d\n", opcodeBase);

        // 打印目录表
        printDirTable();
        // 打印文件列表表
        printFileNameTable();
    }
    /**
     * 打印目录表
     */
    @Override
    public void printDirTable() {
        System.out.printf("┌─────────┐\n", opcodeBase);
        System.out.printf("│  目录列表     │\n", opcodeBase);
        System.out.printf("└─────────┘\n", opcodeBase);

        for (int index = 0; index < dirTable.size(); index++) {
            // The numbering is 1-based for display only. String.valueOf prints a null entry as
            // "null".
            System.out.println(" " + (index + 1) + ". " + String.valueOf(dirTable.elementAt(index)));
        }
    }
    /**
     * 打印文件名表
     */
    @Override
    public void printFileNameTable() {
        System.out.printf("┌─────────┐\n", opcodeBase);
        System.out.printf("│ 文件名列表    │\n", opcodeBase);
        System.out.printf("└─────────┘\n", opcodeBase);

        for (int index = 0; index < fileNameTable.size(); index++) {
            // The numbering is 1-based in the same way, and only the fileName of each entry is
            // shown.
            System.out.println(" " + (index + 1) + ". " + fileNameTable.elementAt(index).fileName);
        }
    }
}
