package com.tencent.bugly.symtabtool.mach;

import static com.tencent.bugly.symtabtool.mach.MachOFiles.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MachSymbolCreatorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Map<String, String> readZip(File zip) throws Exception {
        Map<String, String> entries = new LinkedHashMap<String, String>();
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    content.write(buffer, 0, n);
                }
                entries.put(entry.getName(), content.toString("utf-8"));
            }
        } finally {
            in.close();
        }
        return entries;
    }

    @Test
    public void processWritesOneSymbolEntryPerArchitecture() throws Exception {
        File dsym = write(tmp.newFile("My App"), fat(
                slice(true, CPU_ARM64, 0, MH_DSYM, 0xa1), slice(false, CPU_ARM, SUB_ARMV7S, MH_DSYM, 0xb2)));
        File zip = new File(tmp.getRoot(), "out.zip");

        assertTrue(new MachSymbolCreator(dsym.getPath(), zip.getPath()).process(true));

        Map<String, String> entries = readZip(zip);
        assertEquals(2, entries.size());
        String rows = "1\t11\t_main\ta.c:1\n11\t21\t_main\ta.c:5\n21\t40\t_helper\ta.c:9\n";
        assertEquals("File: " + dsym.getPath() + "\nFormat: Mach-O/64-Bit\nAppID: unknown\nAppVersion: unknown\n"
                + "Arch: arm64\nSymbolNumber: 3\n\n" + rows,
                entries.get("buglySymbol&My+App&arm64&" + uuid(0xa1) + ".symbol"));
        assertTrue(entries.get("buglySymbol&My+App&armv7s&" + uuid(0xb2) + ".symbol").endsWith("Arch: armv7s\nSymbolNumber: 3\n\n" + rows));
        assertFalse(new File(tmp.getRoot(), "out.tmp").exists());

        // an output path without ".zip" keeps its temp file apart from the zip
        File plain = new File(tmp.getRoot(), "out");
        assertTrue(new MachSymbolCreator(dsym.getPath(), plain.getPath()).process(true));
        assertEquals(entries, readZip(plain));
    }

    @Test
    public void processRefusesWhatIsNoDsymWithUuids() throws Exception {
        File zip = new File(tmp.getRoot(), "out.zip");
        File text = write(tmp.newFile("text"), "not a Mach-O file".getBytes());
        assertFalse(new MachSymbolCreator(text.getPath(), zip.getPath()).process(true));

        File executable = write(tmp.newFile("exe"), slice(true, CPU_ARM64, 0, MH_EXECUTE, 0xa1));
        assertFalse(new MachSymbolCreator(executable.getPath(), zip.getPath()).process(true));

        // an architecture without LC_UUID: the uuid map leaves it out, so no zip entry can be named
        byte[] noUuid = slice(true, CPU_ARM64, 0, MH_DSYM, 0xa1);
        noUuid[32 + 2 * 152 + 24] = 0x7f;
        File withoutUuid = write(tmp.newFile("nouuid"), fat(slice(false, CPU_ARM, SUB_ARMV7, MH_DSYM, 0xb2), noUuid));
        Map<String, String> uuids = new AnalysisIosUUID().getIosUuid(new FileInputStream(withoutUuid));
        assertEquals(uuid(0xb2), uuids.get("armv7"));
        assertNull(uuids.get("arm64"));
        assertFalse(new MachSymbolCreator(withoutUuid.getPath(), zip.getPath()).process(true));
    }
}
