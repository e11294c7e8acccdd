/*
 * Parses one DWARF version 3 line-number unit from a file at a given offset and replays its opcode
 * program to build line-table rows. parseFile is the entry point. It opens the stream and reads
 * the header into inherited fields: unit length with 32/64-bit detection, version, header length,
 * opcode parameters, and the directory and file tables. It then calls initRestLength before
 * parseOpcode. parseOpcode sends each opcode byte to the special, standard or extended handler,
 * which update the inherited registers (address, line, fileIndex, column, flags) and call
 * addToLineInfoTable to emit rows. The print methods only report fields that parseFile has already
 * filled.
 */
package com.tencent.bugly.elfparser.section.debugline;

import com.tencent.bugly.elfparser.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The decoding helpers, byte buffers, tables and register fields used here all come from
 * DebugLineInfoEntry; this subclass accepts only units whose version field equals 3.
 */
public class DebugLineInfoEntry3 extends DebugLineInfoEntry {
    // 版本号
    public static final short VERSION = 3;

    /**
     * 从文件中读入行号调试信息并解析
     *
     * @param filePath 文件路径
     * @param offset   偏移
     * @return 是否解析成功
     */
    @Override
    public boolean parseFile(String filePath, long offset) {
        // A null path fails at once, before any stream is opened.
        if (null == filePath) {
            return false;
        }

        // Stays false unless the opcode program is run, so an exception during any header read
        // makes the method return false.
        boolean parseOpcodeOK = false;

        BufferedInputStream bufferedInputStream = null;
        try {
            File file = new File(filePath);
            bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            // The first header byte is read right after this skip, so offset must point at the
            // start of the unit.
            Util.skipBufferedInputStream(bufferedInputStream, offset);

            // 读取4个字节，获取行号信息长度
            bufferedInputStream.read(intByteArray);
            // Masking keeps the 32-bit length unsigned inside the long; bytes that decode to -1
            // become 4294967295, which is exactly the 64-bit escape value tested next.
            unitLength = Util.byteArrayToInt(intByteArray) & 0xFFFFFFFFL;
            // Records how many bytes the length field itself used: 4 here, or 12 after the 64-bit
            // branch adds 8.
            unitLengthByteNumber = 4;
            if (0xFFFFFFFFL == unitLength) {
                // is32Bit later decides whether header_length and the DW_LNE_set_address operand
                // are read as 4 or 8 bytes.
                is32Bit = false;
                // 如果是64位格式，第一个4字节是0xFFFFFFFF，后面8个字节才是真正的行号信息长度，且不可用做版本号的判断
                // 64位格式，需要读取8个字节
                bufferedInputStream.read(longByteArray);
                unitLength = Util.byteArrayToLong(longByteArray);
                unitLengthByteNumber += 8;
            }

            // 读取2个字节，获取版本信息
            bufferedInputStream.read(shortByteArray);
            version = Util.byteArrayToShort(shortByteArray);
            // Any other version is thrown to the generic Exception handler below, so parseFile
            // returns false.
            if (VERSION != version) {
                throw new Exception("行号调试信息的DWARF版本错误，请检查！");
            }

            // 读取4或8个字节，获取行号信息头部长度
            if (!is32Bit) {
                // In the 64-bit format header_length is 8 bytes wide; the 32-bit branch below
                // masks its 4-byte value to stay unsigned.
                bufferedInputStream.read(longByteArray);
                headerLength = Util.byteArrayToLong(longByteArray);
            } else {
                bufferedInputStream.read(intByteArray);
                headerLength = Util.byteArrayToInt(intByteArray) & 0xFFFFFFFFL;
            }

            // 按照顺序读取“行号信息头部”的内容
            // 读取1个字节，读取最小指令长度
            minInstructionLength = bufferedInputStream.read() & 0xFF;
            // 读取1个字节，读取is_stmt的默认值
            defaultIsStmt = bufferedInputStream.read() & 0xFF;
            // 读取1个字节，读取line_base
            lineBase = (byte) (bufferedInputStream.read());
            // 读取1个字节，读取一条指令代码表示的代码范围
            lineRange = bufferedInputStream.read() & 0xFF;
            // 读取1个字节，读取操作码的数量
            opcodeBase = bufferedInputStream.read() & 0xFF;
            // opcode_base - 1个字节，读取标准操作码的长度列表
            standardOpcodeLengths = new byte[opcodeBase - 1];
            // Holds one length entry per standard opcode 1 through opcodeBase-1; for example, an
            // opcodeBase of 13 gives 12 entries.
            bufferedInputStream.read(standardOpcodeLengths);

            // 读取目录列表
            fillDirTable(bufferedInputStream);
            // 读取本翻译单元中文件列表
            fillFileNameTable(bufferedInputStream);

            // parseOpcode loops while restLength is positive, so restLength is set here, after the
            // header and both tables have been consumed and before the opcode loop starts.
            initRestLength();

            // 获取操作码
            parseOpcodeOK = parseOpcode(bufferedInputStream);

        } catch (IOException e) {
            // Any read failure ends up here and leaves parseOpcodeOK false.
            System.out.println("文件错误，请检查！");
            e.printStackTrace();
        } catch (Exception e) {
            System.out.println("行号头部信息解析错误，请检查！");
            e.printStackTrace();
        } finally {
            try {
                // The null check covers the case where opening the file threw before the stream
                // was assigned.
                if (null != bufferedInputStream) {
                    bufferedInputStream.close();
                }
            } catch (IOException e) {
                System.out.println("文件关闭失败，请检查！");
                e.printStackTrace();
            }
        }

        // True only when parseOpcode reported success for the whole program.
        return parseOpcodeOK;
    }

