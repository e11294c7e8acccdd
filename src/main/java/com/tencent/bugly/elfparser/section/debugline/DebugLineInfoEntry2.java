/*
 * Parses the DWARF version 2 line-number program for one compilation unit, reading from a file at
 * a given byte offset, and prints its header and tables. parseFile reads the unit length, header
 * fields and directory and file-name tables in on-disk order, then hands the same stream to
 * parseOpcode. parseOpcode dispatches each opcode to the special, standard or extended handler.
 * Those handlers update the inherited state-machine registers (address, line, column, fileIndex
 * and others) and emit rows through addToLineInfoTable. The print methods only report what
 * parseFile stored, so they are meaningful only after it has run.
 */
package com.tencent.bugly.elfparser.section.debugline;

import com.tencent.bugly.elfparser.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 行号调试信息项（DWARF2.0）
 * 不足之处：目前只提供基于文件进行解析的方式
 *
 */
public class DebugLineInfoEntry2 extends DebugLineInfoEntry
{
	public static final short VERSION = 2;

	@Override
	public boolean parseFile(String pathname, long offsetInFile)
	{
		// A null path gives false without touching the file; any later failure also leaves result
		// false, because only parseOpcode's return value sets it to true.
		if (null == pathname) {
			return false;
		}

		BufferedInputStream bis = null;
		boolean result = false;
		try {
			File file = new File(pathname);
			bis = new BufferedInputStream(new FileInputStream(file));

			Util.skipBufferedInputStream(bis, offsetInFile);

			// 读取unitLength
			bis.read(intByteArray);
			// The mask turns the signed int into an unsigned 32-bit value, so a field of
			// 0xffffffff becomes 4294967295L rather than -1 and can match the 64-bit escape check
			// below.
			unitLength = (long)Util.byteArrayToInt(intByteArray) & 0xffffffffL;
			unitLengthByteNumber = 4;
		// 0xffffffff表示64位DWARF格式，其后8字节为实际长度
		if (0xffffffffL == unitLength) {
			is32Bit = false;
			bis.read(longByteArray);
			unitLength = Util.byteArrayToLong(longByteArray);
			unitLengthByteNumber += 8;
		}

		// 读取行号信息头部信息
			// version（2字节）
			bis.read(shortByteArray);
			// Only version 2 is accepted; any other value throws, which the generic catch logs,
			// and parseFile returns false.
			version = Util.byteArrayToShort(shortByteArray);
			if (VERSION != version) {
				throw new Exception("行号调试信息的DWARF版本错误，请检查！");
			}

			// headerLength（4或8字节）
			if (!is32Bit) {
				bis.read(longByteArray);
				headerLength = Util.byteArrayToLong(longByteArray);
			}
			else {
				bis.read(intByteArray);
				// The header length is 4 bytes in 32-bit units and 8 bytes in 64-bit units, so
				// is32Bit must already be settled by the unit-length step above.
				headerLength = (long)Util.byteArrayToInt(intByteArray) & 0xffffffffL;
			}

			// minInstructionLength（1字节）
			minInstructionLength = bis.read() & 0xff;
			// defaultIsStmt（1字节）
			defaultIsStmt = bis.read() & 0xff;
			// lineBase（1字节）
			lineBase = (byte)bis.read();
			// lineRange（1字节）
			lineRange = bis.read() & 0xff;
			// opcodeBase（1字节）
			opcodeBase = bis.read() & 0xff;

			// standardOpcodeLengths（opcodeBase-1）
			standardOpcodeLengths = new byte[opcodeBase - 1];
			// The array has opcodeBase - 1 entries, one per standard opcode from 1 upward; for
			// example, opcodeBase 13 gives 12 entries. An opcodeBase of 0 makes the size negative,
			// and the resulting exception is caught as a header error.
			bis.read(standardOpcodeLengths);
			// dirTable
			fillDirTable(bis);
			// fileNameTable
			fillFileNameTable(bis);

			// 计算行号主体指令大小
			initRestLength();

			// 解析行号信息
			result = parseOpcode(bis);
		}
		catch (IOException e)
		{
			System.out.println("文件错误，请检查！");
			e.printStackTrace();
		}
		catch (Exception e) {
			System.out.println("行号头部信息解析错误，请检查！");
			e.printStackTrace();
		}
		finally {
			if (null != bis) {
				try {
					bis.close();
				}
				catch (IOException e) {
					System.out.println("文件关闭失败，请检查！");
					e.printStackTrace();
				}
			}
		}

		// The stream is always closed in the finally block, so the returned flag is the only
		// signal of success.
		return result;
	}


// ─────────────────────────────────────────────────────────────────────────────────────────────────────────────────── 行号主体信息解析 ────────────────────────────────────────────────────────────────────────────────────────────────

