/*
 * Parses one DWARF version 2 line-number program from an ELF file and rebuilds its line table.
 * parseFile opens the file, skips to the given offset and reads the header into inherited fields.
 * It then fills the directory and file-name tables and runs the opcode state machine. Each opcode
 * goes to a special, standard or extended handler, which updates the inherited registers (address,
 * line, file, column and flags) and appends rows to the line table. The print methods show the
 * header and tables that parseFile has filled in, and errors are printed and returned as false
 * rather than thrown.
 */
package com.tencent.bugly.elfparser.section.debugline;

import com.tencent.bugly.elfparser.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Handles only version 2 line-number programs; the version read from the header must equal VERSION
 * or parsing stops.
 */
public class ElfDebugLineInfoEntry2 extends ElfDebugLineInfoEntry {

	/**
	 * 行号调试信息的版本
	 */
	public static final short VERSION = 2;

	/**
	 * 解析行号调试信息项
	 * @param filePath  —— elf文件
	 * @param offset —— 行信息项起始偏移量
	 * @return 解析是否完成
	 */
	@Override
	public boolean parseFile(String filePath, long offset){
		// Stays false unless the opcode loop finishes, so a null path, an I/O error or a bad
		// header all report failure.
		boolean ret = false;
		if (filePath == null)
			return ret;
		
		File file = null;
		BufferedInputStream is = null;
		try {
			// The stream is opened inside the try so that opening errors reach the catch blocks,
			// and the finally block closes it on every path.
			file = new File(filePath);
			is = new BufferedInputStream(new FileInputStream(file));

			// 跳过不想读的数据
			Util.skipBufferedInputStream(is, offset);

			// 获取UnitLength
			is.read(intByteArray);
			// The masks make the four bytes an unsigned value, so a length such as 0x80000000
			// stays positive instead of becoming a negative int.
			unitLength = 0xffffffffL & Util.byteArrayToInt(intByteArray, isLittleEndian);// UnitLength占4位
			unitLengthByteNumber = 4;
			// The escape value 0xffffffff marks the 64-bit DWARF format, where the real length
			// follows in 8 bytes. In that case unitLengthByteNumber becomes 4 + 8 = 12.
			if (0xffffffffL == unitLength) {
			    is32Bit = false;// 64位
				is.read(longByteArray);
				unitLength = Util.byteArrayToLong(longByteArray, isLittleEndian);// UnitLength占8位
				unitLengthByteNumber += 8;
			}
			
			// 获取Version
			is.read(shortByteArray);
			version = Util.byteArrayToShort(shortByteArray, isLittleEndian);
			if(VERSION != version) throw new Exception("行号调试信息的DWARF版本错误，请检查！");
			
			// 载入文件后head_length
			if (!is32Bit) {
				// In the 64-bit format header_length is 8 bytes wide; otherwise it is 4 bytes,
				// masked to unsigned.
				is.read(longByteArray);
				headerLength = Util.byteArrayToLong(longByteArray, isLittleEndian);// 占8位
			} else {
				is.read(intByteArray);
				headerLength = 0xffffffffL & Util.byteArrayToInt(intByteArray, isLittleEndian);// 占4位
			}
			
			// 最小指令长度值
			minInstructionLength = 0xff & is.read();
			
			// 默认的is_stmt[主要用在初始化寄存器时]
			defaultIsStmt = 0xff & is.read();
			
			/**
			 * LINE_BASE
			 * 0x80到0xff范围内，具体的数值代表什么意义，这个取决于程序初始头信息里面的 line_base，它代表行寄存器的变化量的最小值
			 */
			lineBase = (byte) is.read();//这里是一个有符号数字节
			
			// LINE_RANGE
			/**
			 * DWARF规范中还规定了另外一个变量range，10到0x80之间的具体的数值代表什么意义，这个取决于程序初始化头信息里面的 line_range， 
			 * 它代表 行寄存器的变化量的范围， 其值Range的范围是1～255
			 */
			lineRange = 0xff & is.read();
			
			// opcode_base
			/**
			 * opcode_base： 在程序的line 部分中，opcode_base（10）指出特殊操作码的起始数值为 10，
			 * 但是不同的程序用到的操作码的数值是不同的。
			 */
			opcodeBase = 0xff & is.read();
			
			// 标准操作码参数个数
			standardOpcodeLengths = new byte[opcodeBase - 1];
			// The array holds one entry for each standard opcode 1..opcodeBase-1. For example,
			// opcodeBase 13 gives 12 entries. An opcodeBase of 0 gives a negative size, which is
			// caught as a header error.
			is.read(standardOpcodeLengths);
			
			// 获取include_directories[目录列表]
			fillDirTable(is);
			
			// 获取file_names
			fillFileNameTable(is);
			
			//计算剩余指令字节数
			initRestLength();
			
			// 状态机指令解析
			ret = parseOpcode(is);
							
		} catch (IOException e) {
			System.out.println("文件错误，请检查！");
			e.printStackTrace();
		}  catch (Exception e) {
			System.out.println("行号头部信息解析错误，请检查！");
			e.printStackTrace();
		} finally {
			if(is != null){
				try{
					is.close();
				} catch (IOException e2) {
					System.out.println("文件关闭失败，请检查！");
					e2.printStackTrace();
				}
			}
		}
		return ret;
	}
	
