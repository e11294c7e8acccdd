/*
 * Parses one DWARF version 3 line-number program from a Mach-O file and prints its header.
 * parseFile opens the file, skips to the given offset and reads the header fields into inherited
 * state. It then fills the directory and file-name tables and passes the same stream to
 * parseOpcode, which runs the line state machine while restLength stays above zero. Each opcode
 * byte is routed by getOpcodeType to a special, standard or extended handler; these update
 * inherited registers such as address, line, fileIndex, column and flags, and append rows through
 * addToLineInfoTable. The header must be parsed first, because the opcode arithmetic depends on
 * opcodeBase, lineBase, lineRange and minInstructionLength.
 */
package com.tencent.bugly.machparser.debugline;

import com.tencent.bugly.machparser.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MachDebugLineInfoEntry3 extends MachDebugLineInfoEntry {
    /**
     * Only this header version is accepted: parseFile throws on any other value, and printHeader
     * then prints just an error line.
     */
    public static final short VERSION = 3;// DWARF标准版本

    /**
     * Returns true only when the header is read and every opcode parses. Any IOException or other
     * exception is printed and turned into false, and the stream is closed in finally on every
     * path. startOffset is the absolute byte offset of this unit within the file.
     */
    @Override
    public boolean parseFile(String filepath, long startOffset) {
        if (null == filepath) {
            return false;
        }

        boolean result = false;
        BufferedInputStream inputStream = null;
        try {
            File file = new File(filepath);
            inputStream = new BufferedInputStream(new FileInputStream(file));

            //通过cpu基地址和行号信息的基地址skip
            Util.skipBufferedInputStream(inputStream, startOffset);

            //1. total_length
            inputStream.read(intByteArray); // 4字节

            // The 4 bytes are read as a signed int and then masked to unsigned, so for example a
            // raw value of -1 becomes 0xFFFFFFFF instead of a negative length.
            unitLength = Util.byteArrayToInt(intByteArray, isLittleEndian);
            unitLength &= 0x00000000FFFFFFFFL;
            unitLengthByteNumber = 4;

            // 0xFFFFFFFF is the escape value for the 64-bit DWARF format. The real length then
            // follows in 8 more bytes, so the length field takes 4 + 8 = 12 bytes in total.
            if (0x00000000FFFFFFFFL == unitLength) {
                //64位dwarf行号调试信息格式
                is32Bit = false;
                inputStream.read(longByteArray); //8字节
                unitLength = Util.byteArrayToLong(longByteArray, isLittleEndian);
                unitLengthByteNumber += 8;
            }

            //2. version
            inputStream.read(shortByteArray); //2字节
            version = Util.byteArrayToShort(shortByteArray, isLittleEndian);
            // Only the version 3 layout is handled here. A later header adds fields after
            // minimum_instruction_length, and reading it with this layout would shift every
            // following field.
            if (VERSION != version) {
                throw new Exception("行号调试信息的DWARF版本错误，请检查！");
            }

            //3. header_length
            if (!is32Bit) {
                // The width of header_length follows the format chosen above: 8 bytes for 64-bit,
                // or 4 bytes masked to unsigned for 32-bit.
                inputStream.read(longByteArray);
                headerLength = Util.byteArrayToLong(longByteArray, isLittleEndian);
            } else {
                inputStream.read(intByteArray);
                headerLength = Util.byteArrayToInt(intByteArray, isLittleEndian);
                headerLength &= 0x00000000FFFFFFFFL;
            }

            //4. minimum_instruction_length
            minInstructionLength = inputStream.read() & 0x00FF;

            //5. default_is_smst
            defaultIsStmt = inputStream.read() & 0x00FF;

            //6. line_base
            lineBase = (byte) inputStream.read();

            //7. line_range
            lineRange = inputStream.read() & 0x00FF;

            //8. opcode_base
            opcodeBase = inputStream.read() & 0x00FF;

            //9、byte standard_opcode_lengths[opcode_base-1]
            standardOpcodeLengths = new byte[opcodeBase - 1];
            // The array holds opcodeBase - 1 lengths, one for each standard opcode from 1 up to
            // opcodeBase - 1; opcode 0 introduces extended opcodes. For example, an opcodeBase of
            // 13 gives 12 entries. An opcodeBase of 0 makes the size negative, which throws and is
            // caught as a failure.
            inputStream.read(standardOpcodeLengths);

            //10、目录表
            fillDirTable(inputStream);

            //11、文件名表
            fillFileNameTable(inputStream);

            //计算剩余长度
            initRestLength();

            // The stream now points at the first opcode. restLength, computed just before this
            // call, is the only bound on how long parseOpcode keeps reading.
            result = parseOpcode(inputStream);
        } catch (IOException e) {
            System.out.println("文件错误，请检查！");
            e.printStackTrace();
            result = false;
        } catch (Exception e) {
            System.out.println("行号头部信息解析错误，请检查！");
            e.printStackTrace();
            result = false;
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    System.out.println("文件关闭失败，请检查！");
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * An empty program (restLength 0) counts as success. Otherwise the loop runs while restLength
     * > 0, and the loop body never changes restLength itself.
     */
    private boolean parseOpcode(BufferedInputStream inputStream) {
        if (null == inputStream) {
            return false;
        }
        
        if (0 == restLength) {
            return true;
        }

        boolean result = false;
        try {
            //读取并解析字节码
            byte byteCode;
            while (restLength > 0) {
                byteCode = readByteFromFile(inputStream);
                MachDebugLineInfoEntry.OpcodeType type = getOpcodeType(byteCode);
                switch (type) {
                    case SPECIAL_OPCODE: {
                        result = parseSpecialOpcode(byteCode);
                        break;
                    }
                    case STANDARD_OPCODE: {
                        result = parseStandardOpcode(byteCode, inputStream);
                        break;
                    }
                    case EXTENDED_OPCODE: {
                        result = parseExtendedOpcode(inputStream);
                        break;
                    }
                }
                // result comes from whichever handler just ran. A false result is turned into an
                // exception, so the loop stops at the first bad opcode and the whole parse returns
                // false.
                if (!result) {
                    throw new Exception("行号信息操作码解析错误:" + byteCode);
                }
            }
        } catch (Exception e) {
            result = false;
            System.out.println("行号信息操作码解析错误，请检查！");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * A special opcode packs an address step and a line step into one byte, then adds a row. Bytes
     * below opcodeBase are rejected here.
     */
    private boolean parseSpecialOpcode(byte specialOpcode) {
        long uByteOpcode = (specialOpcode & 0xFF);
        //1、判断操作码在不在特殊操作码范围内
        if (uByteOpcode < (opcodeBase & 0x00FF)) {
            //特殊操作码应该大于操作码基数(opcode_base)
            return false;
        }

        //--- 改变行机器中的寄存器
        /*
            address : 增量 = 最小指令长度 * ((opcode - opcodeBase) 整除 line_range)
            op_index : 增量 = 不处理,目前只处理最小指令格式的dwarf行号信息
            line : 增量 = lineBase + ((opcode - opcodeBase) 求余 line_range)
        */
        long opcodeOffset = uByteOpcode - (opcodeBase);
        // Worked example with lineBase -5, lineRange 14, opcodeBase 13 and minInstructionLength 1:
        // opcode 75 gives opcodeOffset 62. The line step is -5 + 62 % 14 = +1, and the address
        // step is 62 / 14 = 4.
        long lineOffset = lineBase + (opcodeOffset % lineRange);
        long addressOffset = minInstructionLength * (opcodeOffset / lineRange);
        line += lineOffset;
        address += addressOffset;

        //--- 添加一行到矩阵
        // The row is appended with the address and line just updated, before the three flags are
        // cleared.
        addToLineInfoTable();
        basicBlock = false;
        prologueEnd = false;
        epilogue_begin = false;

        return true;
    }

    /**
     * Handles the version 3 standard opcodes 1 to 12. A byte at or above opcodeBase, or one with
     * no matching case, makes it return false.
     */
    private boolean parseStandardOpcode(byte standardOpcode, BufferedInputStream inputStream) {
        //1、判断操作码在不在标准操作码范围内
        if ((standardOpcode & 0x00FF) >= (opcodeBase & 0x00FF)) {
            //标准操作码不应该大于等于操作码基数(opcode_base)
            return false;
        }
        //2、标准操作码中部分存在操作数，因此流不可以为空
        if (null == inputStream) {
            return false;
        }

        boolean result = false;
        try {
            switch (standardOpcode) {
                case 0x01: {
                    //在矩阵中添加一行
                    //--- 添加一行到矩阵
                    addToLineInfoTable();
                    // After the row is added, basicBlock, prologueEnd and epilogue_begin are
                    // cleared, so each of these flags applies only to the one row it was set for.
                    basicBlock = false;
                    prologueEnd = false;
                    epilogue_begin = false;

                    result = true;
                    break;
                }
                case 0x02: {
                    //操作数为无符号leb128，表示指令地址的增量
                    //--- 改变行机器中的寄存器
                    ULEB128 uleb128 = new ULEB128(inputStream);
                    // The operand counts minimum instructions. For example, an operand of 3 with
                    // minInstructionLength 4 moves the address by 12 bytes.
                    long addressOffset = minInstructionLength * uleb128.result;
                    address += addressOffset; // op_index *= 0

                    result = true;
                    break;
                }
                case 0x03: {
                    //操作数为有符号leb128，表示源码行号的增量
                    //--- 改变行机器中的寄存器
                    SLEB128 sleb128 = new SLEB128(inputStream);
                    // The operand is signed, so the line register can move backwards as well as
                    // forwards.
                    line += sleb128.result;

                    result = true;
                    break;
                }
                case 0x04: {
                    //操作数为无符号leb128，表示文件寄存器的值
                    ULEB128 uleb128 = new ULEB128(inputStream);
                    // fileIndex selects an entry of fileNameTable; DWARF numbers these entries
                    // from 1.
                    fileIndex = uleb128.result;

                    result = true;
                    break;
                }
                case 0x05: {
                    //操作数为无符号leb128，表示列寄存器的值
                    //--- 改变行机器中的寄存器
                    ULEB128 uleb128 = new ULEB128(inputStream);
                    column = uleb128.result;

                    result = true;
                    break;
                }
                case 0x06: {
                    //无操作数，is_stmt寄存器的值取反
                    //--- 改变行机器中的寄存器
                    isStmt = !isStmt;

                    result = true;
                    break;
                }
                case 0x07: {
                    //无操作数，basic block寄存器置为true
                    //--- 改变行机器中的寄存器
                    basicBlock = true;

                    result = true;
                    break;
                }
                case 0x08: {
                    //无操作数，相当于使用<special>==255的效果
                    //--- 改变行机器中的寄存器
                    /*
                     address : 增量 = 最小指令长度 * ((255 - opcodeBase) 整除 line_range)
                     op_index : 增量 = 不处理,目前只处理最小指令格式的dwarf行号信息
                     line : 不变
                     */
                    long addressOffset = minInstructionLength * ((255L - opcodeBase) / lineRange);
                    address += addressOffset;

                    result = true;
                    break;
                }
                case 0x09: {
                    //操作数为uhalf，表示固定的地址增量
                    //--- 改变行机器中的寄存器
                    // The uhalf operand is masked to the range 0 to 65535 and added without
                    // scaling by minInstructionLength.
                    long amount = readShortFromFile(inputStream) & 0xFFFFL;
                    address += amount;

                    result = true;
                    break;
                }
                case 0x0a: {
                    //无操作数，prologue_end寄存器置为true
                    prologueEnd = true;

                    result = true;
                    break;
                }
                case 0x0b: {
                    //无操作数，epilogue_begin寄存器置为true
                    epilogue_begin = true;

                    result = true;
                    break;
                }
                case 0x0c: {
                    //操作数为无符号leb128，表示isa寄存器的值
                    ULEB128 uleb128 = new ULEB128(inputStream);
                    isa = uleb128.result;

                    result = true;
                    break;
                }
                default: {
                    throw new Exception("存在未实现的规则:" + standardOpcode);
                }
            }
        } catch (Exception e) {
            result = false;
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The leading 0 byte has already been consumed. What follows is a ULEB128 length, then the
     * sub-opcode, then its operands. The length is read but never used to skip ahead: each case
     * reads only its own operands, and an unknown sub-opcode fails the parse.
     */
    private boolean parseExtendedOpcode(BufferedInputStream inputStream) {
        if (null == inputStream) {
            return false;
        }

        boolean result = false;
        try {
            //uleb128 Extended Opcode Length字段
            ULEB128 uleb128 = new ULEB128(inputStream);

            //uint8 Extended Opcode字段
            byte extendedOpcode = readByteFromFile(inputStream);
            switch (extendedOpcode) {
                case 0x01: {
                    // 扩展操作码为1,表示当前矩阵寄存器的所有状态均恢复为初始状态
                    //--- 改变行机器中的寄存器
                    initRegisters();
                    break;
                }
                case 0x02: {
                    // The address operand is 4 bytes (masked to unsigned) when is32 is set, and 8
                    // bytes otherwise. Note that is32 is a separate field from the is32Bit flag
                    // set by the header.
                    if (is32) {
                        // 32位下本操作数为4字节地址
                        address = 0x00000000FFFFFFFFL & readIntFromFile(inputStream);
                    } else {
                        // 64位下本操作数为8字节地址
                        address = readLongFromFile(inputStream);
                    }
                    break;
                }
                case 0x03: {
                    // The new entry is appended to the end of the table, so later file-register
                    // values can refer to it by its position.
                    FileNameEntry fileNameEntry = new FileNameEntry(inputStream);
                    fileNameTable.add(fileNameEntry);
                    break;
                }
                case 0x04: {
                    // The discriminator register takes the ULEB128 operand.
                    ULEB128 discrim = new ULEB128(inputStream);
                    discriminator = discrim.result;
                    break;
                }
                default: {
                    throw new Exception("存在未实现的规则:" + extendedOpcode);
                }
            }

            result = true;
        } catch (Exception e) {
            result = false;
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Only reads the state left behind by parseFile. If the version does not match, it prints a
     * single error line and nothing else.
     */
    @Override
    public void printHeader() {
        System.out.println("\n"+"───────────────── Debug Line Info ──────────────────");
        if (VERSION != version) {
            System.out.println("行号调试信息的DWARF版本错误，请检查！");
            return;
        }
        System.out.printf("版本：%d.0\n", version);
        String str = "32位";
        // is32Bit stays true unless the 64-bit escape value was seen in the unit length.
        if (!is32Bit) {
            str = "64位";
        }
        System.out.println("文件格式为：" + str);
        System.out.printf("行号信息长度： %d字节\n", unitLength);
        System.out.printf("行号信息头部长度： %d字节\n", headerLength);
        System.out.printf("最短指令长度： %d字节\n", minInstructionLength);
        System.out.printf("is_smst的默认值： %d\n", defaultIsStmt);
        System.out.printf("lineBase： %d\n", lineBase);
        System.out.printf("lineRange： %d\n", lineRange);
        System.out.printf("opcodeBase： %d\n", opcodeBase);

        printDirTable();
        printFileNameTable();
    }

    /**
     * Directories are listed from 1, matching DWARF line-program directory indexes, in which 0
     * stands for the compilation directory.
     */
    @Override
    public void printDirTable() {
        System.out.printf("┌─────────┐\n", opcodeBase);

        System.out.printf("│  目录列表     │\n", opcodeBase);

        System.out.printf("└─────────┘\n", opcodeBase);

        for (int i = 0; i < dirTable.size(); i++) {
            System.out.println(" " + (i + 1) + ". " + dirTable.elementAt(i));
        }
    }

    /**
     * Prints the banner for the file-name table.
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
