package com.tencent.bugly.elfparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.elfparser.header.ElfHeader;
import com.tencent.bugly.elfparser.section.ElfStringTable;
import com.tencent.bugly.elfparser.section.debugline.DebugLineInfo;
import com.tencent.bugly.elfparser.section.debugline.DebugLineInfoEntry;
import com.tencent.bugly.elfparser.section.debugline.ElfDebugLineInfo;
import com.tencent.bugly.elfparser.section.debugline.ElfDebugLineInfoEntry;
import com.tencent.bugly.elfparser.section.header.ElfSectionHeaderTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ElfParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Compiles a two-function C file with gcc -g (DWARF 4, the newest version the parsers read). */
    private String compile() throws Exception {
        File source = tmp.newFile("m.c");
        FileOutputStream out = new FileOutputStream(source);
        out.write("int helper(int x)\n{\n    return x * 2;\n}\n\nint main(void)\n{\n    return helper(3);\n}\n".getBytes());
        out.close();
        File object = new File(tmp.getRoot(), "m.o");
        Process gcc = new ProcessBuilder("gcc", "-g", "-gdwarf-4", "-O0", "-c", "m.c", "-o", "m.o")
                .directory(tmp.getRoot()).inheritIO().start();
        assertEquals(0, gcc.waitFor());
        return object.getPath();
    }

    @Test
    public void parsersReadSectionsStringsAndLinesOfGccElf() throws Exception {
        String elf = compile();
        ElfHeader header = new ElfHeader(elf);
        ElfSectionHeaderTable sections = new ElfSectionHeaderTable(header, elf);
        Set<String> names = new HashSet<String>();
        for (int i = 0; i < sections.entryNumber; i++) {
            names.add(sections.sectionHeaderTable[i].sectionName);
        }
        assertTrue(names.containsAll(Arrays.asList(".text", ".strtab", ".symtab", ".debug_line")));

        ElfStringTable strings = new ElfStringTable(sections, elf);
        Set<String> symbols = new HashSet<String>();
        for (int offset = 0; offset < strings.tableSize; offset++) {
            symbols.add(strings.getName(offset));
        }
        assertTrue(symbols.contains("main") && symbols.contains("helper"));

        Set<Long> lines = new HashSet<Long>();
        for (ElfDebugLineInfoEntry.ElfLineInfoEntry row : new ElfDebugLineInfo(sections, elf).lineInfoTable) {
            assertEquals("m.c", row.fileName);
            lines.add(row.lineNumber);
        }
        assertEquals(new HashSet<Long>(Arrays.asList(2L, 3L, 4L, 7L, 8L, 9L)), lines);

        // the second line parser reads the same 8-byte addresses of the 64-bit object
        Set<Long> debugLines = new HashSet<Long>();
        for (DebugLineInfoEntry.LineInfoEntry row : new DebugLineInfo(sections, elf).lineInfoTable) {
            debugLines.add(row.lineNumber);
        }
        assertEquals(lines, debugLines);
    }

    @Test
    public void brokenFilesAreRefused() throws Exception {
        String elf = compile();
        ElfHeader header = new ElfHeader(elf);
        assertFalse(header.parseFile(tmp.newFile("empty").getPath()));

        // section headers said to lie past the end of the file
        RandomAccessFile file = new RandomAccessFile(elf, "rw");
        file.setLength(header.sectionHeaderOffset + 10);
        file.close();
        assertEquals(0, new ElfSectionHeaderTable(header, elf).entryNumber);
    }
}
