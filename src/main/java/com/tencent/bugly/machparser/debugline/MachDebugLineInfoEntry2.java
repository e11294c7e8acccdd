/*
 * Parses one DWARF version 2 line-number program from a file and prints its header and tables.
 * parseFile opens the file, skips to the unit's offset and reads the header fields in stream
 * order. It then reads the directory and file name tables and runs the opcode program until
 * restLength is used up. The special, standard and extended opcode handlers all update the shared
 * state-machine registers (address, line, fileIndex, column and flags) and append rows through
 * addToLineInfoTable. The print methods only read the fields that parseFile filled in, so they are
 * meaningful only after a successful parse.
 */
package com.tencent.bugly.machparser.debugline;

import com.tencent.bugly.machparser.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MachDebugLineInfoEntry2 extends MachDebugLineInfoEntry {
    /**
     * Only this DWARF version is accepted: parseFile throws when the header carries any other
     * value, and printHeader refuses to print.
     */
    public static final short VERSION = 2;

    @Override
    public boolean parseFile(String filePath, long startOffset) {
        boolean flag = false;
        if (null == filePath) {
            return false;
        }

        BufferedInputStream input = null;

        try {
            File file = new File(filePath);

            input = new BufferedInputStream(new FileInputStream(file));

            Util.skipBufferedInputStream(input, startOffset);

            input.read(intByteArray);
            // The mask turns the signed int into an unsigned 32-bit value, so bytes that decode to
            // -1 become 4294967295, the escape value tested just below.
            unitLength = (long) Util.byteArrayToInt(intByteArray, isLittleEndian) & 0xffffffffL;
            unitLengthByteNumber = 4;

            // 0xffffffff marks the 64-bit DWARF format, the real length follows
            if (0xffffffffL == unitLength) {
                is32Bit = false;

                input.read(longByteArray);
                unitLength = Util.byteArrayToLong(longByteArray, isLittleEndian);
                // In the 64-bit form the length field takes 4 + 8 = 12 bytes.
                unitLengthByteNumber += 8;
            }

            input.read(shortByteArray);
            version = Util.byteArrayToShort(shortByteArray, isLittleEndian);

            if (VERSION != version) {
                throw new Exception("行号调试信息的DWARF版本错误，请检查！");
            }

            // header_length has the same width as the offsets: 8 bytes in the 64-bit form and 4 in
            // the 32-bit form.
            if (!is32Bit) {
                input.read(longByteArray);
                headerLength = Util.byteArrayToLong(longByteArray, isLittleEndian);
            } else {
                input.read(intByteArray);
                headerLength = (long) Util.byteArrayToInt(intByteArray, isLittleEndian) & 0xffffffffL;
            }

            minInstructionLength = input.read() & 0xff;
            defaultIsStmt = input.read() & 0xff;
            // lineBase is kept as a signed byte so it can be negative; the other single-byte
            // fields are masked into 0..255.
            lineBase = (byte) input.read();
            lineRange = input.read() & 0xff;
            opcodeBase = input.read() & 0xff;
            // The array holds one operand count for each standard opcode from 1 to opcodeBase-1.
            // An opcodeBase of 0 gives a size of -1, which throws NegativeArraySizeException and
            // is reported by the generic catch.
            standardOpcodeLengths = new byte[opcodeBase - 1];
            input.read(standardOpcodeLengths);

            // The directory table comes before the file name table in the header, and both must be
            // read in this order because the stream is sequential.
            fillDirTable(input);

            fillFileNameTable(input);

            // restLength must be set before parseOpcode, whose loop runs while restLength is above
            // zero.
            initRestLength();

            flag = parseOpcode(input);
        } catch (IOException e) {
            System.out.println("文件错误，请检查！");
            e.printStackTrace();
        } catch (Exception e) {
            System.out.println("行号头部信息解析错误，请检查！");

            e.printStackTrace();
        } finally {
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                    System.out.println("文件关闭失败，请检查！");
                    e.printStackTrace();
                }
            }
        }

        return flag;
    }

    /**
     * Reads one opcode byte at a time, classifies it and dispatches it to a handler until
     * restLength is no longer positive. A restLength of exactly 0 on entry counts as success. A
     * negative value breaks the loop at once and returns false, because flag is still unset.
     */
    private boolean parseOpcode(BufferedInputStream input) {
        boolean flag = false;

        if (null == input) {
            return false;
        }

        if (0 == restLength) {
            return true;
        }

        try {
            do {
                if (restLength <= 0) {
                    break;
                }

                byte opcode = readByteFromFile(input);
                OpcodeType type = getOpcodeType(opcode);

                switch (type) {
                    case SPECIAL_OPCODE:
                        flag = parseSpecialOpcode(opcode);
                        break;
                    case STANDARD_OPCODE:
                        flag = parseStandardOpcode(opcode, input);
                        break;
                    case EXTENDED_OPCODE:
                        flag = parseExtendedOpcode(input);
                        break;
                }

                // A failed handler turns into an exception here, so the first bad opcode ends the
                // whole program with false.
                if (!flag) {
                    throw new Exception("行号信息操作码解析错误:" + opcode);
                }
            } while (true);
        } catch (Exception e) {
            System.out.println("行号信息操作码解析错误，请检查！");
            e.printStackTrace();
            return flag;
        }

        return flag;
    }

    /**
     * Example with opcodeBase 13, lineBase -5, lineRange 14 and minInstructionLength 1, for opcode
     * 75: adjustOpcode = 62, addrInc = (62 / 14) * 1 = 4, lineInc = -5 + 62 % 14 = 1. A lineRange
     * of 0 throws ArithmeticException, which the caller's catch turns into false.
     */
    private boolean parseSpecialOpcode(byte opcode) {
        boolean flag = false;

        long uOpcode = opcode & 0xff;
        // Values below opcodeBase are standard or extended opcodes, not special ones.
        if (uOpcode < (opcodeBase & 0xff)) {
            return flag;
        }

        long adjustOpcode = uOpcode - opcodeBase;

        long addrInc = (adjustOpcode / lineRange) * minInstructionLength;
        long lineInc = lineBase + (adjustOpcode % lineRange);
        line += lineInc;
        address += addrInc;

        // A row is added only after both address and line have been advanced, so it records the
        // new position.
        addToLineInfoTable();

        basicBlock = false;

        flag = true;

        return flag;
    }

    /**
     * Handles opcodes 1 to 12 and rejects any value at or above opcodeBase. An unlisted opcode
     * throws and returns false.
     */
    private boolean parseStandardOpcode(byte opcode, BufferedInputStream input) {
        boolean flag = true;

        long uOpcode = opcode & 0xff;
        if (uOpcode >= (opcodeBase & 0xff)) {
            return false;
        }

        if (null == input) {
            return false;
        }

        try {
            switch (opcode) {
                // DW_LNS_copy
                case 0x01:
                    addToLineInfoTable();

                    this.basicBlock = false;

                    break;

                // DW_LNS_advance_pc
                case 0x02:
                    ULEB128 uleb128 = new ULEB128(input);
                    // The ULEB128 operand counts instruction units, so it is scaled by
                    // minInstructionLength. For example, an operand of 3 with a minimum length of
                    // 4 moves the address by 12.
                    long addrInc = uleb128.result * minInstructionLength;
                    address += addrInc;

                    break;

                // DW_LNS_advance_line
                case 0x03:
                    // A signed LEB128 operand is used so the line number can move backwards.
                    SLEB128 sleb128 = new SLEB128(input);
                    long lineInc = sleb128.result;
                    line += lineInc;

                    break;

                // DW_LNS_set_file
                case 0x04:
                    uleb128 = new ULEB128(input);
                    fileIndex = uleb128.result;

                    break;

                // DW_LNS_set_column
                case 0x05:
                    uleb128 = new ULEB128(input);
                    column = uleb128.result;

                    break;

                // DW_LNS_negate_stmt
                case 0x06:
                    this.isStmt = !this.isStmt;

                    break;

                // DW_LNS_set_basic_block
                case 0x07:
                    this.basicBlock = true;

                    break;

                // DW_LNS_const_add_pc
                case 0x08:
                    // Adds the address step of special opcode 255 without emitting a row. With
                    // opcodeBase 13, lineRange 14 and minInstructionLength 1, this gives (242 /
                    // 14) * 1 = 17.
                    addrInc = ((255L - opcodeBase) / lineRange) * minInstructionLength;
                    address += addrInc;

                    break;

                // DW_LNS_fixed_advance_pc
                case 0x09:
                    long uhalf = readShortFromFile(input) & 0xffff;

                    address += uhalf;

                    break;

                // DW_LNS_set_prologue_end
                case 0x0a:
                    this.prologueEnd = true;

                    break;

                // DW_LNS_set_epilogue_begin
                case 0x0b:
                    this.epilogue_begin = true;

                    break;

                // DW_LNS_set_isa
                case 0x0c:
                    uleb128 = new ULEB128(input);
                    this.isa = uleb128.result;

                    break;

                default:
                    throw new Exception("存在未实现的规则:" + opcode);
            }
        } catch (Exception e) {
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
            return false;
        }

        return flag;
    }

    /**
     * The leading ULEB128 length is read and then ignored, so each case must consume exactly its
     * own operands, or the next opcode byte will be misread.
     */
    private boolean parseExtendedOpcode(BufferedInputStream input) {
        boolean flag = false;

        if (null == input) {
            return false;
        }

        try {
            // length of the extended opcode, not needed
            ULEB128 uleb128 = new ULEB128(input);

            byte opcode = readByteFromFile(input);
            switch (opcode) {
                //DW_LNE_end_sequence
                case 0x01:
                    // Ends a sequence by resetting the registers to their initial state, ready for
                    // the next sequence.
                    initRegisters();

                    break;

                // DW_LNE_set_address
                case 0x02:
                    // The operand width follows is32: a 32-bit address is masked to an unsigned
                    // value, and otherwise 8 bytes are read.
                    if (is32) {
                        address = (long) readIntFromFile(input) & 0xffffffffL;
                    } else {
                        address = readLongFromFile(input);
                    }

                    break;

                // DW_LNE_define_file
                case 0x03:
                    // The new entry goes at the end of fileNameTable, so later set_file operands
                    // can index it in the same way as entries from the header.
                    FileNameEntry entry = new FileNameEntry(input);

                    fileNameTable.add(entry);

                    break;

                // DW_LNE_set_discriminator
                case 0x04:
                    uleb128 = new ULEB128(input);
                    discriminator = uleb128.result;

                    break;

                default:
                    throw new Exception("存在未实现的规则:" + opcode);
            }

            flag = true;
        } catch (Exception e) {
            System.out.println("行号信息扩展操作码解析错误，请检查！");
            e.printStackTrace();
        }

        return flag;
    }

    @Override
    public void printHeader() {
        System.out.println("\n───────────────── Debug Line Info ──────────────────");

        if (VERSION != version) {
            System.out.println("行号调试信息的DWARF版本错误，请检查！");
            return;
        }

        System.out.printf("版本：%d.0\n", version);

        String fileFormat;
        if (is32Bit) {
            fileFormat = "32位";
        } else {
            fileFormat = "64位";
        }
        System.out.println("文件格式为：" + fileFormat);

        System.out.printf("行号信息长度： %d字节\n", unitLength);
        System.out.printf("行号信息头部长度： %d字节\n", headerLength);
        System.out.printf("最短指令长度： %d字节\n", minInstructionLength);
        System.out.printf("is_smst的默认值： %d\n", defaultIsStmt);
        System.out.printf("lineBase： %d\n", lineBase);
        System.out.printf("lineRange： %d\n", lineRange);
        System.out.printf("opcodeBase： %d\n", opcodeBase);
    }

    @Override
    public void printDirTable() {
        System.out.printf("┌─────────┐\n", opcodeBase);
        System.out.printf("│  目录列表     │\n", opcodeBase);
        System.out.printf("└─────────┘\n", opcodeBase);

        // Directories are numbered from 1, so dirTable index 0 is shown as entry 1.
        for (int i = 0; i < dirTable.size(); ++i) {
            System.out.println(" " + (i + 1) + ". " + dirTable.elementAt(i));
        }
    }

    @Override
    public void printFileNameTable() {
        System.out.printf("┌─────────┐\n", opcodeBase);
        System.out.printf("│ 文件名列表    │\n", opcodeBase);
        System.out.printf("└─────────┘\n", opcodeBase);

        for (int i = 0; i < fileNameTable.size(); ++i) {
        }
    }
}