	/**
	 * 解析行号调试指令操作码
	 * @param is
	 * @return
	 */
	private boolean parseOpcode(BufferedInputStream is) {
		boolean ret = false;
		if (is == null)
			return ret;
		
		// An empty opcode area is a successful parse, not an error.
		if(0 == restLength)//无需要处理的opcode
			return true;
		
		byte opcode;
		try {
			// Runs until restLength, the byte count set by initRestLength, reaches zero.
			while(restLength > 0){
				opcode = readByteFromFile(is);
				
				OpcodeType type = getOpcodeType(opcode);
				
				switch(type){
				case SPECIAL_OPCODE:
					ret = parseSpecialOpcode(opcode);
					break;
				case STANDARD_OPCODE:
					ret = parseStandardOpcode(opcode, is);
					break;
				case EXTENDED_OPCODE:
					ret = parseExtendedOpcode(is);
					break;
				}
				
				// A false return from any handler stops the loop through this exception, so the
				// method returns false.
				if(!ret) throw new Exception("行号信息操作码解析错误:" + opcode);
			}
		} catch (Exception e) {
			System.out.println("行号信息操作码解析错误，请检查！");
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * 解析行号信息的特殊操作码
	 * 
	 * @param opcode  一字节操作码
	 * @return
	 */
	private boolean parseSpecialOpcode(byte opcode) {
		long adjustedOpcode = 0;
		long lineIncrement = 0;
		long addressIncrement = 0;

		// Masks to 0..255, because special opcodes are 128 or above and would be negative as a
		// signed byte.
		adjustedOpcode = 0xff & opcode;

		// Values below opcodeBase are standard or extended opcodes and must not be decoded here.
		if (adjustedOpcode < (opcodeBase & 0xff))
			return false;

		adjustedOpcode -= opcodeBase;
		
		// line_incr=line_base+(adjusted_opcode%line_range)
		lineIncrement = lineBase + (adjustedOpcode % lineRange);

		// address_incr=minimum_instruction_length*(adjusted_opcode/line_range)
		addressIncrement = minInstructionLength * (adjustedOpcode / lineRange);

		// Worked example with opcodeBase 13, lineBase -5, lineRange 14 and minInstructionLength 1:
		// opcode 75 gives adjusted 62. The line moves by -5 + 62%14 = 1 and the address by
		// 1*(62/14) = 4. A row is then appended.
		line += lineIncrement;
		address += addressIncrement;
		
		// Every special opcode appends a row and clears basicBlock, as DW_LNS_copy does.
		basicBlock = false;

		addToLineInfoTable();

		return true;
	}

	/**
	 * 解析行号信息的标准操作码
	 * 
	 * @param opcode 单字节操作码
	 * @param is
	 * @return  解析是否成功
	 */
	private boolean parseStandardOpcode(byte opcode, BufferedInputStream is) {
		
		// Opcodes at or above opcodeBase are special, so a standard opcode must be below it.
		if((((int) opcode & 0xff) >= (opcodeBase & 0xff)))//检查操作码是否正确
			return false;
		
		if (is == null)
			return false;

		boolean ret = true;
		try {
			// ULEN128类型，长度不可事先获知
			long longValue = 0;
			long addressIncrement = 0;
			switch (opcode) {
			case 1:// DW_LNS_copy
				addToLineInfoTable();
				basicBlock = false;
				break;
			case 2:// DW_LNS_advance_pc
				// The operand is an unsigned LEB128 count of instruction units, scaled by
				// minInstructionLength.
				longValue = (new ULEB128(is)).result;
				addressIncrement = minInstructionLength * longValue;
				address += addressIncrement;
				break;
			case 3:// DW_LNS_advance_line
				// The line delta is signed LEB128, so the line can move backwards.
				longValue = (new SLEB128(is)).result;
				line += longValue;
				break;
			case 4:// DW_LNS_set_file
				fileIndex = (new ULEB128(is)).result;
				break;
			case 5:// DW_LNS_set_column
				column = (new ULEB128(is)).result;
				break;
			case 6:// DW_LNS_negate_stmt
				isStmt = !isStmt;
				break;
			case 7:// DW_LNS_set_basic_block
				basicBlock = true;
				break;
			case 8:// DW_LNS_const_add_pc
				// Gives the address step of special opcode 255 without changing the line. For
				// example, (255-13)/14 = 17 units with opcodeBase 13 and lineRange 14.
				addressIncrement = ((255 - opcodeBase)/lineRange) * minInstructionLength;
				address += addressIncrement;
				break;
			case 9:// DW_LNS_fixed_advance_pc
				// uhalf类型，其长度已定
				longValue = readShortFromFile(is) & 0xffffL;
				address += longValue;
				break;
			case 10:// DW_LNS_set_prologue_end
				prologueEnd = true;
				break;
			case 11:// DW_LNS_set_epilogue_begin
				epilogue_begin = true;
				break;				
			case 12:// DW_LNS_set_isa
				isa = (new ULEB128(is)).result;
				break;
			default:
				//未定义opcode
				throw new Exception("存在未实现的规则:" + opcode);
			}
		} catch (Exception e) {
			System.out.println("行号信息扩展操作码解析错误，请检查！");
			e.printStackTrace();
			ret = false;
		}
		
		return ret;
	}

	/**
	 * 解析行号信息的扩展操作码
	 * 
	 * @param is
	 * @return  解析是否成功
	 */
	private boolean parseExtendedOpcode(BufferedInputStream is) {
		if (is == null)
			return false;

		boolean ret = false;
		try {
			
			// 扩展操作码长度（ULEB128）
			ULEB128 len = new ULEB128(is);			
			byte op = readByteFromFile(is);

			switch (op) {
			case 1:// DW_LNE_end_sequence
				 // Ends a sequence; the registers are reset so the next sequence starts from the
				 // initial state.
				 initRegisters();
				break;
			case 2:// DW_LNE_set_address
				 //提取地址值
				if (is32)
					address = (readIntFromFile(is) & 0xffffffffL);
				else
					address = readLongFromFile(is);				
				break;
			case 3:// DW_LNE_define_file
				 // Adds the file after those from the header, so later DW_LNS_set_file indexes can
				 // refer to it.
				 FileNameEntry entry = new FileNameEntry(is);
				 fileNameTable.add(entry);
				 break;
			case 4:// DW_LNE_set_discriminator
                 discriminator = (new ULEB128(is)).result;
                 break;
			default:
				throw new Exception("存在未实现的规则:" + op);
			}

			// Reached only when the sub-opcode is known and its operand was read without an
			// exception.
			ret = true;
		} catch (Exception e) {
			System.out.println("行号信息扩展操作码解析错误，请检查！");
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * 打印行号表 ——除了行号表情况
	 */
	@Override
	public void printHeader() {
		
		System.out.println("\n───────────────── Debug Line Info ──────────────────");
		
		// Prints nothing more if the header failed the version check, because the remaining fields
		// may not be filled in.
		if(VERSION != version){
			System.out.println("行号调试信息的DWARF版本错误，请检查！");
			return;
		}
		
		System.out.printf("版本：%d.0\n", version);
		
		String msg = is32Bit ? "32位" : "64位";
		System.out.println("文件格式为：" + msg);
		
		System.out.printf("行号信息长度： %d字节\n", unitLength);
		
		System.out.printf("行号信息头部长度： %d字节\n", headerLength);
		
		System.out.printf("最短指令长度： %d字节\n", minInstructionLength);
		
		System.out.printf("is_smst的默认值： %d\n", defaultIsStmt);
		
		System.out.printf("lineBase： %d\n", lineBase);
		
		System.out.printf("lineRange： %d\n", lineRange);
		
		System.out.printf("opcodeBase： %d\n", opcodeBase);

	}

	/**
	 * 打印行号表 ——打印目录列表
	 */
	@Override
	public void printDirTable() {
		System.out.printf("┌─────────┐\n", opcodeBase);
		System.out.printf("│  目录列表     │\n", opcodeBase);
		System.out.printf("└─────────┘\n", opcodeBase);
		
		int index = 0;
		// The list is numbered from 1 for display, though the Vector index starts at 0.
		while(index < dirTable.size()){
			System.out.println(" " + (index + 1) + ". " + dirTable.elementAt(index) );
			index++;
		}

	}

	/**
	 * 打印行号表 ——打印文件名列表
	 */
	@Override
	public void printFileNameTable() {
		System.out.printf("┌─────────┐\n", opcodeBase);
		System.out.printf("│ 文件名列表    │\n", opcodeBase);
		System.out.printf("└─────────┘\n", opcodeBase);
		
		int index = 0;
		while(index < fileNameTable.size()){
			// The list is numbered from 1, matching the file numbering that DW_LNS_set_file uses.
			System.out.println(" " + (index + 1) + ". " + fileNameTable.elementAt(index).fileName);
			index++;
		}

	}
}
