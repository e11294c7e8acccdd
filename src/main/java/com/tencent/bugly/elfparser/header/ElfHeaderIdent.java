/*
 * Reads the leading identification bytes of an ELF file and records its word size and byte order
 * for later parsing. parseFile opens the file and reads the fields in file order. It checks the
 * magic, class and data-format bytes, and returns false at the first mismatch or I/O error. The
 * stream is always closed in finally. The public fields hold raw bytes, while isElf, is32 and
 * isLittleEndian are flags derived from them; printHeaderIdent prints only after a parse has set
 * isElf.
 */
package com.tencent.bugly.elfparser.header;

import com.tencent.bugly.elfparser.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ElfHeaderIdent {
    /**
     * Fallback used when the byte at offset 15 reads as zero.
     */
    private static final byte defaltIdentSize = 16;                                     // 缺省 ELF 魔术头长度
    private static final byte ELFCLASS32  = 0x01;                                      // ELF 32位标志
    private static final byte ELFCLASS64  = 0x02;                                      // ELF 64位标志
    private static final byte ELFDATA2LSB = 0x01;                                      // 小端格式
    private static final byte ELFDATA2MSB = 0x02;                                      // 大端格式
    private static final byte[] MAGIC_NUMBER = { 0x7f, 'E', 'L', 'F' };                         // 魔术ID（ELF的前4个字节）

    /**
     * Filled from offsets 0 to 3 and compared against MAGIC_NUMBER.
     */
    public byte[] magicNumber = new byte[4];  // 验证数
    public byte fileClass     = 0;            // 文件格式（32位/64位）
    public byte dataFormat    = 0;            // 数据格式（大端/小端）
    public byte headerVersion = 0;            // ELF 头版本
    /**
     * Covers offsets 7 to 14, so identSize comes from offset 15, making 16 bytes read in all.
     */
    public byte[] padData     = new byte[8];  // 无用数据
    public byte identSize     = 0;            // 魔术头大小

    // 下面是不属于 ELF 头中的数据，是辅助数据
    public boolean isElf         = false;  // 确定文件是否为ELF文件
    /**
     * These flags default to true, so a parse that fails before the class or format byte leaves
     * the 32-bit and little-endian defaults in place.
     */
    public boolean is32          = true;   // ELF文件格式是32位还是64位
    public boolean isLittleEndian = true;   // ELF文件的数据格式是大端还是小端

    public ElfHeaderIdent(){}

    public ElfHeaderIdent(String ElfFilePath){
        this.parseFile(ElfFilePath);
    }

    public boolean parseFile(String ElfFilePath){
        // A null path returns false without touching any field.
        if(null == ElfFilePath) return false;
        // 读数据 与 文件关闭
        BufferedInputStream in = null;
        try {
            File file = new File(ElfFilePath);
            in = new BufferedInputStream(new FileInputStream(file));
            in.read(this.magicNumber);
            if(Util.byteArrayCompare(this.magicNumber,MAGIC_NUMBER)) {
                // isElf is set before the class and format checks, so a later false return still
                // leaves isElf true, and printHeaderIdent will then print.
                this.isElf = true;
            }else {
                return false;
            }
            // in.read() returns -1 at end of stream, and the cast turns it into 0xFF, which
            // matches neither class constant and ends the parse with false.
            this.fileClass = (byte)in.read();
            if(ELFCLASS32 == this.fileClass){
                this.is32 = true;
            }else if(ELFCLASS64 == this.fileClass){
                this.is32 = false;
            }else {
                return false;
            }
            this.dataFormat = (byte)in.read();
            if(ELFDATA2LSB == this.dataFormat){
                this.isLittleEndian = true;
            }else if(ELFDATA2MSB == this.dataFormat){
                this.isLittleEndian = false;
            }else {
                return false;
            }
            this.headerVersion = (byte)in.read();
            in.read(this.padData);
            this.identSize = (byte)in.read();
            // Example: a file whose byte at offset 15 is 0 ends with identSize 16, while any other
            // value is kept as read.
            if(0 == this.identSize){
                // 当 identSize 的值为 0 时，使用缺省值 defaltIdentSize
                this.identSize = defaltIdentSize;
            }
        } catch (IOException e) {
            // Only the message is printed; the caller sees false.
            System.out.println(e.getMessage());
            return false;
        }finally {
            if(in != null) {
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
     * 打印 ELF 文件头魔术头的信息
     */
    public void printHeaderIdent(){
        // Nothing is printed unless parseFile got past the magic check.
        if(!this.isElf) return;
        System.out.print("This ELF file is ");
        if(this.is32) {
            System.out.println("32 Bit-Format");
        } else {
            System.out.println("64 Bit-Format");
        }
        System.out.println("┌──────────────────┐");
        Util.printHexString("│Magic Number      │",this.magicNumber);
        System.out.println("├──────────────────┤");
        Util.printHexString("│File Class        │",this.fileClass);
        System.out.println("├──────────────────┤");
        Util.printHexString("│Data Format       │",this.dataFormat);
        System.out.println("├──────────────────┤");
        Util.printHexString("│Header Version    │",this.headerVersion);
        System.out.println("├──────────────────┤");
        Util.printHexString("│Pad Data          │",this.padData);
        System.out.println("├──────────────────┤");
        Util.printHexString("│Ident Length      │",this.identSize);
        System.out.println("└──────────────────┘");
    }

}
