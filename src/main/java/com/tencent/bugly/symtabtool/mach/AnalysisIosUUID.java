/*
 * The UUIDs of a Mach-O file by architecture name, for the symbol zip. It joins the two parts
 * that already exist: MachParser walks the thin or fat file to each architecture (32- and 64-bit),
 * and AnalysisIosUUID2's rule takes the UUID out of that architecture's load commands.
 */
package com.tencent.bugly.symtabtool.mach;

import com.tencent.bugly.machparser.MachParser;
import com.tencent.bugly.machparser.MachSymtabInfoReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class AnalysisIosUUID extends AnalysisIosUUID2 {

    /**
     * Maps each architecture name (as in MachParser.archTable) to its UUID: 32 lowercase hex
     * digits. Architectures without a UUID command are left out; a file that is not Mach-O gives
     * an empty map. The stream is closed.
     */
    public Map<String, String> getIosUuid(FileInputStream input) throws IOException {
        Map<String, String> uuids = new LinkedHashMap<String, String>();
        try {
            MachParser machParser = new MachParser();
            if (machParser.parse(input.getChannel())) {
                for (String arch : machParser.archTable) {
                    MachSymtabInfoReader reader = machParser.archReaders.get(arch);
                    String uuid = getUuidFromLoadCommands(reader.loadCommands, !reader.isLittleEndian);
                    if (uuid.length() > 0) {
                        uuids.put(arch, uuid);
                    }
                }
            }
        } finally {
            input.close();
        }
        return uuids;
    }
}
