/*
 * Builds a zip of symbol files from a Mach-O dSYM, with one entry per architecture. process first
 * collects a map from architecture name to UUID with AnalysisIosUUID, then parses the file with
 * MachParser and records the format string. createMachSymbolZip then walks the parser's
 * architecture table. For each architecture, createMachSymtabFileByMachInfo has
 * createSymbolTmpFile write that architecture's entries to a temporary file, then copies a header
 * plus those entries into a new zip entry. Every architecture shares one temporary file name, so
 * they are handled one after another, and process must run first so that allUUid and fileFormat
 * are set.
 */
package com.tencent.bugly.symtabtool.mach;

import com.tencent.bugly.machparser.MachInfo;
import com.tencent.bugly.machparser.MachParser;
import com.tencent.bugly.machparser.MachSymtabParser;
import com.tencent.bugly.machparser.debugline.MachDebugLineInfoEntry;
import com.tencent.bugly.symtabtool.ELog;
import com.tencent.bugly.symtabtool.SymtabEntry;
import com.tencent.bugly.symtabtool.SymtabFileHeader;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 *
 * Collects symbols from a Mach-O dSYM file and packs them into a symbol zip
 * file, one entry per architecture.
 *
 */
public class MachSymbolCreator {

    public static final String SYMBOL_NAME_SUFFIX = ".symbol";
    public static final String SYMBOL_NAME_PREFIX = "buglySymbol";

    private static final String VERSION = "2.0.0";
    private static final long FILE_MAX_LENGTH = Integer.MAX_VALUE;
    private static final String TMP_FILE_SUFFIX = ".tmp";

    private static final String FILE_FORMAT_32 = "32-Bit";
    private static final String FILE_FORMAT_64 = "64-Bit";
    private static final String FILE_FORMAT_MACH = "Mach-O";
    private static final String FILE_TYPE_MACH = "dSYM";
    private static final String FILE_FORMAT_ELF = "ELF";

    private String machFilePath = null;
    private String outZipPath = null;
    private String symbolPrefix = null;
    private String tmpFileName = null;

    private String fileType = null;
    private String fileFormat = null;

    private Map<String, String> allUUid = null;