    /**
     * 获取操作码
     *
     * @param bufferedInputStream 文件流
     * @return 是否解析成功
     */
    private boolean parseOpcode(BufferedInputStream bufferedInputStream) {
        if (null == bufferedInputStream) {
            return false;
        }
        // An empty opcode program counts as success.
        if (0 == restLength) {
            return true;
        }
        // parseOK keeps the result of the last handled opcode, so a byte that matches none of the
        // three types reuses the previous result; as the very first byte it leads to the exception
        // below.
        boolean parseOK = false;
        try {
            // Each iteration consumes one opcode and its operands; the loop stops once restLength
            // is no longer positive.
            while (restLength > 0) {
                // 操作码读取是逐个字节的
                byte opcodeByte = readByteFromFile(bufferedInputStream);
                // 判断操作码类型
                OpcodeType opcodeType = getOpcodeType(opcodeByte);
                // 解析操作码，其他类型保留上一次的结果
                switch (opcodeType) {
                    case SPECIAL_OPCODE:
                        parseOK = parseSpecialOpcode(opcodeByte);
                        break;
                    case STANDARD_OPCODE:
                        parseOK = parseStandardOpcode(opcodeByte, bufferedInputStream);
                        break;
                    case EXTENDED_OPCODE:
                        parseOK = parseExtendedOpcode(bufferedInputStream);
                        break;
                    default:
                        break;
                }
                // One failed handler stops the whole program, but rows already added to the line
                // table stay there.
                if (!parseOK) {
                    throw new Exception("行号信息操作码解析错误:" + opcodeByte);
                }
            }
        } catch (Exception e) {
            System.out.println("行号信息操作码解析错误，请检查！");
            e.printStackTrace();
        }
        return parseOK;
    }

    /**
     * 处理特殊操作码
     *
     * @param specialOpcode 操作码
     * @return 是否处理成功
     */
    private boolean parseSpecialOpcode(byte specialOpcode) {
        // 这里计算系数很绕人，但是只要把算法的“加法交换律”“结合律”和“分配律”都用一下
        // 最后抽出相对应的系数（标准操作码所占的字节长度分量，地址增量分量，行号增量分量）
        // 就能得到算法，很简单

        long specialOpcodeValue = specialOpcode & 0xFF;
        // Bytes below opcodeBase are standard or extended opcodes and are never handled here.
        if (specialOpcodeValue < (opcodeBase & 0xFF)) {
            return false;
        }
        // 调整过的操作码
        long adjustSpecialOpcode = specialOpcodeValue - opcodeBase;
        // 根据adjustSpecialOpcode计算指令所在的位置
        long lineIncrement = lineBase + adjustSpecialOpcode % lineRange;
        // Worked example with opcodeBase 13, lineBase -5, lineRange 14 and minInstructionLength 1:
        // opcode 75 gives adjusted 62, so the line moves by -5 + 62 % 14 = 1 and the address by
        // (62 / 14) * 1 = 4. lineBase was read as a signed byte, so negative bases work.
        long opAdvance = (adjustSpecialOpcode / lineRange) * minInstructionLength;

        // 根据上面的计算结果，更新行号和地址信息寄存器
        line += lineIncrement;
        address += opAdvance;

        // 以下属性都是表示状态的，在添加到行号表之前清零
        basicBlock = false;
        prologueEnd = false;
        epilogue_begin = false;

        // 加入到行号表中
        addToLineInfoTable();

        // Any opcode in the special range succeeds and emits exactly one row.
        return true;
    }

