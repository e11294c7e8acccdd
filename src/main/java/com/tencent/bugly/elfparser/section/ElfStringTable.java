/*
 * Finds the section named ".strtab" among already parsed section headers, loads its bytes from the
 * ELF file, and resolves NUL-terminated strings in it by byte offset. parseFile first calls
 * findStringTable, which records the matching header and its index. Only then does it open the
 * file, skip to the section offset and read the section into stringTable. getName uses the same
 * length-then-copy steps as the section name table and returns an empty string when nothing was
 * loaded.
 */
package com.tencent.bugly.elfparser.section;

import com.tencent.bugly.elfparser.Util;
import com.tencent.bugly.elfparser.section.header.ElfSectionHeader;
import com.tencent.bugly.elfparser.section.header.ElfSectionHeaderTable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ElfStringTable {
    /**
     * Stays -1 until findStringTable finds a match.
     */
    public int  index;          // 该字符串表在ELF文件中SectionHeaderTable中的索引
    public long tableOffset;    // 该字符串节区在ELF文件中的偏移地址
    public int  tableSize;      // 该字符串节区的数据大小
    public ElfSectionHeader sectionHeader;  // 字符串节区的节区头信息
    private byte[] stringTable; // 该字符串节区的数据

    /**
     * Compared with the already resolved sectionName of each header, not with raw name offsets.
     */
    private static final String STRING_TABLE_NAME = ".strtab";  // 字符串节区名称

    public ElfStringTable(){
        this.index  = -1;
        this.tableOffset  = 0;
        this.tableSize    = 0;
        this.sectionHeader = null;
        this.stringTable   = null;
    }

    public ElfStringTable(ElfSectionHeaderTable sectionHeaderTable, String ElfFilePath){
        this.index  = -1;
        this.tableOffset  = 0;
        this.tableSize    = 0;
        this.sectionHeader = null;
        this.stringTable   = null;

        this.parseFile(sectionHeaderTable, ElfFilePath);
    }

    /**
     * 加载ELF文件中的 “.strtab” 字符串表数据(字符串节区,非section header字符串表)
     */
    public boolean parseFile(ElfSectionHeaderTable sectionHeaderTable, String ElfFilePath){
        // Null input returns false before any field changes.
        if(sectionHeaderTable == null || ElfFilePath == null) return false;
        // 读数据 与 文件关闭
        BufferedInputStream in = null;
        try {
            // 查找 “.strtab” 在 sectionHeaderTable 中的索引下标
            if(!this.findStringTable(sectionHeaderTable)) return false;
            File file = new File(ElfFilePath);
            in = new BufferedInputStream(new FileInputStream(file));
            // 读取ELF文件中的 “.strtab” 字符串表数据
            this.tableOffset = this.sectionHeader.sectionOffset;
            this.tableSize   = (int)this.sectionHeader.sectionSize;
            this.stringTable = new byte[this.tableSize];
            Util.skipBufferedInputStream(in,this.tableOffset);
            in.read(this.stringTable);
            // Returning inside try still runs the finally block, so the stream is closed on
            // success too.
            return true;
        } catch (IOException e) {
            System.out.println("文件错误，请检查！");
            e.printStackTrace();
        } catch (Exception e) {
            System.out.println("节区名字符串表解析错误，请检查！");
            e.printStackTrace();
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    System.out.println("文件关闭失败，请检查！");
                    e.printStackTrace();
                }
            }
        }
        // Reached only after a caught exception, since success returns inside try.
        return false;
    }

    /**
     * 获取 “.strtab” 字符串表 在sectionHeaderTable中的索引下标
     */
    private boolean findStringTable(ElfSectionHeaderTable sectionHeaderTable){
        if(null == sectionHeaderTable) return false;
        // Only the first entryNumber entries are scanned, and the first name match wins. A header
        // with a null sectionName throws here, which parseFile reports as a parse error.
        for(int i = 0; i < sectionHeaderTable.entryNumber; i++){
            if(sectionHeaderTable.sectionHeaderTable[i].sectionName.equals(STRING_TABLE_NAME)){
                this.sectionHeader = sectionHeaderTable.sectionHeaderTable[i];
                this.index = i;
                return true;
            }
        }
        return false;
    }

    /**
     * 获取字符串长度
     */
    private int getNameLength(int offset){
        int len = 0;
        try {
            // Stops at the first zero byte or at tableSize, whichever comes first; e.g. bytes
            // 'm','a','i','n',0 at offset 0 give length 4.
            while (offset < this.tableSize && this.stringTable[offset] != 0) {
                len++;
                offset++;
            }
        } catch (Exception e){
            System.out.println("获取“字符串节区”字符串长度错误，请检查！");
            e.printStackTrace();
        }
        return len;
    }

    /**
     * 按节区偏移地址返回对应的字符串字符数组
     */
    public char[] getNameCharArray(int offset){
        char[] charArray = new char[this.getNameLength(offset)];

        for(int i = 0; i < charArray.length; i++){
            try {
                // offset+i stays below tableSize because getNameLength already bounded the length.
                charArray[i] = (char)(this.stringTable[offset+i]);
            } catch (Exception e){
                System.out.println("getNameCharArray错误，请检查！");
                e.printStackTrace();
                break;
            }
        }

        return charArray;
    }

    /**
     * 按节区偏移地址返回对应的字符串
     */
    public String getName(int offset){
        // Example: with the bytes above, getName(0) returns "main", and an offset that points at a
        // zero byte returns "".
        return String.valueOf(this.getNameCharArray(offset));
    }

    public void printStringTable(){
        // Passes the raw buffer, which is still null if parsing never succeeded.
        Util.printString(this.stringTable);
    }

}
