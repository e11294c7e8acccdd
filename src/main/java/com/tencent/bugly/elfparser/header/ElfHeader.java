/*
 * Reads the ELF file header: the identification bytes through ElfHeaderIdent, then the fields
 * that locate the section header table and the index of the section-name string table. Offsets
 * and sizes follow the 32- or 64-bit layout and the byte order that the ident gives.
 */
package com.tencent.bugly.elfparser.header;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ElfHeader {
    public ElfHeaderIdent headerIdent = null;   // ELF 魔术头
    public long sectionHeaderOffset = 0;        // 节区头部表在文件中的偏移
    public int sectionHeaderEntrySize = 0;      // 每个节区头部的大小
    public int sectionHeaderNumber = 0;         // 节区头部的个数
    public int indexOfShtNameTable = 0;         // 节区名字符串表在节区头部表中的下标

    public ElfHeader(String ElfFilePath) {
        this.parseFile(ElfFilePath);
    }

    /**
     * Returns false when the file is not an ELF file or is shorter than its header.
     */
    public boolean parseFile(String ElfFilePath) {
        ElfHeaderIdent ident = new ElfHeaderIdent();
        if (!ident.parseFile(ElfFilePath)) return false;
        this.headerIdent = ident;
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(ElfFilePath, "r");
            byte[] header = new byte[ident.is32 ? 52 : 64];
            file.readFully(header);
            ByteBuffer buffer = ByteBuffer.wrap(header);
            buffer.order(ident.isLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            if (ident.is32) {
                this.sectionHeaderOffset = buffer.getInt(32) & 0xFFFFFFFFL;
                buffer.position(46);
            } else {
                this.sectionHeaderOffset = buffer.getLong(40);
                buffer.position(58);
            }
            this.sectionHeaderEntrySize = buffer.getShort() & 0xFFFF;
            this.sectionHeaderNumber = buffer.getShort() & 0xFFFF;
            this.indexOfShtNameTable = buffer.getShort() & 0xFFFF;
        } catch (IOException e) {
            System.out.println("ELF 头部解析错误，请检查！");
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
        return true;
    }
}
