/*
 * What one architecture of a Mach-O file holds for the symbol tool: its load-command summary,
 * whether it is a dSYM companion file, its function symbols and its __debug_line rows.
 */
package com.tencent.bugly.machparser;

import com.tencent.bugly.machparser.debugline.MachDebugLineInfo;
import com.tencent.bugly.machparser.debugline.MachDebugLineInfoEntry;

import java.util.List;

public class MachInfo {

    private static final int MH_DSYM = 0xA;

    public boolean isDSYM = false;
    public MachSymtabInfoReader symtabInfoReader = null;
    public List<MachSymtabParser.MachSymtabEntry> symbolTable = null;
    public List<MachDebugLineInfoEntry.MachLineInfoEntry> lineInfoTable = null;

    /**
     * An architecture without a __debug_line section gets an empty line table.
     */
    public MachInfo(MachSymtabInfoReader reader, String filePath) {
        this.symtabInfoReader = reader;
        this.isDSYM = reader.fileType == MH_DSYM;
        this.symbolTable = new MachSymtabParser(reader, filePath).symbolTable;
        this.lineInfoTable = new MachDebugLineInfo(reader.getSection("__debug_line"), filePath).lineInfoTable;
    }
}