    /**
     * 处理标准操作码
     *
     * @param standardOpcode 操作码
     * @param bufferedInputStream 文件输入流
     * @return 是否处理成功
     */
    private boolean parseStandardOpcode(byte standardOpcode, BufferedInputStream bufferedInputStream) {
        // Opcodes at or above opcodeBase belong to the special range and are rejected here.
        if ((standardOpcode & 0xFF) >= (opcodeBase & 0xFF)) {
            return false;
        }
        if (null == bufferedInputStream) {
            return false;
        }

        // Starts true; only an exception, including an unknown opcode number, turns it false.
        boolean parseStandardOpcodeOK = true;
        try {
            // 根据标准操作码选择执行对应的操作
            switch (standardOpcode) {
                case 1: // DW_LNS_copy
                    addToLineInfoTable();

                    //属性都恢复到初始状态
                    basicBlock = false;
                    prologueEnd = false;
                    epilogue_begin = false;
                    break;
                case 2: // DW_LNS_advance_pc
                    // 从指令流中读出一个无符号小端序的以字节为单位的地址增量(ULEB128格式)，乘以一条指令的字节长度，得到的结果加到当前地址中
                    DebugLineInfoEntry.ULEB128 advancePC = new DebugLineInfoEntry.ULEB128(bufferedInputStream);
                    // The ULEB128 value is scaled by the instruction length; for example, 3 with
                    // minInstructionLength 4 moves the address by 12.
                    long opAdvance = advancePC.result * minInstructionLength;
                    address += opAdvance;
                    break;
                case 3: // DW_LNS_advance_line
                    // 从指令流中读取一个有符号的小端序整数(LEB128格式)，将得到的整数加到当前行号寄存器中
                    DebugLineInfoEntry.SLEB128 advanceLine = new DebugLineInfoEntry.SLEB128(bufferedInputStream);
                    // The signed LEB128 operand lets the line number move backwards.
                    line += advanceLine.result;
                    break;
                case 4: // DW_LNS_set_file
                    // 从指令流中读取一个ULEB128格式的整数，设置寄存器file为读到的整数
                    DebugLineInfoEntry.ULEB128 setFile = new DebugLineInfoEntry.ULEB128(bufferedInputStream);
                    // The index is stored as read, with no check against the size of
                    // fileNameTable.
                    fileIndex = setFile.result;
                    break;
                case 5: // DW_LNS_set_column
                    DebugLineInfoEntry.ULEB128 setColumn = new DebugLineInfoEntry.ULEB128(bufferedInputStream);
                    column = setColumn.result;
                    break;
                case 6: // DW_LNS_negate_stmt
                    isStmt = !isStmt;
                    break;
                case 7: // DW_LNS_set_basic_block
                    basicBlock = true;
                    break;
                case 8: // DW_LNS_const_add_pc
                    // 改变地址寄存器的值，当前实现中，就是特殊操作码255的作用
                    long addPCAdvanceHigh = 255L - opcodeBase;
                    long addPCOpAdvance = (addPCAdvanceHigh / lineRange) * minInstructionLength;
                    address += addPCOpAdvance;
                    break;
                case 9: // DW_LNS_fixed_advance_pc
                    // 从字节流中读取一个16位无符号整数，并将其添加到地址寄存器中
                    long fixedAdvancePC = readShortFromFile(bufferedInputStream);
                    // The mask keeps the advance unsigned in 0 to 65535, and unlike the other
                    // advances it is not scaled by minInstructionLength.
                    address += fixedAdvancePC & 0xFFFF;
                    break;
                case 10: // DW_LNS_set_prologue_end
                    prologueEnd = true;
                    break;
                case 11: // DW_LNS_set_epilogue_begin
                    epilogue_begin = true;
                    break;
                case 12: // DW_LNS_set_isa
                    DebugLineInfoEntry.ULEB128 setIsa = new DebugLineInfoEntry.ULEB128(bufferedInputStream);
                    isa = setIsa.result;
                    break;
                default:
                    // Standard opcode numbers above 12 that are still below a larger opcodeBase
                    // fail here instead of being skipped by their entry in standardOpcodeLengths.
                    throw new Exception("存在未实现的规则:" + standardOpcode);
            }
        } catch (Exception e) {
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
            parseStandardOpcodeOK = false;
        }
        return parseStandardOpcodeOK;
    }

