/*
 * Loads the section-header string table into memory and looks up NUL-terminated names in it by
 * byte offset; the ELF header gives that section's index. parseFile takes the section's header
 * from an already parsed ElfSectionHeaderTable, reads its bytes from the file, and keeps them in
 * nameTable. getName, getNameCharArray and getNameLength then work only on that array. Before a
 * successful parse tableSize is 0, so every lookup returns an empty string.
 */
package com.tencent.bugly.elfparser.section;

import com.tencent.bugly.elfparser.Util;
import com.tencent.bugly.elfparser.header.ElfHeader;
import com.tencent.bugly.elfparser.section.header.ElfSectionHeader;
import com.tencent.bugly.elfparser.section.header.ElfSectionHeaderTable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ElfSectionNameTable {
    public long tableOffset;  // 节字符串节区中的偏移地址
    public int tableSize;  // 节字符串节区大小
    public ElfSectionHeader sectionHeader;  // 节字符串节区的节区头信息

    /**
     * Holds exactly tableSize bytes copied from tableOffset in the file.
     */
    private byte[] nameTable;  // 存放节字符串节区的数据

    public ElfSectionNameTable(){
        this.tableOffset = 0;
        this.tableSize = 0;
        this.sectionHeader = null;
        this.nameTable     = null;
    }

    public ElfSectionNameTable(ElfHeader elfHeader, ElfSectionHeaderTable sectionHeaderTable, String ElfFilePath){
        this.tableOffset = 0;
        this.tableSize   = 0;
        this.sectionHeader = null;
        this.nameTable     = null;

        this.parseFile(elfHeader,sectionHeaderTable,ElfFilePath);
    }

    /**
     * 加载节字符串节区的数据
     */
    public boolean parseFile(ElfHeader elfHeader, ElfSectionHeaderTable sectionHeaderTable, String ElfFilePath){
        BufferedInputStream in = null;

        try {
            File file = new File(ElfFilePath);
            in = new BufferedInputStream(new FileInputStream(file));

            // An index outside the table, or a null table or header, throws here and is caught
            // below as a parse error that returns false.
            this.sectionHeader = sectionHeaderTable.sectionHeaderTable[elfHeader.indexOfShtNameTable];
            this.tableOffset   = this.sectionHeader.sectionOffset;
            this.tableSize     = (int)this.sectionHeader.sectionSize;
            // The array length is the section size narrowed to int.
            this.nameTable = new byte[this.tableSize];

            // The stream is opened fresh at position 0, so tableOffset is the number of bytes to
            // skip from the start.
            Util.skipBufferedInputStream(in,this.tableOffset);
            in.read(this.nameTable);
        } catch (IOException e) {
            System.out.println("文件错误，请检查！");
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            System.out.println("节区名字符串表解析错误，请检查！");
            e.printStackTrace();
            return false;
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    System.out.println("文件关闭失败，请检查！");
                    e.printStackTrace();
                }
            }
        }
            return true;
    }

    /**
     * 获取节区名的字符串长度
     */
    private int getNameLength(int offset){
        // Counts bytes from offset up to, but not including, the first zero byte or the end of the
        // table. Example: table bytes 0,'.','t','e','x','t',0 with offset 1 give 5. A negative
        // offset throws on the array read and is caught, giving 0.
        int len = 0;
        try {
            while (offset < this.tableSize && this.nameTable[offset] != 0) {
                len++;
                offset++;
            }
        } catch (Exception e){
            System.out.println("获取“节区名字符串节区”字符串长度错误，请检查！");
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
                // Each byte becomes one char through sign extension, so bytes above 0x7F turn into
                // chars in the 0xFF80 to 0xFFFF range.
                charArray[i] = (char)(this.nameTable[offset+i]);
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
        // With the bytes above, getName(1) returns ".text", and getName(0) returns "".
        return String.valueOf(this.getNameCharArray(offset));
    }

}
