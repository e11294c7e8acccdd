/*
 * Parses a Mach-O file, thin or fat: it finds each architecture, reads its header and load
 * commands with MachSymtabInfoReader, and lists the architecture names in file order.
 * getMachInfoByCpuType then reads that architecture's symbols and line table.
 */
package com.tencent.bugly.machparser;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MachParser {

    // 与 AnalysisIosUUID2 一样, 两种字节序的 fat 魔数都接受
    private static final int FAT_MAGIC = 0xCAFEBABE, FAT_CIGAM = 0xBEBAFECA;
    private static final int FAT_ARCH_SIZE = 20;

    public boolean isMach = false;
    public boolean is32 = false;    // 第一个架构是否为32位
    public List<String> archTable = new ArrayList<String>();
    public Map<String, MachSymtabInfoReader> archReaders = new HashMap<String, MachSymtabInfoReader>();

    private String filePath = null;

    public boolean parseFile(String filePath) {
        this.filePath = filePath;
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(filePath, "r");
            return parse(file.getChannel());
        } catch (IOException e) {
            System.out.println("文件错误，请检查！");
            e.printStackTrace();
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
    }

    /**
     * Reads the architectures of the file behind channel. Returns false, with isMach false, when
     * the file or one of its slices is not Mach-O or is cut short.
     */
    public boolean parse(FileChannel channel) {
        try {
            ByteBuffer head = MachSymtabInfoReader.readBytes(channel, 0, 8, false);
            int magic = head.getInt(0);
            if (magic == FAT_MAGIC || magic == FAT_CIGAM) {
                boolean isLittleEndian = magic == FAT_CIGAM;
                int archNumber = MachSymtabInfoReader.readBytes(channel, 4, 4, isLittleEndian).getInt(0);
                ByteBuffer archs = MachSymtabInfoReader.readBytes(channel, 8, archNumber * FAT_ARCH_SIZE, isLittleEndian);
                for (int i = 0; i < archNumber; i++) {
                    // fat_arch: cputype, cpusubtype, offset, size, align
                    if (!addArch(channel, archs.getInt(i * FAT_ARCH_SIZE + 8) & 0xFFFFFFFFL)) {
                        return false;
                    }
                }
            } else if (!addArch(channel, 0)) {
                return false;
            }
            isMach = !archTable.isEmpty();
        } catch (Exception e) {
            System.out.println("Mach-O 文件解析错误，请检查！");
            e.printStackTrace();
        }
        return isMach;
    }

    private boolean addArch(FileChannel channel, long archOffset) throws IOException {
        MachSymtabInfoReader reader = new MachSymtabInfoReader();
        if (!reader.read(channel, archOffset)) {
            return false;
        }
        if (archTable.isEmpty()) {
            is32 = reader.is32;
        }
        archTable.add(reader.arch);
        archReaders.put(reader.arch, reader);
        return true;
    }

    /**
     * Returns null for an architecture the file does not hold, or when no file was parsed by path.
     */
    public MachInfo getMachInfoByCpuType(String arch) {
        MachSymtabInfoReader reader = archReaders.get(arch);
        if (reader == null || filePath == null) {
            return null;
        }
        return new MachInfo(reader, filePath);
    }
}