    /**
     * 处理扩展操作码
     *
     * @param bufferedInputStream 文件流
     * @return 是否处理成功
     */
    private boolean parseExtendedOpcode(BufferedInputStream bufferedInputStream) {
        if (null == bufferedInputStream) {
            return false;
        }

        boolean parseExtendedOpcodeOK = false;
        try {
            // 读取指令字节数（ULEB128）
            long extendedLength = new DebugLineInfoEntry.ULEB128(bufferedInputStream).result;
            // 读取扩展操作码
            byte extendedOpcode = readByteFromFile(bufferedInputStream);
            switch (extendedOpcode) {
                case 1: // DW_LNE_end_sequence
                    // 结束指令序列，将寄存器重置到初始值
                    initRegisters();
                    break;
                case 2: // DW_LNE_set_address
                    // The operand width follows the length operand read above: 4 bytes when the
                    // length is 5 and 8 bytes otherwise.
                    if (5 == extendedLength) {
                        address = readIntFromFile(bufferedInputStream) & 0xFFFFFFFFL;
                    } else {
                        address = readLongFromFile(bufferedInputStream);
                    }
                    break;
                case 3: // DW_LNE_define_file
                    DebugLineInfoEntry.FileNameEntry newFileNameEntry = new DebugLineInfoEntry.FileNameEntry(bufferedInputStream);
                    // Appending the entry lets later DW_LNS_set_file operands refer to it by its
                    // position.
                    fileNameTable.add(newFileNameEntry);
                    break;
                case 4: // DW_LNE_set_discriminator
                    DebugLineInfoEntry.ULEB128 setDiscriminator = new DebugLineInfoEntry.ULEB128(bufferedInputStream);
                    discriminator = setDiscriminator.result;
                    break;
                default:
                    throw new Exception("存在未实现的规则:" + extendedOpcode);
            }
            // Reached only when the switch did not throw.
            parseExtendedOpcodeOK = true;
        } catch (Exception e) {
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
        }
        return parseExtendedOpcodeOK;
    }

    @Override
    public void printHeader() {
        System.out.println("\n───────────────── Debug Line Info ──────────────────");
        // Also covers a unit that was never parsed or that failed its version check, in which case
        // only the banner and an error line are printed.
        if (VERSION != version) {
            System.out.println("行号调试信息的DWARF版本错误，请检查！");
            return;
        }
        // The short version prints with a fixed ".0" suffix, so version 3 shows as "3.0".
        System.out.printf("版本：%d.0\n", version);
        String result = "文件格式为：";
        if (is32Bit) {
            result += "32位";
        } else {
            result += "64位";
        }
        System.out.println(result);
        System.out.printf("行号信息长度： %d字节\n", unitLength);
        System.out.printf("行号信息头部长度： %d字节\n", headerLength);
        System.out.printf("最短指令长度： %d字节\n", minInstructionLength);
        System.out.printf("is_smst的默认值： %d\n", defaultIsStmt);
        System.out.printf("lineBase： %d\n", lineBase);
        System.out.printf("lineRange： %d\n", lineRange);
        System.out.printf("opcodeBase： %d\n", opcodeBase);

        // The two tables are printed after the scalar header fields, in file order.
        printDirTable();
        printFileNameTable();
    }

    @Override
    public void printDirTable() {
        System.out.printf("┌─────────┐\n", opcodeBase);
        System.out.printf("│  目录列表     │\n", opcodeBase);
        System.out.printf("└─────────┘\n", opcodeBase);

        // Entries are numbered from 1 in the output, although the table itself is indexed from 0.
        for (int i = 0; i < dirTable.size(); i++) {
            String result = " ";
            result += i + 1;
            result += ". ";
            result += dirTable.elementAt(i);
            System.out.println(result);
        }
    }

    @Override
    public void printFileNameTable() {
        System.out.printf("┌─────────┐\n", opcodeBase);
        System.out.printf("│ 文件名列表    │\n", opcodeBase);
        System.out.printf("└─────────┘\n", opcodeBase);

        for (int i = 0; i < fileNameTable.size(); i++) {
            String result = " ";
            result += i + 1;
            result += ". ";
            // Only the name of each entry is shown; the other fields of FileNameEntry are not
            // printed.
            result += fileNameTable.elementAt(i).fileName;
            System.out.println(result);
        }
    }
}
