package com.tencent.bugly.symtabtool.mach;

import static com.tencent.bugly.symtabtool.mach.MachOFiles.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Test;

public class AnalysisIosUUID2Test {
    /** The file main reads: its fixed name, relative to the working directory. */
    private static final File INPUT = new File("E:\\user\\Symbol_Tools\\RqdApp");

    @After
    public void deleteInput() {
        INPUT.delete();
    }

    private static String runMain(byte[] machFile) throws Exception {
        write(INPUT, machFile);
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            AnalysisIosUUID2.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }

    @Test
    public void mainPrintsOneUuidPerArchitecture() throws Exception {
        String nl = System.lineSeparator();
        assertEquals(uuid(0xa1) + nl, runMain(slice(false, CPU_ARM, SUB_ARMV7, MH_DSYM, 0xa1)));
        assertEquals(uuid(0xa1) + nl + uuid(0xb2) + nl, runMain(fat(
                slice(false, CPU_ARM, SUB_ARMV7, MH_DSYM, 0xa1), slice(false, CPU_X86, 3, MH_DSYM, 0xb2))));
    }

    @Test
    public void brokenInputGivesNoUuid() throws Exception {
        AnalysisIosUUID2 reader = new AnalysisIosUUID2();
        assertTrue(reader.getIosUuid(new ByteArrayInputStream("not a Mach-O file".getBytes())).isEmpty());
        // a load command of size 0 before the UUID ends the walk instead of looping forever
        byte[] zeroSize = slice(false, CPU_ARM, SUB_ARMV7, MH_DSYM, 0xa1);
        ByteBuffer.wrap(zeroSize).order(ByteOrder.LITTLE_ENDIAN).putInt(28 + 4, 0);
        assertTrue(reader.getIosUuid(new ByteArrayInputStream(zeroSize)).isEmpty());
    }
}
