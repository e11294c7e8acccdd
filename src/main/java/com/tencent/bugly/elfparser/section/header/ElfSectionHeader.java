/*
 * One entry of the ELF section header table. The word size and byte order of the file are kept
 * with it, because the parsers of a section's data take them from its header.
 */
package com.tencent.bugly.elfparser.section.header;

public class ElfSectionHeader {
    public int nameOffset = 0;          // 节区名在节区名字符串表中的偏移
    public String sectionName = "";     // 节区名
    public long sectionOffset = 0;      // 节区数据在文件中的偏移
    public long sectionSize = 0;        // 节区数据的大小
    public boolean is32 = true;         // ELF文件是32位还是64位
    public boolean isLittleEndian = true;   // ELF文件的数据格式是否为小端
}