	// 解析行号主体指令
	private boolean parseOpcode(BufferedInputStream bis)
	{
		// The loop keeps going while each handler returns true. It stops with the last result once
		// restLength is no longer positive, or with false when a handler fails.
		boolean result = false;

		if (null == bis) {
			return result;
		}

		// An empty opcode body counts as a successful parse.
		if (0 == restLength) {
			result = true;
			return result;
		}

		try {
			byte opcodeByte;
			OpcodeType opcodeType;
			do {
				if (restLength <= 0) {
					return result;
				}

				opcodeByte = readByteFromFile(bis);
				// The returned opcode type picks the handler; all three handlers share the same
				// registers, so rows come out in stream order.
				opcodeType = getOpcodeType(opcodeByte);
				switch (opcodeType) {
					case SPECIAL_OPCODE:
						result = parseSpecialOpcode(opcodeByte);
						break;
					case STANDARD_OPCODE:
						result = parseStandardOpcode(opcodeByte, bis);
						break;
					case EXTENDED_OPCODE:
						result = parseExtendedOpcode(bis);
						break;
				}
			} while(result);

			// Reached only after a handler returned false, so the method logs the failure and
			// returns false.
			throw new Exception("行号信息操作码解析错误:" + opcodeByte);
		}
		catch (Exception e)
		{
			System.out.println("行号信息操作码解析错误，请检查！");
			e.printStackTrace();
		}

		return result;
	}


	// 解析特殊操作码
	private boolean parseSpecialOpcode(byte b)
	{
		/* The special opcode for a special opcode byte n is computed as follows:
		   adjusted_opcode = n - opcode_base
		   So the statement advance is (adjusted_opcode / line_range) * minimum_instruction_length
		   The line advance is: line_base + (adjusted_opcode % line_range)
		   After you apply this step, you will have a line and address pair 
		   The base address is incremented by (adjusted_opcode / line_range) * minimum_instruction_length 
		   which is actually just the advance_pc of the second part. 

		   The basic_block register is set to 0 */

		long unsignedB = (long)b & 0xff;
		// Bytes below opcodeBase are standard or extended opcodes, so they are rejected here
		// instead of being decoded as special opcodes.
		if (unsignedB < ((long)opcodeBase & 0xff)) {
			return false;
		}

		long adjustOpcode = unsignedB - opcodeBase;

		// Worked example with opcodeBase 13, lineBase -5, lineRange 14, minInstructionLength 1 and
		// byte 75: adjustOpcode is 62, line changes by -5 + 62 % 14 = +1, and address grows by 62
		// / 14 * 1 = 4.
		long lineNoIncrement = lineBase + (adjustOpcode % lineRange);
		this.line += lineNoIncrement;

		long addressIncrement = ((adjustOpcode / lineRange) * minInstructionLength);
		this.address += addressIncrement;

		this.basicBlock = false;

		// Every special opcode appends exactly one row after both registers are advanced.
		addToLineInfoTable();

		return true;
	}

	// 解析标准操作码
	private boolean parseStandardOpcode(byte b, BufferedInputStream bis)
	{
		// Mirrors the special-opcode check: only bytes below opcodeBase are standard opcodes.
		if (((long)b & 0xff) >= (opcodeBase & 0xff)) {
			return false;
		}

		if (null == bis) {
			return false;
		}

		boolean result = true;
		try {
			long leb128Result;
			long addressIncrement;

			// Any exception inside the switch, including an opcode value it does not handle, is
			// logged and turns the result into false, which ends the opcode loop.
			switch (b) {
				case 1: // DW_LNS_copy
					addToLineInfoTable();
					// 第五步：设定以下寄存器
					this.basicBlock = false;
					break;

				case 2: // DW_LNS_advance_pc
					// 第二步：计算地址增量
					// operation advance = ULEB 128
					leb128Result = (new ULEB128(bis)).result;
					addressIncrement = leb128Result * minInstructionLength;
					this.address += addressIncrement;
					break;

				case 3: // DW_LNS_advance_line
					// 第三步：计算行号增量
					// SLEB128 作为有符号整数 2's complement 读取 并添加到寄存器line
					leb128Result = (new SLEB128(bis)).result;
					this.line += leb128Result;
					break;

				case 4: // DW_LNS_set_file
					// 第四步：设定以下寄存器
					// ULEB128设置当前文件名的索引
					// 文件名的索引从1开始
					leb128Result = (new ULEB128(bis)).result;
					this.fileIndex = leb128Result;
					break;

				case 5: // DW_LNS_set_column
					// 第四步：设定以下寄存器
					// 寄存器column的值设置为ULEB128表示的无符号整数
					leb128Result = (new ULEB128(bis)).result;
					this.column = leb128Result;
					break;

				case 6: // DW_LNS_negate_stmt
					// 第四步：设定以下寄存器
					// 表达式设置为 当前的相反值
					this.isStmt = !this.isStmt;
					break;

				case 7: // DW_LNS_set_basic_block
					// 第四步：设定以下寄存器
					// 寄存器basic_block设置为true
					this.basicBlock = true;
					break;

				case 8: // DW_LNS_const_add_pc
					// 第二步：计算地址增量
					// 没有ULEB128操作数 这是一种简化的特殊操作码，计算的结果与操作码255相同
					addressIncrement = (255 - opcodeBase) / lineRange * minInstructionLength;
					this.address += addressIncrement;
					break;

				case 9: // DW_LNS_fixed_advance_pc
					// 第二步：计算地址增量
					// 寄存器address增加16位无符号整数
					addressIncrement = (long)readShortFromFile(bis) & 0xffff;
					this.address += addressIncrement;
					break;

				default:
					throw new Exception("存在未实现的规则:" + b);
			}
		}
		catch (Exception e) {
			System.out.println("行号信息扩展操作码解析错误，请检查！");
			e.printStackTrace();
			result = false;
		}

		return result;
	}