    public MachSymbolCreator(String machFilePath, String outZipPath) {
        this.machFilePath = machFilePath;
        this.outZipPath = outZipPath;
        // The temporary file sits beside the zip: "out/app.zip" gives "out/app.tmp", and a path
        // without .zip, such as "out/app", also gives "out/app.tmp".
        this.tmpFileName = this.outZipPath.endsWith(".zip")
                ? this.outZipPath.substring(0, this.outZipPath.length() - ".zip".length()) + TMP_FILE_SUFFIX
                : this.outZipPath + TMP_FILE_SUFFIX;

        File machFile = new File(this.machFilePath);
        String machFileName = machFile.getName();
        try {
            // Zip entry names join their parts with &, so the file name is URL-encoded; "My
            // App.dSYM" becomes "My+App.dSYM" and an & in the name becomes %26. If encoding
            // throws, symbolPrefix stays null.
            this.symbolPrefix = SYMBOL_NAME_PREFIX + "&" + URLEncoder.encode(machFileName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    // 读取所有符号，把结果放到tmp文件里，返回读到的符号个数
    private long createSymbolTmpFile(MachInfo mMachInfo, boolean linux_format) {
        ELog.info("collect symbols to %s", tmpFileName);
        File tmpFile = new File(tmpFileName);
        BufferedWriter out = null;

        long symNum = 0;

        String charsetName = "utf-8";

        try {
            out = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(tmpFile), charsetName));
            long mTextBase = mMachInfo.symtabInfoReader.textInfoCommand.vmAddr;
            int curSymbolIndex = 0;
            int curLineIndex = 0;
            SymtabEntry curEntry = null;
            SymtabEntry tempEntry;
            MachSymtabParser.MachSymtabEntry lastSymbol = null;
            MachSymtabParser.MachSymtabEntry curSymbol = null;
            MachDebugLineInfoEntry.MachLineInfoEntry curLine = mMachInfo.lineInfoTable.get(curLineIndex);
            // 遍历所有符号
            while (curLine != null && curSymbolIndex < mMachInfo.symbolTable.size()) {
                curSymbol = mMachInfo.symbolTable.get(curSymbolIndex);
                // 地址重复,跳过较小的那个地址
                if (lastSymbol != null && curSymbol.startAddress < lastSymbol.endAddress) {
                    ++curSymbolIndex;
                    continue;
                }
                //  如果当前符号的地址范围包含line
                if (curSymbol.endAddress > curLine.startAddress) {
                    while (curLine != null
                            && curLine.startAddress < curSymbol.endAddress) {
                        // A line whose relative start equals the open entry's start is folded into
                        // that entry, which keeps the first line's file and line numbers.
                        if (curEntry == null
                                || curLine.startAddress - mTextBase != curEntry.startAddress) {
                            // A line inside the symbol closes the open entry at this line's start
                            // and opens a new one. For example, lines at 0x10 and 0x18 in one
                            // symbol give an entry from 0x10 to 0x18.
                            if (curLine.startAddress >= curSymbol.startAddress) {
                                tempEntry = new SymtabEntry();
                                tempEntry.startAddress = curLine.startAddress - mTextBase;
                                tempEntry.sourceFile = curLine.fileName;
                                tempEntry.lineNumber = curLine.lineNumber;
                                tempEntry.endLineNumber = curLine.endLineNumber;
                                tempEntry.function = curSymbol.symbolName;
                                if (curEntry != null) {
                                    curEntry.endAddress = tempEntry.startAddress;
                                    out.write(curEntry.getString(linux_format));
                                    symNum++;
                                }
                                curEntry = tempEntry;
                            } else {
                                // A line before the symbol's start closes any open entry at the
                                // symbol's end, and no entry stays open until a line inside a
                                // symbol appears.
                                if (curEntry != null) {
                                    curEntry.endAddress = curSymbol.endAddress - mTextBase;
                                    out.write(curEntry.getString(linux_format));
                                    symNum++;
                                }
                                curEntry = null;
                            }
                        }
                        ++curLineIndex;
                        if (curLineIndex < mMachInfo.lineInfoTable.size()) {
                            curLine = mMachInfo.lineInfoTable.get(curLineIndex);
                        } else {
                            curLine = null;
                        }
                    }
                    lastSymbol = curSymbol;
                } else {
                    // 如果当前符号的地址范围不包含line
                    if (curEntry != null) {
                        curEntry.endAddress = lastSymbol.endAddress - mTextBase;
                        out.write(curEntry.getString(linux_format));
                        symNum++;
                    }
                    tempEntry = new SymtabEntry();
                    tempEntry.startAddress = curSymbol.startAddress - mTextBase;
                    tempEntry.endAddress = curSymbol.endAddress - mTextBase;
                    tempEntry.function = curSymbol.symbolName;
                    out.write(tempEntry.getString(linux_format));
                    symNum++;
                    curEntry = null;
                }
                ++curSymbolIndex;
            }
            // Flushes the entry still open when the walk stops, ending it at the last symbol
            // examined.
            if (curEntry != null) {
                curEntry.endAddress = curSymbol.endAddress - mTextBase;
                out.write(curEntry.getString(linux_format));
                symNum++;
            }
            ELog.info("symbol count %d", symNum);
        } catch (Throwable thr) {
            symNum = -1;
            if (ELog.error(thr)) {
                thr.printStackTrace();
            }
        } finally {
            if (out != null) {
                try {
                    out.close();//关闭BufferedWriter
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return symNum;
    }

    /**
     * Writes one zip entry named symbolPrefix&arch&uuid.symbol, holding the header text followed
     * by the temporary file copied in 2048-byte chunks. symbolNumber is filled in only after the
     * entries are counted, and a negative count returns false before the zip is touched. After a
     * successful copy the temporary file is deleted, or marked for deletion at exit if deleting
     * fails.
     */
    private boolean createMachSymtabFileByMachInfo(MachInfo machInfo, String arch, String uuid, ZipOutputStream zipOut, boolean linux_format) {
        boolean success = false;
        SymtabFileHeader fileHeader = new SymtabFileHeader();

        fileHeader.fileName = this.machFilePath;
        fileHeader.format = this.fileFormat;
        fileHeader.appID = "unknown";
        fileHeader.appVersion = "unknown";
        fileHeader.arch = arch;
        fileHeader.symbolNumber = "0";

        long total = 0;

        total = createSymbolTmpFile(machInfo, linux_format);
        if (total < 0) {
            return success;
        }
        ELog.info("create symbol tmp success");

        fileHeader.symbolNumber = total + "";
        String entryName = null;
        File inputFile = new File(this.tmpFileName);
        BufferedInputStream in = null;

        try {
            // Encoding the architecture and UUID keeps any & in them from splitting the name.
            entryName = symbolPrefix + "&" + URLEncoder.encode(arch, "utf-8") + "&" + URLEncoder.encode(uuid, "utf-8") + SYMBOL_NAME_SUFFIX;
        } catch (UnsupportedEncodingException e) {
            if (!ELog.error(e)) {
                e.printStackTrace();
            }
        }
        byte[] buffer = new byte[2048];

        try {
            in = new BufferedInputStream(new FileInputStream(inputFile));
            zipOut.putNextEntry(new ZipEntry(entryName));
            zipOut.write(fileHeader.getString(linux_format).getBytes("utf-8"));
            int readSize = -1;
            while ((readSize = in.read(buffer)) != -1) {
                zipOut.write(buffer, 0, readSize);
            }
            zipOut.closeEntry();
            success = true;
            // 删除临时符号文件
            if (inputFile.exists() && inputFile.canWrite()) {
                if (!inputFile.delete()) {
                    inputFile.deleteOnExit();
                }
            }
            ELog.info("create symbol zip success %s , %s", outZipPath, entryName);
        } catch (Throwable thr) {
            success = false;
            ELog.error("symbol file create fail!");
            thr.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();// 关闭BufferedInputStream
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return success;
    }


    // 根据macho文件中各个架构的信息生成符号文件，并且压缩成zip文件
    private boolean createMachSymbolZip(MachParser machParser, boolean linux_format) {
        boolean success = false;
        ZipOutputStream zipOut = null;
        try {
            zipOut = new ZipOutputStream(new FileOutputStream(outZipPath));
            MachInfo machInfo = null;
            // 对macho文件的每一个架构进行解析
            for (int i = 0; i < machParser.archTable.size(); i++) {
                String arch = machParser.archTable.get(i);

                // The UUID map is looked up by the architecture name that MachParser reports, so
                // both readers must name architectures the same way.
                String uuid = allUUid.get(arch);
                if (uuid == null) {
                    ELog.error("arch %s not found uuid!", arch);
                    return false;
                }

                machInfo = machParser.getMachInfoByCpuType(arch);
                if (machInfo == null) {
                    ELog.error("arch %s , not found mach info", arch);
                    return false;
                }

                if (!machInfo.isDSYM) {
                    ELog.error("arch %s ,Mach-O file is not dSYN file!", arch);
                    return false;
                }

                if (!createMachSymtabFileByMachInfo(machInfo, arch, uuid, zipOut, linux_format)) {
                    ELog.error("create symbol arch %s fail", arch);
                } else {
                    ELog.info("create arch %s success", arch);
                }
            }// end for
            // 单个架构生成失败不影响整体结果
            success = true;
        } catch (Throwable thr) {
            success = false;
            ELog.error("create symbol zip fail!");
            if (!ELog.error(thr)) {
                thr.printStackTrace();
            }
        } finally {
            if (zipOut != null) {
                try {
                    zipOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    // 处理读取架构uuid，生成符号zip文件
    public boolean process(boolean linux_format) {
        ELog.info("start to analytic mach file %s", machFilePath);

        try {
            FileInputStream input = new FileInputStream(machFilePath);
            AnalysisIosUUID analysisIosUUID = new AnalysisIosUUID();
            allUUid = analysisIosUUID.getIosUuid(input);
        } catch (Exception e) {
            ELog.error("read uuids error %s", machFilePath);
            if (!ELog.error(e)) {
                e.printStackTrace();
            }
            return false;
        }
        if (allUUid == null || allUUid.size() == 0) {
            ELog.error("no arch and uuid in this file %s", machFilePath);
            return false;
        }

        MachParser mMachParser = new MachParser();
        if (!mMachParser.parseFile(this.machFilePath) || !mMachParser.isMach) {
            ELog.error("not a mach file %s", machFilePath);
            return false;
        }

        fileType = FILE_TYPE_MACH;
        // fileFormat becomes "Mach-O/32-Bit" or "Mach-O/64-Bit" depending on the parser's is32
        // flag, and it goes into the header of every entry.
        fileFormat = FILE_FORMAT_MACH + "/";
        if (mMachParser.is32) {
            fileFormat = fileFormat + FILE_FORMAT_32;
        } else {
            fileFormat = fileFormat + FILE_FORMAT_64;
        }
        return createMachSymbolZip(mMachParser, linux_format);
    }
}
