/*
 * Reads every section header the ELF header announces, then loads the section-name string table
 * through ElfSectionNameTable and gives each header its name.
 */
package com.tencent.bugly.elfparser.section.header;

import com.tencent.bugly.elfparser.header.ElfHeader;
import com.tencent.bugly.elfparser.section.ElfSectionNameTable;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ElfSectionHeaderTable {
    public int entryNumber = 0;     // 节区头部的个数
    public ElfSectionHeader[] sectionHeaderTable = new ElfSectionHeader[0];   // 节区头部表

    public ElfSectionHeaderTable(ElfHeader elfHeader, String ElfFilePath) {
        this.parseFile(elfHeader, ElfFilePath);
    }

    /**
     * Returns false for a header that was not parsed, a short file or an unreadable name table.
     */
    public boolean parseFile(ElfHeader elfHeader, String ElfFilePath) {
        if (elfHeader == null || elfHeader.headerIdent == null || ElfFilePath == null) return false;
        boolean is32 = elfHeader.headerIdent.is32;
        boolean isLittleEndian = elfHeader.headerIdent.isLittleEndian;
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(ElfFilePath, "r");
            byte[] table = new byte[elfHeader.sectionHeaderNumber * elfHeader.sectionHeaderEntrySize];
            file.seek(elfHeader.sectionHeaderOffset);
            file.readFully(table);
            ByteBuffer buffer = ByteBuffer.wrap(table);
            buffer.order(isLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            this.sectionHeaderTable = new ElfSectionHeader[elfHeader.sectionHeaderNumber];
            for (int i = 0; i < elfHeader.sectionHeaderNumber; i++) {
                int base = i * elfHeader.sectionHeaderEntrySize;
                ElfSectionHeader header = new ElfSectionHeader();
                header.is32 = is32;
                header.isLittleEndian = isLittleEndian;
                header.nameOffset = buffer.getInt(base);
                if (is32) {
                    header.sectionOffset = buffer.getInt(base + 16) & 0xFFFFFFFFL;
                    header.sectionSize = buffer.getInt(base + 20) & 0xFFFFFFFFL;
                } else {
                    header.sectionOffset = buffer.getLong(base + 24);
                    header.sectionSize = buffer.getLong(base + 32);
                }
                this.sectionHeaderTable[i] = header;
            }
            this.entryNumber = elfHeader.sectionHeaderNumber;
        } catch (IOException e) {
            System.out.println("节区头部表解析错误，请检查！");
            e.printStackTrace();
            return false;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    System.out.println("文件关闭失败，请检查！");
                    e.printStackTrace();
                }
            }
        }
        ElfSectionNameTable nameTable = new ElfSectionNameTable();
        if (!nameTable.parseFile(elfHeader, this, ElfFilePath)) return false;
        for (int i = 0; i < this.entryNumber; i++) {
            this.sectionHeaderTable[i].sectionName = nameTable.getName(this.sectionHeaderTable[i].nameOffset);
        }
        return true;
    }
}
