/*
 * Reads the function symbols of one Mach-O architecture from its LC_SYMTAB: the defined,
 * non-debugging symbols that lie in a __TEXT section. Each symbol ends where the next higher
 * address starts, the last one of a section at the section's end. The table is sorted by address.
 */
package com.tencent.bugly.machparser;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MachSymtabParser {

    private static final int N_STAB = 0xE0, N_TYPE = 0x0E, N_SECT = 0x0E;

    public List<MachSymtabEntry> symbolTable = new ArrayList<MachSymtabEntry>();

    public static class MachSymtabEntry {
        public String symbolName = null;
        public long startAddress = 0;
        public long endAddress = 0;
    }

    public MachSymtabParser(MachSymtabInfoReader reader, String filePath) {
        this.parseFile(reader, filePath);
    }

    public boolean parseFile(MachSymtabInfoReader reader, String filePath) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(filePath, "r");
            int entrySize = reader.is32 ? 12 : 16;
            ByteBuffer symbols = MachSymtabInfoReader.readBytes(file.getChannel(), reader.symOffset, reader.symNumber * entrySize, reader.isLittleEndian);
            byte[] strings = MachSymtabInfoReader.readBytes(file.getChannel(), reader.strOffset, reader.strSize, reader.isLittleEndian).array();
            for (int i = 0; i < reader.symNumber; i++) {
                // nlist(_64): n_strx, n_type, n_sect, n_desc, n_value
                int pos = i * entrySize;
                int type = symbols.get(pos + 4) & 0xFF;
                int sectionIndex = (symbols.get(pos + 5) & 0xFF) - 1;
                if ((type & N_STAB) != 0 || (type & N_TYPE) != N_SECT
                        || sectionIndex < 0 || sectionIndex >= reader.sections.size()
                        || !"__TEXT".equals(reader.sections.get(sectionIndex).segName)) {
                    continue;
                }
                MachSymtabInfoReader.Section section = reader.sections.get(sectionIndex);
                MachSymtabEntry entry = new MachSymtabEntry();
                int nameStart = symbols.getInt(pos);
                int nameEnd = nameStart;
                while (nameEnd < strings.length && strings[nameEnd] != 0) {
                    nameEnd++;
                }
                entry.symbolName = new String(strings, nameStart, nameEnd - nameStart, "utf-8");
                entry.startAddress = reader.is32 ? symbols.getInt(pos + 8) & 0xFFFFFFFFL : symbols.getLong(pos + 8);
                entry.endAddress = section.addr + section.size;
                symbolTable.add(entry);
            }
            Collections.sort(symbolTable, new Comparator<MachSymtabEntry>() {
                public int compare(MachSymtabEntry o1, MachSymtabEntry o2) {
                    return o1.startAddress < o2.startAddress ? -1 : (o1.startAddress == o2.startAddress ? 0 : 1);
                }
            });
            // endAddress holds the section end so far; a higher start before it ends the symbol
            for (int i = 0, next = 0; i < symbolTable.size(); i++) {
                MachSymtabEntry entry = symbolTable.get(i);
                while (next < symbolTable.size() && symbolTable.get(next).startAddress <= entry.startAddress) {
                    next++;
                }
                if (next < symbolTable.size() && symbolTable.get(next).startAddress < entry.endAddress) {
                    entry.endAddress = symbolTable.get(next).startAddress;
                }
            }
        } catch (Exception e) {
            System.out.println("符号表解析错误，请检查！");
            e.printStackTrace();
            symbolTable.clear();
            return false;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }
}