	// 解析扩展操作码
	private boolean parseExtendedOpcode(BufferedInputStream bis)
	{
		// Stays false unless a known sub-opcode completes, so an unknown sub-opcode ends parsing.
		boolean result = false;

		if (null == bis) {
			return result;
		}

		try {

			// 读取扩展操作码长度
			ULEB128 extendedLength = new ULEB128(bis);
			// The sub-opcode byte selects the action; the length read just above gives the size
			// of the set_address operand.
			byte subOpcode = readByteFromFile(bis);
			switch (subOpcode) {
				case 1: // DW_LNE_end_sequence
					// set DW_LNE_end_sequence to true
					// Append current line to matrix. End sequence.
					// 将当前行添加到矩阵中。 结束序列。
					// 注：目前没有提供该操作码的实现

					// 重置寄存器
					initRegisters();

					result = true;
					break;
				case 2: // DW_LNE_set_address
					// set address to relocated address
					if (4 == extendedLength.result - 1)
					{
						// The address operand is 4 bytes, read as unsigned, when the opcode length
						// says so, and 8 bytes otherwise.
						address = ((long)readIntFromFile(bis)) & 0xffffffffL;
					}
					else {
						address = readLongFromFile(bis);
					}
					result = true;
					break;
				case 4: // DW_LNE_set_discriminator
					// ULEB128 article discriminator
					ULEB128 discriminator = new ULEB128(bis);
					this.discriminator = discriminator.result;
					result = true;
					break;
				case 3: // DW_LNE_define_file
					FileNameEntry fileNameEntry = new FileNameEntry(bis);
					// Files defined inside the opcode stream are appended after the header's
					// entries, so they take the next indices.
					fileNameTable.add(fileNameEntry);
					result = true;
					break;
				default:
					throw new Exception("存在未实现的规则:" + subOpcode);
			}
		}
		catch (Exception e) {
			System.out.println("行号信息扩展操作码解析错误，请检查！");
			e.printStackTrace();
		}

		return result;
	}


	// ─────────────────────────────────────────────────────────────────────────────────── 格式化输出配置信息 ───────────────────────────────────────────────────────────────────────────────────
	@Override
	public void printHeader()
	{
		System.out.println("\n───────────────── Debug Line Info ──────────────────");

		// Before a successful parse, or after a version mismatch, only the error line is printed.
		if (VERSION != version) {
			System.out.println("行号调试信息的DWARF版本错误，请检查！");
			return;
		}

		System.out.printf("版本：%d.0\n", version);

		final String is32BitFormat = is32Bit ? "32位" : "64位";
		System.out.println("文件格式为：" + is32BitFormat);

		System.out.printf("行号信息长度： %d字节\n", unitLength);

		System.out.printf("行号信息头部长度： %d字节\n", headerLength);

		System.out.printf("最短指令长度： %d字节\n", minInstructionLength);

		System.out.printf("is_smst的默认值： %d\n", defaultIsStmt);

		System.out.printf("lineBase： %d\n", lineBase);

		System.out.printf("lineRange： %d\n", lineRange);

		System.out.printf("opcodeBase： %d\n", opcodeBase);
	}

	@Override
	public void printDirTable()
	{
		System.out.printf("┌─────────┐\n", opcodeBase);
		System.out.printf("│  目录列表     │\n", opcodeBase);
		System.out.printf("└─────────┘\n", opcodeBase);
		for (int i = 0; i < dirTable.size(); i++) {
			// Entries are numbered from 1 for display; the stored vector is still indexed from 0.
			System.out.println(" " + (i + 1) + ". " + dirTable.elementAt(i));
		}
	}

	@Override
	public void printFileNameTable()
	{
		System.out.printf("┌─────────┐\n", opcodeBase);
		System.out.printf("│ 文件名列表    │\n", opcodeBase);
		System.out.printf("└─────────┘\n", opcodeBase);
		for (int i = 0; i < fileNameTable.size(); i++) {
			// Numbering starts at 1, which matches the 1-based file index that DW_LNS_set_file
			// stores in fileIndex.
			System.out.println(" " + (i + 1) + ". " + fileNameTable.elementAt(i).fileName);
		}
	}
}
