/*
 * Reads a Mach-O binary from a stream and returns the UUID of each architecture it holds, as
 * 32-character lowercase hex strings. getIosUuid reads the 4-byte magic to decide between a fat
 * container and a single-architecture file. For a fat file it reads the table of slice offsets and
 * moves forward through the stream to each slice; a single-architecture file is read from its own
 * header. The load commands of each slice are read into a byte array and passed to
 * getUuidFromLoadCommands, which walks them with byteArrayToInt and renders the UUID with
 * byteArrayToHexString. The stream is only read forward and is closed before returning.
 */
package com.tencent.bugly.symtabtool.mach;

import com.tencent.bugly.symtabtool.ELog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AnalysisIosUUID2 {
    /**
     * Each magic is compared as the uppercase hex text of the first four bytes as they sit in the
     * stream, so the byte-swapped spelling marks the opposite byte order.
     */
    private static String MAGIC_HEADER_BIG_ENDIAN = "FEEDFACE";
    private static String MAGIC_HEADER_LITTLE_ENDIAN = "CEFAEDFE";
    private static String MAGIC_HEADER_64_BIG_ENDIAN = "FEEDFACF";
    private static String MAGIC_HEADER_64_LITTLE_ENDIAN = "CFFAEDFE";
    /**
     * A 64-bit header has these extra bytes after the 28 it shares with the 32-bit layout; they
     * are read and thrown away before the load commands.
     */
    private static int ARCH_HEADER_64_RESERVED_SIZE = 4;
    private static String FAT_HEADER_MAGIC_BIG_ENDIAN = "CAFEBABE";
    private static String FAT_HEADER_MAGIC_LITTLE_ENDIAN = "BEBAFECA";

    private static int ARCH_HEADER_SIZE = 28;
    /**
     * Length of one entry in the fat architecture table; the slice offset sits at byte 8 of each
     * entry.
     */
    private static int FAT_HEADER_ARCH_SIZE = 20;
    /**
     * A UUID command is matched only when both its type and its total size agree; 0x18 is 24
     * bytes, which is the 8-byte type and size prefix followed by the 16 UUID bytes.
     */
    private static int UUID_COMMAND = 0x1b;
    private static int UUID_COMMAND_LENGTH = 0x18;// UUID长度

    /**
     * Combines the first four bytes of b into an int, most significant byte first when isbigend is
     * true. For bytes 00 00 00 02 the big-endian result is 2 and the little-endian result is
     * 0x02000000. Values with the top bit set come out negative.
     */
    private int byteArrayToInt(byte[] b, boolean isbigend) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int shift = isbigend ? (4 - 1 - i) * 8 : i * 8;
            value += (b[i] & 0x000000FF) << shift;// 往高位游<<
        }
        return value;
    }

    /**
     * Renders each byte as two uppercase hex digits, padding values below 16 with a leading zero.
     * Bytes 0x0A 0xFF give "0AFF", so the output is always twice the input length.
     */
    private String byteArrayToHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        // 把字节转换成正整数来处理
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            if (v < 16) { // 小于0F的数需要在前面补0
                sb.append('0');
            }

            sb.append(Integer.toHexString(v));
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Keeps calling read until len bytes are in b or the stream ends. Returns -1 only when the
     * stream ends before any byte is read; a stream that ends part way returns the smaller count.
     */
    private int readFully(InputStream input, byte[] b, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = input.read(b, total, len - total);
            if (n == -1) {
                return total == 0 ? -1 : total;
            }
            total += n;
        }
        return total;
    }

    /**
     * Walks the load commands from offset 0, reading each command's type and size at its start and
     * then jumping ahead by that size. For example, a first command of size 72 that is not a UUID
     * command moves the next read to offset 72. Returns the 16 UUID bytes as lowercase hex. It
     * returns an empty string for empty input, for a zero-size command, which would otherwise loop
     * forever at one offset, and when no match is found before fewer than 8 bytes remain.
     */
    String getUuidFromLoadCommands(byte[] loadCommands, boolean isbigend) {
        if (loadCommands == null || loadCommands.length < 1) {
            return "";
        }
        int i = 0;
        byte[] buff4 = new byte[4];
        byte[] uuid = new byte[16];
        boolean cmdsLoop = true;
        String uuid_str = "";

        while (cmdsLoop) {
            System.arraycopy(loadCommands, i, buff4, 0, 4);// 取当前loadCommand的类型
            int cmd = byteArrayToInt(buff4, isbigend);
            System.arraycopy(loadCommands, i + 4, buff4, 0, 4);// 取这个loadCommand的长度
            int cmdsize = byteArrayToInt(buff4, isbigend);
            if (cmdsize == 0) {
                return "";
            }
            if (cmd == UUID_COMMAND && cmdsize == UUID_COMMAND_LENGTH) {
                System.arraycopy(loadCommands, i + 8, uuid, 0, 16);// 取出uuid
                uuid_str = byteArrayToHexString(uuid);
                cmdsLoop = false;
            } else {
                i += cmdsize;
                // 防止出现异常loadCommand
                if (i + 8 > loadCommands.length) {
                    cmdsLoop = false;
                }
            }
        }

        return uuid_str.toLowerCase();
    }

    /**
     * Inserts dashes after the 8th, 12th, 16th and 20th characters, giving the 8-4-4-4-12 grouping
     * for a 32-character hex string. An empty string comes back empty.
     */
    private String formatUUID(String uuid) {
        if (uuid.length() < 1) {
            return "";
        }
        String res = uuid.substring(0, 8) + "-" + uuid.substring(8, 12)
                + "-" + uuid.substring(12, 16) + "-" + uuid.substring(16, 20)
                + "-" + uuid.substring(20);
        return res;
    }

    /**
     * For a fat file, returns UUIDs in the order of the architecture table; otherwise it returns
     * at most one UUID. A slice without a UUID command adds nothing. Bad magic or a failed read
     * logs a warning and returns what was collected so far, while a failed skip throws
     * IOException.
     */
    public List<String> getIosUuid(InputStream input) throws IOException {
        List<String> uuidList = new ArrayList<String>();
        if (input == null) {
            ELog.warn("input is null");
            return uuidList;
        }
        try {
            byte[] buf = new byte[4];
            boolean is_fat_file = false;
            // 看magic是小端还是大端还是不合法
            if (readFully(input, buf, 4) == -1) {
                ELog.warn("can't get magic");
                return uuidList;
            }
            String magic = byteArrayToHexString(buf);
            if (magic.equals(FAT_HEADER_MAGIC_BIG_ENDIAN)
                    || magic.equals(FAT_HEADER_MAGIC_LITTLE_ENDIAN)) {
                is_fat_file = true;
            } else if (magic.equals(MAGIC_HEADER_BIG_ENDIAN)
                    || magic.equals(MAGIC_HEADER_LITTLE_ENDIAN)
                    || magic.equals(MAGIC_HEADER_64_BIG_ENDIAN)
                    || magic.equals(MAGIC_HEADER_64_LITTLE_ENDIAN)) {
                is_fat_file = false;
            } else {
                ELog.warn("magic is illegal : " + magic);
                return uuidList;
            }

            // 如果是多架构(fat)文件
            if (is_fat_file) {
                boolean isbigend = false;
                // bytepos counts bytes consumed from the stream. It starts at 4 because the magic
                // is already read, and it is needed because the stream can only skip forward from
                // its current position.
                int bytepos = 4;
                if (magic.equals(FAT_HEADER_MAGIC_BIG_ENDIAN)) {
                    isbigend = true;
                } else if (magic.equals(FAT_HEADER_MAGIC_LITTLE_ENDIAN)) {
                    isbigend = false;
                }

                int archNum = -1;
                if (readFully(input, buf, 4) != -1) {
                    bytepos += 4;
                    archNum = byteArrayToInt(buf, isbigend);// 架构数量
                }

                if (archNum <= 0) {
                    ELog.warn("archNum is <= 0");
                    return uuidList;
                }

                int arch_header_array[] = new int[archNum];
                byte[] archBuf = new byte[archNum * FAT_HEADER_ARCH_SIZE];
                if (readFully(input, archBuf, archNum * FAT_HEADER_ARCH_SIZE) != -1) {
                    bytepos += archNum * FAT_HEADER_ARCH_SIZE;
                    // The offset field is at byte 8 of each 20-byte table entry, so t starts at 8
                    // and steps by 20.
                    int t = 8;
                    // 从arch列表中获得每一个arch部分的offset
                    for (int i = 0; i < archNum; i++) {
                        byte[] temp = new byte[4];
                        System.arraycopy(archBuf, t, temp, 0, 4);
                        arch_header_array[i] = byteArrayToInt(temp, isbigend);
                        t += FAT_HEADER_ARCH_SIZE;// 到下一个arch的offset
                    }
                } else {
                    ELog.warn("can't get fat header arch");
                    return uuidList;
                }

                for (int no = 0; no < archNum; ++no) {
                    // Slice offsets are absolute, so the skip distance is the offset minus the
                    // bytes already consumed. With two architectures bytepos is 8 + 2*20 = 48
                    // here, so a first slice at offset 4096 needs a skip of 4048. The stream is
                    // never moved back, so each offset is taken to lie at or past the current
                    // position.
                    long skip_size = arch_header_array[no] - bytepos;
                    // skip may move fewer bytes than asked, so the remainder gets one more attempt
                    // before an IOException is thrown.
                    long have_skip = input.skip(skip_size);
                    if (have_skip < skip_size) {
                        long need_skip = skip_size - have_skip;
                        have_skip = input.skip(need_skip);
                        if (have_skip < need_skip) {
                            ELog.error("can't skip enough bytes");
                            throw new IOException("can't skip enough bytes");
                        }
                    }
                    bytepos = arch_header_array[no];

                    byte[] header = new byte[ARCH_HEADER_SIZE];// 到下一个架构的头部
                    if (readFully(input, header, ARCH_HEADER_SIZE) != -1) {
                        bytepos += ARCH_HEADER_SIZE;
                        // Each slice has its own magic, so byte order and width are decided again
                        // here and can differ from the fat header's.
                        isbigend = false;
                        boolean is64 = false;
                        System.arraycopy(header, 0, buf, 0, 4);// 取 magic
                        String archMagic = byteArrayToHexString(buf);
                        if (archMagic.equals(MAGIC_HEADER_BIG_ENDIAN)) {
                            isbigend = true;
                        } else if (archMagic.equals(MAGIC_HEADER_LITTLE_ENDIAN)) {
                            isbigend = false;
                        } else if (archMagic.equals(MAGIC_HEADER_64_BIG_ENDIAN)) {
                            isbigend = true;
                            is64 = true;
                        } else if (archMagic.equals(MAGIC_HEADER_64_LITTLE_ENDIAN)) {
                            isbigend = false;
                            is64 = true;
                        } else {
                            ELog.warn("archMagic is illegal : " + archMagic);
                            return uuidList;
                        }
                        // sizeofcmds is at byte 20 of the 28-byte header, and the load commands
                        // follow the header, after 4 reserved bytes in a 64-bit header.
                        System.arraycopy(header, 20, buf, 0, 4);
                        int sizeofcmds = byteArrayToInt(buf, isbigend);// 取headers的length
                        // For a 64-bit slice the reserved bytes are consumed so that the next read
                        // starts at the first load command.
                        if (is64) {
                            readFully(input, new byte[ARCH_HEADER_64_RESERVED_SIZE], ARCH_HEADER_64_RESERVED_SIZE);
                            bytepos += ARCH_HEADER_64_RESERVED_SIZE;
                        }
                        byte[] loadCommands = new byte[sizeofcmds];
                        if (readFully(input, loadCommands, sizeofcmds) != -1) {
                            // bytepos must include the load commands so that the skip to the next
                            // slice is measured from the true position.
                            bytepos += sizeofcmds;
                            String uuid = getUuidFromLoadCommands(loadCommands,
                                    isbigend);
                            if (uuid.length() > 0) {
                                uuidList.add(uuid);
                            }
                        } else {
                            ELog.warn("can't get load commands");
                            return uuidList;
                        }
                    } else {
                        ELog.warn("can't get arch header");
                        return uuidList;
                    }
                }
            } else {
                // 如果是单架构
                boolean isbigend = false;
                boolean is64 = magic.equals(MAGIC_HEADER_64_BIG_ENDIAN)
                        || magic.equals(MAGIC_HEADER_64_LITTLE_ENDIAN);
                // MAGIC_HEADER_64_LITTLE_ENDIAN matches neither branch and keeps the default
                // little-endian setting.
                if (magic.equals(MAGIC_HEADER_BIG_ENDIAN) || magic.equals(MAGIC_HEADER_64_BIG_ENDIAN)) {
                    isbigend = true;
                } else if (magic.equals(MAGIC_HEADER_LITTLE_ENDIAN)) {
                    isbigend = false;
                }
                // The magic is already consumed, so sizeofcmds, at byte 20 of the full header,
                // sits at byte 16 of these remaining 24 bytes.
                byte[] rsHeader = new byte[ARCH_HEADER_SIZE - 4];// magic前面已经读过了,所以这里是去掉了magic
                if (readFully(input, rsHeader, ARCH_HEADER_SIZE - 4) == -1) {
                    ELog.warn("can't get arch header");
                    return uuidList;
                }
                System.arraycopy(rsHeader, 16, buf, 0, 4);
                int sizeofcmds = byteArrayToInt(buf, isbigend);
                if (is64) {
                    readFully(input, new byte[ARCH_HEADER_64_RESERVED_SIZE], ARCH_HEADER_64_RESERVED_SIZE);
                }
                byte[] loadCommands = new byte[sizeofcmds];
                if (readFully(input, loadCommands, sizeofcmds) != -1) {
                    String uuid = getUuidFromLoadCommands(loadCommands,
                            isbigend);
                    if (uuid.length() > 0) {
                        uuidList.add(uuid);
                    }
                } else {
                    ELog.warn("can't get load commands");
                    return uuidList;
                }
            }
        } finally {
            // Closes the caller's stream on every path after the null check, including early
            // returns and exceptions.
            input.close();
        }

        return uuidList;
    }

    /**
     * Prints each UUID found in the file at the given path, one per line.
     */
    public static void main(String[] args) throws IOException {
        String filePath = "E:\\user\\Symbol_Tools\\RqdApp";

        InputStream input = new FileInputStream(filePath);
        AnalysisIosUUID2 test = new AnalysisIosUUID2();
        List<String> uuid = test.getIosUuid(input);
        for (String curUuid : uuid) {
            System.out.println(curUuid);
        }
    }

}
