/*
 * Reads the .debug_line section of an ELF file into one list of line-number entries sorted by
 * start address. parseFile first finds the section header by name and copies its byte order and
 * word size. It then walks the section once to count the units and read the header version.
 * Finally it seeks to each unit in turn, has a version-specific entry parser read it, and merges
 * the results. The counts and offsets are kept in public fields, which the print methods read
 * afterwards.
 */
package com.tencent.bugly.elfparser.section.debugline;

import com.tencent.bugly.elfparser.Util;
import com.tencent.bugly.elfparser.section.header.ElfSectionHeader;
import com.tencent.bugly.elfparser.section.header.ElfSectionHeaderTable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class ElfDebugLineInfo
{
	private static final String DEBUG_LINE_NAME = ".debug_line"; //行号信息表的标识

	//程序头部里的版本号
	private static final short VERSION_2 = 2;
	private static final short VERSION_3 = 3;
	private static final short VERSION_4 = 4;

	//固定值
	protected static final long FIX_LEB128 = 0x7F;
	protected static final long FIX_UBYTE = 0xFF;
	protected static final long FIX_USHORT = 0xFFFF;
	protected static final long FIX_UINT = 0xFFFFFFFFL;

	//类中自己使用的byte数组，用于short、int、long类型数据的读取
	private byte[] shortByteArray = new byte[2];
	private byte[] intByteArray = new byte[4];
	private byte[] longByteArray = new byte[8];

	public boolean isLittleEndian = true; //该节区所在的ELF文件的字节序
	public boolean is32 = true; //该节区所在的ELF文件是32位还是64位

	public int index = -1; //调试行号信息节区在节区头部表中的下标
	public ElfSectionHeader sectionHeader = null; //调试行号信息节区在节区头部表中的表项

	public long tableOffset = 0; //调试行号信息节区的起始地址
	public long tableSize = 0; //调试行号信息节区的大小，字节

	public int debugLineInfoEntryNumber = 0; //包含的行号信息数量，一个程序对应一套行号信息
	public int symtabEntryNumber = 0; //包含的行号信息表项数量
	public Vector<ElfDebugLineInfoEntry.ElfLineInfoEntry> lineInfoTable = new Vector<ElfDebugLineInfoEntry.ElfLineInfoEntry>(); //程序方面的信息以及对应的行号信息

	public short version = 0; //程序头部里的版本号（由于每个程序的程序头部里的版本号一样，所以使用short，而不是vector）

	public ElfDebugLineInfo()
	{
	}

	public ElfDebugLineInfo(ElfSectionHeaderTable elfSectHeadTab, String filePath)
	{
		this.parseFile(elfSectHeadTab, filePath);
	}

	/**
	 * Returns false if either argument is null, if no .debug_line section exists, if the header
	 * walk fails, or if the version is not 2, 3 or 4; an exception after that point is printed and
	 * also yields false.
	 */
	public boolean parseFile(ElfSectionHeaderTable elfSectHeadTab, String filePath)
	{
		//输入参数：elfSectHeadTab --> ELF文件的节区头部表
		//			filePath -->该节区所在的ELF文件的路径
		if (elfSectHeadTab == null || filePath == null)
		{
			return false;
		}

		boolean ret = false;

		try
		{
			//查找调试行号信息节区
			ret = findDebugLineSection(elfSectHeadTab);
			if (!ret)
			{
				return false;
			}
			this.isLittleEndian = sectionHeader.isLittleEndian;
			this.is32 = sectionHeader.is32;

			//检查调试行号信息节区的正确性，并计算出含有的行号信息条目数
			ret = checkDebugLineInfoHeader(this.sectionHeader, filePath);
			if (!ret)
			{
				return ret;
			}

			//解析行号信息（开始地址和行号信息）
			ElfDebugLineInfoEntry lineInfoEntry = null;

			// Units follow one another with no gaps, so each one starts where the previous one
			// ended, beginning at the section offset.
			long currentOffset = this.tableOffset;
			for (int i = 0; i < this.debugLineInfoEntryNumber; i++)
			{
				// The version is read once for the whole section, so an unsupported value hits
				// default on the first pass, before any entry has been parsed.
				switch (this.version)
				{
					case VERSION_2:
						lineInfoEntry = new ElfDebugLineInfoEntry2();
						break;
					case VERSION_3:
						lineInfoEntry = new ElfDebugLineInfoEntry3();
						break;
					case VERSION_4:
						lineInfoEntry = new ElfDebugLineInfoEntry4();
						break;
					default:
						return false;
				}
				lineInfoEntry.isLittleEndian = this.sectionHeader.isLittleEndian;
				lineInfoEntry.is32 = this.is32;

				lineInfoEntry.parseFile(filePath, currentOffset);
				this.lineInfoTable.addAll(lineInfoEntry.lineInfoTable);
				// The jump covers the length field itself plus the bytes it counts, so it lands on
				// the next unit's length field.
				currentOffset += lineInfoEntry.unitLength + lineInfoEntry.unitLengthByteNumber; //这里的unitLengthByteNumber是unitLength所占的字节数

				if (!ret)
				{
					return ret;
				}
				this.symtabEntryNumber += lineInfoEntry.lineInfoTable.size();
			}

			//对该数组进行排序（按照指令流的起始地址从小到大排序）
			Collections.sort(this.lineInfoTable, new Comparator<ElfDebugLineInfoEntry.ElfLineInfoEntry>()
			{
				@Override
				public int compare(ElfDebugLineInfoEntry.ElfLineInfoEntry left, ElfDebugLineInfoEntry.ElfLineInfoEntry right)
				{
					// Returns -1, 0 or 1 explicitly rather than subtracting the two long addresses
					// and casting to int, so a large gap cannot wrap the sign; Collections.sort is
					// stable, so entries with equal addresses keep their parse order.
					return left.startAddress < right.startAddress ? -1 : (left.startAddress == right.startAddress ? 0 : 1);
				}
			});

			ret = true;
		}
		catch (Exception e)
		{
			System.out.println("行号调试信息节区解析错误，请检查！");
			e.printStackTrace();
		}

		return ret;
	}

	//检查节区的正确性并得到行号信息条目（程序）数量
	private boolean checkDebugLineInfoHeader(ElfSectionHeader elfSectHead, String filePath)
	{
		if (elfSectHead == null || filePath == null)
		{
			return false;
		}

		boolean ret = true;
		BufferedInputStream fis = null;
		try
		{
			this.tableOffset = this.sectionHeader.sectionOffset;
			this.tableSize = this.sectionHeader.sectionSize;

			File file = new File(filePath);
			fis = new BufferedInputStream(new FileInputStream(file));

			//遍历该调试行号信息节区，得到行号信息条目的数量，并检查整个节区的正确性
			Util.skipBufferedInputStream(fis, this.tableOffset);
			long length = 0;
			// Only the low 32 bits of the section size are used. Example: size 0x120 made of two
			// units whose length field reads 0x8C each gives length 0x90 per pass, leaving 0x90
			// and then 0, so the count ends at 2.
			for (long tableSizeTemp = FIX_UINT & this.tableSize; tableSizeTemp > 0; tableSizeTemp -= length) //tableSizeTemp为节区中尚未遍历的字节数
			{
				length = 0; //本条目在节区中占用的总字节数
				long headerLength = 0; //unit length字段之后已经读取的字节数

				//entry length: unsigned int
				fis.read(this.intByteArray);
				long unitLength = FIX_UINT & Util.byteArrayToInt(this.intByteArray);
				length += 4;

				// An all-ones 32-bit length marks the 64-bit format, in which the real length
				// follows in the next 8 bytes, so the length field takes 12 bytes in total.
				if (FIX_UINT == unitLength)
				{
					//unit length为0xFFFFFFFF时，调试信息的该部分使用64位信息模式

					//unit length: unsigned long
					fis.read(this.longByteArray);
					unitLength = Util.byteArrayToLong(this.longByteArray);
					length += 8;
				}

				// Only the first unit's version bytes are read; in later units they are skipped
				// along with the rest of the unit body.
				if (this.version == 0)
				{
					//版本号: 无论是32位地址段，还是64位地址段，都是两个字节
					fis.read(this.shortByteArray);
					this.version = Util.byteArrayToShort(this.shortByteArray);
					headerLength += 2;
				}

				this.debugLineInfoEntryNumber++;

				length += unitLength;
				// headerLength counts the bytes already read after the whole length field, so
				// this skip lands exactly on the next unit's length field.
				Util.skipBufferedInputStream(fis, (unitLength - headerLength));
			}
		}
		catch (IOException e1)
		{
			System.out.println("文件错误，请检查！");
			e1.printStackTrace();
			ret = false;
		}
		catch (Exception e)
		{
			System.out.println("行号头部信息解析错误，请检查！");
			e.printStackTrace();
			ret = false;
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e1)
				{
					System.out.println("文件关闭失败，请检查！");
					e1.printStackTrace();
				}
			}
		}

		return ret;
	}

	/**
	 * Keeps the first header whose name matches exactly and records its index; the entry count and
	 * the array must agree, or the loop goes past the end of the array.
	 */
	private boolean findDebugLineSection(ElfSectionHeaderTable elfSectHeadTab)
	{
		if (elfSectHeadTab == null)
		{
			return false;
		}

		boolean ret = false;
		for (int i = 0; i < elfSectHeadTab.entryNumber; i++)
		{
			if (elfSectHeadTab.sectionHeaderTable[i].sectionName.equals(DEBUG_LINE_NAME)) //找到调试行号信息节区
			{
				this.sectionHeader = elfSectHeadTab.sectionHeaderTable[i];
				this.index = i;
				ret = true;
				break;
			}
		}

		return ret;
	}

	/**
	 * A null sectionHeader means parseFile was never run or found no .debug_line section, so there
	 * is nothing to print.
	 */
	public void printSection()
	{
		if (this.sectionHeader == null)
		{
			System.out.println("该ELF文件中不包含行号信息！");
			return;
		}

		this.printHeader();
		this.printLineInfoTable();

	}

	public void printHeader()
	{
		System.out.println("行号调试节区 .debug_line 相关信息如下：");
		System.out.println("行号调试节区的大小为：" + this.tableSize + "字节");
		System.out.printf("行号调试节区起始地址为：0x%08x\n", this.tableOffset);
		// The end value is the offset plus the size, that is, the first byte past the section.
		System.out.printf("行号调试节区结束地址为：0x%08x\n", this.tableOffset + this.tableSize);
		System.out.printf("行号调试节区一共有：%d个行号信息块\n", this.debugLineInfoEntryNumber);
	}

	public void printLineInfoTable()
	{
		System.out.println("行号调试节区 .debug_line 的行号信息如下：");
		for (int i = 0; i < this.lineInfoTable.size(); i++)
		{
			this.lineInfoTable.get(i).printPathName();
			this.lineInfoTable.get(i).printLineInfo();
		}

	}

}
